package com.garvatix.ifx.controller;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiLookupDTO;
import com.garvatix.ciapi.core.dto.ApiLookupResponseDTO;
import com.garvatix.ciapi.core.dto.ApiSaveWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.activity.helper.InactivityTask;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.widget.WidgetController;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Contains the common part of the controller instance: requests to the REST
 * API, the connection and authentication state, the lookups and the access to
 * the client and trading accounts.
 * 
 * @see Controller
 * 
 */
public abstract class CommonController {

    /**
     * getClass() gives the runtime class, so log lines carry the concrete subclass name rather
     * than CommonController.
     */
    final String TAG = getClass().getSimpleName();

    /**
     * Streaming controller holds the logic of connect and disconnect with the
     * streaming service.
     */
    final StreamingController streamingController = new StreamingController();

    /* Active order manager for the current session */
    private final ActiveOrdersManager orderManager = new ActiveOrdersManager();

    /**
     * Not set here; it must be assigned before any request method runs, since every request goes
     * through it.
     */
    QueueProcessor requestProcessor;

    final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();

    final MarketInformationCache marketInformationCache = new MarketInformationCache();

    final HistoricalPriceCache historicalPriceCache = new HistoricalPriceCache();

    /**
     * Starts as paused until the application reports that it has resumed.
     */
    protected boolean applicationPaused = true;

    /**
     * Currently selected tradingAccount, operation with controller provided for
     * current selected tradingAccount. Account switching changes the selected
     * account.
     */
    private ApiTradingAccountDTO currentTradingAccount;

    AccountInformationResponseDTO currentClientAccount;

    private AccountInformationResponseDTO mainClientAccount;

    private AccountInformationResponseDTO[] linkedClientAccounts;

    /**
     * Static, so it is shared by every controller instance. It decides whether a trading account
     * switch resets streaming and refreshes margin and widgets.
     */
    static boolean hasMultipleAccounts;

    /**
     * Starts at -1, which isUserLoggedIn treats as not ready. The setter notifies only on a real
     * change, so setting -1 again at start is silent.
     */
    private byte currConnectionState = -1;

    /**
     * 1 means login is in progress, 2 authenticated, and 3 authenticated while switching account.
     * The default 0 counts as none of these.
     */
    private int authState;

    private byte currActionState = 1;

    /* Lookup maps holding all the look ups information */

    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupOrderStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>();

    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupInstructionStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>();

    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupCurrencyMap = new Hashtable<Integer, ApiLookupResponseDTO>();

    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupQuoteStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>();

    /**
     * Parallel arrays: index i of cultureIdValues, cultureIdLocales and cultureIdCountries
     * describe the same culture, so they must have the same length and order.
     */
    static String[] cultureIdValues;

    static String[] cultureIdLocales;

    static String[] cultureIdCountries;

    /**
     * Request the application to move the market position on the source
     * watchlist. The source watchlist is then saved on the server.
     * 
     * @param watchlist
     *            the source watchlist.
     * @param src
     *            position of the moved item.
     * @param dst
     *            position of the moved item.
     * @return watchlist with the updated order.
     */
    public ApiClientAccountWatchlistDTO moveWatchList(
            ApiClientAccountWatchlistDTO watchlist, int src, int dst) {
        // The save is only queued; this returns before the server has stored anything.
        ApiClientAccountWatchlistDTO movedWatchlist = Common.moveMarketInWatchlist(watchlist, src, dst);
        requestProcessor.processRequest(new SaveWatchlistRequest(watchlist));
        return movedWatchlist;
    }

    /**
     * Save the provided watchlist on the server, the instance should hold
     * already updated item accordingly and need to be provided with latest
     * edits applied.
     * 
     * @param watchlist
     *            instance to be saved.
     * @return the provided watchlist.
     * @see ApiClientAccountWatchlistDTO
     */
    public ApiClientAccountWatchlistDTO saveWatchlist(
            ApiClientAccountWatchlistDTO watchlist) {
        requestProcessor.processRequest(new SaveWatchlistRequest(watchlist));
        return watchlist;
    }

