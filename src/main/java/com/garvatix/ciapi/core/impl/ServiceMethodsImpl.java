/*
 * Maps each ServiceMethods call onto exactly one JsonApi call and casts the result to the DTO type
 * that call asks for. The class keeps no state besides TAG. Base URL and constant parameters live
 * in the JsonApi passed to each method, so the same instance serves any session. Most calls pass
 * failures straight up as ApiException. lookupRequest swallows them and returns an empty table
 * instead. sendFeedback is the one call that skips the passed JsonApi altogether. Ad hoc JSON
 * bodies come from the body helper, while calls with a request DTO hand it to Gson as it is.
 */
package com.garvatix.ciapi.core.impl;

import android.content.Context;

import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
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
import com.garvatix.ciapi.jsonclient.DefaultJsonClient;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.garvatix.ifx.controller.CommonController;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each call is one HTTP request on the JsonApi's base URL, on the path named after the method
 * (first letter upper case). Calls with a request DTO or that change something POST a JSON body,
 * the others GET with query parameters. Parameter names follow what the callers pass.
 */
public class ServiceMethodsImpl implements ServiceMethods {

	/**
	 * Log tag. Only lookupRequest uses it, since that is the one method here that logs a failure
	 * instead of throwing.
	 */
	protected static final String TAG = ServiceMethodsImpl.class.getSimpleName();

