package com.garvatix.ifx;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in servers, then the app from its launcher, signed in with the demo
 * account, up to its initial screen, with a PNG of each screen under target/screens/. Not part of the
 * test command (surefire leaves it out unless named with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in servers: trading " + AppDriver.servers().getTradingUrl()
                + ", streaming " + AppDriver.servers().getStreamingUrl() + ", news " + AppDriver.servers().getNewsUrl());
        Activity loggingIn = AppDriver.signIn("demo", "demo123");
        System.out.println("login screen: signed in as demo, " + loggingIn.getClass().getSimpleName() + " opened");
        AppDriver.screenshot(loggingIn, "1-logging-in");
        Activity initial = AppDriver.next(loggingIn, 30000);
        AppDriver.waitUntil(() -> false, 5000);
        System.out.println("initial screen: " + initial.getClass().getSimpleName() + " -> "
                + AppDriver.screenshot(initial, "2-" + initial.getClass().getSimpleName()));
    }
}
