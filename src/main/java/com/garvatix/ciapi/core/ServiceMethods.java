package com.garvatix.ciapi.core;

import android.content.Context;

import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeRequestDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeResponseDTO;
import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientApplicationMessageTranslationRequestDTO;
import com.garvatix.ciapi.core.dto.ApiDeleteWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiDeleteWatchlistResponseDTO;
import com.garvatix.ciapi.core.dto.ApiLogOffResponseDTO;
import com.garvatix.ciapi.core.dto.ApiLogOnRequest;
import com.garvatix.ciapi.core.dto.ApiLogOnResponseDTO;
import com.garvatix.ciapi.core.dto.ApiLookupResponseDTO;
import com.garvatix.ciapi.core.dto.ApiSaveWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiSaveWatchlistResponseDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceRequestDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiVerify2FaRequestDTO;
import com.garvatix.ciapi.core.dto.BannersResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessagesResponseDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.ClientPreferencesRequestDTO;
import com.garvatix.ciapi.core.dto.ConversionRateFXMarketsResponseDTO;
import com.garvatix.ciapi.core.dto.FullMarketInformationSearchWithoutTagsResponseDTO;
import com.garvatix.ciapi.core.dto.GetClientPreferencesResponseDTO;
import com.garvatix.ciapi.core.dto.GetPriceBarResponseDTO;
import com.garvatix.ciapi.core.dto.GetVersionInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ListActiveDmaOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListActiveOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ListStopLimitOrderHistoryResponseDTO;
import com.garvatix.ciapi.core.dto.ListTradeHistoryResponseDTO;
import com.garvatix.ciapi.core.dto.ListWatchlistResponseDTO;
import com.garvatix.ciapi.core.dto.MarketInformationTagLookupResponseDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.PriceAlertResponseDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;

import org.json.JSONObject;

/**
 * Calls for the trading service. Every method takes the JsonApi to send through as its last
 * parameter, so one implementation can be driven by different JsonApi instances. All methods but
 * lookupRequest declare ApiException.
 */
public interface ServiceMethods {

