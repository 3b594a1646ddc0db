/*
 * Holds the in-memory settings of the logged-in session: credentials, the current account, market
 * search filters, the CFO slot order, dialog flags, push notification data,
 * trade-after-notification flags, 2FA data and the ids of PII alerts already shown. The CFO order
 * and the intro-dialog flag are loaded lazily from the default SharedPreferences, and the CFO
 * order is written back after each change. The push notification fields and tradeMarketSearchParam
 * are static, so they are shared by every instance and survive reset. reset clears the per-session
 * flags and filters but leaves credentials and account fields untouched.
 */
package com.garvatix.ifx.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ifx.controller.Controller;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Data container for all settings of currently logged-in user.
 */
public class SessionSettings {

    // login info
    private String username = "";
    private String password = "";

    /**
     * The account setters turn null into an empty string, so these getters never return null.
     */
    private String currentAccountId = "";
    private String currentAccountDisplayName = "";

    /**
     * This field is static even though an instance getter and setter reach it, so every
     * SessionSettings instance sees the same value.
     */
    private static String tradeMarketSearchParam = "";

    // user config
    private boolean viaPreLogin;
    private boolean tradeHistoryDefault;
    private String marketSearch;
    private ApiMarketTagDTO primaryTag;
    private ApiMarketTagDTO secondaryTag;
    private String options;
    private boolean optionsMarketEnabled;
    /**
     * Maps a product name to its filter state; an unknown product reads as enabled, see
     * isProductFilterEnabled.
     */
    private final HashMap<String, Boolean> filters = new HashMap<String, Boolean>(2);
    private boolean isDefaultWatchlistRequested;

    private String newsCategory = null;

    // CFO values
    private int[] CFOs;

    // show flags
    private int showIntroDialog = -1;
    private boolean showDemoExpiresDialog = true;
    private boolean isNaviAccountSectionShown = false;

    // push notification
    public static int pushNotificationMarketId = -1;
    public static int pushNotificationOrderId = -1;
    public static String pushNotificationAction = "";

    // trade after notification flags
    private boolean isDirectTradeFromNotification = false;
    private boolean isIndirectTradeFromNotification = false;

    // logged-in user's last PII messages
    private CopyOnWriteArraySet<String> isPiiMessageExecuted = new CopyOnWriteArraySet<String>();

    // 2FA token
    private String a2FAToken;
    private Additional2FAMethodsDTO[] additional2FAMethods;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isTradeHistoryDefault() {
        return tradeHistoryDefault;
    }

    public void setTradeHistoryDefault(boolean tradeHistoryDefault) {
        this.tradeHistoryDefault = tradeHistoryDefault;
    }

    public String getMarketSearch() {
        return marketSearch;
    }

    public void setMarketSearch(String marketSearch) {
        this.marketSearch = marketSearch;
    }

    public boolean isViaPrelogin() {
        return viaPreLogin;
    }

    public void setViaPrelogin(boolean viaPrelogin) {
        this.viaPreLogin = viaPrelogin;
    }

    public boolean isDefaultWatchlistRequested() {
        return isDefaultWatchlistRequested;
    }

    public void setDefaultWatchlistRequested(boolean isDefaultWatchlistRequested) {
        this.isDefaultWatchlistRequested = isDefaultWatchlistRequested;
    }

    public void reset() {
        // Setting CFOs to null and showIntroDialog to -1 forces both to be reloaded from
        // preferences on their next read. Credentials, account fields and push notification data
        // are not touched here.
        showDemoExpiresDialog = true;
        isDefaultWatchlistRequested = false;
        CFOs = null;
        showIntroDialog = -1;
        resetMarketSearchFilerOptions();
        isPiiMessageExecuted.clear();
    }

    public void resetMarketSearchFilerOptions() {
        marketSearch = null;
        primaryTag = null;
        secondaryTag = null;
        options = null;
        optionsMarketEnabled = false;
        // Clearing the filter map returns every product filter to the enabled default on its next
        // read.
        filters.clear();
    }

    public boolean isOptionsMarketEnabled() {
        return optionsMarketEnabled;
    }

    public void setOptionsMarketEnabled(boolean isOptionsMarketEnabled) {
        optionsMarketEnabled = isOptionsMarketEnabled;
    }

    public boolean isProductFilterEnabled(String product) {
        // The first query for a product stores and returns true, so it also creates the map entry.
        if (!filters.containsKey(product)) {
            filters.put(product, true);
        }
        return filters.get(product);
    }

