/*
 * Relies on Launcher for every step: launch gives a future whose get() returns the started
 * Activity, texts lists the strings shown, and writePng renders the window. Native graphics mode
 * lets that render draw real pixels.
 */
package com.mivorio.dev728034.app1046187;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: launches the screen named by -Dscreen (Audio606288 unless told) as the device's
 * launcher would, prints the texts on screen and writes target/SCREEN.png. Run by the README's
 * start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio606288");
        Activity activity = Launcher.launch(screen, null).get();
        for (String text : Launcher.texts(activity))
            System.out.println(text);
        // The file is named after the screen, so runs for different screens do not overwrite each
        // other.
        File png = new File("target/" + screen + ".png");
        Launcher.writePng(activity, png);
        System.out.println("Window written to " + png);
    }
}
