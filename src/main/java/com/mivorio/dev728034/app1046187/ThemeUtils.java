/*
 * Resolves attributes of a context's theme into resource ids and colors. Every lookup goes through
 * Theme.resolveAttribute with references followed. The color methods all end in the private
 * resolveColor. It returns a referenced resource's default color, or else the raw attribute data.
 * When the theme lacks the attribute, it returns the color the caller gave.
 */
package com.mivorio.dev728034.app1046187;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and theme references from a context's theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id that the theme attribute refers to, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Wraps the context so that resources and attributes are looked up in themeRes, with the given
     * context as the base.
     */
    public static Context createThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text color: the color of text and icons drawn on it.
     */
    public static int getPrimaryColor(Context context)
    {
        return resolveColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text color, or fallbackColor when the theme has none.
     */
    public static int getSecondaryColor(Context context, int fallbackColor)
    {
        return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    public static int resolveColor(Context context, int attr)
    {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallbackColor)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return fallbackColor;
        }
        // A nonzero id means the value came from a resource, which may be a state list whose data
        // is not a color; getColorStateList reads both a plain color and a state list.
        if (value.resourceId != 0)
        {
            // A color state list or a color resource: its default color.
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        return value.data;
    }
}
