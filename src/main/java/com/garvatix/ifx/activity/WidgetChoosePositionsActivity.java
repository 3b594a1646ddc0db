/*
 * Lets the user pick one open position for a home screen widget. It lists the current account's
 * open positions as single or amalgamated rows, and while resumed it keeps them live by listening
 * to the Controller for positions, orders, prices, market information and margins. Listeners are
 * registered in onResume, positions are requested in onPostResume, and everything is removed in
 * onPause. Tapping a row's choose button starts SinglePositionService with the widget id and the
 * chosen position, then finishes. The display mode is kept in the default shared preferences.
 */
package com.garvatix.ifx.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.adapter.AmalgamatedPositionAdapter;
import com.garvatix.ifx.adapter.PositionAdapter;
import com.garvatix.ifx.adapter.PositionAdapterHelper;
import com.garvatix.ifx.adapter.PositionAdapterPlainHelper;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.widget.service.SinglePositionService;

import java.util.ArrayList;
import java.util.List;

public class WidgetChoosePositionsActivity extends ThemeLanguageAwareListActivity
        implements OpenPositionsListener,
        TradeMarginListener, OrderStreamingListener,
        MarketStreamingListener,
        MarketInformationListener
{

    /**
     * The account switcher item, shown only when there are several trading accounts to switch
     * between.
     */
    MenuItem menu_account;



    /**
     * Loaded from preferences on every resume and flipped by the menu item. It picks the adapter
     * type and decides whether the widget receives a market id or an order id.
     */
    private boolean amalgamated_mode;


    /**
     * Stays -1 unless the launching intent carries EXTRA_APPWIDGET_ID; the value is forwarded to
     * the service unchanged.
     */
    private int widgetId = -1;


    /**
     * Null until prepareOptionsMenu finds the item, which is why applyAmalgamatedMode checks it
     * for null.
     */
    protected MenuItem mode;

    /**
     * Resource ids read from theme attributes in onCreate; each is 0 if the theme does not define
     * the attribute.
     */
    private int amalgamatedDrawableId;

    private int notAmalgamatedDrawableId;

    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] positions) {
        // Replaces the whole list with the new positions, so an empty array leaves an empty list.
        // It then asks for cached margins to fill the rows and hides the loading indicator shown
        // by requestPositions.
        PositionAdapter adapter = (PositionAdapter) getListAdapter();
        adapter.clear();
        List<OpenPositionsAdapterDTO> dtoList = new ArrayList<OpenPositionsAdapterDTO>();
        for (ApiTradeOrderDTO position : positions) {
            dtoList.add(new OpenPositionsAdapterDTO(position));
        }
        adapter.addAll(dtoList);
        Controller.getInstance().requestTradeMarginCache();
        setLoadingIndicatorVisible(false);
    }

    @Override
    public void updateOpenPosition(ApiTradeOrderDTO position) {
        // Status ids other than 3 and 9 are ignored.
        switch (position.getStatusId()) {
            case 3:
                //new opened position
                ((PositionAdapter) getListAdapter()).processOpenPosition(position);
                // A new position's market has no data yet, so market information, live streaming
                // and cached prices are all requested for it.
                getController().requestMarketInformation(position.getMarketId());
                getController().streamMarket(position.getMarketId(), true);
                getController().requestMarketStreamingCache(this, new int[]{position.getMarketId()});
                break;
            case 9:
                // closed position
                ((PositionAdapter) getListAdapter()).processClosedPosition(position.getOrderId());
        }
    }

    @Override
    public void orderUpdated(OrderDTO order, DmaOrderDTO dmaOrderDto) {
        // Status matching ignores case; any status other than closed or open is ignored.
        if ("closed".equalsIgnoreCase(order.getStatus())) {
            int orderId = order.getOrderId();
            ((PositionAdapter) getListAdapter()).processClosedPosition(orderId);
        } else if ("open".equalsIgnoreCase(order.getStatus())) {
            // Only the order id is known here, so the full position is requested with this
            // activity as the listener.
            getController().requestOpenPosition("" + order.getOrderId(), this);
        }
    }

    @Override
    public void marketUpdated(StreamingPriceDTO dto) {
        ((PositionAdapter) getListAdapter()).marketUpdated(dto);
        ((PositionAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> dtoList) {
        // Every price is applied first and the list is redrawn once for the whole batch.
        for (int i=0; i<dtoList.size(); i++) {
            ((PositionAdapter) getListAdapter()).marketUpdated(dtoList.get(i));
        }
        ((PositionAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] marketInformationDto) {
        // super runs before the empty check so the base class sees every update, including empty
        // ones.
        super.updateMarketInformation(marketInformationDto);
        if (marketInformationDto.length == 0) {
            return;
        }
        Log.streaming(TAG, "Markets information updated size:" + marketInformationDto.length);
        ((PositionAdapter) getListAdapter()).addMarketInfo(marketInformationDto);
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_widget_choose_positions);
        super.buildLayout(savedInstanceState);


        setItemsCanFocus(true);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Starts with the single-position adapter; onResume replaces it according to the saved
        // mode.
        setListAdapter(new ChoosePositionsAdapter(this, new PositionAdapterPlainHelper(this)));


    }

    private void requestPositions(String accountCode) {
        // The indicator shown here is hidden again in updateOpenPositions.
        setLoadingIndicatorVisible(true);
        getController().requestOpenPositions(accountCode, this);
        setAccountCode(accountCode);
    }

    @Override
    public void tradingAccountSwitched(final String accountCode) {
        super.tradingAccountSwitched(accountCode);
        // With multiple accounts, a trading account switch reloads the list; otherwise
        // clientAccountSwitched does it, so only one of the two handlers reloads for a given
        // setup.
        if (getController().isMultipleAccount()) {
            requestPositions(accountCode);
        }
    }

    @Override
    public void clientAccountSwitched(String accountCode) {
        super.clientAccountSwitched(accountCode);
        if (!getController().isMultipleAccount()) {
            requestPositions(getSessionSettings().getCurrentAccountId());
        }
    }

    private void applyAmalgamatedMode() {
        // Builds a fresh adapter of the type for the current mode and copies the current positions
        // into it, so switching needs no reload. The menu item always offers the other mode: when
        // the mode is off, the screen title reads single positions and the item offers amalgamated
        // positions. Cached prices are requested again so the new rows get prices.
        PositionAdapter currentAdapter = ((PositionAdapter) getListView().getAdapter());
        PositionAdapter newAdapter;
        if (!amalgamated_mode) {
            if (mode != null) {
                mode.setIcon(notAmalgamatedDrawableId);
                mode.setTitle(R.string.amalgamated_positions);
            }
            setTitle(R.string.single_positions);
            newAdapter = new ChoosePositionsAdapter(this, new PositionAdapterPlainHelper(this));
        } else {
            if (mode != null) {
                mode.setIcon(amalgamatedDrawableId);
                mode.setTitle(R.string.single_positions);
            }
            setTitle(R.string.amalgamated_positions);
            newAdapter = new ChooseAmalgamatedPositionsAdapter(this, new PositionAdapterPlainHelper(this));
        }
        if (currentAdapter != null) {
            newAdapter.addAll(currentAdapter.getPositionList());
        }
        setListAdapter(newAdapter);
        getController().requestMarketStreamingCache(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before anything else is set up.
        ActivityHelper.checkIfSessionAlive(this);

        // The TypedArray is recycled right after both ids are read.
        TypedArray a = obtainStyledAttributes(R.styleable.ActionBarAttrs);
        amalgamatedDrawableId = a.getResourceId(R.styleable.ActionBarAttrs_iconAmalgamatedPositions, 0);
        notAmalgamatedDrawableId = a.getResourceId(R.styleable.ActionBarAttrs_iconSinglePositions, 0);
        a.recycle();

        widgetId = getIntent().getExtras().getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }



    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to single mode when the preference has never been saved.
        amalgamated_mode = sp.getBoolean("preference_amalgamated_mode", Boolean.FALSE);
        applyAmalgamatedMode();

        setLoadingIndicatorVisible(true);
        Controller controller = getController();
        controller.addTradeMarginListener(this);
        controller.addOpenPositionsListener(this);
        controller.addOrderStreamingListener(this);
        controller.addMarketStreamingListener(this);
        controller.addMarketInformationListener(this);

        // Margin streaming is turned on unless Controller.calculateStreamingData is set and
        // showMargin() returns false.
        if (!Controller.calculateStreamingData || getController().showMargin()) {
            getController().streamTradeMargin(true);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after onResume has registered the listeners, so the results of the request have
        // somewhere to go.
        requestPositions(getSessionSettings().getCurrentAccountId());
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: stops margin streaming, removes every listener added there plus the
        // account summary listener, and unsubscribes from all markets so a paused screen receives
        // no updates.
        super.onPause();
        Controller controller = Controller.getInstance();
        controller.removeAccountSummaryListener(this);
        controller.streamTradeMargin(false);

        controller.removeTradeMarginListener(this);
        controller.removeOpenPositionsListener(this);
        controller.removeOrderStreamingListener(this);
        controller.removeMarketStreamingListener(this);
        controller.removeMarketInformationListener(this);
        controller.unsubscribeFromAllMarkets();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without choosing anything, so the service is never started.
        finish();
    }


    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);

        // The email item is always hidden on this screen.
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);

        menu_account = menu.findItem(R.id.menu_account);
        if (menu_account != null) {

            // The item is hidden unless the app is in multiple-account mode and has more than one
            // opened trading account; an empty display name falls back to the generic account
            // string.
            if (!getController().isMultipleAccount() || getController().getOpenedTradingAccountsForCurrentClientAccount().size() <= 1) {
                menu_account.setVisible(false);
            } else {
                String accountName = getSessionSettings().getCurrentAccountDisplayName();
                final String account = TextUtils.isEmpty(accountName) ? getString(R.string.account) : accountName;
                menu_account.setTitle(account);
                menu_account.setVisible(true);
            }
        }

        mode = ActivityHelper.showMenuItem(R.id.menu_amalgamated_mode, menu, true);
        if (mode != null) {
            // Same icon and title rule as applyAmalgamatedMode, because the menu can be built
            // after the mode has already been applied.
            mode.setIcon(amalgamated_mode ? amalgamatedDrawableId : notAmalgamatedDrawableId);
            mode.setTitle(amalgamated_mode ? R.string.single_positions : R.string.amalgamated_positions);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_account) {
            showDialog(2);
            return true;
        } else if (item.getItemId() == R.id.menu_amalgamated_mode) {
            // The new mode is committed to preferences at once so the next onResume reads it, then
            // applied to the list.
            amalgamated_mode = !amalgamated_mode;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            sp.edit().putBoolean("preference_amalgamated_mode", amalgamated_mode).commit();

            applyAmalgamatedMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void updateTradeMargin(TradeMarginDTO margin) {
        ((PositionAdapter) getListAdapter()).updateTradeMargin(margin);
    }

    @Override
    public void updateTradeMargin(List<TradeMarginDTO> marginDTOList) {
        // An empty list returns early; otherwise each margin goes through the single-item update.
        int s = marginDTOList.size();
        if (s == 0) {
            return;
        }
        for (int i = 0; i < s; i++) {
            updateTradeMargin(marginDTOList.get(i));
        }
    }

    /**
     * Turns a row from the base position adapter into a pick row: row clicks, the close button and
     * the detail mark are disabled, and the choose button is shown. It depends on the row's tag
     * being a PositionAdapterPlainHelper.ViewHolder, which both adapters here get by using that
     * helper.
     */
    private View preparePositionView(final OpenPositionsAdapterDTO position, View v, final ListSelectionHelper helper, final boolean amalgamated) {
        PositionAdapterPlainHelper.ViewHolder holder = (PositionAdapterPlainHelper.ViewHolder) v.getTag();
        holder.container.setClickable(false);
        holder.container.setOnClickListener(null);
        v.findViewById(R.id.positionCellCloseButtonContainer).setVisibility(View.GONE);
        v.findViewById(R.id.detailedMark).setVisibility(View.GONE);

        ImageButton ib_choose = (ImageButton) v.findViewById(R.id.positionCellChooseButton);
        ib_choose.setVisibility(View.VISIBLE);
        ib_choose.setOnTouchListener(helper.getOnTouchListener());
        ib_choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SinglePositionService.WidgetInfo info = new SinglePositionService.WidgetInfo();
                info.setWidgetId(widgetId);
                info.setAmalgamated(amalgamated);
                info.setAccount(position.getTradingAccountId() + "");
                // An amalgamated row stands for a whole market, so the market id is sent; a single
                // row sends its order id.
                info.setPositionId(amalgamated ? position.getMarketId() : position.getOrderId());

                Intent serviceIntent = new Intent(WidgetChoosePositionsActivity.this, SinglePositionService.class);
                // The chosen position travels as the text form of WidgetInfo in the
                // single_position_info extra, next to the widget id.
                serviceIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE.SINGLE_POSITION");
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                serviceIntent.putExtra("single_position_info", info.toString());
                startService(serviceIntent);

                // Closes the screen straight after the single choice.
                finish();
            }
        });
        return v;
    }

    /**
     * Single-position rows: passes amalgamated=false, so a choice sends the order id.
     */
    private class ChoosePositionsAdapter extends PositionAdapter {

        ChoosePositionsAdapter(Context context, PositionAdapterHelper helper) {
            super(context, helper);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            final OpenPositionsAdapterDTO p = getItem(position);
            View v = super.getView(position, convertView, parent);
            v = preparePositionView(p, v, helper, false);
            return v;
        }
    }

    /**
     * Amalgamated rows: passes amalgamated=true, so a choice sends the market id.
     */
    private class ChooseAmalgamatedPositionsAdapter extends AmalgamatedPositionAdapter {

        ChooseAmalgamatedPositionsAdapter(Context context, PositionAdapterHelper helper) {
            super(context, helper);
        }

        @NonNull
        @Override
        public View getView(final int position, final View convertView, @NonNull ViewGroup parent) {
            final OpenPositionsAdapterDTO p = getItem(position);
            final View v = super.getView(position, convertView, parent);
            return preparePositionView(p, v, helper, true);
        }
    }


}
