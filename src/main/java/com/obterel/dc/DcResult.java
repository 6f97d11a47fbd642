/*
 * The device's answer to one command: ACK with a payload, or NAK with the device's error code
 * (-1 when the link failed).
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DcResult {
    private final DcResultCode code;
    private final int errorCode;
    private final Object payload;

    public DcResult(@NotNull DcResultCode code, int errorCode, @Nullable Object payload) {
        this.code = code;
        this.errorCode = errorCode;
        this.payload = payload;
    }

    /** Commands run synchronously, so the answer is already there. */
    public DcResult waitForCompletion() {
        return this;
    }

    public DcResultCode getCode() {
        return code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return code == DcResultCode.ACK ? "ACK" : "NAK " + errorCode;
    }
}
