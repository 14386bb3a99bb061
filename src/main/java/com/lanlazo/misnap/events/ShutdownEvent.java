package com.lanlazo.misnap.events;

/**
 * Posted on the event bus to end a capture session, with a result code and its reason.
 */
public class ShutdownEvent {
    public final int errorCode;
    public final String errorReason;

    public ShutdownEvent(int errorCode, String errorReason) {
        this.errorCode = errorCode;
        this.errorReason = errorReason;
    }
}
