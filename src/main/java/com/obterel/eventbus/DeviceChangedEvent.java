package com.obterel.eventbus;

/** Posted on the default EventBus whenever the connected device, or what is known of it, changes. */
public final class DeviceChangedEvent {
}
