package com.welnerex.family;

/**
 * Lets one thread ask a load or save running on another to stop; the worker checks it between
 * items.
 */
public class CancelSignal {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
