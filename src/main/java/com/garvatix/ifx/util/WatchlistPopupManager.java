/*
 * Shows a modal list popup anchored to a market row that lets the user tick or untick which
 * watchlists contain one market, and sends the add or remove request through the Controller.
 * setWatchLists stores the full watchlist array, show rebuilds the rows from it, and
 * applyWatchlists sorts the watchlists into those that lack the market and those that hold it. A
 * click records the pending watchlist id and opens a blocking progress dialog, which closes when a
 * later applyWatchlists pass sees that watchlist's membership flipped. The first setWatchLists
 * call instead rebuilds the open popup through update, replacing its progress row with real rows.
 * isFinishedNotForce tells a dismiss done only to rebuild from a real close.
 */
package com.garvatix.ifx.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.ListPopupWindow;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchlistPopupManager implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

  private CheckableProgressDialog mProgressDialog;

  private final ListPopupWindow mPopup;
  private final Context mContext;
  private final CheckableAdapter mAdapter;
  private final int mPopupMaxWidth;

  private View mCurrentAnchor;
  private String mInsertAwaitWatchlist;
  private String mRemoveAwaitWatchlist;
  /**
   * Watchlists without the current market (a click adds it) and with it (a click removes it), as
   * sorted by applyWatchlists; both are emptied after each click.
   */
  private final CopyOnWriteArrayList<ApiClientAccountWatchlistDTO> includes = new CopyOnWriteArrayList<ApiClientAccountWatchlistDTO>();
  private final CopyOnWriteArrayList<ApiClientAccountWatchlistDTO> excludes = new CopyOnWriteArrayList<ApiClientAccountWatchlistDTO>();
  /**
   * Kept non-null because setWatchLists swaps null for an empty array and show iterates it
   * directly.
   */
  private ApiClientAccountWatchlistDTO[] allWatchlists = new ApiClientAccountWatchlistDTO[0];

  /**
   * Lazily created parent used only to measure row views in measureContentWidth.
   */
  private transient ViewGroup mMeasureParent;

  /**
   * Watchlist id to the row on screen, so applyWatchlists can update a checkmark in place while
   * the popup is visible.
   */
  private final HashMap<String, ActionItem> mPopupMenuItems = new HashMap<String, ActionItem>();

  private int mCurrentMarketId = NOT_SET;
  private static final int NOT_SET = -1;
  /**
   * False until the first setWatchLists call; until then show displays a single progress row at
   * half the maximum width.
   */
  private boolean isCalled;
  /**
   * True only between dismissNotForce and the end of the next show, so onDismiss keeps the market
   * id and any progress dialog during a rebuild.
   */
  private boolean isFinishedNotForce;

  public boolean isFinishedNotForce() {

    return isFinishedNotForce;
  }

  public WatchlistPopupManager(Context context) {

    mContext = context;
    mPopup = new ListPopupWindow(context, null, R.attr.popupMenuStyle);
    mPopup.setModal(true);
    mAdapter = new CheckableAdapter(context);

    final Resources res = context.getResources();
    // The larger of half the screen width and the preference dialog width, e.g. a 1080px wide
    // screen gives 540px unless the dimension is larger.
    mPopupMaxWidth = Math.max(res.getDisplayMetrics().widthPixels / 2,
        res.getDimensionPixelSize(R.dimen.abc_config_prefDialogWidth));
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    final ActionItem item = (ActionItem) parent.getItemAtPosition(position);
    // The row key is the watchlist id; excludes are checked first, and a watchlist sits in at most
    // one list after a given applyWatchlists pass.
    ApiClientAccountWatchlistDTO watch = getWatchlistById(excludes, item.getKey());
    if (watch != null) {
      // The pending id is set before the request so a later applyWatchlists pass can recognise the
      // finished change; clearing the lists afterwards makes a second click before that refresh
      // match neither list and do nothing.
      mRemoveAwaitWatchlist = watch.getWatchlistId();
      showProgressDialog();
      Controller.getInstance().removeFromWatchList(watch, mCurrentMarketId);
      clearWatchlists();
    } else {
      watch = getWatchlistById(includes, item.getKey());
      if (watch != null) {
        mInsertAwaitWatchlist = watch.getWatchlistId();
        showProgressDialog();
        AppAnalyzer.start(AppAnalyzer.KEY_ADD_MARKET_TO_WATCHLIST);
        Controller.getInstance().addToWatchList(watch, mCurrentMarketId);
        clearWatchlists();
      }
    }
  }

  @Override
  public void onDismiss() {

    // Skipped when the dismissal came from dismissNotForce, so update can reopen the same market
    // and a pending progress dialog stays up.
    if (!isFinishedNotForce) {
      mCurrentMarketId = NOT_SET;
      dismissProgressDialog();
    }
  }

  public ActionItem addItem(String title, String key) {

    final ActionItem item = new ActionItem(this, title, key);
    mAdapter.add(item);
    return item;
  }

  public void setWatchLists(ApiClientAccountWatchlistDTO[] watchlists) {

    allWatchlists = watchlists != null ? watchlists : new ApiClientAccountWatchlistDTO[0];
    // The first call only drops the progress row and rebuilds the popup if it is open; later calls
    // re-sort the lists, passing the raw argument, so null just empties them.
    if (!isCalled) {
      isCalled = true;
      mAdapter.setShowProgress(false);
      update();
    } else {
      applyWatchlists(watchlists, mCurrentMarketId);
    }
  }

  private void applyWatchlists(ApiClientAccountWatchlistDTO[] watchlists, int marketId) {

    clearWatchlists();
    // An empty array or an unset market id (NOT_SET is -1) leaves both lists empty, so no click
    // will match.
    if (watchlists == null || watchlists.length == 0) {
      return;
    }
    if (marketId < 0) {
      return;
    }
    int len = watchlists.length;
    for (int i = 0; i < len; i++) {
      final ApiClientAccountWatchlistDTO watchlist = watchlists[i];
      final boolean hasMarketInWatchlist = Common.hasMarketInWatchlist(marketId, watchlist);
      boolean isChecked;
      if (hasMarketInWatchlist) {
        excludes.add(watchlist);
        isChecked = true;
        // A pending add is complete once this watchlist now holds the market; this also stops the
        // analytics timer started in onItemClick.
        if (mInsertAwaitWatchlist != null && mInsertAwaitWatchlist.equals(watchlist.getWatchlistId())) {
          mInsertAwaitWatchlist = null;
          AppAnalyzer.stop(AppAnalyzer.KEY_ADD_MARKET_TO_WATCHLIST);
          dismissProgressDialog();
        }
      } else {
        includes.add(watchlist);
        isChecked = false;
        // Likewise a pending remove is complete once the watchlist no longer holds the market.
        if (mRemoveAwaitWatchlist != null && mRemoveAwaitWatchlist.equals(watchlist.getWatchlistId())) {
          mRemoveAwaitWatchlist = null;
          dismissProgressDialog();
        }
      }
      // Rows are only updated while the popup is visible; show sets the checks itself from
      // excludes after calling this.
      if (mPopup.isShowing()) {
        final ActionItem item = mPopupMenuItems.get(watchlist.getWatchlistId());
        if (item != null) {
          item.setChecked(isChecked);
        }
      }
    }
  }

  /**
   * True if any stored watchlist holds the market, independent of the popup; false for no
   * watchlists or a negative id.
   */
  public boolean isAddedToWatchlists(int marketId) {

    if (allWatchlists == null || allWatchlists.length == 0) {
      return false;
    }
    if (marketId < 0) {
      return false;
    }
    final ApiClientAccountWatchlistDTO[] watchlists = allWatchlists;
    for (ApiClientAccountWatchlistDTO watchlist : watchlists) {
      final boolean hasMarketInWatchlist = Common.hasMarketInWatchlist(marketId, watchlist);
      if (hasMarketInWatchlist) {
        return true;
      }
    }
    return false;
  }

  public void clearWatchlists() {

    includes.clear();
    excludes.clear();
  }

  /**
   * Reopens only for the market shown last; after a real dismiss mCurrentMarketId is NOT_SET, so
   * other ids do nothing.
   */
  public void showIfMatch(View pMarketView, int marketId) {

    if (marketId == mCurrentMarketId) {
      show(pMarketView, marketId);
    }
  }

  public void show(View pMarketView, int marketId) {

    // When called from update the popup is already closed, so isFinishedNotForce stays true until
    // the end of this method.
    if (mPopup != null) {
      dismiss();
    }

    mPopupMenuItems.clear();
    mAdapter.clear();

    // Sorts the watchlists for the new market before the rows are built; the popup is closed here,
    // so no rows are touched in place.
    applyWatchlists(allWatchlists, marketId);

    // One row per watchlist, checked when the watchlist already holds the market, and registered
    // by id for later in-place updates.
    for (ApiClientAccountWatchlistDTO watchlist : allWatchlists) {
      ActionItem addItem = addItem(watchlist.getWatchlistDescription(), watchlist.getWatchlistId());
      addItem.setChecked(excludes.contains(watchlist));
      mPopupMenuItems.put(watchlist.getWatchlistId(), addItem);
    }

    // Before the first data arrives getCount reports a single progress row regardless of the items
    // added.
    if (!isCalled) {
      mAdapter.setShowProgress(true);
    }

    // With no rows nothing is shown and mCurrentMarketId and the anchor keep their old values.
    if (mAdapter.getCount() == 0) {
      isFinishedNotForce = false;
      return;
    }

    final Rect bounds = new Rect();
    pMarketView.getGlobalVisibleRect(bounds);
    // An anchor at the left screen edge shifts the popup 4dp right, e.g. 8px at a density of 2.0.
    if (bounds.left == 0) {
      final int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources()
          .getDisplayMetrics());
      mPopup.setHorizontalOffset(i);
    } else {
      mPopup.setHorizontalOffset(0);
    }
    mCurrentAnchor = pMarketView;
    mCurrentMarketId = marketId;
    mPopup.setAdapter(mAdapter);
    mPopup.setAnchorView(pMarketView);
    mPopup.setOnDismissListener(this);
    mPopup.setOnItemClickListener(this);
    // Before data arrives the spinner row gets half the maximum width; afterwards the widest
    // measured row, capped at the maximum.
    mPopup.setContentWidth(!isCalled ? mPopupMaxWidth / 2 : measureContentWidth());
    try {
      mPopup.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reset after showing so the next dismissal counts as a real close unless dismissNotForce sets
    // it again.
    isFinishedNotForce = false;
  }

  private void update() {

    // Rebuilds only while a popup is open for a known market and anchor; dismissNotForce keeps
    // onDismiss from clearing the market id before show reuses it.
    if (mPopup.isShowing() && mCurrentMarketId != NOT_SET && mCurrentAnchor != null) {
      dismissNotForce();
      show(mCurrentAnchor, mCurrentMarketId);
    }
  }

  public void dismiss() {

    if (mPopup.isShowing()) {
      mPopup.dismiss();
      isFinishedNotForce = false;
    }
  }

  public void dismissNotForce() {

    if (mPopup.isShowing()) {
      isFinishedNotForce = true;
      mPopup.dismiss();
    }
  }

  private void invalidate() {

    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
    }
  }

  /**
   * One watchlist row; setChecked refreshes the adapter only when the state changes, so repeated
   * passes with the same membership cause no redraw.
   */
  private class ActionItem {

    private final WatchlistPopupManager mWrapper;
    private final String mTitle;
    private final String mKey;
    private boolean isChecked;

    ActionItem(WatchlistPopupManager wrapper, String title, String key) {

      mWrapper = wrapper;
      mTitle = title;
      mKey = key;
    }

    public String getKey() {

      return mKey;
    }

    public void setChecked(boolean isChecked) {

      if (isChecked != this.isChecked) {
        this.isChecked = isChecked;
        mWrapper.invalidate();
      }
    }
  }

  private class CheckableAdapter extends BaseAdapter {

    private final static int TYPE_PROGRESS = 0, TYPE_ITEM = 1, TYPE_TITLE = 2;

    private final ArrayList<ActionItem> mItems = new ArrayList<WatchlistPopupManager.ActionItem>();
    private final LayoutInflater mInflater;

    CheckableAdapter(Context context) {

      mInflater = LayoutInflater.from(context);
    }

    public void add(ActionItem item) {

      mItems.add(item);
    }

    public void clear() {

      mItems.clear();
      this.notifyDataSetChanged();
    }

    private boolean isShowProgress;

    void setShowProgress(boolean show) {

      isShowProgress = show;
    }

    boolean isShowProgress() {

      return isShowProgress;
    }

    /**
     * The progress row stands alone; otherwise a title row precedes the items, e.g. 3 watchlists
     * give 4 rows, and none give 0 rather than a lone title.
     */
    @Override
    public int getCount() {

      if (isShowProgress()) {
        return 1;
      }

      int c = mItems != null ? mItems.size() : 0;

      // one extra row for the title
      return c > 0 ? c + 1 : c;
    }

    @Override
    public ActionItem getItem(int position) {

      // Shifts by one for the title row, so position 0 yields null, which the title and progress
      // holders ignore.
      final int pos = position - 1;
      return mItems == null || pos < 0 || pos >= mItems.size() ? null : mItems.get(pos);
    }

    @Override
    public long getItemId(int position) {

      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      final int type = getItemViewType(position);
      // A recycled view is reused only if its tag holds a holder of the same type; views without a
      // tag, such as the progress bar, get a fresh view on every call.
      ItemTypeHolder holder = convertView != null
          ? (ItemTypeHolder) convertView.getTag()
          : null;
      if (holder == null || holder.ItemType != type) {
        if (type == TYPE_PROGRESS) {
          convertView = new ProgressBar(mContext);
          holder = new ItemTypeHolder(type);
        } else if (type == TYPE_TITLE) {
          convertView = mInflater.inflate(R.layout.menu_item_title, null, false);
          holder = new TitleHolder(convertView, type);
        } else {
          convertView = mInflater.inflate(R.layout.menu_item_checkbox, null, false);
          holder = new Holder(convertView, type);
        }
      }
      holder.apply(getItem(position));

      return convertView;
    }

    class ItemTypeHolder {

      final int ItemType;

      ItemTypeHolder(int type) {

        ItemType = type;
      }

      void apply(ActionItem item) {

      }
    }

    class Holder extends ItemTypeHolder {

      final CheckBox Box;

      Holder(View convertView, int type) {

        super(type);
        Box = (CheckBox) convertView.findViewById(R.id.checkbox);

        convertView.setTag(this);

      }

      @Override
      void apply(ActionItem item) {

        Box.setText(item.mTitle);
        Box.setChecked(item.isChecked);
      }

    }

    class TitleHolder extends ItemTypeHolder {

      final TextView Title;

      TitleHolder(View convertView, int type) {

        super(type);
        Title = (TextView) convertView.findViewById(R.id.title);
      }

      @Override
      void apply(ActionItem item) {

        Title.setText(R.string.select_watchlist);
      }

    }

    @Override
    public int getItemViewType(int position) {

      // Position 0 is the progress row while loading, else the title; every later position is a
      // checkbox row.
      return isShowProgress && position == 0 ? TYPE_PROGRESS : position == 0 ? TYPE_TITLE : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {

      return 3;
    }

    @Override
    public boolean isEnabled(int position) {

      // Only checkbox rows are clickable, so onItemClick always receives a real row.
      return getItemViewType(position) == TYPE_ITEM;
    }
  }

  private void showProgressDialog() {

    // At most one dialog at a time; it cannot be cancelled by the user and closes through
    // applyWatchlists or a real popup dismissal.
    if (mProgressDialog == null) {
      mProgressDialog = new CheckableProgressDialog(mContext);
      mProgressDialog.setMessage(mContext.getString(R.string.please_wait));
      mProgressDialog.setCancelable(false);
      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mProgressDialog.show();
    }
  }

  private void dismissProgressDialog() {

    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }
  }

  /**
   * Linear search by watchlist id, returning null when no entry matches.
   */
  private ApiClientAccountWatchlistDTO getWatchlistById(List<ApiClientAccountWatchlistDTO> list, String key) {

    for (int i = 0, size = list.size(); i < size; ++i) {
      final ApiClientAccountWatchlistDTO watch = list.get(i);
      if (watch.getWatchlistId().equals(key)) {
        return watch;
      }
    }
    return null;
  }

  /**
   * Measures every row unconstrained and returns the widest, stopping early at the cap, e.g. rows
   * of 300 and 450px with a 540px cap give 450, while a 600px row gives 540.
   */
  private int measureContentWidth() {

    final CheckableAdapter adapter = mAdapter;
    int width = 0;
    View itemView = null;
    int itemType = 0;

    final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    final int count = adapter.getCount();
    for (int i = 0; i < count; i++) {
      final int positionType = adapter.getItemViewType(i);
      // A type change drops the reused view so getView never receives a row view of another type.
      if (positionType != itemType) {
        itemType = positionType;
        itemView = null;
      }
      if (mMeasureParent == null) {
        mMeasureParent = new FrameLayout(mContext);
      }
      itemView = adapter.getView(i, itemView, mMeasureParent);
      itemView.measure(widthMeasureSpec, heightMeasureSpec);
      final int itemWidth = itemView.getMeasuredWidth();
      if (itemWidth >= mPopupMaxWidth) {
        return mPopupMaxWidth;
      } else if (itemWidth > width) {
        width = itemWidth;
      }
    }
    return width;
  }
}