    public void setProductFilterEnabled(String product, boolean checked) {
        filters.put(product, checked);
    }

    public void setCurrentAccountId(String currentAccountId) {
        // Null is stored as an empty string to keep the getter non-null.
        this.currentAccountId = (null == currentAccountId) ? "" : currentAccountId;
    }

    public String getCurrentAccountId() {
        return currentAccountId;
    }

    public void setCurrentAccountDisplayName(String currentAccountDisplayName) {
        this.currentAccountDisplayName = (null == currentAccountDisplayName) ? "" : currentAccountDisplayName;
    }

    public String getCurrentAccountDisplayName() {
        return currentAccountDisplayName;
    }

    public int getCFOField(int num) {
        // Only slots 0 to 5 exist; any other index reads as -1 and triggers no preference load.
        if ((num < 0) || (num > 5)) {
            return -1;
        }
        if (null == CFOs) {
            initCFOs();
        }
        return CFOs[num];
    }

    public void setCFOField(int num, int value) {
        // Out-of-range slots are ignored silently; a valid change is persisted at once through
        // saveCFOs.
        if ((num < 0) || (num > 5)) {
            return;
        }
        if (null == CFOs) {
            initCFOs();
        }
        CFOs[num] = value;
        saveCFOs();
    }

    /**
     * Tries the field ids in the fixed order 0, 1, 5, 2, 4, 3 and returns the first one missing
     * from the array, or 0 if all are present. For example, {1, 2, 0, 5, 3} yields 4.
     */
    public int getFreeCFOField(int[] array) {
        if (!containField(array, 0)) {
            return 0;
        }
        if (!containField(array, 1)) {
            return 1;
        }
        if (!containField(array, 5)) {
            return 5;
        }
        if (!containField(array, 2)) {
            return 2;
        }
        if (!containField(array, 4)) {
            return 4;
        }
        if (!containField(array, 3)) {
            return 3;
        }
        return 0;
    }

    private void initCFOs() {
        if (null == CFOs) {
            CFOs = parseCFOs();
            if (null == CFOs) {
                // Used when nothing valid is stored; the default order puts field 1 in slot 0,
                // field 2 in slot 1, and so on.
                int[] defaultIndexes = { 1, 2, 0, 5, 3, 4 };
                CFOs = defaultIndexes;
            }
        }
    }

    private boolean containField(int[] aryA, int fieldIndex) {
        // Linear scan over the whole array, including any slot still at its default of 0.
        for (int i : aryA) {
            if (i == fieldIndex) {
                return true;
            }
        }
        return false;
    }

    // only the first five fields are stored; the sixth is the remaining free one
    private int[] parseCFOs() {
        try {
            Context context = Controller.getInstance().getApplication().getBaseContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String valueStr = sp.getString("preference_cfo_position_key", "");
            String[] valueInts = valueStr.split("::");
            // The stored form is five ids joined by "::", so any other part count, including a
            // missing key, is rejected and the defaults apply.
            if (6 - 1 != valueInts.length)
                return null;

            int[] CFOs = new int[6];
            CFOs[0] = Integer.valueOf(valueInts[0]);
            CFOs[1] = Integer.valueOf(valueInts[1]);
            CFOs[2] = Integer.valueOf(valueInts[2]);
            CFOs[3] = Integer.valueOf(valueInts[3]);
            CFOs[4] = Integer.valueOf(valueInts[4]);
            // The new array's last slot is still 0 during this call, so 0 always counts as
            // present; a missing 0 is reached only through getFreeCFOField's final fallback.
            CFOs[5] = getFreeCFOField(CFOs);

            return CFOs;
        } catch (Exception e) {
            return null;
        }
    }

    private void saveCFOs() {
        // Writes only the first five slots, since parseCFOs recomputes the sixth; commit writes
        // synchronously.
        if ((null != CFOs) && (6 == CFOs.length)) {
            StringBuilder builder = new StringBuilder();
            builder.append(CFOs[0]);
            builder.append("::");
            builder.append(CFOs[1]);
            builder.append("::");
            builder.append(CFOs[2]);
            builder.append("::");
            builder.append(CFOs[3]);
            builder.append("::");
            builder.append(CFOs[4]);
            Context context = Controller.getInstance().getApplication().getBaseContext();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_cfo_position_key", builder.toString()).commit();
        }
    }

    public String getNewsCategory() {
        return newsCategory;
    }

    public void setNewsCategory(String newsCategory) {
        this.newsCategory = newsCategory;
    }