    /**
     * Request update for provided market information. Cached entries are
     * delivered at once, the others are requested from the server.
     * 
     * @param marketIds
     *            request update for the listed markets.
     */
    public void requestMarketInformation(int... marketIds) {
        // With multiple accounts, market information is cached per current account id. A single
        // account uses the null key.
        if (isMultipleAccount()) {
            String accountKey = getApplication().getSessionSettings()
                    .getCurrentAccountId();
            requestMarketInformation(marketIds, accountKey);
        } else {
            requestMarketInformation(marketIds, null);
        }
    }

    /**
     * Delivers the cached market information and requests the uncached markets
     * in batches of up to 15.
     */
    private void requestMarketInformation(int[] marketIds, String accountKey) {
        // Fetch items not in the cache
        int[] missingDataMarketIds = marketInformationCache
                .extractUncachedIds(marketIds, accountKey);

        // Update with the already cached items
        updateMarketInformation(marketInformationCache
                .getMarketInformation(marketIds, accountKey));

        // if all the market information data was cached then we are done
        if (missingDataMarketIds != null && missingDataMarketIds.length > 0) {
            // Splits the uncached ids into requests of at most 15. For example, 32 ids give
            // batches of 15, 15 and 2.
            int cursor = 0;
            while (missingDataMarketIds.length - cursor > 0) {
                // Request set up to current batch size accordingly, depends on
                // how many markets have left.
                int batchSize = Math.min(
                        15,
                        missingDataMarketIds.length - cursor);

                // Create array based on current batch size.
                int[] marketBatch = new int[batchSize];
                // Copy from the cursor the elements in the batch.
                System.arraycopy(missingDataMarketIds, cursor, marketBatch, 0,
                        batchSize);

                // Offset to the next position in the markets array.
                cursor += batchSize;

                // Process the entity request, call ui update from listener.
                requestProcessor.processRequest(new ListMarketInformationRequest(marketBatch, accountKey));
            }
        }
    }

    public void requestConversionRatesForFxMarkets() {
        requestProcessor.processRequest(new ListConversionRateFXMarkets());
    }

    public void requestUpdateStopLimitOrder(NewStopLimitOrderRequestDTO requestDTO,
                                            boolean isDMA, OrderResultListener listener) {
        requestProcessor.processRequest(new UpdateStopLimitOrderRequest(requestDTO, isDMA, listener));
    }

    /**
     * Only the "MID" price type is checked. The result is false when nothing is cached for this
     * market, interval and span.
     */
    public boolean isAllHistoricalPriceData(int marketId, PriceBarsInterval interval, int span) {
        HistoricalPriceValue value = historicalPriceCache.get(marketId, interval, span, "MID");
        boolean all = value != null && value.isAllHistoricalPriceData();
        return all;
    }

    public void requestHistoricalPrices(int[] marketIds, PriceBarsInterval interval, String span,
                                        HistoricalPricesListener priceListener) {
        requestHistoricalPrices(marketIds, interval, span, "MID", priceListener);
    }


    public void requestHistoricalPrices(int[] marketIds, PriceBarsInterval interval, String span,
                                        String priceType, HistoricalPricesListener priceListener) {

        List<HistoricalPriceValue> historicalPrices = new ArrayList<HistoricalPriceValue>();
        for (int marketId : marketIds) {
            Integer hps;
            HistoricalPriceValue historicalPriceValue;
            try {
                // Integer.decode also accepts hex and octal, so "0x1F" gives 31 and "010" gives 8.
                // Any span that does not parse uses the cache key -1, while the server request
                // still gets the original span string.
                hps = Integer.decode(span);
            } catch (Exception e) {
                hps = -1;
            }
            historicalPriceValue = historicalPriceCache.get(marketId, interval, hps, priceType);

            // Cached prices are delivered at once, the others are requested
            // asynchronously.
            if (historicalPriceValue != null) {
                historicalPrices.add(historicalPriceValue);
            } else {
                requestProcessor.processRequest(
                        new GetPriceBarsRequest(marketId, interval, span, priceType, priceListener));
                Log.controller(TAG, "Price bar request send to processor, marked it in cache as requested");
            }
        }
        // The listener receives the cached values in one call, and only if there are some.
        // Uncached markets reach it later through their own requests, so one call here can produce
        // several callbacks.
        if (historicalPrices.size() > 0) {
            updateHistoricalPrices(historicalPrices, priceListener);
        }
    }

