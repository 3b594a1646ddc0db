/*
 * Closes every open position of the current account by sending one opposite-direction close order
 * for each market and direction, then reporting the result. On resume it registers for position
 * and price updates and requests open positions. updateOpenPositions groups orders by market and
 * direction, summing their quantities and collecting their ids, and starts streaming those
 * markets. Once each listed market has a streamed price, processing starts, and processItem builds
 * the close request with a fresh QuoteModeHelper for quoted prices. Order responses and quote
 * dialogs end in processDoneOrder or processErrorOrder, which mark every item of the same group.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.PriceDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.QuoteModeHelper;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;

import java.util.ArrayList;
import java.util.List;

public class CloseAllPositionsDialog
        extends CloseAllDialog
        implements OpenPositionsListener, MarketStreamingListener, QuoteModeHelper.QuoteModeOutput {

    public static final String TAG = CloseAllPositionsDialog.class.getSimpleName();

    /**
     * Latest streamed price per market id; processItem reads it to seed the close request, and
     * allMarketsLoaded checks it for every item's market.
     */
    private final SparseArray<PriceDTO> prices = new SparseArray<PriceDTO>();
    private QuoteModeHelper quoteHelper;
    /**
     * True until each item's market has a price; updateOpenPositions sets it again, so a new
     * position list waits for prices again before processing.
     */
    private boolean waitingForPrices = true;
    private LookupsHelper lookupHelper;
    private TextView closeSellTextView;
    private TextView closeBuyTextView;
    private AlertDialog dealerDialog;
    /**
     * Request for the item being processed; the accept-quote button resends it, and quote
     * callbacks overwrite its prices, quote id and audit id.
     */
    private NewTradeOrderRequestDTO orderRequest;
    private Button acceptQuote;
    private ProgressBar progressBar;

    @Override
    public int getContentLayoutId() {
        return R.layout.screen_close_all_positions;
    }

    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] openPositions) {
        // Items are rebuilt from scratch, and the grouping helpers below read the items added so
        // far in this loop, so clearing first keeps old groups from leaking in.
        items.clear();
        for(ApiTradeOrderDTO order : openPositions) {
            CloseItem item = new CloseItem();
            item.id = order.getOrderId();
            // Without market information the item keeps no name; the order is still listed and
            // closed.
            ApiMarketInformationDTO info = infos.get(order.getMarketId());
            if (info != null) {
                item.name = info.getName();
            }
            item.item = order;
            // Example: orders 11 and 12 buy on market 5 with quantities 2 and 3, order 13 sells on
            // market 5 with quantity 1. Items 11 and 12 both get ids [11,12] and sum 5, and item
            // 13 gets [13] and sum 1.
            item.relatedOrderIds = getSameMarketDirectionOrderIds(order, openPositions);
            item.relatedOrderQuantitySum = getRelatedOrdersQuantitySum(order, openPositions);
            items.put(item.id, item);
        }
        int[] marketIds = getMarketIds();
        waitingForPrices = true;
        Controller controller = Controller.getInstance();
        controller.requestMarketInformation(marketIds);
        // Streaming these markets feeds marketUpdated, which starts processing once each market
        // has a price.
        controller.streamMarket(marketIds, true);
        notifyInvalidateData();
        setLoadingIndicatorVisible(false);
    }

    @Override
    protected void processItem(CloseItem item) {
        // May be null if the market has no price yet; the request then goes without audit id, bid
        // or offer.
        PriceDTO price = prices.get(item.item.getMarketId());
        orderRequest = new NewTradeOrderRequestDTO();
        ApiTradeOrderDTO order = (ApiTradeOrderDTO) item.item;
        // The previous item's helper is paused and its quote cancelled before it is replaced, so
        // stale quotes stop reaching this dialog.
        if (quoteHelper != null) {
            quoteHelper.pauseQuotes();
            quoteHelper.cancelQuote();
        }
        quoteHelper = new QuoteModeHelper(getOurActivity(), this);
        quoteHelper.resumeQuotes();
        quoteHelper.setMarketInformation(infos.get(item.item.getMarketId()));
        acceptQuote.setEnabled(true);
        if (price != null) {
            quoteHelper.adjustPrice(price);
            orderRequest.setAuditId(price.getAuditId());
            orderRequest.setBidPrice(price.getBid());
            orderRequest.setOfferPrice(price.getOffer());
        }
        // Closing takes the opposite side. The check is exact and case-sensitive: only "buy" maps
        // to "sell", and any other value, including null, maps to "buy".
        orderRequest.setDirection("buy".equals(order.getDirection()) ? "sell" : "buy");
        orderRequest.setMarketId(order.getMarketId());
        // The group's summed quantity and all its order ids are sent, so one request closes every
        // order in the same market and direction.
        orderRequest.setQuantity(item.relatedOrderQuantitySum);
        orderRequest.setTradingAccountId(order.getTradingAccountId());
        orderRequest.setIfDone(null);
        orderRequest.setClose(item.relatedOrderIds);
        orderRequest.setOrigin(Controller.getInstance().getOrigin(false));
        Controller.getInstance().requestNewTradeOrder(orderRequest, item.isDmaMarket, this);
    }

    @Override
    public void orderResponse(ApiTradeOrderResponseDTO order) {
        // A response counts as an error only if it passes neither the standard nor the DMA success
        // check.
        boolean error = !Common.isTradeSuccessful(order) && !Common.isDmaTradeSuccessful(order);
        // With no current item the id is -1, which matches no item, so processRelatedOrdersStatus
        // changes nothing.
        int id = currentProcessingItem == null
                ? -1
                : currentProcessingItem.id;
        if (error) {
            // Relies on processItem having created quoteHelper. If the helper shows a dealer
            // dialog, the item is left pending, and the dealer or quote callbacks settle it later.
            if (!quoteHelper.showDealerDialogIfNeed(order)) {
                processErrorOrder(id);
            }
        } else {
            processDoneOrder(id);
        }
    }

    @Override
    void processDoneOrder(int id) {
        // Group items are marked with status 2 before the base class handles the finished id.
        processRelatedOrdersStatus(id, 2);
        super.processDoneOrder(id);
    }

    @Override
    void processErrorOrder(int id) {
        // Error path: group items get status 3 before the base class handles the failed id.
        processRelatedOrdersStatus(id, 3);
        super.processErrorOrder(id);
    }

    // Applies the status to every item sharing the current item's market and direction.
    private void processRelatedOrdersStatus(int id, int doneState) {
        // Ignores ids other than the current item's, so a late response for an earlier item cannot
        // re-mark a group.
        if ((currentProcessingItem != null) && (currentProcessingItem.id == id)) {
            for (int i = 0; i < items.size(); i++) {
                CloseItem item = items.valueAt(i);
                if ((currentProcessingItem.item.getMarketId() == item.item.getMarketId()) &&
                        (currentProcessingItem.item.getDirection().equals(item.item.getDirection()))) {
                    item.status = doneState;
                }
            }
        }
    }

    @Override
    public void updateOpenPosition(ApiTradeOrderDTO openPosition) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.closing_all_positions);
        acceptQuote = (Button) view.findViewById(R.id.acceptQuote);
        acceptQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot send the request twice; processItem
                // enables it again for the next item.
                acceptQuote.setEnabled(false);
                quoteHelper.stopAcceptQuoteTimer();
                // Resends the stored request, now holding the quote id and prices that
                // refillQuottedOrderRequest wrote.
                Controller.getInstance().requestNewTradeOrder(orderRequest,
                        currentProcessingItem.isDmaMarket, CloseAllPositionsDialog.this);
            }
        });
        Button cancelQuote = (Button) view.findViewById(R.id.cancelQuote);
        cancelQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptQuote.setEnabled(false);
                quoteHelper.cancelQuote();
                showAcceptQuoteLayout(false);
                // Cancelling the quote fails the current item and its group.
                processErrorOrder(currentProcessingItem.id);
            }
        });
        closeSellTextView = (TextView) view.findViewById(R.id.positionCloseSellPriceTextView);
        closeBuyTextView = (TextView) view.findViewById(R.id.positionCloseBuyPriceTextView);
        progressBar = (ProgressBar) view.findViewById(R.id.acceptProgressBar);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The accept-quote layout stays hidden until the quote helper asks for it.
        showAcceptQuoteLayout(false);
    }

    @Override
    public void onResume() {
        Controller controller = Controller.getInstance();
        // The origin is set before super.onResume; processItem later reads it through
        // getOrigin(false).
        controller.setOrigin("origin322");
        super.onResume();
        if (lookupHelper != null) {
            lookupHelper.dismiss();
        }
        // Any previous helper is dismissed, and a new one is bound to the current activity.
        lookupHelper = new LookupsHelper(getOurActivity());
        controller.addMarketStreamingListener(this);
        controller.addOpenPositionsListener(this);

        // Each resume fetches positions again, which rebuilds the items and restarts price
        // waiting.
        requestPositions(getOurActivity().getSessionSettings().getCurrentAccountId());
        if (quoteHelper != null) {
            quoteHelper.resumeQuotes();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners are removed here to match their registration in onResume, so no updates arrive
        // while paused.
        if (lookupHelper != null) {
            lookupHelper.dismiss();
        }
        Controller controller = Controller.getInstance();
        controller.removeOpenPositionsListener(this);
        controller.removeMarketStreamingListener(this);
        if (quoteHelper != null) {
            quoteHelper.pauseQuotes();
        }
    }

    private void requestPositions(String accountId) {
        // The indicator is hidden again at the end of updateOpenPositions.
        setLoadingIndicatorVisible(true);
        Controller.getInstance().requestOpenPositions(accountId, this);
    }

    @Override
    public void marketUpdated(StreamingPriceDTO markets) {
        // The helper receives every update, including a null one, before the null check below.
        if (quoteHelper != null) {
            quoteHelper.adjustPrice(markets);
        }
        if (markets == null) {
            return;
        }
        prices.put(markets.getMarketId(), markets);
        // Closing starts once every market has received a price.
        if (waitingForPrices) {
            if (allMarketsLoaded()) {
                waitingForPrices = false;
                // Processing starts once per position list; later prices only refresh the map and
                // the helper.
                startProcessing();
            }
        }
    }

    private boolean allMarketsLoaded() {
        // With zero items this returns true at once.
        for (int i = 0; i < items.size(); i++) {
            int id = items.valueAt(i).item.getMarketId();
            if (prices.indexOfKey(id) < 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> markets) {
        // Each price goes through the single-update path, so one batch can start processing
        // partway through.
        for(StreamingPriceDTO m : markets) {
            marketUpdated(m);
        }
    }

    @Override
    protected String getFailedMessage() {
        // Reports the number not closed, e.g. 5 items with 3 successful gives "2".
        return String.format(getString(R.string.closed_all_positions_failed), "" + (getCloseItemsTotalCount() - getCloseItemsExecutedSuccessfulCount()));
    }

    @Override
    protected String getSuccessMessage() {
        return getString(R.string.closed_all_positions_successfull);

    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] markets) {
        super.updateMarketInformation(markets);

        // Market information can come after processItem; this passes it on to the current helper.
        if (currentProcessingItem!=null && quoteHelper!=null)
        {
            quoteHelper.setMarketInformation(infos.get(currentProcessingItem.item.getMarketId()));
        }
    }

    @Override
    public void fillQuottedPrices(double bid, double offer) {
        // Falls back to 5 decimals when the market information, the current item or the parsed
        // value is missing or invalid.
        int decimals = 5;
        try {

            decimals = Integer.parseInt(infos.get(currentProcessingItem.item.getMarketId()).getPriceDecimalPlaces());
        } catch (Exception e) {

        }

        // The bid goes to the buy view and the offer to the sell view.
        closeBuyTextView.setText(Common.roundPrice(bid, decimals));
        closeSellTextView.setText(Common.roundPrice(offer, decimals));

    }

    @Override
    public void refillQuottedOrderRequest(double bid, double offer, int quote, String auditId) {
        // Does nothing before the first processItem call, when no request exists.
        if(orderRequest!=null)
        {
            orderRequest.setBidPrice(bid);
            orderRequest.setOfferPrice(offer);
            // The integer quote id is stored as text, e.g. 42 becomes "42".
            orderRequest.setQuoteId(""+quote);
            orderRequest.setAuditId(auditId);
        }
    }

    @Override
    public void showQuoteExpiredDialog() {
        // Skipped when nothing was requested or the activity is paused, so no dialog opens while
        // in the background.
        if (orderRequest == null) {
            return;
        }
        if (getOurActivity().isPaused()) {
            return;
        }
        // Clears the expired quote id so a later send does not carry it.
        orderRequest.setQuoteId("");
        new TradeDialogBuilder(getOurActivity())
                .setLayout(R.layout.section_alert_dialog_ok)
                .setDialogReason(1)
                .setTitle(R.string.error)
                .setMessage(R.string.quote_period_has_expired)
                .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View dial) {
                        // Closing the dialog either way fails the current item and its group.
                        if (currentProcessingItem != null) {
                            processErrorOrder(currentProcessingItem.id);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dial) {
                        if (currentProcessingItem != null) {
                            processErrorOrder(currentProcessingItem.id);
                        }
                    }
                })
                .show();
    }

    @Override
    public void showQuoteWaitDialog() {
        // Kept in a field so hideToastsAndDialogs can dismiss it when the quote arrives.
        dealerDialog = new TradeDialogBuilder(getOurActivity())
                .setLayout(R.layout.section_alert_dialog_ok)
                .setDialogReason(2)
                .setTitle(R.string.wait_for_a_quote)
                .setMessage(R.string.your_trade_has_been_sent_to_dealer)
                .setNeutralButtonText(R.string.cancel_trade)
                .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View dial) {
                        // Cancelling while waiting for the dealer fails the item first, then
                        // withdraws the pending quote.
                        if (currentProcessingItem != null) {
                            processErrorOrder(currentProcessingItem.id);
                            if (quoteHelper != null) {
                                quoteHelper.cancelQuote();
                            }
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dial) {
                        if (currentProcessingItem != null) {
                            processErrorOrder(currentProcessingItem.id);
                            if (quoteHelper != null) {
                                quoteHelper.cancelQuote();
                            }
                        }
                    }
                })
                .show();
    }

    @Override
    public void quoteRejected(final QuoteDTO data) {
        // Lookups are loaded before the message is built, and again before the dialog is shown.
        lookupHelper.runWithLookups(7, new Runnable() {
            @Override
            public void run() {
                // The rejection text uses the application's locale.
                String rejectString = Common.quoteErrorMessage(data, ((TradingApplication) getOurActivity().getApplication()).getApplicationLocale());
                final String message = rejectString;
                lookupHelper.runWithLookups(7, new Runnable() {
                    @Override
                    public void run() {
                        new TradeDialogBuilder(getOurActivity())
                                .setLayout(R.layout.section_alert_dialog_ok)
                                .setDialogReason(1).setTitle(R.string.error)
                                .setMessage(message)
                                .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View dialog) {
                                        // The helper state is restored before the item is failed,
                                        // on both the OK and cancel paths.
                                        quoteHelper.restoreAfterError();
                                        if (currentProcessingItem != null) {
                                            processErrorOrder(currentProcessingItem.id);
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        quoteHelper.restoreAfterError();
                                        if (currentProcessingItem != null) {
                                            processErrorOrder(currentProcessingItem.id);
                                        }
                                    }
                                })
                                .show();
                    }
                });
            }
        });
    }

    @Override
    public void hideToastsAndDialogs() {
        // Only a dialog still showing is dismissed; the field is cleared so the dialog is not
        // dismissed twice.
        if (dealerDialog != null && dealerDialog.isShowing()) {
            dealerDialog.dismiss();
            dealerDialog = null;
        }
    }

    @Override
    public void showAcceptQuoteLayout(boolean show) {
        // Does nothing before the view exists or after it is destroyed.
        View view = getView();
        if (view != null) {
            if (show) {
                view.findViewById(R.id.acceptQuoteLayout).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.acceptQuoteLayout).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void acceptQuoteProgress(int current, int total) {
        // The maximum is set before the progress so the value is read against the current total.
        if (progressBar != null) {
            progressBar.setMax(total);
            progressBar.setProgress(current);
        }
    }

    // Reuses the ids of an already built item for the same market and direction.
    private int[] getSameMarketDirectionOrderIds(ApiTradeOrderDTO currentOrder, ApiTradeOrderDTO[] orders) {
        // Reuses the id array of an earlier item in this group, so all items of one group share
        // one array.
        for (int i = 0; i < items.size(); i++) {
            CloseItem item = items.valueAt(i);
            if ((currentOrder.getMarketId() == item.item.getMarketId()) &&
                    (item.item.getDirection().equals(currentOrder.getDirection()))) {
                return item.relatedOrderIds;
            }
        }
        // First order of its group: collect the ids of every order with the same market and
        // direction, in list order.
        List<Integer> ids = new ArrayList<Integer>();
        for(ApiTradeOrderDTO order : orders) {
            if ((order.getMarketId() == currentOrder.getMarketId()) &&
                    (order.getDirection().equals(currentOrder.getDirection()))) {
                ids.add(order.getOrderId());
            }
        }
        int[] execIds = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            execIds[i] = ids.get(i);
        }
        return execIds;
    }

    private double getRelatedOrdersQuantitySum(ApiTradeOrderDTO currentOrder, ApiTradeOrderDTO[] orders) {
        // As with the ids, a later group member takes the sum already worked out for the group.
        for (int i = 0; i < items.size(); i++) {
            CloseItem item = items.valueAt(i);
            if ((currentOrder.getMarketId() == item.item.getMarketId()) &&
                    (item.item.getDirection().equals(currentOrder.getDirection()))) {
                return item.relatedOrderQuantitySum;
            }
        }
        // Adds the quantities of all orders with the same market and direction, e.g. 2 and 3 give
        // 5.
        double sum = 0;
        for(ApiTradeOrderDTO order : orders) {
            if ((order.getMarketId() == currentOrder.getMarketId()) &&
                    (order.getDirection().equals(currentOrder.getDirection()))) {
                sum += order.getQuantity();
            }
        }
        return sum;
    }

    @Override
    public void orderUpdated(OrderDTO order, DmaOrderDTO dmaOrder) {
    }
}
