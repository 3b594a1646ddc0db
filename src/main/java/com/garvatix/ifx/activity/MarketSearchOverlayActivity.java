/*
 * Shows a list of markets matching a search name passed in the launching intent, and opens the
 * trade or order screen for the market the user taps. search() asks the controller for matching
 * markets with this activity as the callback, and the result arrives in updateMarketsList or an
 * error in handleException. A small serializable RestoreSearch object, saved and restored with the
 * instance state, records whether a search was still outstanding when the activity paused, so
 * onResume can issue it again. Rows come from a nested adapter that alternates theme-defined
 * colours and backgrounds between even and odd rows.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.adapter.MarketListAdapter;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.util.Common;

import java.io.Serializable;

public class MarketSearchOverlayActivity extends InstrumentsLazyListActivity {
   /**
    * Set by a configuration change so that the next onResume reruns the search even when a market
    * list is already shown; cleared once that search has been issued.
    */
   private boolean forceSearch;
   private static final String STATE_KEY_RESTORE_SEARCH = "restoreSearch";
   /**
    * Tracks whether a search request was in flight across a pause; replaced by the saved copy in
    * onRestoreInstanceState.
    */
   private RestoreSearch restoreSearch;

   public MarketSearchOverlayActivity() {
      restoreSearch = new RestoreSearch();
      forceSearch = false;
   }

   protected void buildLayout(Bundle savedInstanceState) {
      setContentView(R.layout.screen_market_search_overlay);
      super.buildLayout(savedInstanceState);
      this.setTitle(R.string.select_market);
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      forceSearch = true;
      super.onConfigurationChanged(newConfig);
   }

   protected ListAdapter chooseListAdapter() {
      return new MarketSearchOverlayActivity.MarketsAdapter(this, R.layout.section_market_name_row);
   }

   protected void onRestoreInstanceState(Bundle savedState) {
      super.onRestoreInstanceState(savedState);
      // Runs before onResume in the Android lifecycle, so the restored flags are what onResume
      // checks when deciding whether to search again.
      restoreSearch = ((RestoreSearch) savedState.getSerializable(STATE_KEY_RESTORE_SEARCH));
   }

   protected void onResume() {
      super.onResume();
      Controller.getInstance().setOrigin("origin276");
      this.getController().removeHistoricalPricesListener(this);
      // Searches when a configuration change forces it, when no market list has been loaded yet,
      // or when a pause cut off the previous request before its answer arrived.
      if (forceSearch || markets == null || restoreSearch.isRequestInterrupted()) {
         search();
         forceSearch = false;
      }
   }

   @Override
   protected void prepareOptionsMenu(Menu menu) {
      super.prepareOptionsMenu(menu);
      ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
   }

   public void updateMarketsList(ApiMarketDTO[] markets) {
      super.updateMarketsList(markets);

      // request succeed, don't need to continue restore request
      restoreSearch.requestStop();
   }

   /**
    * Looks up the tapped row's price item, then its market information by market id, and hands
    * both to the shared trade/order launcher with this screen's label as the source; a null item
    * is ignored.
    */
   public void onListItemClick(AbsListView l, View v, int position, long id) {
      MarketListAdapter adapter = (MarketListAdapter) this.getListAdapter();
      StreamingPriceDTO dto = adapter.getItem(position);
      if (dto != null) {
         ApiMarketInformationDTO marketInfo = adapter.getMarketInfo(dto.getMarketId());
         Common.requestTradeOrOrderActivity(getContext(), dto, marketInfo, "", "MarketSearchOverlay Activity");
      }
   }

   public void onBackPressed() {
      finish();
   }

   public void handleException(ApiException exception, byte errorState) {
      super.handleException(exception, errorState);
      // some exception occurs, don't continue restore request
      restoreSearch.requestStop();
   }

   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putSerializable(STATE_KEY_RESTORE_SEARCH, restoreSearch);
   }

   protected void onPause() {
      super.onPause();
      // Turns an outstanding request into an interrupted one: if a search was started and neither
      // a success nor an error has stopped it, the next onResume sees isRequestInterrupted() as
      // true.
      restoreSearch.onPause();
   }

   /**
    * Reads the search text from the intent's "trade" extra, which defaults to empty. A non-empty
    * name is trimmed, the current rows are cleared, the loading indicator is shown, and tags are
    * requested with the maximum result count and the session's CFD and spread betting filters. The
    * request is then marked started, so a pause before the reply counts as an interruption. An
    * empty name goes straight to the superclass list update with null, bypassing this class's
    * override, so the restore state is left untouched.
    */
   private void search() {
      Bundle bundle = this.getIntent().getExtras();
      String searchName = bundle.getString("trade", "");
      if (!TextUtils.isEmpty(searchName)) {
         searchName = searchName.trim();
         this.setLoadingIndicatorVisible(true);
         MarketListAdapter adapter = (MarketListAdapter) this.getListAdapter();
         adapter.clear();
         boolean cfdEnabled = this.getSessionSettings().isProductFilterEnabled("CFD");
         boolean spreadBettingEnabled = this.getSessionSettings().isProductFilterEnabled("Spread Betting");
         this.getController().requestSearchTags(searchName, Integer.MIN_VALUE, this.getMaxResults(), cfdEnabled, spreadBettingEnabled, false, this);
         restoreSearch.requestStart();
      } else {
         // no input search name, don't wait
         super.updateMarketsList((ApiMarketDTO[]) null);
      }
   }

   /**
    * The limit is stored as a string resource; a value that isn't a decimal integer makes parseInt
    * throw NumberFormatException.
    */
   private int getMaxResults() {
      return Integer.parseInt(this.getResources().getString(R.string.default_max_markets_size));
   }

   /**
    * Two flags form a small state machine: requestStart sets started, requestStop (on success or
    * error) clears it, and onPause moves started into brokenOff and clears started. Example: a
    * search issued and then a pause before the reply gives brokenOff=true and started=false, so
    * isRequestInterrupted() is true. If the reply comes before the pause, started is already
    * false, so onPause sets brokenOff=false and nothing is retried.
    */
   private static class RestoreSearch implements Serializable {
      private boolean requestBrokenOff = false;
      private boolean requestStarted = false;

      public boolean isRequestInterrupted() {
         return this.requestBrokenOff && !requestStarted;
      }

      public void requestStart() {
         this.requestStarted = true;
      }

      public void requestStop() {
         this.requestStarted = false;
      }

      public void onPause() {
         this.requestBrokenOff = requestStarted;
         this.requestStarted = false;
      }
   }

   /**
    * Row adapter that reads the even and odd row colours and background drawables from the theme
    * once, at construction, and applies them by position parity.
    */
   private class MarketsAdapter extends MarketListAdapter {
      private final int evenRowColour;
      private final int oddRowColour;
      private final int evenDrawable;
      private final int oddDrawable;

      public MarketsAdapter(Context context, int resource) {
         super(context, resource);
         // opaque black
         int defaultColor = 0xFF000000;
         TypedArray ta = context.obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
         this.evenRowColour = ta.getColor(R.styleable.MarketsListStyledAttrs_marketListEvenRowColor, defaultColor);
         this.oddRowColour = ta.getColor(R.styleable.MarketsListStyledAttrs_marketListOddRowColor, defaultColor);
         // A missing drawable attribute yields 0, which setBackgroundResource treats as no
         // background.
         this.evenDrawable = ta.getResourceId(R.styleable.MarketsListStyledAttrs_marketListEvenRowDrawable, 0);
         this.oddDrawable = ta.getResourceId(R.styleable.MarketsListStyledAttrs_marketListOddRowDrawable, 0);
         ta.recycle();
      }

      /**
       * Reuses convertView when one is given, taking its ViewHolder from the tag set on an earlier
       * call. Position 0 uses the even values, 1 the odd ones, 2 the even ones again, and so on.
       * Both the root drawable and the row colour are set on every call because a recycled row may
       * come from the other parity.
       */
      @NonNull
      public View getView(int position, View convertView, @NonNull ViewGroup parent) {
         MarketSearchOverlayActivity.MarketsAdapter.ViewHolder viewHolder;
         if (convertView == null) {
            convertView = MarketSearchOverlayActivity.this.getLayoutInflater().inflate(R.layout.section_market_name_row, (ViewGroup) null);
            viewHolder = new MarketSearchOverlayActivity.MarketsAdapter.ViewHolder();
            viewHolder.rootView = convertView.findViewById(R.id.root);
            viewHolder.marketName = (TextView) convertView.findViewById(R.id.name);
         } else {
            viewHolder = (MarketSearchOverlayActivity.MarketsAdapter.ViewHolder) convertView.getTag();
         }

         viewHolder.rootView.setBackgroundResource(position % 2 == 0 ? this.evenDrawable : this.oddDrawable);
         convertView.setBackgroundColor(position % 2 == 0 ? this.evenRowColour : this.oddRowColour);
         StreamingPriceDTO streamingPriceDTO = getItem(position);
         viewHolder.marketName.setText(streamingPriceDTO.getMarketName());
         convertView.setTag(viewHolder);
         return convertView;
      }

      public void onDestroy() {
      }

      public void restoreMarketList(int[] marketIds, PriceBarsInterval min, String originInform, HistoricalPricesListener listener) {
      }

      public void renewMarketList(int[] varMaketIds, PriceBarsInterval dayInterval, String originInform, HistoricalPricesListener listener) {
      }

      class ViewHolder {
         View rootView;
         TextView marketName;
      }
   }
}
