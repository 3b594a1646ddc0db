/*
 * Subscribes to one raw, non-snapshot streaming table of quotes and turns each update into a
 * QuoteDTO for the registered QuotesStreamingListener. Subscribe and unsubscribe requests are not
 * run directly but handed to the inherited processor queue. subscribe builds a single
 * SimpleTableInfo from the first item and the first schema string, sets the adapter name and
 * registers it with lsManager. The update handler reads fields by position, so the field order in
 * SCHEMA and the handler must change together.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ifx.controller.listener.QuotesStreamingListener;
import com.soldanor.ls_client.HandyTableListener;
import com.soldanor.ls_client.SimpleTableInfo;
import com.soldanor.ls_client.SubscribedTableKey;
import com.soldanor.ls_client.UpdateInfo;

import java.util.Arrays;

public class QuotesStreamer extends BaseSingleSubscriptionStreamer
{

    private static final String ADAPTER_DATA = "QUOTES";
    private static final String SUBSCRIPTION_MODE = "RAW";
    private static final boolean SNAPSHOT_NEED = false;
    /**
     * The schema is a single space-separated string rather than one name per element; subscribe
     * passes only getSchema()[0], and the handler reads fields by 1-based position in this order,
     * so for example BidPrice is field 4 and TradingAccountId is field 17.
     */
    private static final String[] SCHEMA = new String[]{"QuoteId OrderId MarketId BidPrice BidAdjust OfferPrice OfferAdjust Quantity CurrencyId StatusId TypeId RequestDateTimeUTC ApprovalDateTimeUTC BreathTimeSecs IsOversize ReasonId TradingAccountId"};
    private static final String[] ITEMS = new String[]{"QUOTES"};

    public void subscribeToQuotes()
    {
        doSubscribeAll();
    }

    @Override
    protected void doSubscribeAll()
    {
        QuotesStreamer.QuotesSubscribeRequest request = new QuotesStreamer.QuotesSubscribeRequest();
        request.setClearable(false);
        // processor must already be set, because this call goes through it.
        processor.processRequest(request);
    }

    @Override
    protected void doUnsubscribeAll(boolean clearable)
    {
        processor.processRequest(new QuotesStreamer.QuotesUnsubscribeRequest());
    }

    @Override
    protected String[] getItems()
    {
        return ITEMS;
    }

    @Override
    protected String[] getSchema()
    {
        return SCHEMA;
    }

    private class QuotesSubscribeRequest extends BaseSubscribeRequest
    {
    }

    private class QuotesUnsubscribeRequest extends BaseUnsubscribeRequest
    {
    }

    /**
     * Stores into the inherited listener field, so the cast in getListener holds as long as only
     * this setter assigns it.
     */
    public void setListener(QuotesStreamingListener listener)
    {
        this.listener = listener;
    }

    private QuotesStreamingListener getListener()
    {
        return (QuotesStreamingListener) listener;
    }

    @Override
    protected SubscribedTableKey[] subscribe(HandyTableListener listener)
    {
        return subscribe(getItems(), listener);
    }

    @Override
    protected SubscribedTableKey[] subscribe(String[] items, HandyTableListener listener)
    {
        SimpleTableInfo table;
        try
        {
            // Only the first item and the first schema string are used; if building the table
            // throws, the error is logged and null is returned instead of keys.
            table = new SimpleTableInfo(items[0], getMode(), getSchema()[0], isSnapshot());
        } catch (Exception ex)
        {
            Log.e(TAG, "Exception when creating table: " + ex.getMessage());
            return null;
        }
        table.setDataAdapter(getAdapter());
        SubscribedTableKey[] lsKeys;
        try
        {
            // Wraps the one returned key in a one-element array; if the subscription throws, the
            // error is logged and null is returned.
            lsKeys = new SubscribedTableKey[]{lsManager.subscribeTable(table, listener, false)};
            Log.streaming(TAG, "Subscribed: " + Arrays.toString(lsKeys));
        } catch (Exception ex)
        {
            lsKeys = null;
            Log.e(TAG, "Exception when subscribing: " + ex.getMessage());
        }
        return lsKeys;
    }

    @Override
    protected BaseStreamer.StreamListener createStreamListener()
    {
        return new BaseStreamer.StreamListener()
        {
            @Override
            public void onUpdateReceived(UpdateInfo update)
            {
                // A new QuoteDTO is built per update; an empty or non-numeric value in any integer
                // or double field throws NumberFormatException before the listener is reached.
                QuoteDTO quote = new QuoteDTO();
                quote.setQuoteId(Integer.parseInt(update.getNewValue(1)));
                quote.setOrderId(Integer.parseInt(update.getNewValue(2)));
                quote.setMarketId(Integer.parseInt(update.getNewValue(3)));
                quote.setBidPrice(Double.parseDouble(update.getNewValue(4)));
                quote.setBidAdjust(Double.parseDouble(update.getNewValue(5)));
                quote.setOfferPrice(Double.parseDouble(update.getNewValue(6)));
                quote.setOfferAdjust(Double.parseDouble(update.getNewValue(7)));
                quote.setQuantity(Double.parseDouble(update.getNewValue(8)));
                quote.setCurrencyId(Integer.parseInt(update.getNewValue(9)));
                quote.setStatusId(Integer.parseInt(update.getNewValue(10)));
                quote.setTypeId(Integer.parseInt(update.getNewValue(11)));
                // Both timestamps are passed on as the raw strings received, without parsing.
                quote.setRequestDateTimeUTC(update.getNewValue(12));
                quote.setApprovalDateTimeUTC(update.getNewValue(13));
                quote.setBreathTimeSecs(Integer.parseInt(update.getNewValue(14)));
                // Boolean.parseBoolean yields true only for "true" in any case, so null or other
                // text becomes false.
                quote.setIsOversize(Boolean.parseBoolean(update.getNewValue(15)));
                quote.setReasonId(Integer.parseInt(update.getNewValue(16)));
                quote.setTradingAccountId(Integer.parseInt(update.getNewValue(17)));
                // getListener() is not null-checked, so setListener must have been called before
                // updates arrive.
                getListener().quoteUpdated(quote);
            }
        };
    }

    @Override
    protected String getAdapter()
    {
        return ADAPTER_DATA;
    }

    @Override
    protected String getMode()
    {
        return SUBSCRIPTION_MODE;
    }

    @Override
    protected boolean isSnapshot()
    {
        return SNAPSHOT_NEED;
    }
}
