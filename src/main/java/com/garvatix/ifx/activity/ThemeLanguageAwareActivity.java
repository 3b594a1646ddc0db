/*
 * Base activity that keeps each screen in step with the app-wide theme, colour scheme and locale,
 * rebuilds the subclass layout through buildLayout when any of them changes, and supplies a
 * navigation drawer, an injected toolbar, connection-state indicators and routing from API errors
 * to the login screen. On resume it registers itself and an inner CountHandler with the Controller
 * singleton as connection, account, alert and order listeners, and onPause removes the same set,
 * so the two lists must stay symmetric. CountHandler fills the drawer's position, order and alert
 * counters. Push-notification actions stored in SessionSettings become screen launches once the
 * needed market data is cached.
 */
package com.garvatix.ifx.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ActivityStateHelper;
import com.garvatix.ifx.activity.helper.CFODialogBuilder;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.InactivityTask;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.garvatix.ifx.controller.listener.AccountsListener;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;
import com.garvatix.ifx.dialogs.UpdateDialogCreator;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.PreLoginHelper;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.widget.WidgetController;
import com.garvatix.tour.activities.TourActivity;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses supply buildLayout and may tune behaviour through the protected flags and hooks
 * (fullRebuildRequired, shouldClearQueueInOnPause, onNavigationDrawerClosed, prepareOptionsMenu).
 * The activity is its own BaseListener for the Controller, so errors, exceptions and forced
 * re-logins from any request made while it is resumed end up in onError, handleException and logIn
 * below.
 */
