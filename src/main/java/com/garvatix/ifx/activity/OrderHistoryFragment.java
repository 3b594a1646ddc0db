/*
 * Shows the stop and limit order history for the current account as a list. It requests the
 * history from the shared Controller on resume, again after a connection status change with code
 * -2, and on each applyFilter call. The Controller answers through updateOrderHistListScreen,
 * which stores the array in items and loads it into the inner adapter. The itemPressed flag is
 * shared by that callback, the adapter's refresh and each row's touch listener, so pressing a row
 * freezes both the stored array and the shown rows. Tapping a row opens OrderHistoryBrowseActivity
 * with the stored array and the tapped index.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.HistoryHelper;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.OrderHistoryListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.TextViewEx;

import java.util.ArrayList;

public class OrderHistoryFragment extends BaseHistoryFragment implements OrderHistoryListener, ConnectionStateListener {

    private OrderHistoryAdapter mAdapter;
    private ApiStopLimitOrderHistoryDTO[] items;
    /**
     * True from a row's ACTION_DOWN until its ACTION_UP or ACTION_CANCEL; while true, incoming
     * history updates are dropped rather than queued.
     */
    private boolean itemPressed = false;

    public static OrderHistoryFragment constructFragment() {
        return new OrderHistoryFragment();
    }

    @Override
    public void updateOrderHistListScreen(ApiStopLimitOrderHistoryDTO[] items) {
        // The same check guards refresh, so items and the adapter rows stay the same array and the
        // same indexes, which onItemClick depends on.
        if (!itemPressed)
            this.items = items;
        // Relies on onCreateView having already created mAdapter.
        mAdapter.refresh(items);
        // The loading indicator is hidden even when a press causes the update to be dropped.
        setLoadingIndicatorVisible(false);
        AppAnalyzer.stop(AppAnalyzer.KEY_HISTORY_ORDER_LOAD);
    }

    @Override
    public void onResume() {
        super.onResume();
        // In prelogin mode no listener is registered and no request is sent. onPause checks the
        // same flag, so registration and removal pair up as long as the mode does not change
        // between them.
        if (!Controller.getInstance().isPreloginMode()) {
            setLoadingIndicatorVisible(true);
            Controller.getInstance().setOrderHistoryListener(this);
            Controller.getInstance().addConnectionStateListener(this);
            Controller.getInstance().setCurrActionState((byte) 0X0F);

            // Loads the history for the account that the session marks as current.
            applyFilter(((ThemeLanguageAwareActivity) getActivity()).getSessionSettings().getCurrentAccountId());
            updateTimeDateFields();
        } else {
            setLoadingIndicatorVisible(false);
        }
    }

    /**
     * Rebinds the visible rows so getView formats each date again; with an empty or
     * not-yet-created adapter there is nothing to redraw.
     */
    protected void updateTimeDateFields() {
        if (mAdapter != null && mAdapter.getCount() > 0) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the listeners stops a paused fragment from receiving history or connection
        // callbacks.
        if (!Controller.getInstance().isPreloginMode()) {
            Controller.getInstance().setOrderHistoryListener(null);
            Controller.getInstance().removeConnectionStateListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ThemeLanguageAwareActivity) getActivity()).getSessionSettings().setTradeHistoryDefault(false);

        View view = inflater.inflate(R.layout.screen_order_history, null);
        buildLayout(view);

        mAdapter = new OrderHistoryAdapter(getActivity());
        mList.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void applyFilter(String accountCode) {
        // getResources and getActivity need an attached fragment, so a call made before attach or
        // after detach does nothing.
        if (!isAdded())
            return;
        setLoadingIndicatorVisible(true);

        // The row limit comes from a string resource; a value that is not an integer makes
        // parseInt throw NumberFormatException.
        int maxHistorySize = Integer.parseInt(getResources().getString(R.string.default_max_history_size));
        // The result comes back through the OrderHistoryListener that was registered in onResume.
        Controller.getInstance().requestOrderHistory(maxHistorySize, accountCode);

        ((ThemeLanguageAwareActivity) getActivity()).setAccountCode(accountCode);

    }

    @Override
    public void connectionStatusChanged(byte status, byte statusCode) {
        // Only status code -2 reloads the current account's history; every other code is ignored.
        if (statusCode == -2) {
            applyFilter(((ThemeLanguageAwareActivity) getActivity()).getSessionSettings().getCurrentAccountId());
        }
    }

    public class OrderHistoryAdapter extends ArrayAdapter<ApiStopLimitOrderHistoryDTO> {

        public static final int TYPE_STOP = 2;
        public static final String DIRECTION_BUY = "buy";
        int bgUp = 0;

        private OrderHistoryAdapter(Context context) {
            super(context, R.layout.section_order_history_cell, new ArrayList<ApiStopLimitOrderHistoryDTO>());
            // Plain color resources act as defaults. The theme attributes of the same names
            // override them when they resolve, and any exception leaves the defaults in place.
            bgUp = context.getResources().getColor(R.color.colorChangeUp);
            bgDown = context.getResources().getColor(R.color.colorChangeDown);

            try {
                TypedValue tv = new TypedValue();
                if (getContext().getTheme().resolveAttribute(R.attr.colorChangeUp, tv, true))
                    bgUp = tv.data;

                if (getContext().getTheme().resolveAttribute(R.attr.colorChangeDown, tv, true))
                    bgDown = tv.data;
            } catch (Exception e) {
            }
        }

        int bgDown = 0;

        /**
         * Replaces every row with newItems, which must be non-null, and does nothing while a row
         * is pressed.
         */
        private void refresh(ApiStopLimitOrderHistoryDTO[] newItems) {
            if (itemPressed == true)
                return;
            clear();
            for (ApiStopLimitOrderHistoryDTO newItem : newItems) {
                add(newItem);
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Inflates a cell only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.section_order_history_cell, null);
            }

            ApiStopLimitOrderHistoryDTO order = getItem(position);

            ((TextViewEx) convertView.findViewById(R.id.orderHistoryCellName)).setText(order.getMarketName());

            if (order.getCreatedDateTimeUtc() != null) {
                ((TextViewEx) convertView.findViewById(R.id.orderHistoryCellDate)).setText(Common.formatDateTime(order
                        .getCreatedDateTimeUtc(), getContext()));
            } else {
                ((TextViewEx) convertView.findViewById(R.id.orderHistoryCellDate)).setText("");
            }
            ThemeLanguageAwareActivity activity = (ThemeLanguageAwareActivity) getActivity();
            ((TextViewEx) convertView.findViewById(R.id.orderHistoryCellType))
                    .setText(ResourceUtils.format(activity, order.getTypeId() == TYPE_STOP ? R.string.stop : R.string.limit));

            TextView direction = (TextView) convertView.findViewById(R.id.orderHistoryCellDirection);
            // The direction must equal the lowercase "buy" exactly to show buy on bgUp; any other
            // value shows sell on bgDown.
            direction.setText(ResourceUtils.format(activity, order.getDirection().equals(DIRECTION_BUY) ? R.string.buy : R.string.sell));
            direction.setBackgroundColor(order.getDirection().equals(DIRECTION_BUY) ? bgUp : bgDown);

            ((TextViewEx) convertView.findViewById(R.id.orderHistoryCellQuantity)).setText(Common.decimalFormat(order
                    .getOriginalQuantity()));

            double rate = order.getPrice();
            TextView executePrice = ((TextView) convertView.findViewById(R.id.orderHistoryCellExecute));
            // Prices whose magnitude is within Common.EPS count as zero and show blank. For
            // example, 0.0 leaves the cell empty, while 1.25 is formatted.
            if (Math.abs(rate) > Common.EPS) {
                executePrice.setText(Common.decimalFormat(rate));
            } else {
                executePrice.setText("");
            }

            ((TextViewEx) convertView.findViewById(R.id.orderHistoryCellStatus)).setText(HistoryHelper
                    .getOrderStatusString(getActivity(), order));
            View containerView = convertView.findViewById(R.id.container);

            // Listeners are set again on every bind so that a recycled cell reports its current
            // position rather than an old one.
            containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(position);
                }
            });
            // Suppress list refreshes while a row is being pressed
            containerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int upd = event.getAction();
                    switch (upd) {
                        case MotionEvent.ACTION_DOWN:
                            itemPressed = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            itemPressed = false;
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener still
                    // receives the tap.
                    return false;
                }
            });

            return convertView;
        }

        private void onItemClick(int mPosition) {
            Intent intent = new Intent(getActivity(), OrderHistoryBrowseActivity.class);
            // Sends the fragment's stored array; because items and the adapter change together,
            // mPosition indexes the same order in both.
            intent.putExtra("com.garvatix.ifx.intent_extra.history_items", items);
            intent.putExtra("com.garvatix.ifx.intent_extra.order_history_position", mPosition);
            startActivity(intent);
        }
    }
}