    /**
     * Forward the request from the application to the Rest API interface.
     * 
     * @param requestDTO
     *            order request
     * @param listener
     *            application callback to handle server order confirmation.
     */
    public void requestNewStopLimitOrder(NewStopLimitOrderRequestDTO requestDTO,
            boolean isDma, OrderResultListener listener) {
        requestProcessor
                .processRequest(new NewStopLimitOrderRequest(requestDTO, isDma, listener));
    }

    /**
     * Forward the request from the application to the Rest API interface.
     * 
     * @param requestDTO
     *            order request
     * @param listener
     *            application callback to handle server order confirmation.
     */
    public void requestNewTradeOrder(NewTradeOrderRequestDTO requestDTO,
            boolean isDma, OrderResultListener listener) {
        requestProcessor.processRequest(new NewTradeOrderRequest(requestDTO, isDma, listener));
    }

    /**
     * Request simulation for provided trade order request.
     * 
     * @param requestDTO
     *            order request
     * @param listener
     *            application callback to handle server order confirmation.
     */
    public void requestSimulateTrade(NewTradeOrderRequestDTO requestDTO,
            SimulateTradeResultListener listener) {
        requestProcessor.processRequest(new SimulateTradeRequest(requestDTO,
                listener));
    }

    /**
     * Default error handler, general check implemented for all the errors (e.g.
     * http responses code) + specific error handled in concrete class.
     */
    private void handleException(ApiException e, BaseRESTRequest request) {
        // The session is no longer authenticated
        if (e.getHttpStatus() == 401
                && (e.getErrorCode() == 4010
                || e.getErrorCode() == 4011)) {
            networkError(e);
            return;
        }

        byte status;
        int errorCode = e.getErrorCode();

        // This does not return. After the status-5 handling, a -1 error still goes on to the
        // restart or switcher handling below.
        if (errorCode == -1) {
            status = 5;
            handleException(e, status);
        }

        // Reusable requests are restarted, otherwise the error is reported.
        if (isRequestReusable(request)) {
            // Reusable requests are restarted whatever the error code is, apart from the session
            // cases above.
            requestProcessor.restartRequest(request);
        } else if (e.getErrorCode() == 9) {
            switcher.handleException(e, (byte) 9);
        } else {

            // Code 9 is handled above, so here -1 maps to status 5 and every other code maps to 6.
            switch (e.getErrorCode()) {
            case -1:
                status = 5;
                break;
            default:
                status = 6;
                break;
            }

            switcher.handleException(e, status);
        }
    }

    public boolean isAuthenticated() {
        // State 3, account switching, still counts as authenticated.
        return authState == 2
                || authState == 3;
    }

    public boolean isApplicationOnPause() {
        return applicationPaused;
    }

    public void setApplicationOnPause(boolean applicationPaused) {
        this.applicationPaused = applicationPaused;
    }

    public boolean isLoginInProgress() {
        return authState == 1;
    }

    public boolean isAccountSwitching() {
        return authState == 3;
    }

    /**
     * Checks the current connection.
     *
     * @return true in case the session is authenticated and the streaming
     *         connection is active.
     */
    public boolean isConnected() {
        // -2 is the connected streaming state; the setter invalidates order data when it enters
        // -2.
        return isAuthenticated()
                && getCurrConnectionState() == -2;
    }


