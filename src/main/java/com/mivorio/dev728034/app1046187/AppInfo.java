/*
 * Derives two app-wide values from a Context: the accent color, resolved from the current theme
 * through ThemeUtils, and the launcher label, read through the package manager. Neither keeps
 * state, so each call reads afresh.
 */
package com.mivorio.dev728034.app1046187;

import android.content.Context;

/**
 * The app's name and its default (accent) color.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The theme's accent color.
     */
    public static int getDefaultColor(Context context)
    {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name as the launcher shows it. The color is the screen's default color; the name
     * is plain text, so it does not change it.
     */
    public static String getAppName(Context context, int color)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
