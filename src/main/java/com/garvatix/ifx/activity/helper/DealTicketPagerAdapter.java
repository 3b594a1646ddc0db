package com.garvatix.ifx.activity.helper;

import android.support.v4.app.FragmentManager;

/**
 * Pager of the deal ticket: trade page (or a blank placeholder while an order is edited), order
 * page and the optional OCO page. DealTicketActivity adds, retitles and removes the pages.
 */
public class DealTicketPagerAdapter extends StaticViewPagerAdapter {

    public DealTicketPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