    /**
     * Checks that the streaming connection is not in error, logged out or
     * disconnected state, that the user did not time out, that the application
     * is not in prelogin mode and that the session is authenticated.
     *
     * @return <code>true</code> if this user is ready for commands, <code>false</code> otherwise.
     */
    public boolean isUserLoggedIn() {
        // Reads the state from the Controller singleton, not from this instance.
        byte state = Controller.getInstance().getCurrConnectionState();
        // Only -4, -3 and -1 are rejected here. Other states, such as -7, pass this check.
        return state != -4
                && state != -3
                && state != -1
                && !InactivityTask.isTimedOut()
                && !isPreloginMode() && isAuthenticated();
    }

    /**
     * Get the connection state
     * 
     * @return connection streaming state
     */
    public byte getCurrConnectionState() {
        return currConnectionState;
    }

    /**
     * Update the current connection state for this instance of controller and
     * notify the switcher about the change.
     * 
     * @param newState
     *            new connection state
     */
    public void setCurrConnectionState(byte newState) {
        // The new state is stored before the switcher is notified, so listeners that read
        // getCurrConnectionState() see the new value.
        byte oldState = currConnectionState;
        currConnectionState = newState;

        // updates dependencies
        if (oldState != newState) {
            // On connecting the order data is invalidated, unless coming from
            // the states -3 or -7.
            boolean orderSwitching = oldState == -3
                            || oldState == -7;
            // Order data is dropped only on entering -2. Coming from -3 or -7 keeps it.
            if (newState == -2 && !orderSwitching){
                // Invalidates the current order manager data.
                orderManager.invalidate();
            }

            Log.controller(TAG,
                    "Connection state switched to " + currConnectionState);
            // The switcher receives both states, and only when the state actually changed.
            switcher.updateConnectionStatus(oldState, currConnectionState);
        }
    }

    public byte getCurrActionState() {
        return currActionState;
    }

    public void setCurrActionState(byte currActionState) {
        this.currActionState = currActionState;
    }

    /* Static methods for our application */

    public static String getCultureIdForLanguage(String locale) {

        // Throws NullPointerException if the culture arrays have not been loaded. The match
        // ignores case, the first match wins, and null means the locale is unknown.
        String cultureId = null;

        for (int i = 0; i < cultureIdLocales.length; i++) {
            if (cultureIdLocales[i].equalsIgnoreCase(locale)) {
                cultureId = cultureIdValues[i];
                break;
            }
        }

        return cultureId;
    }

    public static String getCountryForLanguage(String locale) {

        String country = null;

        for (int i = 0; i < cultureIdLocales.length; i++) {
            if (cultureIdLocales[i].equalsIgnoreCase(locale)) {
                country = cultureIdCountries[i];
                break;
            }
        }

        return country;
    }

    public static String getCurrency(int currencyId, Locale appLocale) {
        return getLookupById(currencyId, appLocale.getLanguage(),
                lookupCurrencyMap);
    }

    public static int getCurrencyId(String currency, Locale appLocale) {
        return getLookupIdByValue(currency, appLocale.getLanguage(),
                lookupCurrencyMap);
    }

    public static String getOrderStatusReason(int orderStatusReasonId, String locale) {

        return getLookupById(orderStatusReasonId, locale,
                lookupOrderStatusReasonMap);
    }

    public static String getInstructionStatusReason(int instructionStatusReasonId,
            String locale) {
        return getLookupById(instructionStatusReasonId, locale,
                lookupInstructionStatusReasonMap);
    }

    public static String getQuoteStatusReason(int quoteStatusReasonId,
            String locale) {
        return getLookupById(quoteStatusReasonId, locale,
                lookupQuoteStatusReasonMap);
    }

