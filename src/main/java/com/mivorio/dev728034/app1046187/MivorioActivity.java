/*
 * Gives every screen a fixed start-up order. onCreate calls the setContentView hook; then, if
 * isToolbarEnabled, it finds R.id.toolbar in that content, makes it the action bar and shows Up
 * for detail screens or a reachable parent. onPostCreate reports the theme's primary color to
 * onToolbarSwatchReady and, unless the app is ad-free, posts onDelayedAdLoad. Subclasses override
 * the hooks, whose base versions do nothing or return defaults, and ActivityHelper checks whether
 * a parent screen class exists in the app.
 */
package com.mivorio.dev728034.app1046187;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen: sets the screen's content view, makes its toolbar the action bar and
 * calls the screen's hooks.
 */
public class MivorioActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, since findViewById searches the content set here.
        // The base hook sets nothing, so a screen that does not override it finds no toolbar.
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // Without R.id.toolbar in the layout, setSupportActionBar is not called and Up is not
            // set.
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Up navigation is offered by detail screens and where a parent screen is reachable.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now. The toolbar's swatch is its own color; the accent is taken
        // from the toolbar theme (-1).
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // The ad stand-in has no ad to wait for: the delayed load runs once the window is laid out.
        if (!AppAnalytics.isAdFree())
        {
            getWindow().getDecorView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    onDelayedAdLoad();
                }
            });
        }
    }

    /**
     * Sets the screen's content view. The toolbar, if enabled, is looked up in it afterwards.
     */
    protected void setContentView()
    {
    }

    public void setToolbarTitle(int titleRes)
    {
        // Falls back to the activity's own title when there is no support action bar, for example
        // when the toolbar is disabled or absent.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleRes);
        }
        else
        {
            setTitle(titleRes);
        }
    }

    /**
     * Finishes the options menu after the screen has inflated its own items into it. The flag is
     * the screens' own (they pass false); the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        // Hands the menu to the standard onCreateOptionsMenu, whose result decides whether the
        // menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Whether the screen colors the window itself instead of keeping the theme's colors.
     */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The class names of the screens that may be this screen's parent.
     */
    public String[] getParentClassNamesArray()
    {
        // Empty by default, so isReachable finds no parent for a screen that does not override
        // this.
        return new String[0];
    }

    protected boolean isParentReachable()
    {
        // False by default; a screen returns true to get Up in onCreate.
        return false;
    }

    /**
     * Called once the toolbar's colors are known: a main color of -1 means none was found, an
     * accent of -1 means it is taken from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int mainColor, int accentColor)
    {
    }

    /**
     * Called when the delayed ad load runs, after the content is laid out.
     */
    public void onDelayedAdLoad()
    {
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected String getActivityTitleForAnalytics()
    {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    /**
     * Tells whether one of a screen's parent screens is part of this app.
     */
    public static class ActivityHelper
    {
        /**
         * A parent is reachable when one of the classes named by the screen's
         * getParentClassNamesArray() is an Activity in this app. The style names the parent's
         * variant ("material"); it selects nothing when no parent is known.
         */
        public boolean isReachable(MivorioActivity activity, String style)
        {
            for (String className : activity.getParentClassNamesArray())
            {
                try
                {
                    // Class.forName loads the named class, and it counts only if it is a subtype
                    // of Activity; a class that exists but is not an Activity is passed over.
                    if (Activity.class.isAssignableFrom(Class.forName(className)))
                    {
                        return true;
                    }
                }
                catch (ClassNotFoundException e)
                {
                    // That parent is not part of this app.
                }
            }
            // No names, or none that loads as an Activity, gives false.
            return false;
        }
    }
}
