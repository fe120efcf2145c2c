package com.elderex.sdk.obfuscated;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the requests that RequestManager has queued and that have not answered yet. It never
 * waits: send() runs on the caller's thread and the answers come on the main looper.
 */
final class RequestCompletion {
    static final AtomicInteger pending = new AtomicInteger();

    private boolean begun = false;

    final synchronized void begin() {
        if (!begun) {
            begun = true;
            pending.incrementAndGet();
        }
    }

    final synchronized void finish() {
        if (begun) {
            begun = false;
            pending.decrementAndGet();
        }
    }
}
