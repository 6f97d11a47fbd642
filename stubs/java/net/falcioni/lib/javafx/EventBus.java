/*
 * Stand-in for the maker's helper library (not available): delivers posted events to the
 * handlers registered for their class, on the JavaFX thread when the toolkit runs.
 */
package net.falcioni.lib.javafx;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;

public final class EventBus {
    private static final EventBus DEFAULT = new EventBus();
    private final Map<Class<?>, List<Consumer<Object>>> handlers = new ConcurrentHashMap<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    @SuppressWarnings("unchecked")
    public <E> void register(Consumer<? super E> handler, Class<E> eventClass) {
        handlers.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) handler);
    }

    public void post(Object event) {
        List<Consumer<Object>> list = handlers.get(event.getClass());
        if (list == null) return;
        for (Consumer<Object> h : list) {
            if (Platform.isFxApplicationThread()) h.accept(event);
            else Platform.runLater(() -> h.accept(event));
        }
    }
}
