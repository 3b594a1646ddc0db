package com.garvatix.ifx;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;

import com.garvatix.ifx.activity.ClientMessagesActivity;
import com.garvatix.ifx.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in servers, then the app from its launcher, signed in with the demo
 * account, through the client messages (the mandatory one accepted) up to its initial screen, with a
 * PNG of each screen under target/screens/. Not part of the test command (surefire leaves it out
 * unless named with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in servers: trading " + AppDriver.servers().getTradingUrl()
                + ", streaming " + AppDriver.servers().getStreamingUrl() + ", news " + AppDriver.servers().getNewsUrl());
        System.setProperty("screens", "true");
        Activity screen = AppDriver.signIn("demo", "demo123");
        System.out.println("login screen: signed in as demo, " + screen.getClass().getSimpleName() + " opened");
        AppDriver.screenshot(screen, "1-logging-in");
        screen = AppDriver.next(screen, 30000);
        if (screen instanceof ClientMessagesActivity) {
            AbsListView list = ((ClientMessagesActivity) screen).getListView();
            AppDriver.waitUntil(() -> list.getChildCount() > 0, 5000);
            AppDriver.screenshot(screen, "2-messages");
            // the mandatory message comes first; ticking "I accept" sends the answer, then back goes on
            ((CheckBox) list.getChildAt(0).findViewById(R.id.messageAction)).performClick();
            AppDriver.waitUntil(() -> !Controller.getInstance().hasMandatoryMessages(), 10000);
            System.out.println("messages screen: mandatory message accepted, " + list.getCount() + " left");
            screen.onBackPressed();
            screen = AppDriver.next(screen, 10000);
        }
        RecyclerView positions = screen.findViewById(R.id.positionsList);
        AppDriver.waitUntil(() -> positions != null && positions.getAdapter().getItemCount() > 0, 20000);
        AppDriver.waitUntil(() -> false, 5000); // prices stream in
        String name = "3-" + screen.getClass().getSimpleName();
        System.out.println("initial screen: " + screen.getClass().getSimpleName() + " -> " + AppDriver.screenshot(screen, name));
        View watchlist = screen.findViewById(R.id.defWatchlistCard);
        if (watchlist != null) { // the dashboard scrolled down to its watchlist markets
            ((View) watchlist.getParent().getParent()).scrollTo(0, watchlist.getTop());
            System.out.println("watchlist card -> " + AppDriver.screenshot(screen, name + "-watchlist"));
        }
    }
}
