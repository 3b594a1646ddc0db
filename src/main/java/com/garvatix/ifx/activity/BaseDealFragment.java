/*
 * Base fragment for deal ticket pages. While resumed, it registers with the Controller for market
 * information, simulated trade results and order results. It also guides a one-time tooltip onto
 * the add stops and limits section: onViewCreated, onResume or becoming menu-visible run the
 * checks, and after a short delay the code watches scrolling until the section is fully on screen.
 * Once the tooltip shows, scrolling is locked until it is dismissed. Subclasses override the empty
 * callbacks and save and restore the market info through onSaveFragment and onRestoreFragment. The
 * host must be a DealTicketActivity.
 */
package com.garvatix.ifx.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener;
import com.garvatix.ifx.tooltip.Tooltip;
import com.garvatix.ifx.tooltip.TooltipPreferenceHelper;
import com.garvatix.ifx.tooltip.TooltipUtils;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.SLEditor;

import java.util.List;

public class BaseDealFragment extends Fragment implements BaseListener, MarketStreamingListener,
        SimulateTradeResultListener, MarketInformationListener, OrderResultListener {

    /**
     * Margin and padding are in dp and are converted with Common.dpToPx.
     */
    private static final int TOOLTIP_MARGIN = -16;
    private static final int TOOLTIP_PADDING = 10;
    /**
     * Largest per-event scroll change, in pixels, that is still treated as the scroll having come
     * to rest.
     */
    private static final int SCROLL_STOPPED_THRESHOLD = 2;
    /**
     * Delay in milliseconds between passing the checks in initTooltip and attaching the tooltip
     * handling.
     */
    private static final int TOOLTIP_SHOW_DELAY = 50;

    private NestedScrollView nestedScrollView;
    private View addClosingOrderLayout;
    private SLEditor sLEditor;

    /**
     * Volatile, and assigned inside the synchronized show and hide methods, so the null check in
     * showTooltipIfNeed sees the latest value. Non-null means a tooltip was built and not yet
     * cleared.
     */
    private volatile Tooltip tooltip;

    /**
     * Built from the runtime class, so log tags name the concrete subclass.
     */
    public final String TAG = BaseDealFragment.this.getClass().getSimpleName();

    /**
     * Market for this ticket. onResume and getMarketId dereference it, so it must be non-null
     * before the fragment resumes.
     */
    protected ApiMarketInformationDTO info;

    protected String STATE_MARKET_INFO = "state_market_info";

    @Override
    public void onResume() {
        super.onResume();
        // These three listeners are removed again in onPause, so they are registered only while
        // the fragment is resumed.
        getController().addMarketInformationListener(this);
        getController().addSimulateTradeResultListener(this);
        getController().addOrderResultListener(this);
        // Asks for cached streaming prices for this one market, with this fragment as the
        // listener.
        Controller.getInstance().requestMarketStreamingCache(this, new int[]{info.getMarketId()});
        // Checks run again on every resume, because a dismissal that was not made by the user
        // leaves the tooltip eligible.
        initTooltip();
    }

    @Override
    public void onPause() {
        super.onPause();
        getController().removeSimulateTradeResultListener(this);
        getController().removeMarketInformationListener(this);
        getController().removeOrderResultListener(this);
        // Dismisses any tooltip and replaces the scroll watcher with a no-op before the fragment
        // goes to the background.
        hideTooltip();
        clearScrollListener();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nestedScrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        addClosingOrderLayout = view.findViewById(R.id.add_sl_layout);
        sLEditor = (SLEditor) view.findViewById(R.id.trade_simple_sl_section);
        initTooltip();
    }

    public Handler getHandler() {
        return getMainActivity().getHandler();
    }

    private void initTooltip() {
        if (!isNeedToShowTooltip()) {
            return;
        }
        // new Handler() binds to the calling thread's looper; the callers are lifecycle methods,
        // which run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initTooltipHandling();
            }
        }, TOOLTIP_SHOW_DELAY);
    }

    private void initTooltipHandling() {
        // Scroll events are ignored while the scroll still moves more than the threshold per
        // event, unless the content's bottom has been reached; e.g. scrollY going from 296 to 300
        // (4 px) is skipped, while 299 to 300 is checked.
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
                    int oldScrollX, int oldScrollY) {
                View content = nestedScrollView.getChildAt(0);
                // At the bottom when the child's bottom edge is no lower than the visible height
                // plus the scroll offset.
                boolean isAtBottom = content.getBottom() <= (nestedScrollView.getHeight()
                        + nestedScrollView.getScrollY());
                if (Math.abs(scrollY - oldScrollY) > SCROLL_STOPPED_THRESHOLD && !isAtBottom) {
                    return;
                }
                // Once the section is fully visible, scrolling is locked, the tooltip is tried,
                // and this listener is swapped for a no-op, so it acts only once.
                if (isClosingOrderLayoutVisible()) {
                    disableScrollView(true);
                    showTooltipIfNeed();
                    clearScrollListener();
                }
            }
        });
        // One-shot layout listener: after the next layout pass it removes itself and tries the
        // tooltip, which covers a section already visible without any scrolling.
        addClosingOrderLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        addClosingOrderLayout.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        showTooltipIfNeed();
                    }
                });
    }

    /**
     * With true, the touch listener consumes every touch, which blocks scrolling; calling this
     * with false installs a listener that passes touches on, and that is what lifts the lock.
     */
    private void disableScrollView(final boolean disable) {
        nestedScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return disable;
            }
        });
    }

    /**
     * Installs a no-op listener rather than null to stop scroll handling.
     */
    private void clearScrollListener() {
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY,
                    int oldScrollX, int oldScrollY) {

            }
        });
    }

    public Controller getController() {
        return Controller.getInstance();
    }

    public TradingApplication getApplication() {
        return getController().getApplication();
    }

    @Override
    public void onError(Throwable tr) {
        // The base version only logs the error.
        Log.e(TAG, "Unhandled error: " + tr.toString(), tr);
    }

    public void clientAccountSwitched(String username) {
    }

    public void tradingAccountSwitched(String tradingAccountId) {
    }

    public void keyboardIsShown(boolean isShown) {
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Reruns the tooltip checks when a page that is already resumed becomes menu-visible, as
        // happens when a pager switches pages.
        if (menuVisible && isResumed()) {
            initTooltip();
        }
    }

    @Override
    public void handleException(ApiException ex, byte requestId) {
        // Forwards to the host activity; when there is no activity, the exception is dropped.
        ThemeLanguageAwareActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.handleException(ex, requestId);
        }
    }

    private void showTooltipIfNeed() {
        // Casting getActivity() requires the host to be an attached DealTicketActivity.
        Fragment currentFragment = ((DealTicketActivity) getActivity()).getCurrentFragment();
        // Every condition must hold: info is loaded, the fragment is resumed, added, visible and
        // not detached, no tooltip exists yet, the section is fully visible, and this fragment is
        // the ticket's current page.
        if (info != null && isResumed() && isAdded() && isVisible() && !isDetached()
                && tooltip == null && isClosingOrderLayoutVisible() && currentFragment
                .equals(BaseDealFragment.this)) {
            showTooltip();
        }
    }

    @Override
    public void marketUpdated(StreamingPriceDTO price) {
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> priceList) {
        // Null lists are ignored; each price goes to the single-price overload, which is empty
        // here and is meant for subclasses.
        if (priceList != null) {
            for (StreamingPriceDTO streamingPrice : priceList) {
                marketUpdated(streamingPrice);
            }
        }
    }

    @Override
    public void orderResponse(ApiTradeOrderResponseDTO response) {
    }

    @Override
    public void simulateTradeResponse(ApiSimulateTradeOrderResponseDTO response) {
    }

    @Override
    public void logIn(int code, String additionalInfo) {
    }

    @Override
    public void showLatencyWarning() {
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] marketInformation) {
    }

    public int getMarketId() {
        return info.getMarketId();
    }

    protected ThemeLanguageAwareActivity getMainActivity() {
        return (ThemeLanguageAwareActivity) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveFragment(outState);
    }

    @CallSuper
    protected void onSaveFragment(Bundle outState) {
        outState.putSerializable(STATE_MARKET_INFO, info);
    }

    @CallSuper
    protected void onRestoreFragment(@NonNull Bundle savedInstanceState) {
        // When the key is absent, info keeps its current value.
        if (savedInstanceState.containsKey(STATE_MARKET_INFO)) {
            info = (ApiMarketInformationDTO) savedInstanceState.getSerializable(STATE_MARKET_INFO);
        }
    }

    private synchronized void showTooltip() {

        // The arrow side comes from isTooltipFitAtBottom: below the section when there is room,
        // above it otherwise.
        tooltip = new Tooltip.Builder(getActivity()).anchorView(addClosingOrderLayout)
                .contentView(new SpannableString(getString(R.string.tooltip_add_stops_and_limits)),
                        getString(R.string.tooltip_got_it), TooltipUtils.DefaultType.CORNER)
                .showArrow(true).gravity(isTooltipFitAtBottom() ? Gravity.BOTTOM : Gravity.TOP)
                .showOverlay(true).padding(Common.dpToPx(TOOLTIP_PADDING, getActivity()))
                .margin(Common.dpToPx(TOOLTIP_MARGIN, getActivity()))
                .onDismissListener(new Tooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(Tooltip tooltip, boolean dismissedByUser) {
                        // Only a dismissal by the user records the tooltip as shown for the
                        // current client account user; other dismissals leave it eligible to
                        // appear again.
                        if (dismissedByUser) {
                            TooltipPreferenceHelper.getInstance(getActivity())
                                    .setShown(BaseDealFragment.class.getSimpleName(),
                                            Controller.getInstance().getClientAccountUserName());
                        }
                        // Every dismissal unlocks scrolling and removes the scroll watcher.
                        disableScrollView(false);
                        clearScrollListener();
                    }
                }).build();
        tooltip.show();
    }

    private boolean isNeedToShowTooltip() {
        Fragment currentFragment = ((DealTicketActivity) getActivity()).getCurrentFragment();
        // Requires that the app is not in pre-login mode, that the tooltip is not already recorded
        // for this user, that closing orders are not set to expand, that the SL editor is GONE,
        // and that this fragment is the ticket's current page.
        return !Controller.getInstance().isPreloginMode() && !TooltipPreferenceHelper
                .getInstance(getContext()).alreadyShown(BaseDealFragment.class
                        .getSimpleName(), Controller.getInstance().getClientAccountUserName())
                && !Controller.getInstance().isExpandClosingOrders()
                && sLEditor.getVisibility() == View.GONE && currentFragment
                .equals(BaseDealFragment.this);
    }

    public synchronized void hideTooltip() {
        if (tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
        }
        // Cleared even when nothing was showing, so a later showTooltipIfNeed can build a new
        // tooltip.
        tooltip = null;
    }

    public boolean isClosingOrderLayoutVisible() {
        Rect scrollBounds = new Rect();
        nestedScrollView.getHitRect(scrollBounds);
        // getLocalVisibleRect overwrites scrollBounds with the visible part of the section. Full
        // visibility means that part is at least the section's height; e.g. a height of 120 with
        // 80 visible gives false.
        return addClosingOrderLayout.getLocalVisibleRect(scrollBounds) && scrollBounds.height()
                >= addClosingOrderLayout.getHeight();

    }

    public boolean isTooltipFitAtBottom() {
        Rect scrollBounds = new Rect();
        nestedScrollView.getDrawingRect(scrollBounds);

        int[] orderLocation = {0, 0};
        addClosingOrderLayout.getLocationOnScreen(orderLocation);
        int[] scrollLocation = {0, 0};
        nestedScrollView.getLocationOnScreen(scrollLocation);

        // Bottom of the section relative to the scroll view's top; e.g. section top at 500 on
        // screen, scroll view top at 100 and height 120 give 520.
        int bottomOfOrderLayout = orderLocation[1] - scrollLocation[1]
                + addClosingOrderLayout.getHeight();

        // drawingRect.bottom minus scrollY is the scroll view's visible height. The tooltip fits
        // below when that height exceeds the section bottom plus one more section height; e.g. 800
        // > 520 + 120 = 640 gives BOTTOM.
        return scrollBounds.bottom - nestedScrollView.getScrollY()
                > bottomOfOrderLayout + addClosingOrderLayout.getHeight();
    }
}
