/*
 * Counts up from 1 with one atomic counter shared by the whole process, so concurrent callers
 * never receive the same code until the int wraps.
 */
package com.mivorio.dev728034.app1046187;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents do not replace each other.
 */
public class NotificationIds
{

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
