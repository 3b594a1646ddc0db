/*
 * Shows trade history entries one per swipeable page, taking the full array and the starting
 * position from the intent extras put there by the trade history list. The activity title follows
 * the market name of the page shown. Each page is a TradeHistoryItemFragment that receives its DTO
 * through its arguments, renders it with HistoryHelper and reformats its two date fields on every
 * resume.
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

import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.HistoryHelper;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.StatePagerAdapter;

public class TradeHistoryBrowseActivity extends ThemeLanguageAwareActivity {
    /**
     * -1 means no position has been chosen yet. It is filled from the intent on the first build
     * and then updated by the page listener.
     */
    private int mPosition = -1;

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the same controller action state value that the trade history list fragment sets on
        // resume.
        getController().setCurrActionState((byte) 8);
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_trade_history_browse);

        final BrowseAdapter adapter = new BrowseAdapter(getSupportFragmentManager());

        final ViewPager pager = (ViewPager) findViewById(R.id.historyPager);

        if (pager != null) {
            pager.setAdapter(adapter);

            // The extra is read as Object[] and each element is cast, so the copy below builds the
            // typed array the adapter needs.
            final Object items[] = (Object[]) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.history_items");
            final ApiTradeHistoryDTO tradeHistoryItems[] = new ApiTradeHistoryDTO[items.length];

            for (int i=0; i<items.length; i++) {
                tradeHistoryItems[i] = (ApiTradeHistoryDTO) items[i];
            }

            adapter.setItems(tradeHistoryItems);

            // The intent position is used only while mPosition is still unset.
            if (mPosition == -1) {
                mPosition = getIntent().getIntExtra("com.garvatix.ifx.intent_extra.account_history_position", 0);
            }

            // The listener is attached after this call, so the starting page's title is set
            // explicitly below instead of through onPageSelected.
            pager.setCurrentItem(mPosition);

            // Keeps mPosition and the title in step with each swipe.
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    mPosition = position;
                    setTitle(adapter.getPageTitle(position));
                }
            });
        }

        // Title for the starting page, e.g. intent position 3 shows the market name of items[3].
        setTitle(adapter.getPageTitle(mPosition));

        enableAccountButton(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar up arrow behaves like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class BrowseAdapter extends StatePagerAdapter {

        /**
         * Empty until setItems runs, so getCount reports 0 pages before then.
         */
        private ApiTradeHistoryDTO items[] = {};

        BrowseAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setItems(ApiTradeHistoryDTO items[]) {
            this.items = items;
            // Tells the pager the count changed after the array was replaced.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Fragment getItem(int position) {
            return TradeHistoryItemFragment.newInstance(items[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items[position].getMarketName();
        }

        @Override
        public Object getItemKey(int position) {
            // Pages are keyed by each item's order id.
            return items[position].getOrderId();
        }

    }

    public static class TradeHistoryItemFragment extends Fragment {
        /**
         * The DTO travels in the arguments bundle, so onCreateView and updateTimeDateFields both
         * read it from there.
         */
        static TradeHistoryItemFragment newInstance(ApiTradeHistoryDTO tradeHistoryItem) {
            TradeHistoryItemFragment fragment = new TradeHistoryItemFragment();

            Bundle args = new Bundle();
            args.putSerializable("com.garvatix.ifx.intent_extra.history_item", tradeHistoryItem);

            fragment.setArguments(args);

            return fragment;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.section_trade_history_browse_item, null);

            HistoryHelper.renderTradeHistoryBrowseItem((ApiTradeHistoryDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.history_item"), view);

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Date text is formatted again on every resume, after HistoryHelper's initial render.
            updateTimeDateFields();
        }

        protected void updateTimeDateFields() {
            final View view = getView();
            final ApiTradeHistoryDTO tradeHistoryItem = (ApiTradeHistoryDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.history_item");

            // Stops if the view is gone or the argument is missing.
            if (view == null || tradeHistoryItem == null) {
                return;
            }

            // A null timestamp leaves that field as HistoryHelper rendered it.
            if (tradeHistoryItem.getExecutedDateTimeUtc() != null) {
                final TextView dateExecutedView = (TextView)view.findViewById(R.id.tradeHistoryItemDateExecuted);
                dateExecutedView.setText(Common.formatDateTimeFromJson(
                        tradeHistoryItem.getExecutedDateTimeUtc(),
                        view.getContext()));
            }

            if (tradeHistoryItem.getLastChangedDateTimeUtc() != null) {
                final TextView dateLastChangedView = (TextView)view.findViewById(R.id.tradeHistoryItemDateLastChanged);
                dateLastChangedView.setText(Common.formatDateTimeFromJson(
                        tradeHistoryItem.getLastChangedDateTimeUtc(),
                        view.getContext()));
            }
        }

    }

}