    private static String getLookupById(int id, String locale,
            Hashtable<Integer, ApiLookupResponseDTO> lookup) {

        // Returns "" when the locale has no culture, when there is no table for that culture, or
        // when the id is not in it.
        String value = "";
        String cultureId = getCultureIdForLanguage(locale);

        if (cultureId == null) {
            return value;
        }

        // Lookup tables are keyed by numeric culture id. A culture id that is not numeric makes
        // parseInt throw NumberFormatException.
        ApiLookupResponseDTO apiLookupResponseDTO = lookup.get(Integer
                .parseInt(cultureId));
        if (apiLookupResponseDTO != null) {

            for (ApiLookupDTO apiLookupDTO : apiLookupResponseDTO
                    .getApiLookupDTOList()) {

                if (apiLookupDTO.getId() == id) {
                    value = apiLookupDTO.getTranslationText();
                    break;
                }
            }
        }

        return value;
    }

    private static int getLookupIdByValue(String value, String locale,
            Hashtable<Integer, ApiLookupResponseDTO> lookup) {

        // -1 is returned when nothing is found: for an unknown culture, an empty value, or no
        // matching text.
        int id = -1;
        String cultureId = getCultureIdForLanguage(locale);

        if (cultureId == null) {
            return id;
        }

        if (TextUtils.isEmpty(value))
            return -1;
        ApiLookupResponseDTO apiLookupResponseDTO = lookup.get(Integer
                .parseInt(cultureId));
        if (apiLookupResponseDTO != null) {

            for (ApiLookupDTO apiLookupDTO : apiLookupResponseDTO
                    .getApiLookupDTOList()) {

                // The match is exact and case-sensitive on the translated text of the given
                // locale.
                if (value.equals(apiLookupDTO.getTranslationText())) {
                    id = apiLookupDTO.getId();
                    break;
                }
            }
        }

        return id;
    }

    /* Account access operations */

    /**
     * Returns all the opened trading accounts of the main and the linked
     * client accounts.
     *
     * @return all opened trading accounts
     */
    public List<ApiTradingAccountDTO> getAllOpenedTradingAccounts() {
        List<ApiTradingAccountDTO> tradingAccounts = new ArrayList<ApiTradingAccountDTO>();

        // mainClientAccount must be loaded; extractTradingAccounts dereferences its argument
        // without a null check.
        tradingAccounts.addAll(extractTradingAccounts(mainClientAccount));

        if (linkedClientAccounts != null && linkedClientAccounts.length > 0) {
            for (AccountInformationResponseDTO linkedClientAccount : linkedClientAccounts) {
                tradingAccounts.addAll(extractTradingAccounts(linkedClientAccount));
            }
        }

        return tradingAccounts;
    }

    /**
     * Returns the opened trading accounts of the current client account.
     *
     * @return opened trading accounts of the current client account
     */
    public List<ApiTradingAccountDTO> getOpenedTradingAccountsForCurrentClientAccount() {
        List<ApiTradingAccountDTO> tradingAccounts = new ArrayList<ApiTradingAccountDTO>();

        tradingAccounts.addAll(extractTradingAccounts(currentClientAccount));

        return tradingAccounts;
    }

    private List<ApiTradingAccountDTO> extractTradingAccounts(AccountInformationResponseDTO clientAccount) {
        List<ApiTradingAccountDTO> tradingAccounts = new ArrayList<ApiTradingAccountDTO>();

        // A null or empty trading account array gives an empty list. Accounts that are not open
        // are left out.
        if (clientAccount.getTradingAccounts() == null ||
                clientAccount.getTradingAccounts().length == 0) {
            return tradingAccounts;
        }

        for (ApiTradingAccountDTO tradingAccountDTO : clientAccount.getTradingAccounts()) {
            if (isTradingAccountOpened(tradingAccountDTO)) {
                tradingAccounts.add(tradingAccountDTO);
            }
        }

        return tradingAccounts;
    }

    /**
     * Returns the trading account associated with the given {@code productId}
     * under current client account.
     *
     * @param productId
     * @return the trading account associated, <tt>null</tt> if not found.
     */
    public ApiTradingAccountDTO getTradingAccount(int productId) {
        return getTradingAccount(Common.productTypeFromId(productId));
    }

