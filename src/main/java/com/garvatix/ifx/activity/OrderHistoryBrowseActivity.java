/*
 * Lets the user swipe between order-history entries, with one page per entry and the page's market
 * name as the screen title. The entries and the starting index arrive as intent extras. The
 * selected position is kept in a field so rebuilding the layout keeps the current page. Each page
 * is a fragment that keeps its entry in its arguments and redraws its dates on every resume.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.HistoryHelper;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.StatePagerAdapter;

public class OrderHistoryBrowseActivity extends ThemeLanguageAwareActivity {
    /**
     * -1 means no page has been chosen yet, so the intent's start position is used only on the
     * first build.
     */
    private int mPosition = -1;

    @Override
    protected void onResume() {
        super.onResume();
        getController().setCurrActionState((byte) 15);
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_order_history_browse);

        final BrowseAdapter adapter = new BrowseAdapter(getSupportFragmentManager());

        ViewPager pager = (ViewPager) findViewById(R.id.historyPager);
        if (pager != null) {
            pager.setAdapter(adapter);
            // The extra is read as Object[] and each element is cast on its own, because casting
            // the array itself to the DTO array type would throw when its runtime type is
            // Object[].
            Object[] objects = (Object[]) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.history_items");
            ApiStopLimitOrderHistoryDTO[] dtos = new ApiStopLimitOrderHistoryDTO[objects.length];
            for (int i = 0; i < objects.length; i++) {
                dtos[i] = (ApiStopLimitOrderHistoryDTO) objects[i];
            }
            adapter.setItems(dtos);

            if (mPosition == -1) {
                mPosition = getIntent().getIntExtra("com.garvatix.ifx.intent_extra.order_history_position", 0);
            }
            // The listener is attached after the first setCurrentItem, so that initial jump does
            // not update the field; the title for it is set below.
            pager.setCurrentItem(mPosition);

            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Keeps the field and the title in step with the page the user swipes to.
                    mPosition = position;
                    setTitle(adapter.getPageTitle(mPosition));
                }
            });
        }
        setTitle(adapter.getPageTitle(mPosition));
        enableAccountButton(false);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class OrderHistoryItemFragment extends Fragment {
        /**
         * Keeps the entry in the fragment arguments so the page can rebuild itself after
         * recreation.
         */
        static OrderHistoryItemFragment newInstance(ApiStopLimitOrderHistoryDTO item) {
            OrderHistoryItemFragment f = new OrderHistoryItemFragment();

            Bundle args = new Bundle();
            args.putSerializable("com.garvatix.ifx.intent_extra.history_item", item);
            f.setArguments(args);

            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.section_order_history_browse_item, null);
            HistoryHelper.renderOrderHistoryBrowseItem((ApiStopLimitOrderHistoryDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.history_item"), v);
            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            updateTimeDateFields();
        }

        /**
         * Reformats the closed and placed timestamps with the view's context on each resume; a
         * null timestamp leaves that field as first rendered, and nothing happens before the view
         * exists.
         */
        protected void updateTimeDateFields() {
            ApiStopLimitOrderHistoryDTO item = (ApiStopLimitOrderHistoryDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.history_item");
            View v = getView();
            if (v != null && item != null) {
                if (item.getLastChangedDateTimeUtc() != null)
                    ((TextView) v.findViewById(R.id.orderHistoryItemDateClosed)).setText(Common.formatDateTime(item.getLastChangedDateTimeUtc(), v.getContext()));
                if (item.getCreatedDateTimeUtc() != null)
                    ((TextView) v.findViewById(R.id.orderHistoryItemDatePlaced)).setText(Common.formatDateTime(item.getCreatedDateTimeUtc(), v.getContext()));
            }
        }
    }

    private class BrowseAdapter extends StatePagerAdapter {
        /**
         * Starts empty, so the count is 0 until setItems is called.
         */
        private ApiStopLimitOrderHistoryDTO[] items = new ApiStopLimitOrderHistoryDTO[0];

        BrowseAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Swaps in the new entries and tells the pager to rebuild its pages.
         */
        public void setItems(ApiStopLimitOrderHistoryDTO[] items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Fragment getItem(int position) {
            return OrderHistoryItemFragment.newInstance(items[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items[position].getMarketName();
        }

        /**
         * Each page is keyed by its order id, not by its position in the array.
         */
        @Override
        public Object getItemKey(int position) {
            return items[position].getOrderId();
        }
    }
}
