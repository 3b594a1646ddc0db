package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Caches market information per market id and origin. Entries whose market id is MARKET_STUFF are
 * placeholders for ids that were requested but not yet answered.
 */
public class MarketInformationCache extends Cache<String, ApiMarketInformationDTO> {

    private static final int MARKET_STUFF = -1;

    /**
     * Returns, in input order, ids with no entry or a disabled entry. Placeholders count as
     * cached, so an id is not requested again while its placeholder lives.
     */
    public int[] extractUncachedIds(int[] ids, String origin) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int id : ids) {
            String key = getKey(id, origin);
            if (get(key) == null || get(key).isDisabled()) {
                result.add(id);
            }
        }
        int[] uncachedIds = new int[result.size()];
        for (int i = 0; i < result.size(); i++) {
            uncachedIds[i] = result.get(i);
        }
        return uncachedIds;
    }

    public ApiMarketInformationDTO[] getMarketInformation(int[] ids, String origin) {
        ArrayList<ApiMarketInformationDTO> result = new ArrayList<ApiMarketInformationDTO>();
        for (int id : ids) {
            ApiMarketInformationDTO dto = get(getKey(id, origin));
            // Skips placeholders so callers see only real responses.
            if (dto != null && dto.getMarketId() != MARKET_STUFF) {
                result.add(dto);
            }
        }
        ApiMarketInformationDTO[] listResult = new ApiMarketInformationDTO[result.size()];
        result.toArray(listResult);
        return listResult;
    }

    public void putMarketInformation(ApiMarketInformationDTO[] info, String origin) {
        for (ApiMarketInformationDTO item : info) {
            putMarketInformation(item, origin);
        }
    }

    public void putMarketInformation(ApiMarketInformationDTO info, String origin) {
        // Uses the same key as the placeholder, so a response replaces it.
        put(getKey(info.getMarketId(), origin), info, Controller.getInstance().getMarketRenewInterval());
    }

    /**
     * We need to mark Ids that were sent as request to avoid immediately
     * subsequently to avoid new attempts.
     *
     * @param ids
     */
    public void markAsRequested(int[] ids, String origin) {
        for (int id : ids) {
            ApiMarketInformationDTO info = new ApiMarketInformationDTO();
            info.setMarketId(MARKET_STUFF);
            put(getKey(id, origin), info, Controller.getInstance().getMarketRenewInterval());
        }
    }

    /**
     * Clean Ids that was requested but haven't returned response and stored in
     * cache.
     */
    public void strikeOffRequestedIds() {
        Iterator<Map.Entry<String, CacheItem>> iterator = super.getEntries();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().getData().getMarketId() == MARKET_STUFF) {
                iterator.remove();
            }
        }
    }

    public ApiMarketInformationDTO get(int key, String origin) {
        return get(getKey(key, origin));
    }

    /**
     * Create form market Id and origin key, required to place items in cache.
     *
     * @param id to be requested by market Id. Any cached item has same ID.
     * @return cache key.
     */
    public String getKey(int id, String origin) {
        // A null origin becomes empty: (42, null) gives "42::" and (42, "origin19") gives
        // "42::origin19". The same market under two origins is stored twice.
        return id + "::" + (origin != null ? origin : "");
    }
}