    /**
     * Returns the trading account associated with the given {@code tradingAccountType}
     * under current client account.
     *
     * @param tradingAccountType the trading account type
     * @return the trading account associated
     */
    public ApiTradingAccountDTO getTradingAccount(String tradingAccountType) {
        // Each failure path logs and returns null, so callers must handle null.
        if (currentClientAccount == null) {
            Log.e(TAG, "ERROR: no client account loaded");
            return null;
        }

        ApiTradingAccountDTO[] tradingAccounts = currentClientAccount
                .getTradingAccounts();
        if (tradingAccounts == null) {
            Log.e(TAG, "ERROR: no trading accounts loaded");
            return null;
        }

        for (ApiTradingAccountDTO tradingAccount : tradingAccounts) {
            // tradingAccountType must not be null, because equals is called on it.
            if (tradingAccountType.equals(tradingAccount.getTradingAccountType())) {
                return tradingAccount;
            }
        }

        Log.e(TAG, "ERROR: trading account not found");
        return null;
    }

    /**
     * Returns the trading account type of the opened trading account with the
     * given id.
     *
     * @param tradingAccountId the trading account id.
     * @return the trading account type, "" if not found.
     */
    public String getTradingAccountTypeById(int tradingAccountId) {
        ApiTradingAccountDTO account = findTradingAccountById(tradingAccountId);
        return account != null ? account.getTradingAccountType() : "";
    }

    /**
     * Returns the opened trading account with the given id, searched in the
     * main and the linked client accounts.
     *
     * @param tradingAccountId trading account id
     * @return found trading accounts
     */
    public ApiTradingAccountDTO findTradingAccountById(int tradingAccountId) {
        // Only open accounts are searched, so a closed account's id returns null.
        List<ApiTradingAccountDTO> tradingAccounts = getAllOpenedTradingAccounts();
        for (ApiTradingAccountDTO tradingAccount : tradingAccounts) {
            if (tradingAccount.getTradingAccountId() == tradingAccountId) {
                return tradingAccount;
            }
        }

        Log.e(TAG, "ERROR: trading account not found");
        return null;
    }

    public ApiTradingAccountDTO findTradingAccountById(String tradingAccountId) {
        int accountId;
        try {
            accountId = Integer.parseInt(tradingAccountId);
        } catch (Exception e) {
            // An id that does not parse becomes -1, which matches only an open account whose id is
            // -1.
            accountId = -1;
        }
        return findTradingAccountById(accountId);
    }

    public ApiTradingAccountDTO findTradingAccountByCode(
            String tradingAccountCode) {
        List<ApiTradingAccountDTO> tradingAccounts = getAllOpenedTradingAccounts();
        for (ApiTradingAccountDTO tradingAccount : tradingAccounts) {
            // Every open account must have a non-null trading account code.
            if (tradingAccount.getTradingAccountCode()
                    .equals(tradingAccountCode)) {
                return tradingAccount;
            }
        }

        Log.e(TAG, "ERROR: trading account not found");
        return null;
    }

    /**
     * Not to be confused with {@link #getCurrentTradingAccountId()}.
     *
     * @return the currentSelected tradingAccount code or "" in case there is no such.
     */
    public String getCurrentTradingAccountCode() {
        return currentTradingAccount != null ? currentTradingAccount
                .getTradingAccountCode() : "";
    }

    /**
     * Returns the id associated with the currently selected tradingAccount.
     *
     * @return currentSelected tradingAccount in numeric format, default value ("0")
     */
    public int getCurrentTradingAccountId() {
        return currentTradingAccount != null ? currentTradingAccount.getTradingAccountId() : 0;
    }

    protected boolean isTradingAccountOpened(ApiTradingAccountDTO tradingAccount) {
        // The status is compared with "Open" ignoring case. A null account or null status counts
        // as not open.
        return tradingAccount != null && "Open"
                .equalsIgnoreCase(tradingAccount.getTradingAccountStatus());
    }

