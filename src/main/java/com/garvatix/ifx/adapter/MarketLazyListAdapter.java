/*
 * Extends the plain market list so that prices stream only for markets that are shown or opened.
 * getView reuses the parent's row, then picks between a price section and an action section. With
 * no market information loaded, both are hidden. An unsubscribed LSE market shows a prompt that
 * subscribes when tapped, and any other unsubscribed market subscribes at once. subscribe and
 * unsubscribe switch controller streaming for a market and redraw the list, and a tap-driven
 * subscription unsubscribes the market previously made active by a tap.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ClickButton;

public class MarketLazyListAdapter extends MarketPlainListAdapter {
	
	/**
	 * Used as a set of subscribed market ids: only the keys matter, and every value put is 0.
	 */
	private final SparseIntArray subscribes = new SparseIntArray();
	/**
	 * The market last subscribed through a tap, or -1 for none. Markets subscribed automatically
	 * in getView never become active, so they are not unsubscribed by later taps.
	 */
	private int activeMarketId = -1;
	private final String origin;
	
	public MarketLazyListAdapter(ListSelectionHelper.IListSelectionHelperProvider activity, String origin) {
		super(activity, R.layout.section_market_list_plain_row);
		this.origin = origin;
	}

    @NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		// Relies on the parent's getView having stored a ViewsHolder as the row's tag.
		convertView = super.getView(position, convertView, parent);
		final ViewsHolder holder = (ViewsHolder) convertView.getTag();
   		holder.inflateActionSection();
   		final StreamingPriceDTO bean = getItem(position);
   		final int marketId = bean.getMarketId();
   		final ApiMarketInformationDTO info = getMarketInfo(marketId);
   		// market information is not loaded yet
   		if (info == null) {
   			holder.priceSection.setVisibility(View.GONE);
   			holder.actionSection.setVisibility(View.GONE);
   		} else {
   			// Status 2 enables trading only when a support phone exists. Status 0 enables it only
   			// once the market is subscribed. Every other case disables it.
   			if (bean.getStatusSummary() == 2) {
   				holder.trade.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
   			} else if (bean.getStatusSummary() == 0 && (subscribes.indexOfKey(marketId) >= 0)) {
   				holder.trade.setEnabled(true);
    		} else {
    			holder.trade.setEnabled(false);
   			}
   			updateTradeButton(holder, position);
   			((ClickButton) holder.trade).setOnDisabledClickListener(new View.OnClickListener() {
   	   			@Override
   	   			public void onClick(View view) {
   	   				if (getController().getApplication().getSessionSettings().isViaPrelogin()) {
   	   					return;
   	   				}
   	   				if (subscribes.indexOfKey(marketId) < 0) {
   						subscribe(marketId);
   						if (activeMarketId != marketId) {
   							if (activeMarketId != -1) {
   								unsubscribe(activeMarketId);
   							}
   							activeMarketId = marketId;
   						}
   	   				}
   	   			}
   	   		});
       		if (subscribes.indexOfKey(marketId) < 0) {
       			
   				if (info == null || Common.isLSEMarket(info)) {
   	       			holder.priceSection.setVisibility(View.GONE);
   	       			holder.actionSection.setVisibility(View.VISIBLE);
   	       			if (holder.actionLabel != null) {
   	       				// Prelogin sessions are asked to log in, and others are told to expand the
   	       				// row to see prices.
   	       				holder.actionLabel.setText((getController().getApplication().getSessionSettings().isViaPrelogin()) ? R.string.login_prompt_prices : R.string.expand_to_see_prices);
   	       			}
   	       			holder.actionSection.setOnClickListener(new View.OnClickListener() {
   	    	   			@Override
   	    	   			public void onClick(View view) {
   	    	   				if (getController().getApplication().getSessionSettings().isViaPrelogin()) {
   	       	   					Context context = getContext();
   	       	   					if (context instanceof ThemeLanguageAwareActivity) {
   	       	   						ActivityHelper.showLoginPrompt((ThemeLanguageAwareActivity) context, R.string.login_prompt_prices);
   	       	   					}
   	    	   				} else {
   								subscribe(marketId);
   								if (activeMarketId != marketId) {
   									if (activeMarketId != -1) {
   										unsubscribe(activeMarketId);
   									}
   									activeMarketId = marketId;
   								}	    	   					
   	    	   				}
   	    	   			}
   	    	   		});
   				} else {
   					// subscribe calls notifyDataSetChanged, which binds this row again. On that
   					// pass the id is already in subscribes, so the else branch runs and no loop
   					// occurs.
   					subscribe(marketId);
   	       			holder.priceSection.setVisibility(View.VISIBLE);
   	       			holder.actionSection.setVisibility(View.GONE);
   				}
       		} else {
       			holder.priceSection.setVisibility(View.VISIBLE);
       			holder.actionSection.setVisibility(View.GONE);
       		}
   		}
      	
		return convertView;
	}

	
   	/**
   	 * The item is fetched by position when the click happens, not at bind time. Status 0 opens the
   	 * trade screen with this adapter's origin, status 2 dials customer service, and other statuses
   	 * do nothing.
   	 */
   	public void updateTradeButton(final ViewsHolder holder, final int position) {
		holder.trade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
	       		final StreamingPriceDTO dto = getItem(position);
	       		final ApiMarketInformationDTO bean = getMarketInfo(dto.getMarketId());
	       		if(dto.getStatusSummary() == 0) {
	       			Common.requestTradeActivity(getContext(), bean, null, 0.0, origin);	
	       		} else if (dto.getStatusSummary() == 2) {
	       			Context context = getContext();
	       			if (context != null) {
	       				ActivityHelper.requestCustomerServiceDialing(context);
	       			}
	       		}
			}
		});
	}
	
	/**
	 * Returns the subscribed ids in SparseIntArray key order, which is ascending.
	 */
	public int[] getActiveMarkets() {
		int[] ret = new int[subscribes.size()];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = subscribes.keyAt(i);
		}
		return ret;
	}

	
	@Override
	public void clear() {
		super.clear();
		subscribes.clear();
	}

	private void subscribe(int marketId) {
		subscribes.put(marketId, 0);
		Controller.getInstance().streamMarket(marketId, true);
		notifyDataSetChanged();
	}

	private void unsubscribe(int marketId) {
		subscribes.delete(marketId);
		Controller.getInstance().streamMarket(marketId, false);
		notifyDataSetChanged();
	}

	@Override
	public void requestData() {
		int[] markets = getMarketIds();
		if (markets.length == 0) {
			return;
		}
		getController().requestMarketInformation(markets);
	}
}
