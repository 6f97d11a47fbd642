package com.obterel.dc;

/** Outcome of a command: ACK when the device accepted it, NAK when it answered with an error code. */
public enum DcResultCode {
    ACK, NAK
}