    /**
     * Returns the first open account in the server's order, or null if there is none.
     */
    public ApiTradingAccountDTO getDefaultTradingAccout() {
        ApiTradingAccountDTO tradingAccount = null;
        if (currentClientAccount != null
                && currentClientAccount.getTradingAccounts() != null) {
            for (ApiTradingAccountDTO openedTradingAccount : currentClientAccount.getTradingAccounts()) {
                if (isTradingAccountOpened(openedTradingAccount)) {
                    tradingAccount = openedTradingAccount;
                    break;
                }
            }
        }
        return tradingAccount;
    }

    public boolean is2FAEnabledForTradingAccount() {
        // Returns false while the main client account is not loaded.
        return mainClientAccount == null ? false : mainClientAccount
                .getIs2FAEnabledAO();
    }

    protected AccountInformationResponseDTO getClientAccountByTradingAccountId(
            int accountId) {
        AccountInformationResponseDTO clientAccount = null;

        // The main account is checked before the linked accounts, so if an id appears in both, the
        // main account wins.
        if (containTradingAccount(mainClientAccount, accountId)) {
            clientAccount = mainClientAccount;
        } else if (linkedClientAccounts != null) {
            for (AccountInformationResponseDTO linkedClientAccount : linkedClientAccounts) {
                if (containTradingAccount(linkedClientAccount, accountId)) {
                    clientAccount = linkedClientAccount;
                    break;
                }
            }
        }

        return clientAccount;
    }

