package com.welnerex.family;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that differ within the process, such as request codes of pending intents. */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