	/** A JSON object body from name/value pairs. */
	private static Map<String, Object> body(Object... nameValues) {
		// LinkedHashMap keeps the pairs in argument order, so body("UserName", u, "Session", s)
		// serialises as {"UserName":u,"Session":s} with the keys in that order.
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		// The test i + 1 < length stops before an unpaired trailing name. For example, 5 arguments
		// visit i = 0 and 2 only, giving 2 entries, and the fifth argument is dropped instead of
		// causing an index error.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			// A non-String in a name slot throws ClassCastException. A repeated name keeps its
			// first position in the map but takes the last value given.
			body.put((String) nameValues[i], nameValues[i + 1]);
		}
		return body;
	}

	@Override
	public JSONObject postAppPerformance(ApiStatisticsPerformanceRequestDTO appDTO, JsonApi jsonApi)
			throws ApiException {
		// The direct post returns the raw response text, which is then parsed as a JSONObject here
		// rather than through Gson into a DTO.
		String response = jsonApi.callDirectPostMethod("PostAppPerformance", appDTO);
		try {
			return new JSONObject(response);
		} catch (JSONException e) {
			// A body that is not a JSON object, such as an array or plain text, raises
			// JSONException, which is rewrapped so callers only ever handle ApiException.
			throw new ApiException(e);
		}
	}

	@Override
	public GetVersionInformationResponseDTO getVersionInfo(String appKey, int clientAccountId,
			JsonApi jsonApi) throws ApiException {
		// clientAccountId is boxed and written with String.valueOf, so 0 is still sent as
		// ClientAccountId=0. Only null values are left out of the query.
		return (GetVersionInformationResponseDTO) jsonApi.callGetMethod("GetVersionInfo",
				GetVersionInformationResponseDTO.class, "AppKey", appKey, "ClientAccountId", clientAccountId);
	}

	/**
	 * Builds its own DefaultJsonClient with trustAllCerts false and useSocketTimeout true and
	 * never touches the jsonApi argument. No base URL or constant parameters go with this request,
	 * and the raw response text is returned unparsed.
	 */
	@Override
	public String sendFeedback(String appKey, String appVersion, String userName, String logOnName,
			String email, String type, String message, JsonApi jsonApi) throws ApiException {
		// Posted to the feedback processing page the KVP feedback_process_url names, not to the trading service.
		return new DefaultJsonClient(false, true).makeDirectPostRequest(CommonController.feedbackProcessUrl, body("AppKey", appKey, "AppVersion", appVersion,
				"UserName", userName, "LogOnName", logOnName, "Email", email, "Type", type, "Message", message));
	}

	@Override
	public ApiLogOnResponseDTO LogOn(ApiLogOnRequest request, JsonApi jsonApi) throws ApiException {
		// The request DTO is serialised whole as the JSON body. The URL still carries whatever
		// constant parameters the JsonApi holds at the moment of the call.
		return (ApiLogOnResponseDTO) jsonApi.callPostMethod("LogOn", request, ApiLogOnResponseDTO.class);
	}

	@Override
	public ApiLogOnResponseDTO VerifyAuthCode(ApiVerify2FaRequestDTO request, JsonApi jsonApi)
			throws ApiException {
		// Answers with the same response type as LogOn, so a verified code is read back the same
		// way as a log-on.
		return (ApiLogOnResponseDTO) jsonApi.callPostMethod("VerifyAuthCode", request, ApiLogOnResponseDTO.class);
	}

	@Override
	public Api2FACodeResponseDTO Send2FAVerificationCode(Api2FACodeRequestDTO request, JsonApi jsonApi)
			throws ApiException {
		return (Api2FACodeResponseDTO) jsonApi.callPostMethod("Send2FAVerificationCode", request,
				Api2FACodeResponseDTO.class);
	}

	@Override
	public MessageTranslationsResponseDTO GetInterestingMessageTranslations(
			ApiClientApplicationMessageTranslationRequestDTO request, JsonApi jsonApi) throws ApiException {
		// Gson is built without a naming policy, so the DTO's capitalised field names (CultureId,
		// InterestedTranslationKeys) become the JSON keys unchanged.
		return (MessageTranslationsResponseDTO) jsonApi.callPostMethod("GetInterestingMessageTranslations",
				request, MessageTranslationsResponseDTO.class);
	}

	@Override
	public ApiChangePasswordResponseDTO ChangePassword(String oldPassword, String newPassword,
			String userName, String sessionId, JsonApi jsonApi) throws ApiException {
		// Unlike most calls, user name and session go into the JSON body, as UserName and Session,
		// alongside the old and new passwords.
		return (ApiChangePasswordResponseDTO) jsonApi.callPostMethod("ChangePassword",
				body("UserName", userName, "Session", sessionId, "OldPassword", oldPassword,
						"NewPassword", newPassword), ApiChangePasswordResponseDTO.class);
	}

	/**
	 * Looks up a table of ids and translated texts. Never returns null: a failure gives an empty
	 * table.
	 */
	@Override
	public ApiLookupResponseDTO lookupRequest(Context context, String lookupEntity, String cultureId,
			JsonApi jsonApi) {
		// Starts as null, so that both a failed call and a result that deserialises to null fall
		// through to the empty table below.
		ApiLookupResponseDTO response = null;
		try {
			// Here cultureId is a String. A null lookupEntity or cultureId is simply left out of
			// the query string.
			response = (ApiLookupResponseDTO) jsonApi.callGetMethod("LookupRequest", ApiLookupResponseDTO.class,
					"LookupEntityName", lookupEntity, "CultureId", cultureId);
		} catch (ApiException e) {
			// Only ApiException is caught and logged with the entity name. A ClassCastException or
			// any other runtime exception still reaches the caller.
			Log.e(TAG, "Lookup of " + lookupEntity + " failed", e);
		}
		// The fallback table's list has length zero, so a caller's loop over it runs zero times.
		return response != null ? response : new ApiLookupResponseDTO();
	}

	@Override
	public MarketInformationTagLookupResponseDTO TagLookup(JsonApi jsonApi) throws ApiException {
		// Sends no parameters of its own, only the constant ones.
		return (MarketInformationTagLookupResponseDTO) jsonApi.callGetMethod("TagLookup",
				MarketInformationTagLookupResponseDTO.class);
	}

	@Override
	public FullMarketInformationSearchWithoutTagsResponseDTO SearchWithTags(String query,
			String tradingAccountId, int tagId, int maxResults, boolean useTag, boolean includeMarketIds,
			boolean cfd, boolean spreadBet, boolean includeOptions, JsonApi jsonApi) throws ApiException {
		// When useTag is false the TagId value is null, and appendParam drops it. For example,
		// useTag=false with tagId=7 sends no TagId, while useTag=true sends TagId=7. Each boolean
		// flag is always sent, as true or false.
		return (FullMarketInformationSearchWithoutTagsResponseDTO) jsonApi.callGetMethod("SearchWithTags",
				FullMarketInformationSearchWithoutTagsResponseDTO.class, "Query", query,
				"TradingAccountId", tradingAccountId, "TagId", useTag ? tagId : null, "MaxResults", maxResults,
				"IncludeMarketIds", includeMarketIds, "Cfd", cfd, "SpreadBet", spreadBet,
				"IncludeOptions", includeOptions);
	}

	@Override
	public ApiSimulateTradeOrderResponseDTO simulateTrade(NewTradeOrderRequestDTO request, JsonApi jsonApi)
			throws ApiException {
		// Posts the same request type as newTradeOrder, but to SimulateTrade and with its own
		// response type.
		return (ApiSimulateTradeOrderResponseDTO) jsonApi.callPostMethod("SimulateTrade", request,
				ApiSimulateTradeOrderResponseDTO.class);
	}

	@Override
	public AccountInformationResponseDTO GetClientAndTradingAccount(JsonApi jsonApi) throws ApiException {
		// A plain GET with no arguments, so the request carries only the JsonApi's constant
		// parameters.
		return (AccountInformationResponseDTO) jsonApi.callGetMethod("GetClientAndTradingAccount",
				AccountInformationResponseDTO.class);
	}

	@Override
	public GetClientPreferencesResponseDTO GetClientPreferencesList(ClientPreferencesRequestDTO request,
			JsonApi jsonApi) throws ApiException {
		// Reading, saving and deleting preferences all post a request DTO. Save and delete share
		// one response type.
		return (GetClientPreferencesResponseDTO) jsonApi.callPostMethod("GetClientPreferencesList", request,
				GetClientPreferencesResponseDTO.class);
	}

	@Override
	public UpdateDeleteClientPreferenceResponseDTO SaveClientPreference(SaveClientPreferenceRequestDTO request,
			JsonApi jsonApi) throws ApiException {
		return (UpdateDeleteClientPreferenceResponseDTO) jsonApi.callPostMethod("SaveClientPreference", request,
				UpdateDeleteClientPreferenceResponseDTO.class);
	}

	@Override
	public UpdateDeleteClientPreferenceResponseDTO DeleteClientPreference(ClientPreferenceRequestDTO request,
			JsonApi jsonApi) throws ApiException {
		return (UpdateDeleteClientPreferenceResponseDTO) jsonApi.callPostMethod("DeleteClientPreference",
				request, UpdateDeleteClientPreferenceResponseDTO.class);
	}

	@Override
	public ApiClientAccountMarginResponseDTO GetClientAccountMargin(JsonApi jsonApi) throws ApiException {
		// Like GetClientAndTradingAccount, this sends only the constant parameters.
		return (ApiClientAccountMarginResponseDTO) jsonApi.callGetMethod("GetClientAccountMargin",
				ApiClientAccountMarginResponseDTO.class);
	}

	@Override
	public ApiLogOffResponseDTO DeleteSession(String userName, String sessionId, JsonApi jsonApi)
			throws ApiException {
		// Puts user name and session in the body. Nothing here clears the JsonApi's constant
		// parameters, so they keep being appended to later calls until clearConstantParams is
		// called.
		return (ApiLogOffResponseDTO) jsonApi.callPostMethod("DeleteSession",
				body("UserName", userName, "Session", sessionId), ApiLogOffResponseDTO.class);
	}

	@Override
	public GetPriceBarResponseDTO GetPriceBars(String marketId, String interval, int span, String priceBars,
			String priceType, JsonApi jsonApi) throws ApiException {
		// span is an int and is always sent, so 0 goes out as Span=0. The String values interval,
		// priceBars and priceType drop out of the query when null. priceBars is sent as text, so
		// "50" becomes PriceBars=50.
		return (GetPriceBarResponseDTO) jsonApi.callGetMethod("GetPriceBars", GetPriceBarResponseDTO.class,
				"MarketId", marketId, "Interval", interval, "Span", span, "PriceBars", priceBars,
				"PriceType", priceType);
	}

	@Override
	public ClientMessageSubmitResponseDTO sendMessageResponse(int messageId, String response,
			JsonApi jsonApi) throws ApiException {
		// messageId goes into the body under the name ClientCommunicationId, next to the response
		// text.
		return (ClientMessageSubmitResponseDTO) jsonApi.callPostMethod("SendMessageResponse",
				body("ClientCommunicationId", messageId, "Response", response),
				ClientMessageSubmitResponseDTO.class);
	}

	@Override
	public ClientMessagesResponseDTO getClientCommunicationMessages(String cultureId, JsonApi jsonApi)
			throws ApiException {
		// A null cultureId is left out, and the request then carries only the constant parameters.
		return (ClientMessagesResponseDTO) jsonApi.callGetMethod("GetClientCommunicationMessages",
				ClientMessagesResponseDTO.class, "CultureId", cultureId);
	}

	/**
	 * userName and sessionId are the ones the JsonApi already sends as constant parameters.
	 */
	@Override
	public BannersResponseDTO getClientBanners(String userName, String sessionId, String cultureId,
			JsonApi jsonApi) throws ApiException {
		// The userName and sessionId arguments are never appended here. If the JsonApi holds no
		// constant parameters, the request goes out with CultureId alone.
		return (BannersResponseDTO) jsonApi.callGetMethod("GetClientBanners", BannersResponseDTO.class,
				"CultureId", cultureId);
	}

	@Override
	public ConversionRateFXMarketsResponseDTO ListConversionRateFXMarkets(JsonApi jsonApi) throws ApiException {
		return (ConversionRateFXMarketsResponseDTO) jsonApi.callGetMethod("ListConversionRateFXMarkets",
				ConversionRateFXMarketsResponseDTO.class);
	}

	@Override
	public ListActiveDmaOrdersResponseDTO listActiveDmaOrders(String tradingAccountId, JsonApi jsonApi)
			throws ApiException {
		// Sends the same TradingAccountId query as ListActiveOrders. Only the path and the
		// response type differ.
		return (ListActiveDmaOrdersResponseDTO) jsonApi.callGetMethod("ListActiveDmaOrders",
				ListActiveDmaOrdersResponseDTO.class, "TradingAccountId", tradingAccountId);
	}

	@Override
	public ListActiveOrdersResponseDTO ListActiveOrders(String tradingAccountId, JsonApi jsonApi)
			throws ApiException {
		return (ListActiveOrdersResponseDTO) jsonApi.callGetMethod("ListActiveOrders",
				ListActiveOrdersResponseDTO.class, "TradingAccountId", tradingAccountId);
	}

	@Override
	public PriceAlertResponseDTO ListAlerts(JsonApi jsonApi) throws ApiException {
		// No parameters beyond the constant ones.
		return (PriceAlertResponseDTO) jsonApi.callGetMethod("ListAlerts", PriceAlertResponseDTO.class);
	}

	/**
	 * The market ids are sent comma separated.
	 */
	@Override
	public ListMarketInformationResponseDTO ListMarketInformation(int[] marketIds, String tradingAccountId,
			JsonApi jsonApi) throws ApiException {
		// Joins the ids with commas and no leading separator, because a comma is added only once
		// the builder is non-empty. For example, {12, 34} gives "12,34". An empty array leaves the
		// builder empty, and it is still sent as MarketIds= with no value. A null array throws
		// NullPointerException in the loop.
		StringBuilder ids = new StringBuilder();
		for (int marketId : marketIds) {
			ids.append(ids.length() > 0 ? "," : "").append(marketId);
		}
		// The StringBuilder itself is passed as the value. appendParam turns it into text with
		// String.valueOf and URL-encodes each comma as %2C.
		return (ListMarketInformationResponseDTO) jsonApi.callGetMethod("ListMarketInformation",
				ListMarketInformationResponseDTO.class, "MarketIds", ids, "TradingAccountId", tradingAccountId);
	}

	@Override
	public ListStopLimitOrderHistoryResponseDTO ListStopLimitOrderHistory(String tradingAccountId,
			int maxResults, JsonApi jsonApi) throws ApiException {
		// maxResults is always sent, including 0 or negative values, because only null values are
		// skipped.
		return (ListStopLimitOrderHistoryResponseDTO) jsonApi.callGetMethod("ListStopLimitOrderHistory",
				ListStopLimitOrderHistoryResponseDTO.class, "TradingAccountId", tradingAccountId,
				"MaxResults", maxResults);
	}

	@Override
	public ListTradeHistoryResponseDTO ListTradeHistory(String tradingAccountId, int maxResults,
			JsonApi jsonApi) throws ApiException {
		// Same query shape as ListStopLimitOrderHistory: TradingAccountId plus an always-present
		// MaxResults.
		return (ListTradeHistoryResponseDTO) jsonApi.callGetMethod("ListTradeHistory",
				ListTradeHistoryResponseDTO.class, "TradingAccountId", tradingAccountId, "MaxResults", maxResults);
	}

	@Override
	public ListWatchlistResponseDTO GetWatchlists(boolean includeMarketInformation, JsonApi jsonApi)
			throws ApiException {
		// The flag is sent as IncludeMarketInformation=true or =false. A false value is still
		// written, not omitted.
		return (ListWatchlistResponseDTO) jsonApi.callGetMethod("GetWatchlists", ListWatchlistResponseDTO.class,
				"IncludeMarketInformation", includeMarketInformation);
	}

	@Override
	public ApiSaveWatchlistResponseDTO SaveWatchlist(ApiSaveWatchlistRequestDTO request, JsonApi jsonApi)
			throws ApiException {
		// The request DTO is posted as it is, and the server's answer is parsed into its own
		// response type.
		return (ApiSaveWatchlistResponseDTO) jsonApi.callPostMethod("SaveWatchlist", request,
				ApiSaveWatchlistResponseDTO.class);
	}

	@Override
	public ApiDeleteWatchlistResponseDTO DeleteWatchlist(ApiDeleteWatchlistRequestDTO request, JsonApi jsonApi)
			throws ApiException {
		// ApiDeleteWatchlistResponseDTO has no fields, so the parsed object carries nothing.
		// Success shows only as the absence of an ApiException.
		return (ApiDeleteWatchlistResponseDTO) jsonApi.callPostMethod("DeleteWatchlist", request,
				ApiDeleteWatchlistResponseDTO.class);
	}

	@Override
	public Integer updateAlertRequest(SaveAlertRequestDTO requestData, JsonApi jsonApi) throws ApiException {
		// The response body is parsed by Gson straight into an Integer rather than a DTO.
		// newAlertRequest has the same shape.
		return (Integer) jsonApi.callPostMethod("UpdateAlertRequest", requestData, Integer.class);
	}

	@Override
	public Integer newAlertRequest(SaveAlertRequestDTO submitDTO, JsonApi jsonApi) throws ApiException {
		return (Integer) jsonApi.callPostMethod("NewAlertRequest", submitDTO, Integer.class);
	}

	@Override
	public ApiTradeOrderResponseDTO newStopLimitOrderRequest(NewStopLimitOrderRequestDTO stopLimitOrderRequestDTO,
			JsonApi jsonApi) throws ApiException {
		// New and updated stop/limit orders both post a NewStopLimitOrderRequestDTO. They get back
		// ApiTradeOrderResponseDTO, the same type that market trades return.
		return (ApiTradeOrderResponseDTO) jsonApi.callPostMethod("NewStopLimitOrderRequest",
				stopLimitOrderRequestDTO, ApiTradeOrderResponseDTO.class);
	}

	@Override
	public ApiTradeOrderResponseDTO UpdateStopLimitOrderRequest(NewStopLimitOrderRequestDTO request,
			JsonApi jsonApi) throws ApiException {
		return (ApiTradeOrderResponseDTO) jsonApi.callPostMethod("UpdateStopLimitOrderRequest", request,
				ApiTradeOrderResponseDTO.class);
	}

	@Override
	public Boolean deleteAlertRequest(int alertId, JsonApi jsonApi) throws ApiException {
		// The body is {"AlertId": id}, and the answer is parsed as a bare Boolean.
		return (Boolean) jsonApi.callPostMethod("DeleteAlertRequest", body("AlertId", alertId), Boolean.class);
	}

	@Override
	public ApiTradeOrderResponseDTO CancelOrder(int orderId, String tradingAccountId, JsonApi jsonApi)
			throws ApiException {
		// orderId and tradingAccountId go in the JSON body, not the query string. Here
		// tradingAccountId is a String.
		return (ApiTradeOrderResponseDTO) jsonApi.callPostMethod("CancelOrder",
				body("OrderId", orderId, "TradingAccountId", tradingAccountId), ApiTradeOrderResponseDTO.class);
	}

	@Override
	public ApiTradeDmaOrderResponseDTO cancelDmaOrder(String clientOrderId, int marketId, int tradingAccountId,
			JsonApi jsonApi) throws ApiException {
		// Here tradingAccountId is an int, so it is serialised as a JSON number, unlike the String
		// in CancelOrder.
		return (ApiTradeDmaOrderResponseDTO) jsonApi.callPostMethod("CancelDmaOrder",
				body("ClientOrderId", clientOrderId, "MarketId", marketId, "TradingAccountId", tradingAccountId),
				ApiTradeDmaOrderResponseDTO.class);
	}

	@Override
	public ApiTradeOrderResponseDTO newTradeOrder(NewTradeOrderRequestDTO tradeOrderRequestDTO, JsonApi jsonApi)
			throws ApiException {
		return (ApiTradeOrderResponseDTO) jsonApi.callPostMethod("NewTradeOrder", tradeOrderRequestDTO,
				ApiTradeOrderResponseDTO.class);
	}

	@Override
	public ApiTradeOrderResponseDTO UpdateTradeOrder(UpdateTradeOrderRequestDTO updateTradeOrderRequest,
			JsonApi jsonApi) throws ApiException {
		// Uses its own request type but the same response type as newTradeOrder, so callers read
		// both results the same way.
		return (ApiTradeOrderResponseDTO) jsonApi.callPostMethod("UpdateTradeOrder", updateTradeOrderRequest,
				ApiTradeOrderResponseDTO.class);
	}
}
