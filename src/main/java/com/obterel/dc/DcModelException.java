package com.obterel.dc;

/** Thrown for an equipment model ID that no DcModel has. */
public class DcModelException extends RuntimeException {
    public DcModelException(String message) {
        super(message);
    }
}