    protected boolean containTradingAccount(
            AccountInformationResponseDTO account, int tradingAccountId) {
        boolean contains = false;
        if (account == null) {
            return contains;
        }

        ApiTradingAccountDTO[] tradingAccounts = account.getTradingAccounts();
        if (tradingAccounts == null) {
            return contains;
        }

        for (ApiTradingAccountDTO tradingAccount : tradingAccounts) {
            if (tradingAccount.getTradingAccountId() == tradingAccountId) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    protected boolean isClientAccountsEqual(AccountInformationResponseDTO fAccount,
                                            AccountInformationResponseDTO sAccount) {
        // A null fAccount gives false. sAccount must not be null whenever fAccount is not null.
        return fAccount != null && fAccount.getClientAccountId() == sAccount.getClientAccountId();
    }

    protected String getClientAccountName(AccountInformationResponseDTO account) {
        if (account == null) {
            return "";
        }

        // The main account is named by the session username. Linked accounts use their own logon
        // user name.
        return isClientAccountsEqual(mainClientAccount, account) ? Controller.getInstance().getApplication().getSessionSettings().getUsername()
                : account.getLogonUserName();
    }

    public void switchToAccount(ApiTradingAccountDTO tradingAccount) {
        int tradingAccountId = tradingAccount.getTradingAccountId();

        // A different trading account of another client account needs a client account switch
        if (currentTradingAccount == null ||
                currentTradingAccount.getTradingAccountId() != tradingAccountId) {
            AccountInformationResponseDTO clientAccount = getClientAccountByTradingAccountId(tradingAccount.getTradingAccountId());
            if (!isClientAccountsEqual(currentClientAccount, clientAccount)) {
                // A switch of client account is handed off entirely. The margin and widget refresh
                // below is skipped on this path.
                switchAccount(clientAccount, tradingAccountId);
                return;
            }
        }

        switchToTradingAccount(tradingAccount);
        if (hasMultipleAccounts) {
            requestClientMargin();
            WidgetController.getInstance().updateWidgets(
                    Controller.getInstance().getApplication());
        }
    }

    /**
     * Switch to selected tradingAccount. With multiple accounts the account
     * streaming is reset and restarted for the new trading account.
     *
     * @param tradingAccount
     */
    private void switchToTradingAccount(ApiTradingAccountDTO tradingAccount) {
        // The account is set before streaming restarts, so the restarted subscriptions use the new
        // trading account id.
        setTradingAccount(tradingAccount);
        if (hasMultipleAccounts) {
            // new trading account is set reset all data/requests for the
            // previous tradingAccount
            streamingController.resetAccountStreaming();
            // The order matters: reset the old account's streaming, swap the cache, then restart.
            streamingController.swapAccountStreamingCache();
            // controller restarts all streaming subscription with current id
            streamingController.restartStreaming();
        }

        // Listeners are notified only after streaming has been restarted for the new account.
        notifyTradingAccountSwitched(tradingAccount.getTradingAccountId());
    }

    private class NewTradeOrderRequest extends BaseTradeRequest {
        private final NewTradeOrderRequestDTO requestDTO;
        private final boolean isDma;
        private final OrderResultListener listener;

        NewTradeOrderRequest(NewTradeOrderRequestDTO requestDTO,
                boolean isDma, OrderResultListener listener) {
            super();
            this.requestDTO = requestDTO;
            this.isDma = isDma;
            this.listener = listener;
        }

        @Override
        protected void requestBody() throws ApiException {
            ApiTradeOrderResponseDTO response;
            try {
                // isDma decides whether the order goes through dmaApi or api.
                response = methods.newTradeOrder(requestDTO, isDma ? dmaApi : api);
            } catch (ApiException e) {
                // An order error is turned into a response here rather than passed to run(). When
                // handleError returns, its result goes on to the orders refresh and the listener.
                response = handleError(e, 0);
            }

            // The server call has already finished at this point. A cancelled request skips only
            // the orders refresh and the listener update.
            if (isCancelled()) {
                return;
            }

            // The orders are refreshed before the listener is told about the response.
            orderManager.requestOrders();
            updateOrderResponse(response, listener);
        }
    }

    private class SimulateTradeRequest extends BaseRESTRequest {
        private final SimulateTradeResultListener listener;
        private final NewTradeOrderRequestDTO requestDTO;

        SimulateTradeRequest(NewTradeOrderRequestDTO requestDTO,
                SimulateTradeResultListener listener) {
            super();
            this.listener = listener;
            this.requestDTO = requestDTO;
        }

        @Override
        protected void requestBody() throws ApiException {
            // Errors are not caught here; they propagate to run() and are handled by onError.
            ApiSimulateTradeOrderResponseDTO response = methods.simulateTrade(
                    requestDTO, api
            );

            if (isCancelled()) {
                return;
            }

            updateSimulateTradeResponse(response, listener);
        }
    }

    private class SaveWatchlistRequest extends BaseRESTRequest {
        private final ApiClientAccountWatchlistDTO watchlist;

        SaveWatchlistRequest(ApiClientAccountWatchlistDTO watchlist) {
            super();
            this.watchlist = watchlist;
        }

        @Override
        protected void requestBody() throws ApiException {
            ApiSaveWatchlistRequestDTO request = new ApiSaveWatchlistRequestDTO();
            request.setWatchlist(watchlist);

            // watchlistLock serialises the server save; the reload below runs outside the lock.
            synchronized (watchlistLock) {
                methods.SaveWatchlist(request, api);
            }
            // The watchlists are reloaded after every successful save, even if the request was
            // cancelled meanwhile.
            requestWatchlists(false);
        }
    }

    private abstract class BaseRESTRequest extends BaseRequest {
        String category;
        String timer_name;

        @Override
        public void run() {
            // A request cancelled before it starts does nothing and leaves executed unchanged.
            if (isCancelled()) {
                return;
            }

            try {
                System.nanoTime();

                requestBody();

                System.nanoTime();
                // executed becomes true only when requestBody returns normally. Runtime exceptions
                // other than ApiException leave it unchanged and propagate.
                executed = true;
            } catch (ApiException e) {
                executed = false;
                onError(e);
            }
        }

        protected abstract void requestBody() throws ApiException;

        protected void onError(ApiException e) {
            // Errors from cancelled requests are dropped without any handling.
            if (!isCancelled()) {
                handleException(e, this);
            }
        }
    }

}
