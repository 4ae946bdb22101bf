/*
 * Gives callers two static hooks with fixed answers: isAdFree always returns false and
 * trackRestart returns at once, so nothing is stored and calls may come in any order.
 */
package com.mivorio.dev728034.app1046187;

/**
 * A plain stand-in for the analytics and ad services, which are not part of this build: it records
 * nothing, sends nothing and shows no ads. The app is not ad free, so the screens' ad hooks run.
 */
public final class AppAnalytics
{
    private AppAnalytics()
    {
    }

    /**
     * Asked when a screen's content (and its ad space) is laid out.
     */
    public static boolean isAdFree()
    {
        return false;
    }

    /**
     * Told when a screen with an expandable playlist is restarted.
     */
    public static void trackRestart()
    {
    }
}
