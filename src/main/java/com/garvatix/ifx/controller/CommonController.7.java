package com.garvatix.ifx.controller;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.ApiConversionRateDTO;
import com.garvatix.ciapi.core.dto.ApiDeleteWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiPrimaryMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ConversionRateFXMarketsResponseDTO;
import com.garvatix.ciapi.core.dto.FullMarketInformationSearchWithoutTagsResponseDTO;
import com.garvatix.ciapi.core.dto.GetPriceBarResponseDTO;
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.impl.ReutersNewsServiceImpl;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CommonController
{
    /**
     * The name of the concrete subclass, since this class is abstract.
     */
    final String TAG = getClass().getSimpleName();

    //tags cache
    public static ApiMarketTagDTO[] tags = new ApiPrimaryMarketTagDTO[]{};

    ServiceMethods methods;

    JsonApi api;
    JsonApi dmaApi;

    /**
     * Active orders.
     */
    private final ActiveOrdersManager orderManager = new ActiveOrdersManager();

    /**
     * Caches the market information results.
     */
    final MarketInformationCache marketInformationCache = new MarketInformationCache();

    /**
     * Cache for price bars
     */
    final HistoricalPriceCache historicalPriceCache = new HistoricalPriceCache();

    /**
     * Caches the conversion rates.
     */
    final List<ApiConversionRateDTO> conversionRates = new CopyOnWriteArrayList<ApiConversionRateDTO>();
    final ConcurrentHashMap<String, ApiConversionRateDTO[]> conversionRatesCache =
            new ConcurrentHashMap<String, ApiConversionRateDTO[]>();
    /**
     * Elapsed-realtime deadline in ms before which conversion rates are not fetched again.
     */
    long conversionListThreshold = 0L;

    /**
     * Caches news details requested
     */
    Cache<String, NewsDetailDTO> newsDetailsCache;

    private abstract class BaseRESTRequest extends BaseRequest
    {
        String category;
        String timer_name;

        /**
         * Runs requestBody only if not cancelled. The executed flag is set only when requestBody
         * returns without an ApiException.
         */
        @Override
        public void run()
        {
            if(isCancelled())
            {
                return;
            }
            try
            {
                System.nanoTime();
                requestBody();
                System.nanoTime();
                executed = true;
            }
            catch(ApiException e)
            {
                executed = false;
                onError(e);
            }
        }

        /**
         * Errors of a cancelled request are dropped instead of being passed to the controller's
         * handler.
         */
        protected void onError(ApiException e)
        {
            if(isCancelled())
            {
                return;
            }
            CommonController.this.handleException(e, this);
        }

        protected abstract void requestBody() throws ApiException;
    }

    private final Object watchlistLock = new Object();

    private class DeleteWatchlistRequest extends BaseRESTRequest
    {
        private final String watchListId;

        DeleteWatchlistRequest(String watchListId)
        {
            this.watchListId = watchListId;
        }

        @Override
        protected void requestBody() throws ApiException
        {
            ApiDeleteWatchlistRequestDTO request = new ApiDeleteWatchlistRequestDTO();
            request.setWatchlistId(watchListId);
            // Watchlist deletes from this controller run one at a time through this lock.
            synchronized(watchlistLock)
            {
                methods.DeleteWatchlist(request, api);
            }
        }
    }

    private class NewsListRequest extends BaseRESTRequest
    {
        private final ListNewsHeadlinesRequestDTO request;
        private NewsListListener listener;

        NewsListRequest(ListNewsHeadlinesRequestDTO request)
        {
            this.request = request;
        }

        NewsListRequest(ListNewsHeadlinesRequestDTO request, NewsListListener wrapper)
        {
            this.request = request;
            this.listener = wrapper;
        }

        @Override
        protected void requestBody() throws ApiException
        {
            ReutersNewsServiceImpl newsService = new ReutersNewsServiceImpl();
            NewsDTO[] newsDTO = new NewsDTO[]{};
            // A non-empty category selects the category filter; otherwise headlines are filtered
            // by the market's code.
            String[] filter = !TextUtils.isEmpty(request.getCategory()) ? createCategoryFilter(request.getCategory()) : createMarketFilter(request.getRicCode(),
                    request.getNewsUnderlayingOverrideType(), request.getNewsUnderlayingOverrideCode());
            try
            {
                newsDTO = newsService.GetNews(request.getMaxResults(), filter);
            }
            catch(Exception e)
            {
                //handle error when retrieving news
                Log.controller(TAG, String.format("Can't load news headlines: %s", e.toString()));
            }
            // Listeners always receive a non-null array: failures and null answers both become an
            // empty list.
            if(newsDTO == null)
            {
                newsDTO = new NewsDTO[]{};
            }

            if(isCancelled())
            {
                return;
            }

            if(listener == null)
            {
                updateNewsList(newsDTO);
            }
            else
            {
                listener.updateNewsList(newsDTO);
            }
        }

        private String[] createMarketFilter(String ric, String underlyingOverrideType, String underlyingOverride)
        {
            List<String> filter = new ArrayList<String>(3);
            String locale = getApplicationLocale().getLanguage();
            // The "hu" language is asked for as "en"; every other language is passed through
            // unchanged.
            filter.add(String.format("<MetaDataConstraint class=\"Language\"><Value>%s</Value></MetaDataConstraint>",
                                     "hu".equalsIgnoreCase(locale) ? "en" : locale));
            filter.add("<MetaDataConstraint class='Topics'><Value modifier='not'>TOP</Value></MetaDataConstraint>");

            // The override replaces the code only when both its type and value are present.
            // Otherwise the code is looked up under the "companies" class. For example, an empty
            // type with code "X" gives class 'companies', value X.
            if(!TextUtils.isEmpty(underlyingOverrideType) && !TextUtils.isEmpty(underlyingOverride))
            {
                ric = underlyingOverride;
            }
            else
            {
                underlyingOverrideType = "companies";
            }
            filter.add(String.format("<MetaDataConstraint class='%s'><Value>%s</Value></MetaDataConstraint>", underlyingOverrideType, ric));

            String[] filters = new String[filter.size()];
            filter.toArray(filters);
            return filters;
        }

        /**
         * The translation key is "newsFilterQuery_" plus the category; non-FX categories get '_'
         * and a culture suffix. For example, "FX" gives "newsFilterQuery_FX", and "AUS" gives
         * "newsFilterQuery_AUS_69".
         */
        private String[] createCategoryFilter(String category)
        {
            boolean isFX = "FX".equalsIgnoreCase(category);
            List<String> filter = new ArrayList<String>(2);

            StringBuilder filterCodeBuilder = new StringBuilder();
            filterCodeBuilder.append("newsFilterQuery_").append(category);

            // Only FX gets a language constraint; other categories rely on the culture suffix of
            // the key.
            if(isFX)
            {
                String locale = getApplicationLocale().getLanguage();
                filter.add(String.format("<MetaDataConstraint class=\"Language\"><Value>%s</Value></MetaDataConstraint>",
                        "hu".equalsIgnoreCase(locale) ? "en" : locale));
            }
            else
            {
                String appLocale = getCultureIdForLanguage(getApplicationLocale()
                        .getLanguage());
                filterCodeBuilder.append('_');
                //Special case for non-language categories

                if("AUS".equalsIgnoreCase(category) || "SING".equalsIgnoreCase(category))
                {
                    filterCodeBuilder.append("69");
                }
                else
                {
                    filterCodeBuilder.append("13".equals(appLocale)?"69":appLocale);
                }
            }

            try
            {
                String filterCode = filterCodeBuilder.toString();
                // If the lookup fails or returns no pairs, the filter holds only the language
                // constraint for FX, or nothing at all for other categories. Only the first
                // translation value is used.
                MessageTranslationsResponseDTO response = requestInterestingTranslations(filterCode);
                if(response.getTranslationKeyValuePairs().length>0)
                {
                    filter.add(response.getTranslationKeyValuePairs()[0].getValue());
                }
            }
            catch(ApiException e)
            {
                Log.controller(TAG, String.format("Can't request filter for category %s: %s", category, e.toString()));
            }

            String[] filters = new String[filter.size()];
            filter.toArray(filters);
            return filters;
        }
    }

    private class NewsDetailRequest extends BaseRESTRequest
    {
        private final String newsId;
        /**
         * News details stay cached for 10 * 60 * 1000 = 600,000 ms, that is ten minutes.
         */
        public static final long RENEW_NEWS_DETAILS_INTERVAL = 10 * 60 * 1000L;

        NewsDetailRequest(String newsId)
        {
            this.newsId = newsId;
        }

        @Override
        protected void requestBody() throws ApiException
        {
            ReutersNewsServiceImpl newsService = new ReutersNewsServiceImpl();
            NewsDetailDTO newsDetailDTO = null;
            try
            {
                newsDetailDTO = newsService.GetNewsDetails(newsId);
            }
            catch(Exception e)
            {
                //handle error when retrieving news
                Log.controller(TAG, String.format("Can't load news headlines: %s", e.toString()));
            }

            if(isCancelled())
            {
                return;
            }

            // A failed or null detail is neither cached nor reported.
            if(newsDetailDTO != null)
            {
                newsDetailsCache.put(newsId, newsDetailDTO, RENEW_NEWS_DETAILS_INTERVAL);
                updateNewsDetail(newsDetailDTO, newsId);
            }

        }
    }
    private class StoreNewsDetailRequest extends BaseRESTRequest
    {
        private final NewsDTO item;

        StoreNewsDetailRequest(NewsDTO item)
        {
            this.item = item;
        }

        @Override
        protected void requestBody() throws ApiException
        {
            ReutersNewsServiceImpl newsService = new ReutersNewsServiceImpl();
            // The cache is checked first, so a story fetched within the renew interval is not
            // requested again.
            NewsDetailDTO newsDetailDTO = newsDetailsCache.get(item.getStoryId());
            if(newsDetailDTO==null)
            {
                try
                {
                    newsDetailDTO = newsService.GetNewsDetails(item.getStoryId());
                    newsDetailsCache.put(item.getStoryId(), newsDetailDTO, NewsDetailRequest.RENEW_NEWS_DETAILS_INTERVAL);
                }
                catch(Exception e)
                {
                    //handle error when retrieving news
                    Log.controller(TAG, String.format("Can't load news headlines: %s", e.toString()));
                }
            }

            if(isCancelled())
            {
                return;
            }

            if(newsDetailDTO != null)
            {
                // Only stories that are already pinned get their stored text updated; nothing new
                // is pinned here.
                if (NewsDatabase.getInstance().containsInPinned(item))
                {
                    NewsDatabase.getInstance().insertOrUpdateInPinned(item, newsDetailDTO.getStory());
                }
            }

        }
    }

    public class TagRequest extends BaseRESTRequest
    {
        public TagRequest()
        {
        }

        @Override
        protected void requestBody() throws ApiException
        {
            try
            {
                // The shared static tag cache is replaced before the cancellation state is ever
                // checked.
                tags = methods.TagLookup(api).getTags();
                updateSearchTagsScreen(this, tags);
            }
            catch(ApiException e)
            {
                if(isCancelled())
                {
                    return;
                }
                CommonController.this.handleException(e, this);
            }
        }
    }

    private class ListTradeHistoryRequest extends BaseRESTRequest
    {
        private final int maxResults;
        private final String accountId;

        ListTradeHistoryRequest(int maxResults, String accountId)
        {
            this.maxResults = maxResults;
            this.accountId = accountId;
        }

        @Override
        protected void requestBody() throws ApiException
        {
            List<ApiTradeHistoryDTO> trades = new ArrayList<ApiTradeHistoryDTO>();
            Collections.addAll(trades, methods.ListTradeHistory(accountId, maxResults, api).getTradeHistory());

            if(isCancelled())
            {
                return;
            }

            ApiTradeHistoryDTO[] tradesArray = getSortedArray(trades);
            updateTradeHistoryList(tradesArray);
        }

        private ApiTradeHistoryDTO[] getSortedArray(List<ApiTradeHistoryDTO> trades)
        {
            //sort trades by ExecutedDateTimeUtc, newest first
            Collections.sort(trades, new Comparator<ApiTradeHistoryDTO>()
            {
                @Override
                public int compare(ApiTradeHistoryDTO lhs, ApiTradeHistoryDTO rhs)
                {
                    Date o1 = Common.dateFromJSONString(lhs.getExecutedDateTimeUtc());
                    Date o2 = Common.dateFromJSONString(rhs.getExecutedDateTimeUtc());
                    return o2.compareTo(o1);
                }
            });
            //prepare array of trades
            ApiTradeHistoryDTO[] tradesArray = new ApiTradeHistoryDTO[trades.size()];
            trades.toArray(tradesArray);
            return tradesArray;
        }
    }


    private class OrderHistoryRequest extends BaseRESTRequest
    {
        private final int maxResults;
        private final String accountId;

        OrderHistoryRequest(int maxResults, String accountId)
        {
            this.maxResults = maxResults;
            this.accountId = accountId;
        }

        @Override
        protected void requestBody() throws ApiException
        {
            List<ApiStopLimitOrderHistoryDTO> orders = new ArrayList<ApiStopLimitOrderHistoryDTO>();
            Collections.addAll(orders, methods.ListStopLimitOrderHistory(accountId, maxResults, api).getStopLimitOrderHistory());

            if(isCancelled())
            {
                return;
            }
            //sort orders by CreatedDateTimeUtc
            Collections.sort(orders, new Comparator<ApiStopLimitOrderHistoryDTO>()
            {
                @Override
                public int compare(ApiStopLimitOrderHistoryDTO lhs, ApiStopLimitOrderHistoryDTO rhs)
                {
                    Date o1 = lhs.getCreatedDateTimeUtc();
                    Date o2 = rhs.getCreatedDateTimeUtc();
                    return o2.compareTo(o1);
                }
            });
            //prepare array of orders
            ApiStopLimitOrderHistoryDTO[] ordersArray = new ApiStopLimitOrderHistoryDTO[orders.size()];
            orders.toArray(ordersArray);
            updateOrderHistListScreen(ordersArray);
        }
    }

    private class GetPriceBarsRequest extends BaseRESTRequest
    {
        private final int marketId;
        private final String priceBars;
        private final String priceType;
        private final PriceBarsInterval interval;
        private final HistoricalPricesListener listener;

        GetPriceBarsRequest(int marketId, PriceBarsInterval interval, String barsCount, String priceType,
                            HistoricalPricesListener chartFragment)
        {
            this.marketId = marketId;
            this.interval = interval;
            priceBars = barsCount;
            this.listener = chartFragment;
            this.priceType = priceType;
            // Raised priority, set when the request is built.
            setPriority(1);
        }

        @Override
        protected void requestBody() throws ApiException
        {
            // The market id is sent as its decimal string.
            GetPriceBarResponseDTO response = methods.GetPriceBars("" + marketId,
                                                                   interval.getPriceIntervalString(),
                                                                   interval.getPriceSpan(),
                                                                   priceBars,
                                                                   priceType,
                                                                   api);
            if(isCancelled())
            {
                return;
            }

            // Cancelled requests return before this point, so their bars never reach the cache.
            historicalPriceCache.put(marketId, interval, response.getPriceBars(), response.getPartialPriceBar(), priceType, priceBars);
            updateHistoricalPrices(response.getPriceBars(), response.getPartialPriceBar(), marketId, interval, priceType, listener);
        }
    }

    private class ListMarketInformationRequest extends BaseRESTRequest
    {
        final int[] marketIds;
        final String tradingAccountId;

        ListMarketInformationRequest(int[] marketIds, String tradingAccountId)
        {
            this.marketIds = marketIds;
            this.tradingAccountId = tradingAccountId;
        }

        @Override
        protected void requestBody() throws ApiException
        {
            // Ids are marked as requested before the call, so the mark has to be cleared on
            // failure or the ids stay marked.
            marketInformationCache.markAsRequested(marketIds, tradingAccountId);
            ListMarketInformationResponseDTO response;
            try
            {
                response = methods.ListMarketInformation(marketIds, tradingAccountId, api);
            }
            catch(ApiException e)
            { //clear requested markets
                marketInformationCache.strikeOffRequestedIds();
                throw e;
            }
            ApiMarketInformationDTO[] marketInformation = getMarketInfo(marketIds, response.getMarketInformation());
            // Results are cached even when the request was cancelled meanwhile; only the screen
            // update is skipped.
            marketInformationCache.putMarketInformation(marketInformation, tradingAccountId);

            if(isCancelled())
            {
                return;
            }
            updateMarketInformation(marketInformation);
        }

        /**
         * Builds one entry per market: response entries first, in response order, then a disabled
         * placeholder for every requested id the response left out. A repeated id in the response
         * keeps its first position with the later value. With no requested ids, the response array
         * is returned as is, even if null.
         */
        protected ApiMarketInformationDTO[] getMarketInfo(int[] requestedIds, ApiMarketInformationDTO[] responseIds)
        {
            if(requestedIds == null || requestedIds.length == 0)
            {
                return responseIds;
            }
            LinkedHashMap<Integer, ApiMarketInformationDTO> result = new LinkedHashMap<Integer, ApiMarketInformationDTO>();
            if(responseIds != null)
            {
                for(ApiMarketInformationDTO dto : responseIds)
                {
                    result.put(dto.getMarketId(), dto);
                }
            }
            for(int marketId : requestedIds)
            {
                if(!result.containsKey(marketId))
                {
                    ApiMarketInformationDTO marketDTO = new ApiMarketInformationDTO();
                    marketDTO.setMarketId(marketId);
                    marketDTO.setDisabled(true);
                    result.put(marketId, marketDTO);
                }
            }
            ApiMarketInformationDTO[] resultAsArray = new ApiMarketInformationDTO[result.size()];
            return result.values().toArray(resultAsArray);
        }

        /**
         * Cancelling also clears the requested marks, so those ids can be requested again.
         */
        @Override
        public void setCancelled(boolean cancelled)
        {
            super.setCancelled(cancelled);
            marketInformationCache.strikeOffRequestedIds();
        }
    }

    private class SearchTagRequest extends BaseRESTRequest
    {
        private final String query;
        private final int tagId;
        private final int maxResults;

        boolean cfdProductType = true;

        boolean spreadProductType = true;

        boolean includeOptions = true;

        String tradingAccountId = "";

        MarketsListListener listener;

        SearchTagRequest(String query, String tradingAccountId, int tagId, int maxResults, MarketsListListener listener)
        {
            this.query = query;
            this.tagId = tagId;
            this.maxResults = maxResults;
            this.tradingAccountId = tradingAccountId;
            this.listener = listener;
        }

        SearchTagRequest(String query, String tradingAccountId, int tagId, int maxResults,
                         boolean isCFD, boolean isSpread, boolean options, MarketsListListener listener)
        {
            this(query, tradingAccountId, tagId, maxResults, listener);
            cfdProductType = isCFD;
            spreadProductType = isSpread;
            includeOptions = options;
        }

        @Override
        protected void requestBody() throws ApiException
        {

            // Integer.MIN_VALUE as tagId means no tag, so tag filtering is switched off for that
            // value.
            FullMarketInformationSearchWithoutTagsResponseDTO response =
                    methods.SearchWithTags(query, tradingAccountId, tagId, maxResults, tagId != Integer.MIN_VALUE, false,
                                           cfdProductType, spreadProductType, includeOptions, api);

            if(isCancelled())
            {
                return;
            }

            // When the response holds no market information, neither the cache nor the listener is
            // updated.
            if(response.getMarketInformation() != null)
            {
                marketInformationCache.putMarketInformation(response.getMarketInformation(), tradingAccountId);
                updateMarketListScreen(convertToMarketDTOs(response.getMarketInformation()), listener);
                updateMarketInformation(response.getMarketInformation());
            }
        }
    }

    private class ListConversionRateFXMarkets extends BaseRESTRequest
    {

        @Override
        protected void requestBody() throws ApiException
        {
            // The deadline uses elapsedRealtime, which counts from boot and is not moved by
            // wall-clock changes. The initial threshold of 0 lets the first request go through.
            long now = SystemClock.elapsedRealtime();
            if(now > conversionListThreshold)
            {
                ConversionRateFXMarketsResponseDTO response = methods.ListConversionRateFXMarkets(api);
                if(response!=null)
                {
                    ApiConversionRateDTO[] conversionRateDTOs = response.getConversionRateFxMarkets();
                    // A null or empty answer keeps the previous rates and leaves the threshold
                    // unchanged, so the next request retries at once.
                    if(conversionRateDTOs!=null && conversionRateDTOs.length>0)
                    {
                        conversionRates.clear();
                        // Cached per-key rate arrays are derived from the old list, so they are
                        // dropped together with it.
                        conversionRatesCache.clear();
                        conversionRates.addAll(Arrays.asList(conversionRateDTOs));
                        // Refresh interval is in minutes: the default of 30 gives 30 * 1000 * 60 =
                        // 1,800,000 ms before the next fetch is allowed.
                        conversionListThreshold = now+fxConversionRateRefreshTime*1000*60;
                    }
                }
            }
            else
            {
                Log.controller(TAG, String.format("Threshold working for conversion rates request, still need waiting for %s ms", conversionListThreshold-now));
            }
        }
    }

    private int fxConversionRateRefreshTime = 30;

    private abstract class BaseTradeRequest extends BaseRESTRequest
    {
        /**
         * Only failures caused by an IOException become a generated network-error response for
         * this order id; any other ApiException is rethrown to the normal error path.
         */
        protected ApiTradeOrderResponseDTO handleError(ApiException e, int orderId) throws ApiException
        {
            if(!(e.getCause() instanceof IOException))
            {
                throw e;
            }
            //generate network failure response
            return Common.generateNetworkErrorResponse(orderId);
        }
    }

    private class NewStopLimitOrderRequest extends BaseTradeRequest
    {
        private final NewStopLimitOrderRequestDTO requestDTO;
        private final boolean isDmaMarket;
        private final OrderResultListener listener;

        NewStopLimitOrderRequest(NewStopLimitOrderRequestDTO requestDTO, boolean isDmaMarket, OrderResultListener listener)
        {
            this.requestDTO = requestDTO;
            this.isDmaMarket = isDmaMarket;
            this.listener = listener;
        }

        @Override
        protected void requestBody() throws ApiException
        {
            ApiTradeOrderResponseDTO responseDTO = null;
            try
            {
                // DMA markets are sent through the separate DMA endpoint.
                responseDTO = methods.newStopLimitOrderRequest(requestDTO, isDmaMarket ? dmaApi : api);
            }
            catch(ApiException e)
            {
                responseDTO = handleError(e, requestDTO.getOrderId());
            }

            if(isCancelled())
            {
                return;
            }

            // Active orders are refreshed before the response is passed on, even when the response
            // is the generated network-error one.
            orderManager.requestOrders();
            updateOrderResponse(responseDTO, listener);
        }
    }

}
