/*
 * Lists trade history rows for the current account. While resumed it registers with the controller
 * for trade history results and connection changes, and it requests history on resume, on each
 * filter call and when a connection reports status -2. Results arrive in updateTradeHistoryList,
 * which refills the adapter and keeps the array. Each row shows market, execution time, direction,
 * quantity, price and realised P&L, coloured by sign from theme attributes. Tapping a row opens
 * TradeHistoryBrowseActivity with that array and the tapped position.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.TradeHistoryListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;

import java.util.ArrayList;

/**
 * Trade history list fragment of the IFX.
 */
public class TradeHistoryFragment extends BaseHistoryFragment implements TradeHistoryListener, ConnectionStateListener {
    /**
     * Created in onCreateView and null before it.
     */
    private TradeHistoryAdapter mAdapter;
    /**
     * The array last delivered, kept in the same order as the adapter rows so a row position
     * indexes it directly.
     */
    private ApiTradeHistoryDTO[] items;
    private int realizedPosColor;
    private int realizedNegColor;
    /**
     * These three colours are read from the theme in onCreateView and chosen in getView by the
     * sign of the realised P&L.
     */
    private int realizedUndefColor;

    /**
     * @see TradeHistoryListener#updateTradeHistoryList(ApiTradeHistoryDTO[])
     */
    @Override
    public void updateTradeHistoryList(final ApiTradeHistoryDTO[] historyItems) {
        // Clearing first makes each delivery replace the rows; an empty array leaves the list
        // empty and still hides the indicator.
        mAdapter.clear();
        items = historyItems;
        for (ApiTradeHistoryDTO dto : items) {
            mAdapter.add(dto);
        }
        setLoadingIndicatorVisible(false);
        AppAnalyzer.stop(AppAnalyzer.KEY_HISTORY_TRADE_LOAD);
        // Each delivered list also ends the controller's LOGIN performance measurement.
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    @Override
    public void onResume() {
        super.onResume();

        // In prelogin mode nothing is registered or requested, and only the indicator is hidden.
        if (!Controller.getInstance().isPreloginMode()) {
            setLoadingIndicatorVisible(true);
            // The listener is set before applyFilter sends the request, so the result can be
            // delivered to this fragment.
            Controller.getInstance().setTradeHistoryListener(this);
            Controller.getInstance().addConnectionStateListener(this);
            Controller.getInstance().setCurrActionState((byte) 8);
            applyFilter(((ThemeLanguageAwareActivity) getActivity()).getSessionSettings().getCurrentAccountId());

            // Redraws existing rows so their date text is formatted again.
            updateTimeDateFields();
        } else {
            setLoadingIndicatorVisible(false);
        }
    }

    protected void updateTimeDateFields() {
        final TradeHistoryAdapter adapter = mAdapter;
        // Skipped when the list has no rows.
        if (adapter != null && adapter.getCount() > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes exactly the registrations made in onResume under the same prelogin check.
        if (!Controller.getInstance().isPreloginMode()) {
            Controller.getInstance().setTradeHistoryListener(null);
            Controller.getInstance().removeConnectionStateListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ThemeLanguageAwareActivity) getActivity()).getSessionSettings().setTradeHistoryDefault(true);
        final View view = inflater.inflate(R.layout.screen_trade_history, null);

        buildLayout(view);

        mAdapter = new TradeHistoryAdapter(getActivity());
        mList.setAdapter(mAdapter);

        // Black is used when an attribute is unset.
        TypedArray ta = getActivity().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        // Up and down colours tint positive and negative P&L; the plain trade text colour is used
        // for exactly zero.
        realizedPosColor = ta.getColor(R.styleable.TradeStyledAttrs_valueUpColor, Color.BLACK);
        realizedNegColor = ta.getColor(R.styleable.TradeStyledAttrs_valueDownColor, Color.BLACK);
        realizedUndefColor = ta.getColor(R.styleable.TradeStyledAttrs_tradeTextColor, Color.BLACK);
        ta.recycle();

        return view;
    }

    @Override
    public void applyFilter(String accountCode) {
        // When not attached there is no activity or resources to use, so the request is skipped.
        if (!isAdded()) {
            return;
        }
        setLoadingIndicatorVisible(true);
        // The limit is kept as a string resource and parsed, so a non-numeric value throws
        // NumberFormatException here.
        int historySize = Integer.parseInt(getResources().getString(R.string.default_max_history_size));
        Controller.getInstance().requestTradeHistory(historySize, accountCode);
        ((ThemeLanguageAwareActivity) getActivity()).setAccountCode(accountCode);
    }

    @Override
    public void connectionStatusChanged(byte connection, byte status) {
        // Only status -2 triggers a new request for the session's current account.
        if (status == -2) {
            applyFilter(((ThemeLanguageAwareActivity) getActivity()).getSessionSettings().getCurrentAccountId());
        }
    }

    public static TradeHistoryFragment constructFragment() {
        return new TradeHistoryFragment();
    }

    public class TradeHistoryAdapter extends ArrayAdapter<ApiTradeHistoryDTO> {

        /**
         * Compared case-sensitively with equals; any other direction string is shown as sell with
         * the down colour.
         */
        public static final String DIRECTION_BUY = "buy";
        int bgUp = 0;
        int bgDown = 0;

        public TradeHistoryAdapter(final Context context) {
            super(context, R.layout.section_trade_history_row, new ArrayList<ApiTradeHistoryDTO>());
            // Colour resources are the fallback; theme attributes override them when they resolve,
            // and any exception keeps the fallback.
            bgUp = context.getResources().getColor(R.color.colorChangeUp);
            bgDown = context.getResources().getColor(R.color.colorChangeDown);
            try {
                TypedValue typedValue = new TypedValue();
                if (getContext().getTheme().resolveAttribute(R.attr.colorChangeUp, typedValue, true))
                    bgUp = typedValue.data;
                if (getContext().getTheme().resolveAttribute(R.attr.colorChangeDown, typedValue, true))
                    bgDown = typedValue.data;
            } catch (Exception ignored) {}
        }

        @NonNull
        @Override
        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
            final View view;
            // A recycled row is reused, so every field below is set on each call, including blank
            // text for missing values.
            if (convertView == null) {
                final LayoutInflater factory = getActivity().getLayoutInflater();
                view = factory.inflate(R.layout.section_trade_history_row, null);
            } else {
                view = convertView;
            }

            final ApiTradeHistoryDTO item = getItem(position);

            final TextView nameView = (TextView) view.findViewById(R.id.tradeHistoryCellName);
            nameView.setText(item.getMarketName());

            final TextView dateView = (TextView) view.findViewById(R.id.tradeHistoryCellDate);
            // A null or empty execution time gives blank text, so a recycled row does not keep
            // another trade's date.
            if (item.getExecutedDateTimeUtc() != null && item.getExecutedDateTimeUtc().length() > 0) {
                dateView.setText(Common.formatDateTimeFromJson(
                        item.getExecutedDateTimeUtc(),
                        getContext()));
            } else {
                dateView.setText("");
            }

            final TextView directionView = (TextView) view.findViewById(R.id.tradeHistoryCellDirection);
            directionView.setText(ResourceUtils.format(getActivity(), item.getDirection().equals(DIRECTION_BUY) ? R.string.buy : R.string.sell));
            directionView.setBackgroundColor(item.getDirection().equals(DIRECTION_BUY) ? bgUp : bgDown);

            final TextView qtyView = (TextView) view.findViewById(R.id.tradeHistoryCellQuantity);
            qtyView.setText(Common.formatHistoryPrice(item.getOriginalQuantity()));

            final TextView priceView = (TextView) view.findViewById(R.id.tradeHistoryCellPrice);
            priceView.setText(Common.formatHistoryPrice(item.getPrice()));

            final FlatPriceView pnlView = (FlatPriceView) view.findViewById(R.id.tradeHistoryCellRealisedPnl);
            // A null P&L shows blank text and leaves the colour unchanged. Otherwise, e.g. -12.5
            // uses the negative colour and 0 uses the undefined colour.
            if (item.getRealisedPnl() != null) {
                pnlView.setText(Common.formatMoneyWithCurrencyCode(
                        item.getRealisedPnlCurrency(), item.getRealisedPnl().doubleValue()));
                if (item.getRealisedPnl() > 0) {
                    pnlView.setTextColor(realizedPosColor);
                } else if (item.getRealisedPnl() < 0) {
                    pnlView.setTextColor(realizedNegColor);
                } else {
                    pnlView.setTextColor(realizedUndefColor);
                }
            } else {
                pnlView.setText("");
            }

            final View container = view.findViewById(R.id.container);
            // The listener is replaced on every bind so it captures this row's current position.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(position);
                }
            });

            // Returning false leaves the event unconsumed, so the click listener above still
            // fires.
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            return view;

        }

        /**
         * Passes the stored array rather than the adapter contents; the position stays valid
         * because both hold the same order.
         */
        public void onItemClick(final int position) {
            final Intent intent = new Intent(getActivity(), TradeHistoryBrowseActivity.class);
            intent.putExtra("com.garvatix.ifx.intent_extra.history_items", items);
            intent.putExtra("com.garvatix.ifx.intent_extra.account_history_position", position);
            startActivity(intent);
        }

    }

}
