/*
 * Streams trade margin updates from one item, TRADEMARGIN, in RAW mode with no snapshot, using the
 * fixed field names in SCHEMA. Each update reaching the stream listener is parsed into a new
 * TradeMarginDTO, handed to the TradeMarginListener, then cached under its order id. Only
 * clearCache empties the cache; unsubscribing leaves it intact, so subscribeToTradeMargin and
 * requestCachedValues can replay earlier margins. The listener field, request processor and
 * subscribe machinery come from BaseSingleSubscriptionStreamer.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.soldanor.ls_client.UpdateInfo;

import java.util.List;

public class TradeMarginStreamer extends BaseSingleSubscriptionStreamer {
	
	protected static final String TAG = "TradeMarginStreamer";

	private static final String ADAPTER_DATA = "TRADEMARGIN";
	
	// fields
	private static final String SCHEMA[] = { "ClientAccountId","DirectionId","MarginRequirementConverted","MarginRequirementConvertedCurrencyId","MarginRequirementConvertedCurrencyISOCode","MarketId","MarketTypeId","Multiplier","OrderId","OTEConverted","OTEConvertedCurrencyId","OTEConvertedCurrencyISOCode","PriceCalculatedAt","PriceTakenAt","Quantity" };
	private static final String[] ITEMS = new String[] { ADAPTER_DATA };

	private static final boolean SNAPSHOT_NEED = false;
	private static final String SUBSCRIPTION_MODE = "RAW";

	/**
	 * Keyed by the order id of each parsed update; getAll supplies the list replayed to listeners.
	 */
	private final StreamingCache<Integer, TradeMarginDTO> streamingCache = new StreamingCache<Integer, TradeMarginDTO>();
	
	public List<TradeMarginDTO> getMarginFromCache() {
		return streamingCache.getAll();
	}

	/**
	 * Replays cached margins to the listener before subscribing so known values show at once; an
	 * empty cache sends nothing.
	 */
	public void subscribeToTradeMargin(){
		List<TradeMarginDTO> marginFromCache = getMarginFromCache();
		if(marginFromCache.size() > 0){
			getListener().updateTradeMargin(marginFromCache);
		}
		doSubscribeAll();
	}
	
	 @Override
	protected void doSubscribeAll(){
 		TradeMarginSubscribeRequest tUpdtRq = new TradeMarginSubscribeRequest();
		tUpdtRq.setClearable(false);
		processor.processRequest(tUpdtRq);
	}

	 @Override
	protected void doUnsubscribeAll(boolean clearable){
 		TradeMarginUnsubscribeRequest tUpdtRq = new TradeMarginUnsubscribeRequest();
		processor.processRequest(tUpdtRq);
	}

	private class TradeMarginSubscribeRequest extends BaseSubscribeRequest {}
	private class TradeMarginUnsubscribeRequest extends BaseUnsubscribeRequest {}

	@Override
	protected String[] getItems() {
		return ITEMS;
	}

	@Override
	protected String[] getSchema() {
		return SCHEMA;
	}

	/**
	 * Event listener for trade margin updates. Must be set in order to
	 * trigger events - otherwise a NullPointerException will be raised.
	 */
	public void setListener(final TradeMarginListener listener) {
		this.listener = listener;
	}

	/**
	 * Casts the inherited listener field, so it returns null while no listener is stored, which
	 * requestCachedValues checks for.
	 */
	public TradeMarginListener getListener() {
		return (TradeMarginListener) listener;
	}

	@Override
	protected StreamListener createStreamListener() {
		return new StreamListener() {

			@Override
			public void onUpdateReceived(UpdateInfo update) {

				TradeMarginDTO mDto = new TradeMarginDTO();
				// If parse throws, the update reaches neither the listener nor the cache.
				parse(mDto, update);

				// The listener runs before the cache is updated, so cached values read inside this
				// callback do not yet include this DTO.
				getListener().updateTradeMargin(mDto);

				streamingCache.put(mDto.getOrderId(), mDto);
			}
		};
	}

	/**
	 * Reads each SCHEMA field by name from the update's new values; a missing or non-numeric value
	 * throws from the parse calls, leaving pDto partly filled.
	 */
	private void parse(final com.garvatix.ciapi.core.dto.TradeMarginDTO pDto, final UpdateInfo pUpdate) {
		pDto.setClientAccountId(Integer.parseInt(pUpdate.getNewValue("ClientAccountId")));
		pDto.setDirectionId(Integer.parseInt(pUpdate.getNewValue("DirectionId")));
		pDto.setMarginRequirementConverted(Float.parseFloat(pUpdate.getNewValue("MarginRequirementConverted")));
		pDto.setMarginRequirementConvertedCurrencyId(Integer.parseInt(pUpdate.getNewValue("MarginRequirementConvertedCurrencyId")));
		pDto.setMarginRequirementConvertedCurrencyISOCode(pUpdate.getNewValue("MarginRequirementConvertedCurrencyISOCode"));
		pDto.setMarketId(Integer.parseInt(pUpdate.getNewValue("MarketId")));
		pDto.setMarketTypeId(Integer.parseInt(pUpdate.getNewValue("MarketTypeId")));
		pDto.setMultiplier(Float.parseFloat(pUpdate.getNewValue("Multiplier")));
		pDto.setOrderId(Integer.parseInt(pUpdate.getNewValue("OrderId")));
		pDto.setOTEConverted(Float.parseFloat(pUpdate.getNewValue("OTEConverted")));
		pDto.setOTEConvertedCurrencyId(Integer.parseInt(pUpdate.getNewValue("OTEConvertedCurrencyId")));
		pDto.setOTEConvertedCurrencyISOCode(pUpdate.getNewValue("OTEConvertedCurrencyISOCode"));
		pDto.setPriceCalculatedAt(Float.parseFloat(pUpdate.getNewValue("PriceCalculatedAt")));
		pDto.setPriceTakenAt(Float.parseFloat(pUpdate.getNewValue("PriceTakenAt")));
		pDto.setQuantity(Float.parseFloat(pUpdate.getNewValue("Quantity")));
	}

	public void clearCache() {
		streamingCache.clear();
	}

	/**
	 * Unlike subscribeToTradeMargin, this skips a null listener and sends the list even when it is
	 * empty.
	 */
	public void requestCachedValues() {
		List<TradeMarginDTO> all = streamingCache.getAll();
		final TradeMarginListener listener = getListener();
		if (listener != null){
			listener.updateTradeMargin(all);
		}
	}

	/**
	 * Sends to the given listener rather than the stored one, even when the cached list is empty.
	 */
	public void requestCachedValues(TradeMarginListener pListener) {
		pListener.updateTradeMargin(streamingCache.getAll());
	}

	@Override
	protected String getAdapter() {
		return ADAPTER_DATA;
	}

	@Override
	protected String getMode() {
		return SUBSCRIPTION_MODE;
	}

	@Override
	protected boolean isSnapshot() {
		return SNAPSHOT_NEED;
	}
}
