package com.garvatix.ifx.activity.helper;

import com.garvatix.ifx.view.InfoOverlayData;

import java.util.List;

/**
 * Provide the interface to data for an InfoOverlay view
 * InfoOverlay is used to provide some parameters information when view is touched
 */
public interface IInfoOverlayDataProvider {

    /**
     * Returns the entries the overlay shows when the view is touched.
     */
    public List<InfoOverlayData> getInfoOverlayData();

}
