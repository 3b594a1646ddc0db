/*
 * Tracks one dealer quote for one market while a trade order waits on a dealer.
 * showDealerDialogIfNeed records the quote id from a pending order response, and the streaming
 * listener passes updates to quoteUpdated. quoteUpdated ignores other ids and, on acceptance,
 * shows the accept layout and starts a countdown. The expiry, cancel and error paths clear the
 * saved id and the last quote. Streaming prices pass through adjustPrice, which stores the raw
 * bid, offer and audit id and, while a quote is live, adds that quote's adjustments before
 * display. resumeQuotes and pauseQuotes attach and detach the listener on the controller.
 */
package com.garvatix.ifx.activity.helper;

import android.os.CountDownTimer;
import android.os.Handler;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.PriceDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.QuotesStreamingListener;
import com.google.gson.Gson;

public class QuoteModeHelper {

    protected static final String TAG = "QuoteModeHelper";

    public static final int QUOTE_PENDING_CODE = 1;
    public static final int QUOTE_ACCEPTED_CODE = 2;
    private static final int QUOTE_CANCELLED_CODE = 4;

    // Reason why status of quote is pending
    public static final int QUOTE_STATUS_REASON = 96;

    /**
     * Reset value for savedQuoteId; while it is set, an update matches only if its quote id is
     * also this value.
     */
    private static final int UNDEFINED_QUOTE_ID = -1;

    private static final long COUNT_INTERVAL = 100;

    private final QuoteModeOutput layoutInterface;
    private final QuotesStreamingListener quotesListener;
    private final ThemeLanguageAwareActivity activity;

    /**
     * Guards showAcceptQuote, so a repeated acceptance refreshes prices without restarting the
     * countdown.
     */
    private boolean isAcceptLayoutShown;
    // Stored quote data
    private int savedQuoteId;
    private String savedAuditId;
    /**
     * Raw streaming offer and bid, saved before any adjustment. choosePrice adds the quote
     * adjustment to these, so saving adjusted values would add it twice.
     */
    private double savedOffer;
    private double savedBid;
    // Market for which quote is working
    private ApiMarketInformationDTO marketInformation;
    /**
     * Set when an order response carries a pending quote; adjustPrice applies lastQuoteData
     * adjustments only while this is true.
     */
    private boolean dealerQuoteMode;
    private QuoteDTO lastQuoteData;
    private AcceptQuoteTimer acceptQuoteTimer;

    public QuoteModeHelper(ThemeLanguageAwareActivity activity, QuoteModeOutput layoutInterface) {
        this.activity = activity;
        this.layoutInterface = layoutInterface;
        // Forwards quote updates to this helper and everything else to the activity. The
        // controller then holds a single listener object, which pauseQuotes and resumeQuotes swap
        // out and in.
        this.quotesListener = new QuotesStreamingListener() {

            @Override
            public void quoteUpdated(QuoteDTO quote) {
                QuoteModeHelper.this.quoteUpdated(quote);
            }

            @Override
            public void showLatencyWarning() {
                activity.showLatencyWarning();
            }

            @Override
            public void onError(Throwable ex) {
                activity.onError(ex);
            }

            @Override
            public void logIn(int tag, String exceptionText) {
                activity.logIn(tag, exceptionText);
            }

            @Override
            public void handleException(ApiException ex, byte tag) {
                activity.handleException(ex, tag);
            }

            @Override
            public Handler getHandler() {
                return activity.getHandler();
            }
        };
    }

    private Controller getController() {
        return activity.getController();
    }

    private boolean isQuoteAccepted(QuoteDTO quote) {
        return quote.getStatusId() == QUOTE_ACCEPTED_CODE;
    }

    /**
     * Any status other than 1, 2 or 4 counts as rejected. Status 4 is neither rejected nor
     * accepted, so a cancelled update only refreshes prices and keeps the saved id.
     */
    private boolean isQuoteRejected(QuoteDTO quote) {
        return quote.getStatusId() != QUOTE_ACCEPTED_CODE && quote.getStatusId() != QUOTE_PENDING_CODE && quote.getStatusId() != QUOTE_CANCELLED_CODE;
    }

    /**
     * A response without a quote leaves the previous saved id in place.
     */
    private void saveQuoteId(ApiTradeOrderResponseDTO data) {
        if (data.getQuote() != null) {
            savedQuoteId = data.getQuote().getQuoteId();
        }
    }