@SuppressWarnings("deprecation")
public abstract class ThemeLanguageAwareActivity extends AppCompatActivity implements BaseListener, DialogInterface.OnDismissListener,
        AccountSummaryListener, ConnectionStateListener, AccountsListener, PriceAlertStreamingListener, MarketInformationListener {

    /**
     * Built from the runtime class, so log lines carry the name of the concrete subclass rather
     * than this base class.
     */
    public final String TAG = getClass().getSimpleName();

    /**
     * onActivityResult reacts only to this code with RESULT_OK, notifying PreLoginHelper that the
     * account changed.
     */
    public static final int REQ_CODE_LOGIN = 9000;
    public static final int REQ_CODE_PROCESS_LOGIN = 9001;

    /**
     * onSaveInstanceState writes the Controller session id under this key, and onCreate reads it
     * back to tell a restore that had a live session from a fresh start.
     */
    private static final String STATE_KEY_SESSION = "saved_session";

    /**
     * Constant false, so isDoNothing returns false unless a subclass overrides it, and
     * onConfigurationChanged then always takes the full lifecycle-replay branch.
     */
    private final boolean doNothing = false;

    /**
     * The latest handled exception
     */
    protected static byte lastError = -1;

    /**
     * Maps a view id to the string resource last written through setText; onPostResume writes each
     * one again so these labels follow a language switch without the subclass re-setting them.
     */
    private final Map<Integer, Integer> textIds = new HashMap<Integer, Integer>();

    /**
     * Created when the activity object is constructed, so posted runnables (animation follow-ups,
     * the market-information timeout) run on that thread's looper.
     */
    protected final Handler handler = new Handler();

    /**
     * Spinner shown by clientAccountSwitching and dismissed by clientAccountSwitched or by
     * onResume when no switch is still in progress.
     */
    protected CheckableProgressDialog accountDialog;
    protected CheckableProgressDialog marketInformationDialog;

    /**
     * paused becomes true in onPause and false in onResume; logIn reads it to decide whether to
     * redirect now or defer to onResume.
     */
    protected boolean paused = false;
    protected boolean isStopped = false;

    /**
     * While true, logIn returns immediately, so error callbacks arriving during a logout do not
     * start the login screen.
     */
    private boolean loggingOut = false;

    /**
     * Bundle captured in onPause; onResume hands it to ActivityStateHelper only when the layout
     * was rebuilt, because otherwise the existing views still hold their state.
     */
    private Bundle state;
    /**
     * themeId, language and schemeId are the values the current layout was built with;
     * layoutRebuildNeeded compares them with the application's current values.
     */
    private int themeId;
    private String language;
    private int schemeId;
    /**
     * errorCode and exceptionMessage are recorded by logIn and passed as extras by
     * startCityIndexActivity; -1 is the value when no error was recorded.
     */
    private int errorCode = -1;
    private String exceptionMessage;
    /**
     * Account id used by every count request; refreshed from SessionSettings in onCreate,
     * onPostResume and tradingAccountSwitched.
     */
    private String accountId;

    /**
     * Display name of the account the drawer last showed; null until tradingAccountSwitched first
     * runs, which makes onResume treat the first resume as an account switch.
     */
    private String accountCode;
    /**
     * Set in onResume after a theme, locale or scheme rebuild and consumed at the end of the same
     * onResume, where it triggers a full onConfigurationChanged replay.
     */
    private boolean isForceRebuildRequired;
    /**
     * True only while onConfigurationChanged replays the lifecycle; shouldClearQueueInOnPause
     * reads it so the simulated pause keeps queued requests.
     */
    private boolean isOnConfigurationChange;

    /**
     * Set when logIn arrives while paused; the next onResume then starts the login screen and
     * finishes this activity.
     */
    protected boolean wasLogInException = false;

    /**
     * Connection-state views live in three places (action item, drawer row, popup); each may be
     * null when that part of the UI was not created, and setIcon and setText skip null views.
     */
    ImageView actionConnectionStateIcon;
    ImageView connectionStateIcon;
    TextView connectionStateText;
    MenuItem menu_connection_state;
    ImageView popUpConnectionStateIcon;
    TextView popUpConnectionStateText;
    /**
     * Created lazily on the first showConnectionPopUp call and reused afterwards.
     */
    protected PopupWindow mConnectionPopUp;
    /**
     * The drawables here are read from theme attributes in initResources, so they change whenever
     * the theme is reapplied on resume.
     */
    Drawable connectedBGColor;
    Drawable disconnectedBGColor;

    private View connectionStateContainer;
    Drawable connectedDrawable;
    Drawable disconnectedDrawable;
    Drawable smallConnectedDrawable;
    Drawable smallDisconnectedDrawable;

    /**
     * At most one latency warning is shown at a time; onDismiss clears this reference when that
     * dialog is the one dismissed.
     */
    private AlertDialog latencyAlertDialog;

    /**
     * Dialogs registered through storeDialog; closeAllAlertDialogs dismisses them in onDestroy and
     * onDismiss prunes the ones no longer showing.
     */
    private final List<AlertDialog> dialogs = new ArrayList<AlertDialog>();

    /**
     * Both flags are read during onCreate (onStart and initNavigationDrawer), so a subclass must
     * change them before calling super.onCreate, for example in a field initializer.
     */
    protected boolean useAutoGATracking = true;
    protected boolean useExtNavigation = true;

    /**
     * Null when the layout has no R.id.drawer_layout or left_drawer, or useExtNavigation is false;
     * every drawer method checks for that.
     */
    private DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected boolean enableActionBar = true;
    private Toolbar mToolbar;
    /**
     * Single listener object whose registration in onResume and removal in onPause must use the
     * same instance, hence a final field.
     */
    private final CountHandler countHandler = new CountHandler();

    /**
     * Kept so showOrDismissUpdateDialog can dismiss the dialog it showed on an earlier resume.
     */
    private DialogFragment upgradeDialog;

    /**
     * The latest dialog opened from the finances panel icon; onConfigurationChanged asks it to
     * refresh after a rotation.
     */
    protected CFODialogBuilder mCFODialog;

    /**
     * Local broadcast action the messageReceiver listens for.
     */
    public static final String PUSH_NOTIFICATION_RECEIVED = "PUSH_NOTIFICATION_RECEIVED";

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so a push
     * arriving while this activity exists is routed to ActivityHelper with the order id, action
     * and message extras.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extra keys are read exactly as spelled here and a sender must use the same spelling;
            // a missing order id arrives as -1.
            int orderId = intent.getIntExtra("notificaitonOrderId",-1);
            String action = intent.getStringExtra("actionName");
            String message = intent.getStringExtra("notificaitonMessage");

            ActivityHelper.onOrderExecutedPushReceived(ThemeLanguageAwareActivity.this, action,
                    message, orderId);
        }
    };

    /**
     * CountHandler returns this same handler from its own getHandler, so both listeners post to
     * one looper.
     */
    public Handler getHandler() {
        return handler;
    }

    public ThemeLanguageAwareActivity() {
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut = loggingOut;
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }

    /**
     * Any touch or key restarts the application's inactivity timer with a new InactivityTask bound
     * to this activity.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        final TradingApplication application = (TradingApplication) getApplication();
        application.restartInactivityTimer(new InactivityTask(this));
    }

    /**
     * Always returns true so the menu is displayed, after prepareOptionsMenu refreshed its items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        prepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActivityHelper.createMenu(this, menu);

        // Cached so applyConnectionState and flashConnectionState can show, hide and animate the
        // connection item; null when the menu has no such item.
        menu_connection_state = menu.findItem(R.id.action_connection_status);

        MenuItem loginItem = menu.findItem(R.id.menu_login);
        if (loginItem != null) {
            // The login entry is visible only when the session was entered through the prelogin
            // flow.
            loginItem.setVisible(getSessionSettings().isViaPrelogin());
        }

        return true;
    }

    /**
     * Need to be overridden in subclasses to prepare options menu depending on
     * current activity
     * 
     * @param menu
     */
    protected void prepareOptionsMenu(Menu menu) {
        // try set up pop up
        if (menu_connection_state != null) {
            // The item's action view takes the clicks itself, which is why onOptionsItemSelected
            // just consumes R.id.action_connection_status; each click toggles the popup under that
            // view.
            View popUpAction = menu_connection_state.getActionView();
            actionConnectionStateIcon = (ImageView) popUpAction.findViewById(R.id.action_connection_state_icon);
            popUpAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((mConnectionPopUp != null && mConnectionPopUp.isShowing())) {
                        hideConnectionPopUp();
                    }
                    else {
                        showConnectionPopUp(v);
                    }

                }

            });
        }

        // update show/hide finances button
        MenuItem showFinancesItem = menu.findItem(R.id.menu_show_finances);
        if (showFinancesItem != null) {
            // Defaults to true when the preference has never been written, matching the default
            // used by applyCFOPanel.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean on = prefs.getBoolean("preference_show_finances", true);
            showFinancesItem.setChecked(on);
        }

        // manualy update connection state
        applyConnectionState(getController().getCurrConnectionState(), false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // process messed up cases
        if (item.getItemId() == R.id.action_connection_status) {
            // Consumed without further action because the action view's own click listener already
            // handled it.
            return true;
        }
        else if (item.getItemId() == Integer.MIN_VALUE) {
            return true;
        }
        else if (item.getItemId() == R.id.menu_login) {
            CityIndexActivity.startForResult(this);
            return true;
        }
        else {
            // handle others
            boolean handled = ActivityHelper.onOptionsItemSelected(this, item);
            if (!handled && mDrawerLayout != null) {
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
            return handled;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncs the drawer toggle only after super.onPostCreate, when restored drawer state is
        // already in place.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onError(Throwable exception) {
        // Only logs the stack trace; no UI is shown for generic errors.
        Log.e(TAG, Log.getStackTraceString(exception));
    }

    @Override
    public void logIn(int lastErrorCode, String exceptionMessage) {
        // A redirect is skipped during logout; otherwise the error is stored so
        // startCityIndexActivity can pass it on, and the redirect happens now or, if paused, at
        // the next onResume.
        if (loggingOut) {
            return;
        }
        this.errorCode = lastErrorCode;
        this.exceptionMessage = exceptionMessage;
        if (!isPaused()) {
            startCityIndexActivity();
            wasLogInException = false;
            finish();
        }
        else {
            wasLogInException = true;
            // wait until onResume() will be called
        }
    }

    @Override
    public void handleException(ApiException exception, byte lastError) {

        // Message chosen in priority order: a fixed connection-lost string when the error code is
        // -1, then the API error message, then the exception's own message.
        final String errorMsg;

        if (exception.getErrorCode() == -1) {
            errorMsg = getString(R.string.sorry_your_connection_has_been_lost);
        }
        else if (exception.getErrorMessage() != null) {
            errorMsg = exception.getErrorMessage();
        }
        else {
            errorMsg = exception.getMessage();
        }

        // The parameter shadows the static field, hence the qualified name. Only code 9 is
        // deduplicated: a second 9 directly after a 9 is dropped, while 9, 4, 9 handles both nines
        // because the 4 overwrites the stored value.
        if (lastError == 9
                && ThemeLanguageAwareActivity.lastError == lastError) {
            return;
        }
        ThemeLanguageAwareActivity.lastError = lastError;

        // Codes 1, 2, 3, 7 and 9 send the user back to login; every other code only shows the
        // error dialog and leaves the session as it is.
        if (lastError == 1
                || lastError == 2
                || lastError == 7
                || lastError == 3
                || lastError == 9) {
            ThemeLanguageAwareActivity.this.logIn(lastError, errorMsg);
        }
        else {
            showExceptionDialog(exception, errorMsg);
        }
    }

    /**
     * Show dialog about error
     */
    public void showExceptionDialog(ApiException exception, String errorMsg) {
        // Title is the generic error string for code -1 and the server-error string otherwise;
        // both listeners are empty, so OK or cancel just closes the dialog.
        new CustomAlertDialogBuilder(this)
                .setLayout(R.layout.section_alert_dialog_ok)
                .setTitle(exception.getErrorCode() == -1 ? R.string.error : R.string.server_error)
                .setMessage(String.valueOf(errorMsg.trim()))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();

    }

    public Controller getController() {
        // All screens share one Controller instance, so listeners registered here are seen by
        // every request the Controller runs.
        return Controller.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Cleared here and set in onStop; onConfigurationChanged reads it to restore the stopped
        // state after its replay.
        isStopped = false;

        // Screen tracking is sent on every start, including the simulated start during
        // onConfigurationChanged, unless a subclass turns useAutoGATracking off.
        if (useAutoGATracking) {
            TrackingUtils.sendScreen(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so the field is set for the whole lifecycle;
        // account-switch callbacks and onResume use it without creating it.
        accountDialog = new CheckableProgressDialog(this);
        accountDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        accountDialog.setMessage(getString(R.string.please_wait));
        accountDialog.setCancelable(false);

        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter(PUSH_NOTIFICATION_RECEIVED));
        forceOverflowMenu();

        // Initial account id, later kept current by onPostResume and tradingAccountSwitched.
        accountId = getSessionSettings().getCurrentAccountId();

        // The saved bundle carries the session id written by onSaveInstanceState; only when it
        // exists but the Controller has no session left is the activity replaced.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString(STATE_KEY_SESSION) != null) {
                if (TextUtils.isEmpty(getController().getSessionId())) {
                    // Restored with a saved session but without a live one:
                    // restart from the startup activity
                    Intent fakeStartupActivity = new Intent(ThemeLanguageAwareActivity.this,
                            FakeStartupActivity.class);
                    startActivity(fakeStartupActivity);
                    // finish does not return early, so the rest of onCreate still runs for this
                    // instance.
                    finish();
                }
            }
        }

        final TradingApplication application = (TradingApplication) getApplication();
        // Base theme first and colour scheme second, so the scheme's attributes override the
        // theme; both must be applied before buildLayout inflates any views.
        setTheme(application.getThemeId());
        setColourScheme(Common.getCurrentColourSchemeId(this));

        Locale locale = application.getApplicationLocale();
        // With a null application locale, language stays null, so the language comparison in
        // layoutRebuildNeeded fails and the first onResume rebuilds the layout.
        if (locale != null) {
            Locale.setDefault(locale);
            language = locale.getLanguage();
            themeId = application.getThemeId();
        }

        // Order matters: buildLayout inflates the views and sets the toolbar, initNavigationDrawer
        // looks those views up, and initResources reads the drawables used by later
        // connection-state updates.
        buildLayout(savedInstanceState);

        initNavigationDrawer();

        initResources();

        // Registers the activity with PreLoginHelper; onDestroy removes it again.
        PreLoginHelper.addTrackingActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Stored dialogs are dismissed before the window goes away.
        closeAllAlertDialogs();
        super.onDestroy();
        PreLoginHelper.removeTrackingActivity(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    void initResources() {
        // Reads drawables from the current theme, so it must run after setTheme; onResume calls it
        // again after reapplying a changed theme.
        TypedArray typedArray = obtainStyledAttributes(R.styleable.NavigationDrawerAttr);
        connectedDrawable = typedArray.getDrawable(R.styleable.NavigationDrawerAttr_iconConnected);
        disconnectedDrawable = typedArray
                .getDrawable(R.styleable.NavigationDrawerAttr_iconDisconnected);
        smallConnectedDrawable = AppCompatResources.getDrawable(this,
                typedArray.getResourceId(R.styleable.NavigationDrawerAttr_iconConnectedSmall, -1));
        smallDisconnectedDrawable = AppCompatResources.getDrawable(this,
                typedArray.getResourceId(R.styleable.NavigationDrawerAttr_iconDisconnectedSmall, -1));
        connectedBGColor = typedArray.getDrawable(R.styleable.NavigationDrawerAttr_connectedBackground);
        disconnectedBGColor = typedArray.getDrawable(R.styleable.NavigationDrawerAttr_disconnectedBackground);
        // Each TypedArray is recycled before the next obtainStyledAttributes call.
        typedArray.recycle();

        typedArray = obtainStyledAttributes(R.styleable.WhiteLabel);
        // Hands the theme's WhiteLabel attributes to the Controller, which therefore receives the
        // values of whichever activity ran initResources most recently.
        getController().setWhitelabeledParameters(typedArray);
        typedArray.recycle();
    }

    protected void setColourScheme(int colourSchemeId) {
        // Stored even when negative, so layoutRebuildNeeded can detect a later change; a negative
        // id means no scheme, and the base theme stays in effect.
        this.schemeId = colourSchemeId;
        if (colourSchemeId < 0){
            return;
        }

        this.setTheme(colourSchemeId);
    }

    protected void initNavigationDrawer() {
        if (useExtNavigation) {
            // The drawer is set up only when the layout contains both the DrawerLayout and the
            // left ScrollView; getSupportActionBar is used here, so buildLayout must already have
            // called setContentView so that onContentSet installed the toolbar.
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            ScrollView mLeftDrawer = (ScrollView) findViewById(R.id.left_drawer);
            if (mDrawerLayout != null && mLeftDrawer != null) {
                mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);

                // ActionBarDrawerToggle ties together the the proper
                // interactions
                // between the sliding drawer and the action bar app icon
                mDrawerToggle = new ActionBarDrawerToggle(
                        this, /* host Activity */
                        mDrawerLayout, /* DrawerLayout object */
                        R.string.open, /* "open drawer" description for accessibility */
                        R.string.close /* "close drawer" description for accessibility */
                ) {
                    public void onDrawerOpened(View drawerView) {
                        Common.hideKeyboard(ThemeLanguageAwareActivity.this);
                    }

                    public void onDrawerClosed(View view) {
                        super.onDrawerClosed(view);
                        // Subclasses react to the drawer closing through onNavigationDrawerClosed
                        // without overriding the toggle.
                        onNavigationDrawerClosed();
                    }

                };
                // Set the drawer toggle as the DrawerListener
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                // The built-in indicator is disabled on the line above, so the home icon shown is
                // the one updatePiiWarningState sets through setHomeAsUpIndicator; the toggle
                // still receives drawer events as its listener.
                mDrawerLayout.setDrawerListener(mDrawerToggle);

                mDrawerLayout.setFocusableInTouchMode(false);

                // In prelogin mode there is no logged-on user, so the name and account rows are
                // hidden instead of filled.
                if (!Controller.getInstance().isPreloginMode()) {
                    ActivityHelper.setText(this, R.id.accountName, Controller.getInstance()
                            .getPersonalLogOnName());
                    ActivityHelper.setText(this, R.id.accountNo, getSessionSettings()
                            .getCurrentAccountDisplayName());
                }
                else {
                    findViewById(R.id.accountName).setVisibility(View.GONE);
                    findViewById(R.id.accountNo).setVisibility(View.GONE);
                }

                // These views are null when the drawer layout omits them, which
                // applyConnectionState tolerates.
                connectionStateIcon = (ImageView) findViewById(R.id.navi_connection_state_icon);
                connectionStateText = (TextView) findViewById(R.id.navi_connection_state_text);
                connectionStateContainer = findViewById(R.id.menu_connection_status);
            }
        }
        else {
            ActionBar bar = null;
            // Any exception from getSupportActionBar is swallowed and leaves bar null, so nothing
            // is hidden.
            try {
                bar = getSupportActionBar();
            }
            catch (Exception e) {
            }

            if (bar != null) {
                if (enableActionBar) {
                    bar.hide();
                }
            }
        }
        // Runs for both navigation styles so the warning icon state is always set after the drawer
        // setup.
        updatePiiWarningState();
    }

    protected void updatePiiWarningState() {
        View warning = findViewById(R.id.pii_warning_navi_icon);
        // The warning shows when the Controller asks for the PII message and SessionSettings has
        // not marked it done for the current client account id, which is used as a string key.
        boolean showPiiWarning = getController().needShownPIIMessage()
                && !getSessionSettings().isPiiMessageExecuted("" + getController().getClientAccountId());
        if (warning != null) {
            warning.setVisibility(showPiiWarning ? View.VISIBLE : View.GONE);
        }

        // modify hamburger icon
        if (mDrawerToggle != null) {
            TypedArray a = obtainStyledAttributes(R.styleable.NavigationDrawerAttr);
            // Swaps the hamburger icon between the warning and normal variants from the theme, so
            // the drawer button shows the same state as the icon inside the drawer.
            final Drawable icon = a.getDrawable(showPiiWarning ? R.styleable.NavigationDrawerAttr_iconDrawerToggleWarning : R.styleable.NavigationDrawerAttr_iconDrawerToggle);
            a.recycle();
            mDrawerToggle.setHomeAsUpIndicator(icon);
        }
    }
    
    public void updateBannersState(boolean showPiiWarning) {
        // Same effect as updatePiiWarningState, but the caller decides the state instead of the
        // Controller and SessionSettings.
        View warning = findViewById(R.id.pii_warning_navi_icon);
        if (warning != null) {
            warning.setVisibility(showPiiWarning ? View.VISIBLE : View.GONE);
        }
        // modify hamburger icon
        if (mDrawerToggle != null) {
            TypedArray a = obtainStyledAttributes(R.styleable.NavigationDrawerAttr);
            final Drawable icon = a.getDrawable(showPiiWarning ? R.styleable.NavigationDrawerAttr_iconDrawerToggleWarning : R.styleable.NavigationDrawerAttr_iconDrawerToggle);
            a.recycle();
            mDrawerToggle.setHomeAsUpIndicator(icon);
        }
    }

    /*
     * onNaviItemClick
     */
    public void onNavigationItemClick(View v) {
        // The account header toggles the account section from the stored state; live chat clicked
        // while already on LiveChatWebActivity only closes the drawer; any other id is dispatched
        // through ActivityHelper as a menu id.
        if (v.getId() == R.id.my_account) {
            showAccountSection(!getSessionSettings()
                    .getNaviAccountSectionShown());
            return;
        }
        else if (this instanceof LiveChatWebActivity
                && v.getId() == R.id.menu_live_chat) {
            mDrawerLayout.closeDrawer(Gravity.START);
            return;
        }
        else {
            ActivityHelper.onOptionsItemSelected(this, v.getId());
        }
    }

    protected void showAccountSection(boolean isShown) {
        View accountTable = findViewById(R.id.account_table);
        ImageView accountSelector = (ImageView) findViewById(R.id.my_account_selector);

        // Both views are required; without them nothing changes and the shown flag is not saved.
        if (accountTable != null && accountSelector != null) {
            TypedArray a = obtainStyledAttributes(R.styleable.NavigationDrawerAttr);

            if (isShown) {
                // AppAnalyzer start and stop bracket the time taken to reveal the account table.
                AppAnalyzer.start(AppAnalyzer.KEY_ACCOOUNT_INFO_LOAD);
                accountTable.setVisibility(View.VISIBLE);
                int icon = a
                        .getResourceId(
                                R.styleable.NavigationDrawerAttr_iconNaviArrowUp,
                                R.drawable.ic_navi_arrow_up);
                accountSelector.setImageResource(icon);
                AppAnalyzer.stop(AppAnalyzer.KEY_ACCOOUNT_INFO_LOAD);
            }
            else {
                accountTable.setVisibility(View.GONE);
                int icon = a
                        .getResourceId(
                                R.styleable.NavigationDrawerAttr_iconNaviArrowDown,
                                R.drawable.ic_navi_arrow_down);
                accountSelector.setImageResource(icon);
            }
            a.recycle();
            // Persisted so onResume and onNavigationItemClick restore the same expanded or
            // collapsed state on other screens.
            getSessionSettings().setNaviAccountSectionShown(isShown);
        }
    }

    /**
     * Show action bar overflow menu also if hardware menu button is present
     */
    private void forceOverflowMenu() {
        // Clears the private platform field sHasPermanentMenuKey through reflection so the
        // overflow button appears even on devices with a hardware menu key; if the field does not
        // exist, getDeclaredField throws and the catch leaves the default behaviour.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {
            // Ignore
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Without the support action bar the platform title is used; otherwise the text goes into
        // the custom TextView installed by onContentSet, or into the action bar title when no
        // custom view is set.
        if (!enableActionBar) {
            super.setTitle(titleId);
            return;
        }
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }
        View customView = ab.getCustomView();
        if (customView != null && customView instanceof TextView) {
            ((TextView) customView).setText(titleId);
        }
        else {
            ab.setTitle(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Same routing as setTitle(int), for literal text.
        if (!enableActionBar) {
            super.setTitle(title);
            return;
        }
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }
        View customView = ab.getCustomView();
        if (customView != null) {
            ((TextView) customView).setText(title);
        }
        else {
            ab.setTitle(title);
        }
    }

    /*
     * set action item selected
     */
    public void setActionSelected(int id) {
        // Deselects the drawer items, with the loop stopping before the container's last child,
        // and then selects the view with the given id wherever it sits in the activity.
        ViewGroup container = (ViewGroup) findViewById(R.id.naviItemsContainer);
        if (container != null) {
            for (int i = 0; i < container.getChildCount() - 1; i++) {
                View child = container.getChildAt(i);
                child.setSelected(false);
            }
        }
        View selectedView = findViewById(id);
        if (selectedView != null) {
            selectedView.setSelected(true);
        }
    }

    public boolean isNavigationDrawerOpened() {
        // Opened means fully open; isNavigationDrawerVisible below is also true while the drawer
        // is partly visible during a slide.
        return useExtNavigation && mDrawerLayout != null
                && mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    public boolean isNavigationDrawerVisible() {
        return useExtNavigation && mDrawerLayout != null
                && mDrawerLayout.isDrawerVisible(Gravity.START);
    }

    public void openNavigationDrawer() {
        if (useExtNavigation && mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Empty hook called by the drawer toggle after the drawer closes.
     */
    protected void onNavigationDrawerClosed() {
    }

    protected void enableAccountButton(boolean isEnable) {
        View accountSelector = findViewById(R.id.accountSelector);
        if (accountSelector != null) {
            accountSelector.setEnabled(isEnable);
        }
    }

    protected void setAccountCode(String code) {
        // Writes accountId, not accountCode, so it changes the id used by later count requests.
        accountId = code;
    }

    /**
     * Unsubscribes from all requests
     */
    @Override
    protected void onPause() {
        // The view state is captured before super.onPause so onResume can restore it after a theme
        // or language rebuild.
        state = new Bundle();
        ActivityStateHelper.saveState(this, state);
        paused = true;
        super.onPause();

        // During the onConfigurationChanged replay this returns false, so the queued requests
        // survive the simulated pause.
        if (shouldClearQueueInOnPause()) {
            getController().clearRequestQueue();
        }

        // Market subscriptions are dropped on every pause; subclasses are expected to subscribe
        // again when they resume.
        getController().unsubscribeFromAllMarkets();

        final TradingApplication application = (TradingApplication) getApplication();
        application.restartInactivityTimer(new InactivityTask(this));

        // These removals mirror the additions in onResume, using the same isDmaUser and showAlerts
        // conditions so each add has a matching remove.
        getController().removeOrderStreamingListener(countHandler);
        getController().removeOpenPositionsListener(countHandler);
        getController().removeOrderListListener(countHandler);
        if (getController().isDmaUser) {
            getController().removeDmaOrderStreamingListener(countHandler);
        }
        if (getController().showAlerts()) {
            getController().removePriceAlertStreamingListener(countHandler);
            getController().removeAlertsListListener(countHandler);
            getController().removePriceAlertStreamingListener(this);
        }
        getController().removeConnectionStateListener(this);
        getController().setAccountListener(null);
        getController().removeMarketInformationListener(this);
        if (useExtNavigation) {
            getController().removeAccountSummaryListener(this);
        }
    }

    protected boolean shouldClearQueueInOnPause() {
        // Subclasses can override to keep the queue on pause; by default only configuration-change
        // replays keep it.
        return !isOnConfigurationChange;
    }

    @Override
    protected void onResume() {

        // handle safe quit
        if (wasLogInException) {
            // Completes a logIn deferred while paused: the login screen is started and this
            // activity finishes.
            super.onResume();
            startCityIndexActivity();
            wasLogInException = false;
            finish();
        }

        // show update dialog on resume if needed
        boolean isNeedShowUpdateDialog =
                (shouldShowUpdateDialog() && getController().isUserLoggedIn() && !getController()
                        .getPasswordChangeRequired() && !(this instanceof FakeStartupActivity))
                        || (!Common.isAutoResumeMode(getBaseContext())
                        && shouldShowUpdateDialog() && this instanceof CityIndexActivity && !getController()
                        .shouldUpdateVersionInformation());

        // Dialogs are offered in a fixed order: demo expiry, update (requested either for a
        // logged-in user not forced to change password and not on FakeStartupActivity, or on
        // CityIndexActivity outside auto-resume mode when no version refresh is pending), intro
        // tour, market search, then any pending push action.
        showDemoExpiresDialog();

        showOrDismissUpdateDialog(isNeedShowUpdateDialog);

        showIntroDialog();

        showMarketSearchOverlay();

        checkPushNotificationInfo();

        paused = false;

        final TradingApplication application = (TradingApplication) getApplication();

        // The application locale is pushed into the JVM default and into the base context's
        // resources on each resume, so getString and the layoutRebuildNeeded check below both see
        // the app's chosen language instead of the system one.
        Locale locale = application.getApplicationLocale();
        if (locale != null) {
            Locale.setDefault(locale);
        }

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Compares the language, theme and scheme the layout was built with against the current
        // ones; when any differs the theme is reapplied here and the full layout rebuild happens
        // later through isForceRebuildRequired.
        boolean needRebuildLayout = layoutRebuildNeeded();
        if (needRebuildLayout) {
            if (locale != null) {
                language = locale.getLanguage();
            }
            themeId = application.getThemeId();
            setTheme(application.getThemeId());
            // Re-reads the theme drawables because setTheme has just replaced the theme they came
            // from.
            initResources();

            final int currColorSchemeId = Common.getCurrentColourSchemeId(this);
            if (currColorSchemeId >= 0) {
                setColourScheme(currColorSchemeId);
                if (enableActionBar) {
                    ActionBar ab = getSupportActionBar();
                    if (ab != null) {
                        View customView = ab.getCustomView();
                        if (customView != null && customView instanceof TextView) {
                            // The title colour is set explicitly from tradeTextColor (white if the
                            // attribute is missing), since the existing title view keeps the
                            // colour of the theme it was inflated with.
                            TypedArray a = obtainStyledAttributes(R.styleable.TradeStyledAttrs);
                            ((TextView) customView).setTextColor(a.getColor(R.styleable.TradeStyledAttrs_tradeTextColor,
                                    Color.WHITE));
                            a.recycle();
                        } else {
                            // Without a custom title view, the platform action bar title is looked
                            // up through its framework id name; if it cannot be found, its colour
                            // is left unchanged.
                            TextView title = (TextView) findViewById(getResources().getIdentifier("action_bar_title", "id", "android"));
                            if (title != null) {
                                TypedArray a = obtainStyledAttributes(R.styleable.TradeStyledAttrs);
                                title.setTextColor(a.getColor(R.styleable.TradeStyledAttrs_tradeTextColor,
                                        Color.WHITE));
                                a.recycle();
                            }
                        }
                        TypedArray a = obtainStyledAttributes(R.styleable.ActionBarAttrs);
                        // The action bar background is reset from the new scheme for the same
                        // reason.
                        ab.setBackgroundDrawable(a.getDrawable(R.styleable.ActionBarAttrs_actionBarBackgroundDrawable));
                        a.recycle();
                    }
                }
            }
            isForceRebuildRequired = true;
        }

        // super.onResume is called after theme handling so fragments resumed by it inflate with
        // the updated theme.
        super.onResume();

        if (state != null) {
            // Restoring is needed only after a rebuild; otherwise the existing views still hold
            // their state.
            if (needRebuildLayout) {
                ActivityStateHelper.restoreState(this, state);
            }
        }

        application.restartInactivityTimer(new InactivityTask(this));
        // This activity becomes the Controller's error and login target while it is in the
        // foreground.
        getController().setBaseListener(this);
        getController().addOrderStreamingListener(countHandler);
        getController().addOpenPositionsListener(countHandler);
        getController().addOrderListListener(countHandler);
        if (getController().isDmaUser) {
            getController().addDmaOrderStreamingListener(countHandler);
        }
        if (getController().showAlerts()) {
            getController().addPriceAlertStreamingListener(countHandler);
            getController().addAlertsListListener(countHandler);
            getController().addPriceAlertStreamingListener(this);
        }
        getController().addConnectionStateListener(this);
        getController().setAccountListener(this);
        if (useExtNavigation) {
            getController().setAccountSummaryListener(this);
            showAccountSection(getSessionSettings()
                    .getNaviAccountSectionShown());
        }
        WidgetController.getInstance().updateWidgets(this);
        Log.d(TAG, "Widget updated on activity resume");

        // First resume (accountCode null) or a changed display name goes through
        // tradingAccountSwitched, which refreshes accountId and the drawer label; otherwise only
        // the counts are re-requested for the cached account id.
        if (accountCode == null
                || !accountCode.equalsIgnoreCase(getSessionSettings()
                .getCurrentAccountDisplayName())) {
            tradingAccountSwitched(getSessionSettings().getCurrentAccountId());
        }
        else {
            countHandler.requestOrders(accountId);
        }

        // Covers an account switch that finished while this activity was paused, when the switched
        // callback was not delivered here.
        Dialog dialog = accountDialog;
        if (!getController().isAccountSwitching() && dialog != null
                && dialog.isShowing()) {
            dialog.dismiss();
        }

        // manualy update connection status
        applyConnectionState(getController().getCurrConnectionState(), false);

        // Cleared before calling onConfigurationChanged because that replay calls onResume again;
        // the nested call then sees the flag false and layoutRebuildNeeded false, so it does not
        // recurse.
        if (isForceRebuildRequired) {
            isForceRebuildRequired = false;
            onConfigurationChanged(getResources().getConfiguration());
        }
        // The finances panel is refreshed on every resume with its dialog allowed.
        applyCFOPanel(true);
    }

    //show or hide CFO panel
    @SuppressWarnings("deprecation")
    protected void applyCFOPanel(final boolean isDialogAccessible) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showPanel = prefs.getBoolean("preference_show_finances", true);

        LinearLayout cfoPanel = (LinearLayout) findViewById(R.id.cash_margin_stats_box_parent);

        // check if banners visible
        if (cfoPanel != null && cfoPanel.getTag() != null) {
            // The panel's tag is used as a banner flag; when it holds Boolean true the panel is
            // left exactly as it is.
            boolean banner = (Boolean) cfoPanel.getTag();
            if (banner) {
                return;
            }
        }

        if (cfoPanel != null) {
            // Visibility follows the same show-finances preference that the menu checkbox
            // reflects.
            cfoPanel.setVisibility(showPanel ? View.VISIBLE : View.GONE);

            cfoPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.changeFinancesOverlayVisibility(ThemeLanguageAwareActivity.this);
                }
            });
            // The header has its own preference and toggles the same finances overlay when tapped.
            LinearLayout header = (LinearLayout) findViewById(R.id.headerCFO);

            boolean showHeader = prefs.getBoolean("preference_overlay_finances_header", true);

            if (header != null) {
                header.setVisibility(showHeader ? View.VISIBLE : View.GONE);
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.changeFinancesOverlayVisibility(ThemeLanguageAwareActivity.this);
                    }
                });
            }
            ViewGroup iconContainer = (ViewGroup) findViewById(R.id.hideDialogBtn);
            iconContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on every tap with the accessibility flag passed to
                    // applyCFOPanel, and the latest one is kept for refresh after rotation.
                    mCFODialog = new CFODialogBuilder(ThemeLanguageAwareActivity.this, isDialogAccessible);
                    mCFODialog.setLayout(R.layout.section_alert_dialog_cfo);
                    mCFODialog.show();
                }
            });
        }
    }

    public void quitApplication() {
        // Returns to FakeStartupActivity, clearing the activities above it and keeping it out of
        // recents; the kill_app extra is explicitly false.
        Intent intent = new Intent(this, FakeStartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("com.garvatix.ifx.intent_extra.kill_app", false);
        startActivity(intent);
    }

    public void killApplicationIfNeeded() {
        final String shouldKillApp = getResources().getString(R.string.kill_application);
        // The process is killed only when the kill_application string resource is exactly "true".
        if ("true".equals(shouldKillApp)) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (!isDoNothing()) {
            // The replay below pretends the activity went through pause, stop, start and resume so
            // the layout can be rebuilt in place for the new configuration.
            isOnConfigurationChange = true;
            // save state
            Bundle data = new Bundle();
            // The current paused and stopped flags are captured first because the simulated
            // onPause and onStop overwrite them; a running activity ends the replay resumed, a
            // paused one is paused again, a stopped one stopped again.
            boolean paused = this.paused;
            boolean stopped = this.isStopped;
            // The saved bundle feeds both buildLayout and onRestoreInstanceState, so user input
            // survives the rebuild.
            this.onSaveInstanceState(data);
            this.onPause();
            this.onStop();

            final Locale dfLocale = ((TradingApplication) getApplication()).getApplicationLocale();
            // The application locale is reapplied because the new system configuration may carry a
            // different one.
            Locale.setDefault(dfLocale);
            Configuration config = new Configuration();
            config.locale = dfLocale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());


            // keyboard became hidden
            if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
                hideSoftKeyboard();
            }

            // The framework receives a configuration holding only the application locale, not
            // newConfig.
            super.onConfigurationChanged(config);
            // Some activities are well designed so they don't need this call
            if (fullRebuildRequired()) {
                buildLayout(data);
                initNavigationDrawer();
            }

            // restore state
            try {
                // Any exception from restoring into the rebuilt views is logged and the replay
                // continues.
                this.onRestoreInstanceState(data);
            }
            catch (Exception e) {
                Log.e(TAG, "Can't restore activity state", e);
            }

            // The menu is rebuilt first, then the start and resume callbacks run; onPostResume
            // reapplies the recorded texts in the new language.
            invalidateOptionsMenu();
            this.onStart();
            this.onResume();
            this.onPostResume();
            if (paused) {
                this.onPause();
            }
            if (stopped) {
                this.onStop();
            }

            if (mDrawerToggle != null) {
                // The drawer toggle gets the real new configuration and is synced again after the
                // rebuild.
                mDrawerToggle.onConfigurationChanged(newConfig);
                mDrawerToggle.syncState();
            }

            // Cleared only after the replay so onPause inside it kept the request queue.
            isOnConfigurationChange = false;

        }
        else {
            super.onConfigurationChanged(newConfig);
        }

        if (mCFODialog != null) {
            // The finances dialog refreshes on both branches so its content matches the new
            // configuration.
            mCFODialog.refresh();
        }
    }

    public void showLatencyWarning() {
        // return if one is already shown
        if (latencyAlertDialog != null && latencyAlertDialog.isShowing()) {
            return;
        }

        // build and show alert
        latencyAlertDialog = new CustomAlertDialogBuilder(this)
                .setLayout(R.layout.section_alert_dialog_ok)
                .setTitle(R.string.latency_warning)
                .setMessage(R.string.latency_warning_message)
                .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

    public void hideSoftKeyboard() {
        // Hiding needs the window token of the focused view; with no focus there is nothing to
        // hide.
        if (getWindow().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // set language for text views
        Iterator<Integer> it = textIds.keySet().iterator();
        while (it.hasNext()) {
            int resId = it.next();
            View view = findViewById(resId);
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(textIds.get(resId));
            }
        }
        // Refreshes the account id after every resume, including the simulated ones.
        accountId = getSessionSettings().getCurrentAccountId();
    }

    /**
     * Called from onCreate with the saved state, from onConfigurationChanged and rebuildLayout
     * with a freshly saved bundle; it must call setContentView so the toolbar is installed and the
     * drawer views exist.
     */
    protected abstract void buildLayout(Bundle savedInstanceState);

    public boolean fullRebuildRequired() {
        // Subclasses that handle configuration changes themselves return false to skip buildLayout
        // and initNavigationDrawer during the replay.
        return true;
    }

    public boolean isDoNothing() {
        return doNothing;
    }

    protected boolean layoutRebuildNeeded() {
        // Example: the layout was built with language "en"; after the app switches to German,
        // onResume sets the default locale first, "de" differs from "en", and the method returns
        // true.
        return !(Locale.getDefault().getLanguage().equals(language))
                || themeId != ((TradingApplication) getApplication()).getThemeId()
                || schemeId != Common.getCurrentColourSchemeId(this);
    }

    protected void stopInactivityTimer() {
        final TradingApplication application = (TradingApplication) getApplication();
        application.stopInactivityTimer();
    }

    protected void setText(TextView view, int textId) {
        // Null views are ignored; non-null ones are remembered by view id so onPostResume can set
        // the same resource again.
        if (view != null) {
            view.setText(textId);
            textIds.put(view.getId(), textId);
        }
    }

    public SessionSettings getSessionSettings() {
        // Settings are held by the application object, so every activity reads and writes the same
        // instance.
        final TradingApplication application = (TradingApplication) getApplication();
        return application.getSessionSettings();
    }

    @Override
    public void updateAccountSummary(ClientAccountMarginDTO dto) {
        // Updates the drawer's account figures and passes the margin data to the analytics helper.
        ActivityHelper.updateAccountSummary(this, dto);
        LocalyticsUtils.setCustomerMargin(dto);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // All three setContentView overloads end in onContentSet, so the toolbar is installed
        // however a subclass sets its content.
        super.setContentView(layoutResID);
        onContentSet();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onContentSet();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onContentSet();
    }

    final void onContentSet() {
        final ViewGroup root = (ViewGroup) findViewById(R.id.root);
        // The local variable shadows the field, hence this.mToolbar below. Three cases: the layout
        // includes a toolbar; it has only a root ViewGroup, so a toolbar is inserted; or it has
        // neither, which is only logged.
        Toolbar mToolbar = (Toolbar) getWindow().findViewById(R.id.toolbar);
        if (mToolbar == null && root == null && enableActionBar) {
            Log.e(TAG, "If you want to use actionbar, you should add ViewGroup with @+id/root (in "
                    + this.getClass().getSimpleName() + ") or include toolbar.xml");
        }
        else if (mToolbar == null && enableActionBar) {
            if (this.mToolbar == null) {
                // A previously installed toolbar is reused and detached from its old parent first,
                // since a view can have only one parent, before being inserted as the root's first
                // child.
                mToolbar = (Toolbar) View.inflate(this, R.layout.toolbar, null);
            }
            else {
                mToolbar = this.mToolbar;
                final ViewGroup parent = (ViewGroup) mToolbar.getParent();
                if (parent != null) {
                    parent.removeView(mToolbar);
                }
            }
            root.addView(mToolbar, 0);
        }

        // The support action bar is set only when the toolbar instance changed, so repeated
        // setContentView calls with a reused toolbar do not reset it; the custom title layout is
        // what setTitle writes into.
        if (mToolbar != null && !mToolbar.equals(this.mToolbar)) {
            this.mToolbar = mToolbar;
            setSupportActionBar(this.mToolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_CUSTOM);
                ab.setCustomView(R.layout.action_bar_title);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void removeAdditionalElevations() {
        // setElevation exists from API 21, the first level above 20, so older devices are skipped.
        if (mToolbar != null && Build.VERSION.SDK_INT > 20) {
            mToolbar.setElevation(0f);
            View cfo = findViewById(R.id.cash_margin_stats_box_parent);
            if (cfo != null) {
                cfo.setElevation(0f);
            }
        }
    }

    public void rebuildLayout() {
        // The current state is saved into a new bundle and given to buildLayout; unlike
        // onConfigurationChanged, no restore call follows.
        final Bundle data = new Bundle();
        this.onSaveInstanceState(data);
        buildLayout(data);
    }

    public void setForceRebuildRequired(boolean flag) {
        this.isForceRebuildRequired = flag;
    }

    public boolean isPaused() {
        return paused;
    }

    public void storeDialog(AlertDialog dialog) {
        // Stored dialogs are only dismissed in onDestroy; the list is pruned through onDismiss.
        dialogs.add(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (dialogInterface.equals(latencyAlertDialog)) {
            latencyAlertDialog = null;
        }

        // Every entry that is null or no longer showing is removed, not only the dialog that
        // triggered this callback.
        Iterator<AlertDialog> iterator = dialogs.iterator();
        while (iterator.hasNext()) {
            final AlertDialog d = iterator.next();
            if (d != null && d.isShowing()) {
                continue;
            }
            iterator.remove();
        }
    }

    private void closeAllAlertDialogs() {
        // Dismisses each stored dialog; the list itself is not cleared.
        for (AlertDialog dialog : dialogs) {
            dialog.dismiss();
        }
        latencyAlertDialog = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        // Home screen widgets are refreshed on stop as well as on resume, so they reflect the
        // latest data when the app leaves the foreground.
        WidgetController.getInstance().updateWidgets(this);
        Log.d(TAG, "Widget updated on activity stop");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for REQ_CODE_LOGIN triggers the account-change notification;
        // other codes and results are passed to super only.
        if (requestCode == REQ_CODE_LOGIN && resultCode == Activity.RESULT_OK) {
            //got result from login activity
            PreLoginHelper.notifyAccountChange(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate treats the presence of this value on restore as proof that a session existed.
        outState.putString(STATE_KEY_SESSION,
                getController().getSessionId());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Id 2 is the only managed dialog handled here; any other id yields null.
        switch (id) {
            case 2:
                dialog = ActivityHelper.createAccountDialog(this);
                break;

            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        switch (id) {
            case 2:
                // The account dialog is refreshed with current data each time it is shown.
                ActivityHelper.prepareAccountDialog(dialog, this);
                break;

            default:
                break;
        }
    }

    /**
     * Start login activity with error
     */
    protected void startCityIndexActivity() {
        // Carries the error code and message recorded by logIn; FLAG_ACTIVITY_CLEAR_TOP brings an
        // existing login activity forward and removes the activities above it.
        Intent fakeStartupActivity = new Intent(this,
                CityIndexActivity.class);
        fakeStartupActivity.putExtra("com.garvatix.ifx.intent_extra.login_error_code",
                errorCode);
        fakeStartupActivity.putExtra(
                "com.garvatix.ifx.intent_extra.login_exception_message",
                exceptionMessage);
        fakeStartupActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(fakeStartupActivity);
    }

    /**
     * Show market search dialog if specified
     */
    protected void showMarketSearchOverlay() {

        String marketSearchName = getSessionSettings()
                .getTradeMarketSearchParam();
        // The search parameter is consumed once: it is reset to an empty string before the overlay
        // starts, so the next resume does not open it again.
        if (!TextUtils.isEmpty(marketSearchName)) {
            super.onResume(); // fake call
            getSessionSettings().setTradeMarketSearchParam("");
            Intent intent = new Intent(this, MarketSearchOverlayActivity.class);
            intent.putExtra("trade", marketSearchName);
            startActivity(intent);
        }
    }

    /**
     * After expected marketInformation for push notification will came
     * onUpdateMarketInformation will be called. Trying to process push
     * notification then
     */
    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] dtos) {
        // Reached after requestMarketInformation in checkPushNotificationInfo; empty or null
        // results are ignored and the listener stays registered until the market arrives.
        if (dtos == null || dtos.length <= 0) {
            return;
        }
        checkPushNotificationInfo();
    }

    /**
     * If push notification received while user in app screen try to show
     * appropriate screen
     */
    protected void checkPushNotificationInfo() {

        // Push data is acted on only for an authenticated Controller; otherwise it stays in
        // SessionSettings for a later resume.
        if (!getController().isAuthenticated()) {
            return;
        }

        SessionSettings settings = getSessionSettings();

        String action = settings.getPushNotificationAction();
        int marketId = settings.getPushNotificationMarketId();
        int orderId = settings.getPushNotificationOrderId();

        if (TextUtils.isEmpty(action)) {
            return;
        }

        // order case
        if (marketId <= -1
                && orderId > -1) {

            showPushNotificationActionScreen();

        } // market case
        else if (marketId > -1) {
            ApiMarketInformationDTO info = getController()
                    .getMarketInfo(
                            marketId,
                            settings.getCurrentAccountId());
            // Example: market 42 is not cached, so this activity listens for market information
            // and requests it; when updateMarketInformation delivers data this method runs again,
            // finds market 42, dismisses the spinner, stops listening and shows the screen.
            if (info == null) {
                // need to receive info
                getController().addMarketInformationListener(this);
                Dialog dialog = accountDialog;
                // The spinner is added only when the account spinner is not already showing, and a
                // 5000 ms timeout dismisses it even if no data arrives.
                if (marketInformationDialog == null && dialog != null
                        && !dialog.isShowing()) {
                    marketInformationDialog = new CheckableProgressDialog(
                            this);
                    marketInformationDialog
                            .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    marketInformationDialog
                            .setMessage(getString(R.string.please_wait));
                    marketInformationDialog.setCancelable(false);
                    ActivityHelper.showDialogWithUIFlags(marketInformationDialog, this);
                    getHandler()
                            .postDelayed(
                                    marketInformationDialogTimeoutRunnable,
                                    5000);
                }
                getController().requestMarketInformation(marketId);
            }
            else {
                dismissMarketInformationDialog();
                getController().removeMarketInformationListener(this);
                showPushNotificationActionScreen();
            }

        }

    }

    /**
     * If push notification received while user in app screen try to show
     * appropriate screen
     */
    protected void showPushNotificationActionScreen() {

        // Rechecks authentication and the stored values because it is also called directly from
        // the order branch.
        if (!getController().isAuthenticated()) {
            return;
        }

        SessionSettings settings = getSessionSettings();

        String action = settings.getPushNotificationAction();
        int marketId = settings.getPushNotificationMarketId();
        int orderId = settings.getPushNotificationOrderId();

        if (TextUtils.isEmpty(action)
                || (marketId <= -1 && orderId <= -1)) {
            return;
        }

        ApiMarketInformationDTO info = getController().getMarketInfo(marketId,
                settings.getCurrentAccountId());

        // Without an order id the market must be cached and enabled; a disabled market clears the
        // stored notification instead of opening a screen.
        if (orderId == -1) {
            // market is unknown yet, nothing to do here
            if (info == null) {
                return;
            }
            // market is disabled, drop the notification
            if (info.isDisabled()) {
                settings.resetPushNotificationInfo();
                return;
            }
        }

        // Actions are matched case-insensitively and each recognised one clears the stored
        // notification before launching, so it fires only once; an unrecognised action leaves the
        // data in place.
        if (action
                .equalsIgnoreCase("actionViewMarket")) {
            settings.resetPushNotificationInfo();
            settings.setFirstIndirectTradeAfterNotification(true);
            DetailedViewActivity.intentActivity(this, new int[]{marketId}, marketId);
        }
        else if (action
                .equalsIgnoreCase("actionTrade")) {
            settings.resetPushNotificationInfo();
            settings.setFirtsDirectTradeAfterNotification(true);
            Common.requestTradeActivity(this, info, null, 0.0, "Push Notification action");
        }
        else if (action
                .equalsIgnoreCase("actionShowPosition")) {
            settings.resetPushNotificationInfo();
            settings.setFirtsDirectTradeAfterNotification(true);
            Intent intent = new Intent(this, DealsListsActivity.class);
            intent.putExtra("afterTradeScreenFlag", true);
            intent.putExtra("extra_show_opened_position_for_id", orderId);
            startActivity(intent);
        }
        else if (action
                .equalsIgnoreCase("actionShowChart")) {
            settings.resetPushNotificationInfo();
            settings.setFirtsDirectTradeAfterNotification(true);
            Intent intent = new Intent(this, ChartActivity.class);
            // The chart title prefers the mobile short name and falls back to the full market name
            // when it is empty.
            String marketName = TextUtils.isEmpty(info.getMobileShortName()) ? info
                    .getName() : info.getMobileShortName();
            intent.putExtra("MarketName", marketName);
            intent.putExtra("MarketNumber", marketId);
            intent.putExtra("com.garvatix.ifx.intent_extra.market_info", info);
            startActivity(intent);
        }
        else if (action
                .equalsIgnoreCase("actionTradeHistory")) {
            settings.resetPushNotificationInfo();
            settings.setFirtsDirectTradeAfterNotification(true);
            Intent intent = new Intent(this, TradeHistoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void dismissMarketInformationDialog() {
        // Removes the pending timeout so it does not fire after an early dismissal.
        getHandler().removeCallbacks(marketInformationDialogTimeoutRunnable);
        Dialog dialog = marketInformationDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Posted with a 5000 ms delay in checkPushNotificationInfo; it only dismisses the spinner and
     * does not cancel the market request.
     */
    protected final Runnable marketInformationDialogTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            dismissMarketInformationDialog();
        }

    };

    /**
     * Show intro dialog if specified
     */
    protected boolean showIntroDialog() {
        // The tour is shown only for a logged-in or prelogin session while the flag is set, and
        // the flag is cleared, so it appears once.
        if ((!getController().isUserLoggedIn() && !getController().isPreloginMode())
                || !getSessionSettings().showIntroDialog()) {
            return false;
        }
        TourActivity.start(this);
        overridePendingTransition(R.anim.tip_slide_up, R.anim.empty);
        getSessionSettings().setShowIntroDialog(false);
        return true;
    }

    protected boolean showDemoExpiresDialog() {
        final Controller controller = getController();
        // Shown once per flag: the flag is cleared before the dialog is built; the days value is
        // passed as a string so MessageFormat inserts it as is, without locale number formatting.
        if (controller.isUserLoggedIn() && getSessionSettings().showDemoExpiresDialog()
                && controller.isExpiryDialogDataValid()) {
            getSessionSettings()
                    .setShowDemoExpiresDialog(false);
            new CustomAlertDialogBuilder(this)
                    .setLayout(R.layout.section_alert_dialog_two_active_buttons)
                    .setTitle(controller.getDemoAccountExpiryTitle())
                    .setMessage(
                            MessageFormat.format(
                                    controller.getDemoAccountExpiryMessage(),
                                    "" + controller.getClientAccountDaysUntilExpitityForDemo()))
                    .setNeutralButton(R.id.dialogButtonCancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .setNeutralButtonText(controller.getDemoAccountExpiryButtonLater())
                    .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The confirm button opens the apply page in a web view with the
                            // button text as its title; the other button only closes the dialog.
                            ActivityHelper.startWebViewActivity(ThemeLanguageAwareActivity.this,
                                    controller.getDemoAccountExpiryButtonText(),
                                    controller.getDemoAccountExpiryApply());
                        }
                    })
                    .setPositiveButtonText(controller.getDemoAccountExpiryButtonText()).show();

            return true;
        }
        return false;
    }

    /**
     * Update connection status icon.
     */

    @Override
    public void connectionStatusChanged(byte prevState, byte newState) {
        // Live changes animate; the manual refreshes in onResume and prepareOptionsMenu pass
        // false.
        applyConnectionState(newState, true);
    }

    protected void applyConnectionState(byte newState, final boolean withAnimation) {

        // State -2 is the one these helpers map to the connected icon, text and background; every
        // other value gets the disconnected set.
        Drawable icon = getConnectionStateIcon(newState);
        Drawable smallIcon = getSmallConnectionStateIcon(newState);

        int connectionStateTextId = getConnectionStateTextId(newState);

        // The drawer row gets the small icon and the action item and popup get the large one.
        setIcon(connectionStateIcon, smallIcon);
        setIcon(actionConnectionStateIcon, icon);
        setIcon(popUpConnectionStateIcon, icon);

        setText(connectionStateText, connectionStateTextId);
        setText(popUpConnectionStateText, connectionStateTextId);

        if (connectionStateContainer != null) {
            connectionStateContainer.setBackground(getConnectionStateBGDrawable(newState));
        }

        // since access to UI from different thread can cause system crash here
        // we use event loop
        if (menu_connection_state != null) {

            // configure animations
            final Animation showAnim = AnimationUtils.loadAnimation(
                    ThemeLanguageAwareActivity.this, R.anim.connection_state_anim_show);
            final Animation hideAnim = AnimationUtils.loadAnimation(
                    ThemeLanguageAwareActivity.this, R.anim.connection_state_anim_hide);

            hideAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The menu change is posted rather than done inside the animation callback, so
                    // visibility and menu invalidation happen in a later message on the handler's
                    // thread.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (menu_connection_state != null) {
                                menu_connection_state.setVisible(false);
                                hideConnectionPopUp();
                            }
                            invalidateOptionsMenu();
                            // Before Lollipop the custom title view is invalidated explicitly
                            // after the menu rebuild.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                ActionBar ab = getSupportActionBar();
                                if (ab != null) {
                                    View customView = ab.getCustomView();
                                    if (customView != null) {
                                        customView.invalidate();
                                    }
                                }
                            }
                        }
                    });
                }
            });
            showAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            invalidateOptionsMenu();
                        }
                    });
                }
            });

            // The item is shown for every state except -2; state -1 hides it only on
            // ChangePasswordActivity while a password change is required. Clearing the old
            // animation first stops its end callback from hiding an item that is being shown
            // again.
            synchronized (this) {
                // hide icons if needed
                if (newState != -2
                        && (newState != -1 || !(this instanceof ChangePasswordActivity) || !getController()
                        .getPasswordChangeRequired())) {
                    menu_connection_state.setTitle(R.string.disconnected);
                    menu_connection_state.setVisible(true);
                    clearAnimation(menu_connection_state.getActionView());
                    if (withAnimation) {
                        menu_connection_state.getActionView().startAnimation(showAnim);
                    }
                }

                else {
                    clearAnimation(menu_connection_state.getActionView());
                    if (withAnimation) {
                        menu_connection_state.getActionView().startAnimation(hideAnim);
                    }
                    else {
                        // Without animation the item is hidden right away and any open popup is
                        // closed with it.
                        menu_connection_state.setVisible(false);
                        hideConnectionPopUp();
                    }

                }
            }

        }
    }

    /**
     * Null-tolerant so callers can update every indicator whether or not its view exists; the
     * parameter is a Drawable despite its name.
     */
    protected void setIcon(ImageView icon, Drawable resId) {
        if (icon != null) {
            icon.setImageDrawable(resId);
        }
    }

    /**
     * Flash connection state with animation e.g. on Subscribing/unsubscribing,
     * sending trades
     */
    public void flashConnectionState() {
        // Does nothing when the menu item is missing or the state is -2, the connected value.
        if (menu_connection_state == null
                || getController().getCurrConnectionState() == -2) {
            return;
        }

        final Animation showAnim = AnimationUtils.loadAnimation(ThemeLanguageAwareActivity.this,
                R.anim.connection_state_anim_show);
        synchronized (this) {
            menu_connection_state.getActionView().clearAnimation();
            menu_connection_state.getActionView().startAnimation(showAnim);
        }
    }

    /*
     * Clear animation and remove listener
     */
    private void clearAnimation(View view) {
        // The listener is detached before clearing so the old animation's callbacks no longer run.
        final Animation animation = view.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
        }
        view.clearAnimation();
    }

    private Drawable getConnectionStateBGDrawable(int newState) {
        return newState == -2
                ? connectedBGColor
                : disconnectedBGColor;
    }

    private int getConnectionStateTextId(int newState) {
        return newState == -2
                ? R.string.connected
                : R.string.disconnected;
    }

    private Drawable getConnectionStateIcon(int newState) {
        return newState == -2
                ? connectedDrawable
                : disconnectedDrawable;
    }

    private Drawable getSmallConnectionStateIcon(int newState) {
        return newState == -2
                ? smallConnectedDrawable
                : smallDisconnectedDrawable;
    }

    protected void showConnectionPopUp(View view) {
        if (mConnectionPopUp == null) {
            View mConnectionPopUpView = getLayoutInflater().inflate(R.layout.section_connection_state_popup,
                    null, false);
            popUpConnectionStateIcon =
                    (ImageView) mConnectionPopUpView.findViewById(R.id.popup_connection_state_icon);
            setIcon(popUpConnectionStateIcon, getConnectionStateIcon(getController()
                    .getCurrConnectionState()));
            popUpConnectionStateText =
                    (TextView) mConnectionPopUpView.findViewById(R.id.popup_connection_state_text);
            setText(popUpConnectionStateText, getConnectionStateTextId(getController()
                    .getCurrConnectionState()));
            // The popup is built once and reused; an empty background with outside-touchable and
            // focusable set lets taps outside or back dismiss it.
            mConnectionPopUp = new PopupWindow(mConnectionPopUpView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mConnectionPopUp.setBackgroundDrawable(new BitmapDrawable());
            mConnectionPopUp.setOutsideTouchable(true);
            mConnectionPopUp.setFocusable(true);
        }
        mConnectionPopUp.showAsDropDown(view);
    }

    /**
     * Hide connection pop up, also take care of it's window
     */
    protected void hideConnectionPopUp() {
        // Safe to call when no popup was ever created or it is already hidden.
        if (mConnectionPopUp != null && mConnectionPopUp.isShowing()) {
            mConnectionPopUp.dismiss();
        }
    }

    protected boolean shouldShowUpdateDialog() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The update dialog is offered only after this preference has been set to true.
        return sharedPref.getBoolean("preference_show_update_dialog", false);
    }

    protected void showOrDismissUpdateDialog(boolean isShow) {
        if (isShow) {
            // Any previous update fragment is removed and the transaction committed allowing state
            // loss, since this runs during onResume when committing could otherwise throw.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag(UpdateDialogCreator.DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();

            // create and show
            upgradeDialog = UpdateDialogCreator.createDialog(this);
            // upgradeDialog may be null
            if (upgradeDialog != null && !upgradeDialog.isVisible() && !upgradeDialog.isAdded()) {
                upgradeDialog.show(getSupportFragmentManager(), UpdateDialogCreator.DIALOG_TAG);
            }
        }
        else {
            if (upgradeDialog != null) {
                // Dismissing also allows state loss for the same reason.
                upgradeDialog.dismissAllowingStateLoss();
            }
        }
    }

    /*
     * Account listener
     */
    @Override
    public void clientAccountSwitching(String newAccountId) {
        // Shows the account spinner while the Controller switches the client account.
        CheckableProgressDialog dialog = accountDialog;
        if (dialog != null) {
            ActivityHelper.showDialogWithUIFlags(dialog, this);
        }
    }

    @Override
    public void clientAccountSwitched(String newAccountId) {
        // After a switch the spinner closes and pending push data is retried; single-account users
        // get their counts refreshed here, while multi-account users get them through
        // tradingAccountSwitched.
        Dialog dialog = accountDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        checkPushNotificationInfo();

        if (!getController().isMultipleAccount()) {
            countHandler.requestOrders(accountId);
        }
        updatePiiWarningState();
    }

    @Override
    public void tradingAccountSwitched(String newAccountId) {
        // Counts are requested for multi-account users or on the first call (empty accountCode);
        // the display name is then recorded so onResume can detect later changes.
        accountId = getSessionSettings().getCurrentAccountId();
        if (getController().isMultipleAccount() || TextUtils.isEmpty(accountCode)) {
            countHandler.requestOrders(accountId);
        }
        accountCode = getSessionSettings().getCurrentAccountDisplayName();
        ActivityHelper.setText(this, R.id.accountNo,
                getSessionSettings().getCurrentAccountDisplayName());
    }

    @Override
    public void priceAlertUpdated(PriceAlertDTO dto) {
        // Price alert updates are ignored unless the Controller session is authenticated.
        if (getController().isAuthenticated()) {
            ActivityHelper.onPriceAlertUpdated(this, dto);
        }
    }

    /**
     * Separate listener object so the order, position and alert streams update only the drawer
     * counters, while the activity's own PriceAlertStreamingListener shows the alert; base
     * callbacks are forwarded to the activity.
     */
    private class CountHandler implements OrderStreamingListener,
            OpenPositionsListener, OrdersListListener, PriceAlertStreamingListener,
            AlertsListListener {

        @Override
        public Handler getHandler() {
            return ThemeLanguageAwareActivity.this.getHandler();
        }

        @Override
        public void onError(Throwable thr) {
            ThemeLanguageAwareActivity.this.onError(thr);
        }

        @Override
        public void handleException(ApiException e, byte actionID) {
            ThemeLanguageAwareActivity.this.handleException(e, actionID);
        }

        @Override
        public void logIn(int errorCode, String exceptionMessage) {
            ThemeLanguageAwareActivity.this.logIn(errorCode, exceptionMessage);
        }

        @Override
        public void updateOpenPosition(ApiTradeOrderDTO dto) {

        }

        @Override
        public void updateOpenPositions(ApiTradeOrderDTO[] dtos) {
            // Shows the number of positions, or an empty string when the list is null or empty;
            // three positions display "3".
            TextView opened = (TextView) findViewById(R.id.positionsCountNavi);
            if (opened != null) {
                opened.setText(dtos == null || dtos.length == 0 ? "" : ""
                        + dtos.length);
            }
        }

        @Override
        public void updateOrder(ApiStopLimitOrderDTO dto) {

        }

        @Override
        public void showLatencyWarning() {
            ThemeLanguageAwareActivity.this.showLatencyWarning();
        }

        @Override
        public void orderUpdated(OrderDTO trade, DmaOrderDTO dmaOrder) {
            // Any order change re-requests positions, orders and alerts for the activity's current
            // account id.
            requestOrders(accountId);
        }

        @Override
        public void updateOrders(ApiStopLimitOrderDTO[] dtos) {
            TextView orders = (TextView) findViewById(R.id.ordersCountNavi);
            if (orders != null) {
                orders.setText(dtos == null || dtos.length == 0 ? "" : ""
                        + dtos.length);
            }
        }

        public void requestOrders(String accountId) {
            // Requests are sent only for a logged-in user; the handler passes itself as the
            // listener, and alerts are requested only when the Controller enables them.
            if (getController().isUserLoggedIn()) {
                Controller.getInstance().requestOpenPositions(accountId,
                        this);
                Controller.getInstance().requestActiveOrders(this, accountId);
                if (getController().showAlerts()) {
                    Controller.getInstance().requestAlerts(this);
                }
            }
        }

        @Override
        public void updateAlert(AlertDTO dto) {

        }

        @Override
        public void updateAlert(Integer id) {

        }

        @Override
        public void updateAlerts(AlertDTO[] dtos) {
            TextView alerts = (TextView) findViewById(R.id.alertsCountNavi);
            if (alerts != null) {
                alerts.setText(dtos == null || dtos.length == 0 ? "" : ""
                        + dtos.length);
            }
        }

        @Override
        public void onDeleteAlert(boolean isRemoveSuccess) {

        }

        @Override
        public void priceAlertUpdated(PriceAlertDTO dto) {
            // A changed price alert causes the whole alert list to be re-requested so the counter
            // stays accurate.
            getController().requestAlerts(this);
        }
    }

    @Override
    public Resources getResources() {
        // Each call overwrites the density in the returned display metrics with the application's
        // density, so activity resources keep that density even after the updateConfiguration
        // calls in onResume and onConfigurationChanged.
        Resources resources = super.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        displayMetrics.density = getController().getApplication().getResources()
                .getDisplayMetrics().density;
        return resources;
    }

    public boolean isOnConfigurationChange() {
        return isOnConfigurationChange;
    }

    @Override
    public void onBackPressed() {
        try {
            // Pops the fragment back stack when it has entries, otherwise finishes; if popping
            // throws IllegalStateException, for example after state was saved, the activity
            // finishes instead.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
            }
            else {
                finish();
            }
        }
        catch (IllegalStateException ignored) {
            finish();
        }
    }

    protected boolean isLandscape() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Compares the display's current width and height; a square display counts as portrait.
        return size.x > size.y;
    }
}