	/**
	 * Posts app performance statistics.
	 * 
	 * @param appDTO
	 *            The performance statistics to post.
	 */
	public JSONObject postAppPerformance(
			ApiStatisticsPerformanceRequestDTO appDTO, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Retrieves details of the current appVersion and whether the server
	 * thinks the appVersion number is acceptable.
	 * 
	 * @param platform
	 *            The platform this client application identifies as.
	 * @param platformId
	 *            The id of that platform.
	 */
	public GetVersionInformationResponseDTO getVersionInfo(String platform,
			int platformId, JsonApi jsonApi) throws ApiException;

	/**
	 * Sends user feedback. Unlike most calls, it returns a plain String rather than a response
	 * DTO. It takes the session id, user name and platform as explicit arguments.
	 */
	public String sendFeedback(String sessionId, String questionType,
			String email, String reason, String message, String userName,
			String platform, JsonApi jsonApi) throws ApiException;

	/**
	 * Used to logon the currently active username and password.
	 * 
	 * @param request
	 *            the logon request
	 * @return details of the logon
	 */
	public ApiLogOnResponseDTO LogOn(ApiLogOnRequest request, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Used to create session with only one required param: authCode
	 * 
	 * @param request
	 *            the logon request
	 * @return details of the logon
	 */
	public ApiLogOnResponseDTO VerifyAuthCode(ApiVerify2FaRequestDTO request,
			JsonApi jsonApi) throws ApiException;

	/**
	 * Used to send new 2FA auth code
	 * 
	 * @return scheduled UTC date (when next token will be sent)
	 */
	public Api2FACodeResponseDTO Send2FAVerificationCode(
			Api2FACodeRequestDTO request, JsonApi jsonApi) throws ApiException;

	/**
	 * Returns a message translation
	 * 
	 * @return a message translation
	 */
	public MessageTranslationsResponseDTO GetInterestingMessageTranslations(
			ApiClientApplicationMessageTranslationRequestDTO request,
			JsonApi jsonApi) throws ApiException;

	/**
	 * Changes the password of the specified account
	 * 
	 * @param clientAccountId
	 *            The account Id of the client
	 * @param oldPassword
	 *            The current password of the account
	 * @return whether the password has been changed
	 */
	public ApiChangePasswordResponseDTO ChangePassword(String clientAccountId,
			String userName, String oldPassword, String newPassword,
			JsonApi jsonApi) throws ApiException;

	/**
	 * Attempts to locate a market by it's name
	 * 
	 * @param market
	 *            the name to locate
	 * @return a list of all markets matching the search
	 */
	public ApiLookupResponseDTO lookupRequest(Context context, String userName,
			String market, JsonApi jsonApi);

	/**
	 * Retrieves the market tag lookup. Apart from the JsonApi it takes no arguments, unlike calls
	 * such as ListActiveOrders that pass a session explicitly.
	 */
	public MarketInformationTagLookupResponseDTO TagLookup(JsonApi jsonApi)
			throws ApiException;

	/**
	 * Searches markets by name and tags. The result type is the one named for searches without
	 * tags, whatever includeTags is set to. maxResults and offset are plain ints, so the signature
	 * puts no bound on them.
	 */
	public FullMarketInformationSearchWithoutTagsResponseDTO SearchWithTags(
			String searchByMarketsName, String tags, int maxResults, int offset,
			boolean includeTags, boolean includeMarketIds, boolean closing,
			boolean expiry, boolean snapAggregatedMarket, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Takes the same NewTradeOrderRequestDTO as newTradeOrder, so one request object can be
	 * simulated and then placed. The result is ApiSimulateTradeOrderResponseDTO, not
	 * ApiTradeOrderResponseDTO.
	 */
	public ApiSimulateTradeOrderResponseDTO simulateTrade(
			NewTradeOrderRequestDTO request, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Retrieves the client and trading account information
	 * 
	 * @return details of the client account and its trading accounts
	 */
	public AccountInformationResponseDTO GetClientAndTradingAccount(
			JsonApi jsonApi) throws ApiException;

	/**
	 * Retrieves client preferences. The request type is ClientPreferencesRequestDTO (plural),
	 * which is distinct from the ClientPreferenceRequestDTO that DeleteClientPreference takes.
	 */
	public GetClientPreferencesResponseDTO GetClientPreferencesList(
			ClientPreferencesRequestDTO request, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Saves a client preference. It shares UpdateDeleteClientPreferenceResponseDTO with
	 * DeleteClientPreference, so the result type alone does not show which call produced it.
	 */
	public UpdateDeleteClientPreferenceResponseDTO SaveClientPreference(
			SaveClientPreferenceRequestDTO request, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Deletes a client preference. The preference is identified by a ClientPreferenceRequestDTO,
	 * not by the SaveClientPreferenceRequestDTO used when saving.
	 */
	public UpdateDeleteClientPreferenceResponseDTO DeleteClientPreference(
			ClientPreferenceRequestDTO request, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Retrieves a client account's margin information
	 */
	public ApiClientAccountMarginResponseDTO GetClientAccountMargin(
			JsonApi jsonApi) throws ApiException;

	/**
	 * Deletes the currently logged on user's session
	 * 
	 * @param session
	 *            The authentication session for this call
	 */
	public ApiLogOffResponseDTO DeleteSession(String session, String userName,
			JsonApi jsonApi) throws ApiException;

	/**
	 * Retrieves price bars for a market.
	 */
	public GetPriceBarResponseDTO GetPriceBars(String logOnSessionToken,
			String marketIdUniMarketMarketPriceStream,
			int numberOfSpansPerBar, String startDate, String endDate,
			JsonApi jsonApi) throws ApiException;

	/**
	 * Allows the user to send a message via the client messaging system
	 * 
	 * @param postbackSequence
	 *            Message content
	 * @param logOnSessionToken
	 *            The authentication token for this call
	 * @return Message status (Success / Failed to send message)
	 */
	public ClientMessageSubmitResponseDTO sendMessageResponse(
			int postbackSequence, String logOnSessionToken, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Returns all messages for this client application.
	 * 
	 * @param logOnSessionToken
	 *            The authentication token for this call
	 * @return Date of message(s) and message contents
	 */
	public ClientMessagesResponseDTO getClientCommunicationMessages(
			String logOnSessionToken, JsonApi jsonApi) throws ApiException;

	/**
	 * Returns the banners for this client application
	 * 
	 * @param sessionId
	 *            The authentication session for this call
	 */
	public BannersResponseDTO getClientBanners(String sessionId, String key,
			String value, JsonApi jsonApi) throws ApiException;

	/**
	 * Returns list of allowed/disallowed quantities/currency pairs
	 * 
	 * @return list of allowed/disallowed quantities/currency pairs
	 */

	public ConversionRateFXMarketsResponseDTO ListConversionRateFXMarkets(
			JsonApi jsonApi) throws ApiException;

	/**
	 * Returns open positions.
	 * 
	 * @param sessionId
	 *            The authentication session for this call
	 * @return list of active DMA (position-level-info) trades
	 */
	public ListActiveDmaOrdersResponseDTO listActiveDmaOrders(
			String sessionId, JsonApi jsonApi) throws ApiException;

	/**
	 * Returns open positions.
	 * 
	 * @param sessionId
	 *            The authentication session for this call
	 * @return list of active trades
	 */
	public ListActiveOrdersResponseDTO ListActiveOrders(String sessionId,
			JsonApi jsonApi) throws ApiException;

	/**
	 * Returns all alerts for the logged on client
	 * 
	 * @return An object containing a a list of alerts for the client account
	 */
	public PriceAlertResponseDTO ListAlerts(JsonApi jsonApi)
			throws ApiException;

	/**
	 * Returns market information for the given markets.
	 * 
	 * @param marketIds
	 *            The ids of the markets
	 * @param logOnSessionToken
	 *            The authentication token for this call
	 */

	public ListMarketInformationResponseDTO ListMarketInformation(
			int[] marketIds, String logOnSessionToken, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Returns list of historical limit orders.
	 * 
	 * @param session
	 *            The authentication session for this call
	 * @param maxResults
	 *            maximum number of rows to return
	 * @return list of matching historical orders
	 */

	public ListStopLimitOrderHistoryResponseDTO ListStopLimitOrderHistory(
			String session, int maxResults, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Returns historical trades.
	 * 
	 * @param session
	 *            The authentication session for this call
	 * @param maxResults
	 *            maximum number of rows to return
	 * @return list of matching historical trades
	 */

	public ListTradeHistoryResponseDTO ListTradeHistory(String session,
			int maxResults, JsonApi jsonApi) throws ApiException;

	/**
	 * Retrieves the watchlists. includeMarkets is the only query option this call takes.
	 */
	public ListWatchlistResponseDTO GetWatchlists(boolean includeMarkets,
			JsonApi jsonApi) throws ApiException;

	/**
	 * Saves a watchlist. The request and response use dedicated DTO types, unlike the alert calls,
	 * which return a bare Integer.
	 */
	public ApiSaveWatchlistResponseDTO SaveWatchlist(
			ApiSaveWatchlistRequestDTO request, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Deletes a watchlist described by an ApiDeleteWatchlistRequestDTO, not by a bare id as
	 * deleteAlertRequest and CancelOrder take.
	 */
	public ApiDeleteWatchlistResponseDTO DeleteWatchlist(
			ApiDeleteWatchlistRequestDTO request, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Amends an existing alert in the system
	 * 
	 * @param requestData
	 *            The alert description
	 */
	public Integer updateAlertRequest(SaveAlertRequestDTO requestData,
			JsonApi jsonApi) throws ApiException;

	/**
	 * Inserts a new alert in the system
	 * 
	 * @param submitDTO
	 *            The alert description
	 */
	public Integer newAlertRequest(SaveAlertRequestDTO submitDTO,
			JsonApi jsonApi) throws ApiException;

	/**
	 * Places a new stop/limit order
	 * 
	 * @param stopLimitOrderRequestDTO
	 *            The order description
	 * @return An object containing the new oder Id
	 */
	public ApiTradeOrderResponseDTO newStopLimitOrderRequest(
			NewStopLimitOrderRequestDTO stopLimitOrderRequestDTO,
			JsonApi jsonApi) throws ApiException;

	/**
	 * Amends a stop/limit order. It takes the same NewStopLimitOrderRequestDTO as
	 * newStopLimitOrderRequest and returns the same ApiTradeOrderResponseDTO, so one DTO type
	 * serves both placing and amending.
	 */
	public ApiTradeOrderResponseDTO UpdateStopLimitOrderRequest(
			NewStopLimitOrderRequestDTO request, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Delete's an existing alert in the system
	 * 
	 * @param alertId
	 *            the id of the alert to remove
	 * @return A confirmation that the alert has been deleted
	 */
	public Boolean deleteAlertRequest(int alertId, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Cancels the order specified by orderId
	 * 
	 * @param orderId
	 *            The orderId to cancel.
	 */
	public ApiTradeOrderResponseDTO CancelOrder(int orderId,
			String logOnSessionToken, JsonApi jsonApi) throws ApiException;

	/**
	 * Cancels a DMA order. Unlike CancelOrder, which needs only an orderId, it takes both
	 * positionId and parentOrderId along with the session id. It returns the DMA-specific response
	 * type.
	 */
	public ApiTradeDmaOrderResponseDTO cancelDmaOrder(String sessionId,
			int positionId, int parentOrderId, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Places a trade on the market specified by marketId
	 */
	public ApiTradeOrderResponseDTO newTradeOrder(
			NewTradeOrderRequestDTO tradeOrderRequestDTO, JsonApi jsonApi)
			throws ApiException;

	/**
	 * Updates an existing trade order
	 */
	public ApiTradeOrderResponseDTO UpdateTradeOrder(
			UpdateTradeOrderRequestDTO updateTradeOrderRequest, JsonApi jsonApi)
			throws ApiException;

}