    // intro dialog flag: -1 means not yet read from preferences
    public void setShowIntroDialog(boolean show) {
        // Changes only the cached value; nothing is written to preferences here.
        showIntroDialog = show ? 1 : 0;
    }

    public boolean showIntroDialog() {
        // A value of -1 means the preference has not been read yet; a missing preference counts as
        // show.
        if (showIntroDialog < 0) {
            Context context = Controller.getInstance().getApplication().getBaseContext();
            showIntroDialog = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_show_intro_key_new", true) ? 1 : 0;
        }
        return showIntroDialog > 0 ? true : false;
    }

    /**
     * For example, with an expiry window of 7 days, 3 days left gives true, while 0 days or 10
     * days give false.
     */
    public boolean showDemoExpiresDialog() {
        // should show Demo Login Warning dialog if
        // showDemoExpiresDialog is true
        return (showDemoExpiresDialog)
                && (Controller.getInstance().getClientAccountDaysUntilExpitityForDemo() > 0)
                && (Controller.getInstance().getClientAccountDaysUntilExpitityForDemo() <= Controller.getInstance()
                        .getDemoAccountExpiryDays());
    }

    public void setShowDemoExpiresDialog(boolean showDemoExpiresDialog) {
        this.showDemoExpiresDialog = showDemoExpiresDialog;
    }

    public boolean showNewFeaturesDialog() {
        // A constant false, whatever the state of the object.
        return false;
    }

    public void setNaviAccountSectionShown(boolean shown) {
        isNaviAccountSectionShown = shown;
    }

    public boolean getNaviAccountSectionShown() {
        return isNaviAccountSectionShown;
    }

    public void setTradeMarketSearchParam(String param) {
        tradeMarketSearchParam = param;
    }

    public String getTradeMarketSearchParam() {
        return tradeMarketSearchParam;
    }

    public int getPushNotificationMarketId() {
        return pushNotificationMarketId;
    }

    public void setPushNotificationMarketId(int id) {
        pushNotificationMarketId = id;
    }

    public int getPushNotificationOrderId() {
        return pushNotificationOrderId;
    }

    public void setPushNotificationOrderId(int id) {
        pushNotificationOrderId = id;
    }

    public String getPushNotificationAction() {
        // Null or empty both come back as an empty string.
        return TextUtils.isEmpty(pushNotificationAction) ? "" : pushNotificationAction;
    }

    public void setPushNotificationAction(String action) {
        pushNotificationAction = action;
    }

    public void resetPushNotificationInfo() {
        // Restores the same sentinel values the static fields start with: -1 for the ids and an
        // empty action.
        pushNotificationMarketId = -1;
        pushNotificationOrderId = -1;
        pushNotificationAction = "";
    }

    public boolean isFirstDirectTradeAfterNotification() {
        return isDirectTradeFromNotification;
    }

    public void setFirtsDirectTradeAfterNotification(boolean isFirst) {
        this.isDirectTradeFromNotification = isFirst;
    }

    public boolean isFirstIndirectTradeAfterNotification() {
        return isIndirectTradeFromNotification;
    }

    public void setFirstIndirectTradeAfterNotification(boolean isFirst) {
        this.isIndirectTradeFromNotification = isFirst;
    }

    public void resetFirstTradeAfterNotificationFlags() {
        // Clears both notification trade flags together; reset does not clear them.
        isDirectTradeFromNotification = false;
        isIndirectTradeFromNotification = false;
    }

    public ApiMarketTagDTO getPrimaryTag() {
        return primaryTag;
    }

    public void setPrimaryTag(ApiMarketTagDTO primaryTag) {
        this.primaryTag = primaryTag;
    }

    public ApiMarketTagDTO getSecondaryTag() {
        return secondaryTag;
    }

    public void setSecondaryTag(ApiMarketTagDTO secondaryTag) {
        this.secondaryTag = secondaryTag;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void set2FAToken(String token) {
        this.a2FAToken = token;
    }

    public String get2FAToken() {
        return a2FAToken;
    }

    public void setAdditional2FAMethods(Additional2FAMethodsDTO[] methods) {
        additional2FAMethods = methods;
    }

    public Additional2FAMethodsDTO[] getAdditional2FAMethods() {
        return additional2FAMethods;
    }

    public boolean isPiiMessageExecuted(String alertId) {
        // The copy-on-write set allows lock-free reads from any thread, ignores duplicate ids and
        // is emptied by reset.
        return isPiiMessageExecuted.contains(alertId);
    }

    public void setPiiMessageExecuted(String alertId) {
        isPiiMessageExecuted.add(alertId);
    }

}
