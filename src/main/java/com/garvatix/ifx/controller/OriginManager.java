/*
 * Tracks which screen a trade or market request comes from, as an origin code. set accepts only
 * codes in the activeOrigins list, which holds every constant declared here, and remembers the
 * last accepted one. get(hedge) then returns the hedge or plain code that belongs to that screen.
 * One shared instance is created on the first getInstance call.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;

import java.util.ArrayList;

public class OriginManager {

    public static final String ORIGIN_WATCHLIST = "origin19";// Tab Watchlist
    public static final String ORIGIN_POPULAR_MARKET = "origin18";//Tab Popular Markets
    public static final String ORIGIN_TRADE_WIDGET = "origin22";// Tab Trade Widget
    public static final String ORIGIN_TRADE_STRAIGHT_TICKET_VIEW = "origin276";//Tab Trade Straight Ticket
    public static final String ORIGIN_TRADE_DETAILED_VIEW = "origin56";//Tab Trade Detailed View
    public static final String ORIGIN_TRADE_CHART = "origin21";//Tab Trade Chart
    public static final String ORIGIN_TRADE_MARKET_SEARCH = "origin23";//Trade Market Search
    public static final String ORIGIN_OPEN_POSITION_CLOSE = "origin20";//Close Open Position
    public static final String ORIGIN_CLOSE_ALL_POSITIONS = "origin322";// Close All Open Positions
    public static final String ORIGIN_RETRADE = "origin271";//Re-trade current market
    public static final String ORIGIN_TRADE_WIDGET_HEDGE = "origin333";// Tab Trade Widget (Hedge)
    public static final String ORIGIN_POPULAR_MARKET_HEDGE = "origin329";//Tab Popular Markets (Hedge)
    public static final String ORIGIN_WATCHLIST_HEDGE = "origin330";// Tab Watchlist (Hedge)
    public static final String ORIGIN_OPEN_POSITION_CLOSE_HEDGE = "origin331";//Close Open Position (Hedge)
    public static final String ORIGIN_TRADE_CHART_HEDGE = "origin332";//Tab Trade Chart (Hedge)
    public static final String ORIGIN_TRADE_MARKET_SEARCH_HEDGE = "origin325";//Trade Market Search (Hedge)
    public static final String ORIGIN_TRADE_DETAILED_VIEW_HEDGE = "origin328";//Tab Trade Detailed View (Hedge)
    public static final String ORIGIN_TRADE_STRAIGHT_TICKET_VIEW_HEDGE = "origin327";//Tab Trade Straight Ticket View (Hedge)
    public static final String ORIGIN_RETRADE_HEDGE = "origin326";//Re-trade current market (Hedge)
    private final String TAG = getClass().getSimpleName();
    /**
     * Null until the first accepted set call, so get returns null before then.
     */
    private String lastOrigin;
    private static OriginManager instance;
    /**
     * Whitelist checked by isCorrect; filled once in the constructor and not changed afterwards.
     */
    private final ArrayList<String> activeOrigins = new ArrayList<String>();

    private OriginManager() {
        activeOrigins.add(ORIGIN_OPEN_POSITION_CLOSE);
        activeOrigins.add(ORIGIN_OPEN_POSITION_CLOSE_HEDGE);
        activeOrigins.add(ORIGIN_CLOSE_ALL_POSITIONS);
        activeOrigins.add(ORIGIN_POPULAR_MARKET);
        activeOrigins.add(ORIGIN_POPULAR_MARKET_HEDGE);
        activeOrigins.add(ORIGIN_TRADE_CHART);
        activeOrigins.add(ORIGIN_TRADE_CHART_HEDGE);
        activeOrigins.add(ORIGIN_TRADE_MARKET_SEARCH);
        activeOrigins.add(ORIGIN_TRADE_MARKET_SEARCH_HEDGE);
        activeOrigins.add(ORIGIN_TRADE_WIDGET);
        activeOrigins.add(ORIGIN_TRADE_WIDGET_HEDGE);
        activeOrigins.add(ORIGIN_WATCHLIST);
        activeOrigins.add(ORIGIN_WATCHLIST_HEDGE);
        activeOrigins.add(ORIGIN_TRADE_DETAILED_VIEW);
        activeOrigins.add(ORIGIN_TRADE_DETAILED_VIEW_HEDGE);
        activeOrigins.add(ORIGIN_TRADE_STRAIGHT_TICKET_VIEW);
        activeOrigins.add(ORIGIN_TRADE_STRAIGHT_TICKET_VIEW_HEDGE);
        activeOrigins.add(ORIGIN_RETRADE);
        activeOrigins.add(ORIGIN_RETRADE_HEDGE);
    }

    /**
     * Creates the shared instance on first use; the constructor fills the whitelist.
     */
    public static OriginManager getInstance() {
        if (instance == null) {
            instance = new OriginManager();
        }
        return instance;
    }

    /**
     * A null or unknown value is logged and ignored, and the previous origin stays in place.
     */
    public void set(String value) {
        if (isCorrect(value)) {
            lastOrigin = value;
        } else {
            Log.e(TAG, "Wrong origin value provided");
        }
    }

    /**
     * Maps the stored plain code to its pair. Example: after set(ORIGIN_WATCHLIST), get(true)
     * returns ORIGIN_WATCHLIST_HEDGE and get(false) returns ORIGIN_WATCHLIST. Only the nine plain
     * screen codes are mapped; a stored hedge code or ORIGIN_CLOSE_ALL_POSITIONS is returned as it
     * is, whatever hedge is.
     */
    public String get(boolean hedge) {
        if (ORIGIN_POPULAR_MARKET.equals(lastOrigin)) {
            return hedge ? ORIGIN_POPULAR_MARKET_HEDGE : ORIGIN_POPULAR_MARKET;
        }
        if (ORIGIN_WATCHLIST.equals(lastOrigin)) {
            return hedge ? ORIGIN_WATCHLIST_HEDGE : ORIGIN_WATCHLIST;
        }
        if (ORIGIN_TRADE_CHART.equals(lastOrigin)) {
            return hedge ? ORIGIN_TRADE_CHART_HEDGE : ORIGIN_TRADE_CHART;
        }
        if (ORIGIN_TRADE_MARKET_SEARCH.equals(lastOrigin)) {
            return hedge ? ORIGIN_TRADE_MARKET_SEARCH_HEDGE : ORIGIN_TRADE_MARKET_SEARCH;
        }
        if (ORIGIN_TRADE_DETAILED_VIEW.equals(lastOrigin)) {
            return hedge ? ORIGIN_TRADE_DETAILED_VIEW_HEDGE : ORIGIN_TRADE_DETAILED_VIEW;
        }
        if (ORIGIN_TRADE_STRAIGHT_TICKET_VIEW.equals(lastOrigin)) {
            return hedge ? ORIGIN_TRADE_STRAIGHT_TICKET_VIEW_HEDGE : ORIGIN_TRADE_STRAIGHT_TICKET_VIEW;
        }
        if (ORIGIN_RETRADE.equals(lastOrigin)) {
            return hedge ? ORIGIN_RETRADE_HEDGE : ORIGIN_RETRADE;
        }
        if (ORIGIN_OPEN_POSITION_CLOSE.equals(lastOrigin)) {
            return hedge ? ORIGIN_OPEN_POSITION_CLOSE_HEDGE : ORIGIN_OPEN_POSITION_CLOSE;
        }
        if (ORIGIN_TRADE_WIDGET.equals(lastOrigin)) {
            return hedge ? ORIGIN_TRADE_WIDGET_HEDGE : ORIGIN_TRADE_WIDGET;
        }
        // Reached for hedge codes, ORIGIN_CLOSE_ALL_POSITIONS and null, so after
        // set(ORIGIN_WATCHLIST_HEDGE) even get(false) returns ORIGIN_WATCHLIST_HEDGE.
        return lastOrigin;
    }

    /**
     * The list lookup uses equals, so any string equal to a declared constant passes; null is
     * rejected before the lookup.
     */
    public boolean isCorrect(String origin) {
        return origin != null && activeOrigins.contains(origin);
    }
}