    private void showAcceptQuote(QuoteDTO quoteResult) {
        // fillQuottedPrices takes offer then bid, while refillQuottedOrderRequest takes bid then
        // offer. Both get the saved streaming prices plus the quote adjustments.
        layoutInterface.fillQuottedPrices(choosePrice(quoteResult.getOfferPrice(), savedOffer, quoteResult.getOfferAdjust()),
                                          choosePrice(quoteResult.getBidPrice(), savedBid, quoteResult.getBidAdjust()));
        layoutInterface.refillQuottedOrderRequest(choosePrice(quoteResult.getBidPrice(), savedBid, quoteResult.getBidAdjust()),
                                                  choosePrice(quoteResult.getOfferPrice(), savedOffer, quoteResult.getOfferAdjust()), quoteResult.getQuoteId(), savedAuditId);
        if (!isAcceptLayoutShown) {
            showAcceptQuoteLayout(true);
            // A positive breath time wins, e.g. 5 s gives 5000 ms. Otherwise the market's default
            // quote length string is parsed as seconds, which needs setMarketInformation called
            // first and a numeric value.
            int timeoutInMillis = (quoteResult.getBreathTimeSecs() > 0) ? (quoteResult.getBreathTimeSecs() * 1000)
                    : (Integer.parseInt(marketInformation.getDefaultQuoteLength()) * 1000);
            // Cancels any earlier countdown, so an old timer does not keep ticking or expire the
            // quote alongside the new one.
            stopAcceptQuoteTimer();
            acceptQuoteTimer = new AcceptQuoteTimer(timeoutInMillis, COUNT_INTERVAL);
            acceptQuoteTimer.startTimer();
        }
    }

    /**
     * Runs from the timer's onFinish. It resets the same state as cancelQuote and also shows the
     * expired dialog.
     */
    private void showQuoteExpired() {
        showAcceptQuoteLayout(false);
        dealerQuoteMode = false;
        lastQuoteData = null;
        savedQuoteId = UNDEFINED_QUOTE_ID;
        layoutInterface.showQuoteExpiredDialog();
    }

    private void showAcceptQuoteLayout(boolean show) {
        isAcceptLayoutShown = show;
        layoutInterface.showAcceptQuoteLayout(show);
    }

    /**
     * Clears the quote display and state, then registers the listener. savedQuoteId is left as it
     * is, so an awaited quote can still match after resuming.
     */
    public void resumeQuotes() {
        dealerQuoteMode = false;
        lastQuoteData = null;
        layoutInterface.hideToastsAndDialogs();
        showAcceptQuoteLayout(false);
        stopAcceptQuoteTimer();
        getController().setQuotesStreamingListener(quotesListener);
    }

    public void pauseQuotes() {
        // Detaching the listener stops quoteUpdated calls, but a running countdown is not
        // cancelled here.
        getController().setQuotesStreamingListener(null);
    }

    public void quoteUpdated(QuoteDTO quote) {
        // The Gson serialization runs for every update, including those dropped just below.
        Log.d(TAG, "Saved QuoteId: " + savedQuoteId + "; Quote Updated: " + new Gson().toJson(quote));
        // Only the quote id recorded by showDealerDialogIfNeed is handled; updates for other ids
        // are dropped.
        if (savedQuoteId != quote.getQuoteId()) {
            return;
        }
        lastQuoteData = quote;
        layoutInterface.fillQuottedPrices(choosePrice(quote.getOfferPrice(), savedOffer, quote.getOfferAdjust()),
                                          choosePrice(quote.getBidPrice(), savedBid, quote.getBidAdjust()));

        if (isQuoteRejected(quote)) {
            Log.d(TAG, "Quote Rejected");
            savedQuoteId = UNDEFINED_QUOTE_ID;
            layoutInterface.hideToastsAndDialogs();
            layoutInterface.quoteRejected(quote);
        } else if (isQuoteAccepted(quote)) {
            Log.d(TAG, "Quote Accepted");
            // The id is cleared before acceptance is shown, so later updates for this quote are
            // ignored and only the countdown ends the accept window.
            savedQuoteId = UNDEFINED_QUOTE_ID;
            layoutInterface.hideToastsAndDialogs();
            showAcceptQuote(quote);
        }
    }

    /**
     * Same reset as cancelQuote, plus hiding toasts and dialogs.
     */
    public void restoreAfterError() {
        dealerQuoteMode = false;
        lastQuoteData = null;
        layoutInterface.hideToastsAndDialogs();
        savedQuoteId = UNDEFINED_QUOTE_ID;
        showAcceptQuoteLayout(false);
        if (acceptQuoteTimer != null) {
            stopAcceptQuoteTimer();
        }
    }

    public void cancelQuote() {
        dealerQuoteMode = false;
        lastQuoteData = null;
        savedQuoteId = UNDEFINED_QUOTE_ID;
        showAcceptQuoteLayout(false);
        if (acceptQuoteTimer != null) {
            stopAcceptQuoteTimer();
        }
    }

