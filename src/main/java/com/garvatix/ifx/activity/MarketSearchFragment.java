/*
 * Lets the user search markets by text. A query submitted from the keyboard is sent to the
 * controller with three product filters, CFD, spread betting and options, and the results arrive
 * in updateMarketsList. The query and the filters are loaded from session settings on attach,
 * written back on pause and on each search, and saved or restored through the activity's bundle.
 * onResume reruns a search queued either by a restore (doSearch) or by a stored query or a filter
 * change (searchAfterOptions). The filter screen, opened for a result, can change the filters and
 * queue a rerun.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.SessionSettings;

public class MarketSearchFragment extends BaseSearchFragment {

    /**
     * A flag is stored only when true; buildLayout tests key presence, so an absent key means
     * false.
     */
    public static MarketSearchFragment createInstance(boolean addToWatchlistFlow, boolean addPriceAlertFlow) {
        Bundle args = new Bundle();
        if (addToWatchlistFlow) {
            args.putBoolean("addToWatchlist", true);
        }

        if (addPriceAlertFlow) {
            args.putBoolean("addPriceAlert", true);
        }
        MarketSearchFragment fragment = new MarketSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These keys share the activity's bundle, so they must stay distinct from the activity's own
     * keys.
     */
    private static final String STATE_KEY_SEARCH_STRING = "searchString";
    private static final String STATE_KEY_CFD_FLAG = "cfdProductType";
    private static final String STATE_KEY_SPREAD_FLAG = "spreadProductType";
    private static final String STATE_KEY_OPTIONS_FLAG = "includeOptions";

    private EditText searchText;
    /**
     * False only between starting a search and the next pause. onResume shows the loading
     * indicator as its negation, and while it is true with a stored query, redraws the cached
     * markets.
     */
    private boolean hideIndicator = true;
    /**
     * Both queue a search for onResume. If both are set, doSearch runs and is cleared, and
     * searchAfterOptions stays true until a later resume.
     */
    private boolean doSearch = false;
    private boolean searchAfterOptions = false;
    private boolean cfdProductType = true;
    private boolean spreadProductType = true;
    private boolean includeOptions = true;
    /**
     * Set only for keyboard-submitted searches, so the analytics event is tagged once, on the next
     * result.
     */
    private boolean isInitialSearch = false;

    public static final int FILTER_REQUEST_CODE = 2;

    @Override
    protected View buildLayout(LayoutInflater inflater) {
        View section = inflater.inflate(R.layout.section_market_search, null);

        searchText = (EditText) section.findViewById(R.id.SearchText);
        View searchButton = section.findViewById(R.id.SearchTextSection);
        searchButton.setVisibility(View.VISIBLE);

        searchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field returns false so the editor keeps its default handling.
                // Whitespace-only text passes this check and is rejected with a dialog by
                // requestSearch.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (TextUtils.isEmpty(searchText.getText())) {
                        return false;
                    }
                    if (searchText.getText().length() > 0) {
                        isInitialSearch = true;
                        requestSearch();
                        return true;
                    }
                }
                return false;
            }
        });

        View filterIcon = section.findViewById(R.id.filter_button);
        // The filter button is shown only when the controller reports multiple products or the
        // search-options filter is enabled.
        filterIcon.setVisibility(Controller.getInstance().isMultipleProducts() || Controller.getInstance().isEnableSearchOptionsFilter() ? View.VISIBLE : View.GONE);
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FilterProductActivity.class);
                startActivityForResult(intent, FILTER_REQUEST_CODE);
            }
        });

        addToWatchlistMode = getArguments().containsKey("addToWatchlist");
        addPriceAlertMode = getArguments().containsKey("addPriceAlert");

        // The fragment instance is kept across configuration changes.
        setRetainInstance(true);
        return section;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILTER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                boolean search = false;
                SessionSettings appSettings = getSessionSettings();
                // Each filter is toggled only when it differs from the settings. Example:
                // cfdProductType true with the CFD filter now off becomes false and marks a rerun.
                if (cfdProductType != appSettings.isProductFilterEnabled("CFD")) {
                    cfdProductType = !cfdProductType;
                    search = true;
                }
                if (spreadProductType != appSettings.isProductFilterEnabled("Spread Betting")) {
                    spreadProductType = !spreadProductType;
                    search = true;
                }
                if (includeOptions != appSettings.isOptionsMarketEnabled()) {
                    includeOptions = !includeOptions;
                    search = true;
                }

                // With no query there is nothing to rerun, so filter changes are applied silently.
                if (TextUtils.isEmpty(searchString)) {
                    // Empty search string is not matter
                    return;
                }

                if (search) {
                    searchAfterOptions = true;
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // read application settings
        SessionSettings appSettings = getSessionSettings();

        // Filters and the query are reloaded from session settings on each attach. A stored
        // non-empty query queues a search for onResume.
        cfdProductType = appSettings.isProductFilterEnabled("CFD");
        spreadProductType = appSettings.isProductFilterEnabled("Spread Betting");
        includeOptions = appSettings.isOptionsMarketEnabled();

        searchString = appSettings.getMarketSearch();
        if (!TextUtils.isEmpty(searchString)) {
            searchAfterOptions = true;
        }
    }

    @Override
    public void updateMarketsList(ApiMarketDTO[] markets) {
        super.updateMarketsList(markets);
        // A null or empty result shows the empty-search dialog.
        if (markets == null || markets.length == 0) {
            showEmptySearchDialog();
        }
        updateSearchPlaceholder();

        // Measuring stops on every result, including the cached redraw from onResume.
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.SEARCH);
        // The flag is cleared so later redraws of the same results are not tagged again.
        if (isInitialSearch && markets != null) {
            LocalyticsUtils.tagSearchMarketsEvent(searchString, markets.length);
            isInitialSearch = false;
        }
    }

    private void requestSearch() {
        // The input is trimmed, so "   " gets the error dialog instead of a request.
        final String enteredSearch = searchText.getText().toString().trim();
        if (enteredSearch.length() == 0) {
            searchDialog = new TradeDialogBuilder(getMainActivity())
                    .setLayout(R.layout.section_alert_dialog_ok);

            searchDialog.setDialogReason(1)
                    .setTitle(R.string.search_error)
                    .setMessage(R.string.please_choose_market_tag)
                    .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .show();

            return;
        }

        Common.hideKeyboard(getMainActivity());

        // searchString must be set before getKey runs on the next line, because the analytics key
        // is built from it.
        searchString = enteredSearch;

        AppAnalyzer.start(getKey());

        hideIndicator = false;
        clear();
        setLoadingIndicatorVisible(true);
        // request markets
        getController().requestSearchTags(enteredSearch, Integer.MIN_VALUE, getMaxResults(), cfdProductType, spreadProductType, includeOptions, this);
        getSessionSettings().setMarketSearch(enteredSearch);

        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.SEARCH);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The field is refilled before requestSearch, because requestSearch reads the field rather
        // than searchString.
        if (doSearch) {
            searchText.setText(searchString);
            requestSearch();
            doSearch = false;
        } else if (searchAfterOptions) {
            searchText.setText(searchString);
            requestSearch();
            searchAfterOptions = false;
        }

        setLoadingIndicatorVisible(!hideIndicator);
        // Example: after a pause with query "gold" and no new search, the cached markets are
        // redrawn; an empty cache also shows the empty-search dialog.
        if (hideIndicator && !TextUtils.isEmpty(searchString)) {
            updateMarketsList(getMarkets());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the indicator state here lets the next resume redraw the cached list. Saving
        // the query lets onAttach restore it.
        hideIndicator = true;

        getSessionSettings().setMarketSearch(searchString);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_KEY_SEARCH_STRING, searchString);
        outState.putBoolean(STATE_KEY_CFD_FLAG, cfdProductType);
        outState.putBoolean(STATE_KEY_SPREAD_FLAG, spreadProductType);
        outState.putBoolean(STATE_KEY_OPTIONS_FLAG, includeOptions);
    }

    @Override
    public void onRestoreFragment(@NonNull Bundle savedInstanceState) {
        super.onRestoreFragment(savedInstanceState);
        // The query is taken from the bundle when present, or when the field is still null. A
        // missing value becomes "", so the length check below never sees null.
        if (savedInstanceState.containsKey(STATE_KEY_SEARCH_STRING) || searchString == null) {
            searchString = savedInstanceState.getString(STATE_KEY_SEARCH_STRING, "");
        }

        if (savedInstanceState.containsKey(STATE_KEY_CFD_FLAG)) {
            cfdProductType = savedInstanceState.getBoolean(STATE_KEY_CFD_FLAG);
        }

        if (savedInstanceState.containsKey(STATE_KEY_SPREAD_FLAG)) {
            spreadProductType = savedInstanceState.getBoolean(STATE_KEY_SPREAD_FLAG);
        }

        if (savedInstanceState.containsKey(STATE_KEY_OPTIONS_FLAG)) {
            includeOptions = savedInstanceState.getBoolean(STATE_KEY_OPTIONS_FLAG);
        }

        // A non-empty restored query reruns on the next resume.
        if (searchString.length() > 0) {
            doSearch = true;
        }
    }

    @Override
    protected AppAnalyzer.GroupKey getKey() {
        StringBuilder builder = new StringBuilder();
        // Example: query "gold" gives the search key followed by " (gold)"; an empty query gives
        // the search key alone.
        if (!TextUtils.isEmpty(searchString)) {
            builder.append(" (").append(searchString);
        }
        if (builder.length() > 0) {
            builder.append(")");
        }
        builder.insert(0, AppAnalyzer.KEY_SEARCH.getKey());

        return new AppAnalyzer.GroupKey(builder.toString(), "Search");
    }

    @Override
    protected void clearSearch() {
        super.clearSearch();
        // The stored query is cleared too, so the next onAttach does not queue it again.
        searchText.setText("");
        getSessionSettings().setMarketSearch("");
    }
}
