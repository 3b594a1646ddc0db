/*
 * Builds the tour's four pages in the order dashboard, watchlist, product, trade, or in reverse.
 * In the normal order the first page sends its left button to the app and the last page sends its
 * right button there.
 */
package com.garvatix.tour.utils;

import com.garvatix.ifx.R;
import com.garvatix.tour.models.TourItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TourItemHelper {
    public List<TourItem> getTourItems(boolean reverse) {
        return reverse ? getReversedTourItems() : getNormalTourItems();
    }

    private List<TourItem> getNormalTourItems() {
        // An anonymous ArrayList subclass fills itself in its instance initializer, and a new list
        // is built on every call.
        return new ArrayList<TourItem>() {{
            add(TourItem.newBuilder()
                    .image(R.attr.tourImageDashboard)
                    .bottomLayout(R.layout.tour_bottom_dashboard)
                    .leftButtonToApp(true)
                    .build());
            add(TourItem.newBuilder()
                    .image(R.attr.tourImageWatchlist)
                    .bottomLayout(R.layout.tour_bottom_watchlist)
                    .build());
            add(TourItem.newBuilder()
                    .image(R.attr.tourImageProduct)
                    .bottomLayout(R.layout.tour_bottom_product)
                    .build());
            add(TourItem.newBuilder()
                    .image(R.attr.tourImageTrade)
                    .bottomLayout(R.layout.tour_bottom_trade)
                    .rightButtonToApp(true)
                    .build());
        }};
    }

    private List<TourItem> getReversedTourItems() {
        List<TourItem> reversedTourItems = getNormalTourItems();
        // Reversing in place is fine because the list is freshly built; the trade page then comes
        // first and the dashboard last.
        Collections.reverse(reversedTourItems);
        return reversedTourItems;
    }
}