    public void setMarketInformation(ApiMarketInformationDTO market) {
        this.marketInformation = market;
    }

    // return true if dialog was shown and user can't perform other actions
    public boolean showDealerDialogIfNeed(ApiTradeOrderResponseDTO orderResult) {
        // Any pending quote switches dealer mode on and saves its id. The wait dialog and the true
        // result follow only when the status reason is 96.
        if (orderResult.getQuote() != null && orderResult.getQuote().getStatus() == QuoteModeHelper.QUOTE_PENDING_CODE) {
            dealerQuoteMode = true;
            saveQuoteId(orderResult);
            if (orderResult.getStatusReason() == QUOTE_STATUS_REASON) {
                layoutInterface.hideToastsAndDialogs();
                layoutInterface.showQuoteWaitDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels the timer but keeps the reference, so a repeat call just cancels the same timer
     * again.
     */
    public void stopAcceptQuoteTimer() {
        if (acceptQuoteTimer != null) {
            acceptQuoteTimer.cancel();
        }
    }

    private void saveStreamingPrice(PriceDTO priceInfo) {
        savedAuditId = priceInfo.getAuditId();
        savedBid = priceInfo.getBid();
        savedOffer = priceInfo.getOffer();
    }

    @Deprecated
    public void adjustPrice(PriceDTO priceInfo) {
        // Prices for other markets, or any price arriving before setMarketInformation, are neither
        // saved nor changed.
        if (marketInformation == null || priceInfo.getMarketId() != marketInformation.getMarketId()) {
            return;
        }
        saveStreamingPrice(priceInfo);
        if (dealerQuoteMode && lastQuoteData != null) {
            priceInfo.setBid(choosePrice(lastQuoteData.getBidPrice(), priceInfo.getBid(), lastQuoteData.getBidAdjust()));
            priceInfo.setOffer(choosePrice(lastQuoteData.getOfferPrice(), priceInfo.getOffer(), lastQuoteData.getOfferAdjust()));
        }
    }

    /**
     * Returns the input itself for other markets. Otherwise it returns a new StreamingPriceDTO
     * built from the input, and only that new object is adjusted.
     */
    public StreamingPriceDTO adjustPrice(StreamingPriceDTO priceInfo) {
        if (marketInformation == null || priceInfo.getMarketId() != marketInformation.getMarketId()) {
            return priceInfo;
        }
        StreamingPriceDTO priceInfoCopy = new StreamingPriceDTO(priceInfo);
        // Saving happens before the adjustment, so the stored bid and offer stay raw streaming
        // values.
        saveStreamingPrice(priceInfoCopy);
        if (dealerQuoteMode && lastQuoteData != null) {
            priceInfoCopy.setBid(choosePrice(lastQuoteData.getBidPrice(), priceInfoCopy.getBid(), lastQuoteData.getBidAdjust()));
            priceInfoCopy.setOffer(choosePrice(lastQuoteData.getOfferPrice(), priceInfoCopy.getOffer(), lastQuoteData.getOfferAdjust()));
        }
        return priceInfoCopy;
    }

    /**
     * Result is the streaming price plus the adjustment, e.g. a bid of 1.2000 with an adjust of
     * -0.0003 gives 1.1997.
     */
    private double choosePrice(double qoutePrice, double streamingPrice, double adjust) {
        return streamingPrice + adjust;
    }

    /**
     * Counts down the accept window in 100 ms steps, reports remaining and total milliseconds to
     * the layout, and expires the quote when it runs out.
     */
    private class AcceptQuoteTimer extends CountDownTimer {

        private final long maxValue;

        public AcceptQuoteTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Kept so onTick can pass the full length as the progress maximum.
            this.maxValue = millisInFuture;
        }

        public void startTimer() {
            start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            layoutInterface.acceptQuoteProgress((int) millisUntilFinished, (int) maxValue);
        }

        @Override
        public void onFinish() {
            showQuoteExpired();
        }
    }

    /**
     * UI callbacks driven by this helper; acceptQuoteProgress receives the remaining and total
     * milliseconds of the accept window.
     */
    public interface QuoteModeOutput {

        void showAcceptQuoteLayout(boolean isVisibleForUser);

        void acceptQuoteProgress(int progress, int maxValue);

        void showQuoteExpiredDialog();

        void hideToastsAndDialogs();

        void quoteRejected(QuoteDTO quoteData);

        void fillQuottedPrices(double newOfferPrice, double newBidPrice);

        void refillQuottedOrderRequest(double newBidPrice, double newOfferPrice, int quoteId, String auditId);

        void showQuoteWaitDialog();
    }

}
