package com.garvatix.ifx.activity.helper;

import com.garvatix.ifx.util.WatchlistPopupManager;

/**
 * Implemented by classes that use the watchlist popup manager together with a {@link WatchlistCheckManager}.
 */
public interface WatchlistManagerHolder
{

    public WatchlistPopupManager getPopupManager();

    /**
     * The check manager used together with the popup manager from getPopupManager.
     */
    public WatchlistCheckManager getCheckManager();

    public boolean isHoldWatchlistToAdd();
    
}
