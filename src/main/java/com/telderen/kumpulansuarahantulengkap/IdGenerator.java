/*
 * Hands out request codes from one counter shared by the whole process. incrementAndGet gives
 * every call, on any thread, a value no earlier call got, starting at 1.
 */
package com.telderen.kumpulansuarahantulengkap;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one on every call. */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
