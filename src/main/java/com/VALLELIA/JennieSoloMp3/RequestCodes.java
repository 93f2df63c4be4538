package com.VALLELIA.JennieSoloMp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, a new one each call, so that no pending intent replaces
 * another.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {

        // Codes start at 1001 and are unique only within one run of the process.
        return last.incrementAndGet();
    }
}
