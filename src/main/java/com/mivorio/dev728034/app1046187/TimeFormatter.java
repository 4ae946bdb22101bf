/*
 * Turns milliseconds into clock text. Negative input counts as zero and any part second is
 * dropped, so 3725999 ms gives 1:02:05 and 59999 ms gives 0:59.
 */
package com.mivorio.dev728034.app1046187;

import java.util.Locale;

/**
 * Formats a duration given in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
