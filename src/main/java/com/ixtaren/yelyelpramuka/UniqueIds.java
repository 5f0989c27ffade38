/*
 * A process-wide counter: the first call returns 1001, and the atomic increment keeps values
 * distinct across threads.
 */
package com.ixtaren.yelyelpramuka;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ for every call in this process.
 */
final class UniqueIds {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private UniqueIds() {
    }

    static int next() {
        return counter.incrementAndGet();
    }
}
