/*
 * Orders streamed prices by the market information the adapter holds for each market id,
 * delegating the ordering itself to MarketSearchComparator. A market without information is passed
 * on as whatever getMarketInfo returns for it.
 */
package com.garvatix.ifx.adapter;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.recycle.utils.MarketSearchComparator;
import com.garvatix.ifx.bean.StreamingPriceDTO;

import java.util.Comparator;

public class MarketComparator implements Comparator<StreamingPriceDTO> {

	private final MarketSearchComparator comparator = new MarketSearchComparator();
	private final MarketListAdapter adapter;
	
	public MarketComparator(MarketListAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public int compare(StreamingPriceDTO lhs, StreamingPriceDTO rhs) {
		ApiMarketInformationDTO info1 = adapter.getMarketInfo(lhs.getMarketId());
		ApiMarketInformationDTO info2 = adapter.getMarketInfo(rhs.getMarketId());
		
		return comparator.compare(info1, info2);
	}
	
}
