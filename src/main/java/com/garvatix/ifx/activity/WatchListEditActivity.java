/*
 * Lets the user view, create, rename and delete watch lists as tabbed pager pages, listening to
 * the controller for watch list updates while resumed. Create and rename run in child screens
 * whose results become controller requests; the controller then pushes a fresh array into
 * updateWatchlists, which copies it into watchlists, rebuilds the pager and moves to the new or
 * current list. While a page is dragged, incoming arrays are held in newWatchlists and applied
 * when setDraggingState(false) runs. The selectNewWatchlist, renameWatchlist and updateWatchlist
 * flags mark pending requests, keeping the progress dialog up and telling the base class not to
 * clear the queue on pause.
 */
package com.garvatix.ifx.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.StatePagerAdapter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WatchListEditActivity extends ThemeLanguageAwareActivity implements WatchlistsListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * create result from a rename result.
     */
    private static final int CREATE_WATCH_LIST_REQUEST_CODE = 1;
    private static final int RENAME_WATCH_LIST_REQUEST_CODE = 2;

    /**
     * Bundle key under which the current lists are saved and restored across recreation.
     */
    private static final String STATE_KEY_WATCHLISTS = "watchlists";

    /**
     * Working copy of the lists shown in the pager; null until the first load or restore, which
     * keeps create, delete and rename disabled.
     */
    private ArrayList<ApiClientAccountWatchlistDTO> watchlists;

    private ViewPager pager;

    private MenuItem addMenuItem, deleteMenuItem, renameMenuItem;

    private View indicator, empty;

    /**
     * Set after a create request so a later update selects the list whose name matches
     * newWatchListName; cleared on a match, on pause or on error.
     */
    private boolean selectNewWatchlist = false;
    private boolean renameWatchlist = false;
    private boolean updateWatchlist = false;
    private boolean wasException = false;
    private String newWatchListName;
    /**
     * True while a page is dragged; incoming lists are then parked in newWatchlists instead of
     * rebuilding the pager.
     */
    private boolean isDraggingState = false;
    /**
     * Starts true and is set again on pause, so the first update after resuming redraws the view
     * even when the lists are unchanged.
     */
    private boolean forceUpdate = true;

    private CheckableProgressDialog progressDialog;
    /**
     * Lists received during a drag, applied once dragging ends; null when nothing is pending.
     */
    private ApiClientAccountWatchlistDTO[] newWatchlists;
    private WatchlistEditPageAdapter adapter;
    /**
     * Last posted page move, kept so a newer move can remove it from the handler queue.
     */
    private Runnable moveTask;

    /**
     * Error held while paused and replayed by onResume through handlingException.
     */
    private byte errorType;
    private ApiException exception;

    public List<ApiClientAccountWatchlistDTO> getWatchlists() {
        return watchlists;
    }

    @Override
    public void updateWatchlists(ApiClientAccountWatchlistDTO[] watchlists) {
        // Outside a drag, pending flags are reset, the view is rebuilt only if the lists differ or
        // a forced refresh is due, and the spinner is closed; during a drag the array is only
        // stored for setDraggingState to replay.
        if (!isDraggingState) {
            this.newWatchlists = null;
            updateWatchlist = false;
            renameWatchlist = false;
            // A null array counts as an empty list, so an empty reply still clears the pager.
            final List<ApiClientAccountWatchlistDTO> newWatchlists = watchlists == null ? new ArrayList<ApiClientAccountWatchlistDTO>() : Arrays.asList(watchlists);
            if (!Common.isWatchlistEquals(this.watchlists, newWatchlists) || forceUpdate) {
                forceUpdate = false;
                updatingWatchlists(newWatchlists);
            }
            dissmissProgressDialog();
            newWatchListName = null;
        } else {
            this.newWatchlists = watchlists;
        }
        AppAnalyzer.stop(AppAnalyzer.KEY_EDIT_WATCH_LIST_LOAD);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getController().addWatchlistsListener(this);
        getController().setCurrActionState((byte) 5);
        // A failure that arrived while paused is shown now; otherwise a pending request keeps the
        // spinner up, and with nothing pending a fresh list is requested.
        if (wasException) {
            handlingException(exception, errorType);
        } else if (selectNewWatchlist || renameWatchlist || updateWatchlist) {
            showProgressDialog();
        } else {
            getController().requestWatchlists(false);
        }
        // Lists already held, e.g. restored from saved state, are redrawn at once without waiting
        // for the server; with none yet the menu actions stay disabled.
        if (watchlists == null) {
            ActivityHelper.enableMenuItem(false, addMenuItem, deleteMenuItem, renameMenuItem);
        } else {
            updatingWatchlists(watchlists);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getController().removeWatchlistsListener(this);
        // Forces a full redraw on the first update after resuming; the create and rename flags are
        // dropped here, while updateWatchlist is left as is.
        forceUpdate = true;
        selectNewWatchlist = false;
        renameWatchlist = false;
    }

    @Override
    protected boolean shouldClearQueueInOnPause() {
        // Answers false while a create, rename or refresh is still awaiting its reply.
        return !selectNewWatchlist && !renameWatchlist && !updateWatchlist;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == CREATE_WATCH_LIST_REQUEST_CODE) {
                // The name is kept in the field so updatingWatchlists can spot the created list;
                // the new list is placed after the highest display order.
                newWatchListName =
                        (String) data.getSerializableExtra("com.garvatix.ifx.intent_extra.watch_list_name");
                getController().requestCreateWatchlist(newWatchListName, getNewWatchlistOrder());
                selectNewWatchlist = true;
            } else if (requestCode == RENAME_WATCH_LIST_REQUEST_CODE) {
                String newWatchListName =
                        (String) data.getSerializableExtra("com.garvatix.ifx.intent_extra.watch_list_name");
                // The index extra in the result picks the list to rename, which also becomes
                // current so the view returns to it after the update.
                final int watchListIndex =
                        (Integer) data.getSerializableExtra("com.garvatix.ifx.intent_extra.watch_list_index");
                getController().requestRenameWatchlist(watchlists.get(watchListIndex), newWatchListName);
                getController().setCurrentWatchlist(watchlists.get(watchListIndex).getWatchlistId());

                renameWatchlist = true;
            }
        }
    }

    private int getNewWatchlistOrder() {
        // Returns one more than the largest display order, or 0 when there are no lists; e.g.
        // orders 0, 3, 1 give 4, so the new list sorts last.
        if (watchlists.size() == 0) {
            return 0;
        }
        int maxOrder = watchlists.get(0).getDisplayOrder();

        for (int i = 1; i < watchlists.size(); i++) {
            if (watchlists.get(i).getDisplayOrder() > maxOrder) {
                maxOrder = watchlists.get(i).getDisplayOrder();
            }
        }

        return maxOrder + 1;
    }

    private void fillScrollView() {
        // With no lists the empty label replaces the pager; otherwise a new adapter is built over
        // the current list each time, so a local removal shows at once.
        if (watchlists == null || watchlists.size() == 0) {
            empty.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            adapter = new WatchlistEditPageAdapter(getSupportFragmentManager(), watchlists);
            pager.setAdapter(adapter);
        }
    }

    private void moveToWatchlist(String currentWatchlistId) {
        // Finds the position of the id by case-insensitive match; an empty id or no match leaves
        // -1, which the index overload turns into the first page.
        int index = -1;
        if (!TextUtils.isEmpty(currentWatchlistId) && watchlists != null && watchlists.size() > 0) {
            for (int i = 0; i < watchlists.size(); i++) {
                if (currentWatchlistId.equalsIgnoreCase(watchlists.get(i).getWatchlistId())) {
                    index = i;
                    break;
                }
            }
        }
        moveToWatchlist(index);
    }

    private void moveToWatchlist(int index) {
        // A move ends any drag, which also applies lists held during it.
        setDraggingState(false);

        if (watchlists == null || watchlists.size() == 0) {
            // With no lists the controller's current watch list id is set to an empty string.
            getController().setCurrentWatchlist("");
        } else {
            // The index is clamped into range, e.g. 5 with three lists becomes 2 and -1 becomes 0.
            if (index >= watchlists.size()) {
                index = watchlists.size() - 1;
            }
            if (index < 0) {
                index = 0;
            }
            final int current = index;
            // The index is captured now, but watchlists is read when the posted task runs.
            // Only the latest move stays queued: two queued moves to different pages would each
            // re-post themselves through the tab listener and swap the page back and forth forever.
            handler.removeCallbacks(moveTask);
            handler.post(moveTask = new Runnable() {
                @Override
                public void run() {
                    // Only a different page is set, without animation; the chosen list then
                    // becomes current in the controller.
                    if (pager.getCurrentItem() != current) {
                        pager.setCurrentItem(current, false);
                    }
                    getController().setCurrentWatchlist(watchlists.get(current).getWatchlistId());
                }
            });
        }
    }

    private String[] getDescriptionsArray(List<ApiClientAccountWatchlistDTO> watchlists) {
        // Collects each list's description in order, giving an empty array for null or empty
        // input; the create and rename screens receive this array.
        String[] watchlistNames;
        if (watchlists == null || watchlists.size() == 0) {
            watchlistNames = new String[0];
        } else {
            int i = 0;
            watchlistNames = new String[watchlists.size()];
            for (; i < watchlists.size(); i++) {
                watchlistNames[i] = watchlists.get(i).getWatchlistDescription();
            }
        }

        return watchlistNames;
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_watch_list_edit);
        indicator = findViewById(R.id.indicator);
        empty = findViewById(R.id.emptyLabel);
        pager = (ViewPager) findViewById(R.id.watchListPager);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabLayout);
        // Tabs follow the pager's pages and titles; selecting a tab makes its list current through
        // moveToWatchlist.
        tabs.setupWithViewPager(pager);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                moveToWatchlist(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        setTitle(R.string.watchlists);
        enableAccountButton(false);
    }

    @Override
    protected void prepareOptionsMenu(android.view.Menu menuInfo) {
        super.prepareOptionsMenu(menuInfo);
        ActivityHelper.showMenuItem(R.id.menu_done, menuInfo, true);
        // The items are kept in fields so updatingWatchlists and onResume can toggle them later;
        // delete and rename need at least one list, create needs the lists to be loaded.
        addMenuItem = ActivityHelper.showMenuItem(R.id.menu_create_watchlist, menuInfo, true);
        deleteMenuItem = ActivityHelper.showMenuItem(R.id.menu_delete_watchlist, menuInfo, true);
        renameMenuItem = ActivityHelper.showMenuItem(R.id.menu_rename_watchlist, menuInfo, true);
        if (watchlists == null || watchlists.size() == 0) {
            ActivityHelper.enableMenuItem(false, deleteMenuItem, renameMenuItem);
        }
        if (watchlists == null) {
            ActivityHelper.enableMenuItem(false, addMenuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Done finishes without any checks; the other actions need a connection and loaded lists.
        if (item.getItemId() == R.id.menu_done) {
            finish();
            return true;
        }

        if (!getController().isConnected()) {
            this.flashConnectionState();
            return true;
        }

        if (watchlists == null) {
            return true;
        }

        if (item.getItemId() == R.id.menu_create_watchlist) {
            Intent i = new Intent(this, WatchListCreateActivity.class);
            // Existing descriptions go to the create screen along with the request.
            i.putExtra("com.garvatix.ifx.intent_extra.watch_list_descriptions", getDescriptionsArray(watchlists));
            startActivityForResult(i, CREATE_WATCH_LIST_REQUEST_CODE);
            overridePendingTransition(R.anim.slide_up, R.anim.stub);
            return true;
        } else if (item.getItemId() == R.id.menu_rename_watchlist) {
            if (watchlists != null && watchlists.size() > 0) {
                // The rename target is the visible page, and its index travels in the intent so
                // the result can name the same list.
                final int currentIndex = pager.getCurrentItem();
                final String descriptionsArray[] = getDescriptionsArray(watchlists);
                final String currentWatchListName = watchlists.get(currentIndex).getWatchlistDescription();

                Intent i = new Intent(this, WatchListRenameActivity.class);
                i.putExtra("com.garvatix.ifx.intent_extra.watch_list_index", currentIndex);
                i.putExtra("com.garvatix.ifx.intent_extra.watch_list_descriptions", descriptionsArray);
                i.putExtra("com.garvatix.ifx.intent_extra.watch_list_name", currentWatchListName);
                startActivityForResult(i, RENAME_WATCH_LIST_REQUEST_CODE);
                overridePendingTransition(R.anim.slide_up, R.anim.stub);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_delete_watchlist) {
            if (watchlists != null && watchlists.size() > 0) {
                // The last remaining list cannot be deleted; the user only sees a notice.
                if (watchlists.size() == 1) {
                    final View view = getLayoutInflater().inflate(R.layout.section_alert_dialog_ok, (ViewGroup) findViewById(R.id.dialogRoot));
                    new CustomAlertDialogBuilder(this).setTitle(R.string.last_watch_list)
                            .setMessage(R.string.sorry_you_cannot_remove_the_last_watch_list)
                            .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).setView(view)
                            .show();
                } else {
                    // Index and id are captured before the dialog so the confirm handler deletes
                    // the list shown when delete was chosen.
                    final int idx = pager.getCurrentItem();
                    final String descr = watchlists.get(idx).getWatchlistDescription();
                    final String id = watchlists.get(idx).getWatchlistId();
                    final View view = getLayoutInflater().inflate(R.layout.section_alert_dialog_two_buttons, (ViewGroup) findViewById(R.id.dialogRoot));
                    new CustomAlertDialogBuilder(this).setTitle(R.string.delete_watch_list)
                            .setMessage(ResourceUtils.format(this, R.string.are_you_sure_you_want_to_delete_the_watch_list_called_x, descr))
                            .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The list is removed locally and the pager rebuilt right
                                    // away, before the server reply arrives.
                                    watchlists.remove(idx);
                                    getController().requestDeleteWatchlist(id);
                                    fillScrollView();
                                }
                            }).setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).setView(view)
                            .show();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updatingWatchlists(List<ApiClientAccountWatchlistDTO> newWatchlists) {
        // Copies into a new ArrayList, so local removals do not touch the caller's list.
        watchlists = newWatchlists == null ? new ArrayList<ApiClientAccountWatchlistDTO>() : new ArrayList<>(newWatchlists);

        // Create is enabled once any list is known; delete and rename only when at least one
        // exists.
        ActivityHelper.enableMenuItem(true, addMenuItem);
        if (watchlists.size() > 0) {
            ActivityHelper.enableMenuItem(true, deleteMenuItem, renameMenuItem);
        }
        indicator.setVisibility(View.GONE);
        // During a drag the pager is left as is.
        if (!isDraggingState) {
            fillScrollView();
        }

        //Checking to see if we are adding a new watchlist. If so, we need to move to that watchlist.
        if (selectNewWatchlist && newWatchlists.size() > 0) {
            // The created list is expected last; it is selected only when its description equals
            // the requested name, otherwise the flag stays set for a later update.
            ApiClientAccountWatchlistDTO newestWatchlist = newWatchlists.get(newWatchlists.size() - 1);
            if (newestWatchlist.getWatchlistDescription().equals(this.newWatchListName)) {
                String newCurrentWatchlistId = newestWatchlist.getWatchlistId();
                getController().setCurrentWatchlist(newCurrentWatchlistId);
                moveToWatchlist(newCurrentWatchlistId);
                selectNewWatchlist = false;
            }
        }
        //Otherwise move to the current watchlist.
        else {
            moveToWatchlist(Controller.currentWatchlistCode);
        }
    }

    private void showProgressDialog() {
        // Created once and reused; not cancelable, so it stays until an update or error dismisses
        // it.
        if (progressDialog == null) {
            progressDialog = new CheckableProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getText(R.string.please_wait));
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dissmissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lists are saved as a Serializable, so they survive recreation without a new request.
        outState.putSerializable(STATE_KEY_WATCHLISTS, watchlists);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        watchlists = (ArrayList<ApiClientAccountWatchlistDTO>) savedInstanceState.getSerializable(STATE_KEY_WATCHLISTS);
    }

    @Override
    public void handleException(ApiException apiException, byte errorType) {
        // Errors arriving while paused are stored, so the error dialog is shown once the screen is
        // resumed.
        if (isPaused()) {
            wasException = true;
            this.exception = apiException;
            this.errorType = errorType;
        } else {
            handlingException(apiException, errorType);
        }
    }

    @Override
    public void onError(BaseRequest request, Throwable e) {
    }

    @Override
    public void showExceptionDialog(ApiException apiException, String message) {
        // The title depends on the error code: -1 gives the generic error title, any other code
        // the server error title; closing the dialog either way triggers a fresh list request.
        new CustomAlertDialogBuilder(this).setLayout(R.layout.section_alert_dialog_ok)
                .setTitle(apiException.getErrorCode() == -1 ? R.string.error : R.string.server_error)
                .setMessage(String.valueOf(message.trim()))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateWatchlist();
                    }
                }).setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWatchlist();
            }
        }).setCanceledOnTouchOutside(false).show();
    }

    private void handlingException(ApiException apiException, byte errorType) {
        // Clears the pending create and rename flags and the stored error, closes the spinner,
        // then defers to the base handler.
        renameWatchlist = false;
        selectNewWatchlist = false;
        wasException = false;
        this.dissmissProgressDialog();
        super.handleException(apiException, errorType);
    }

    private void updateWatchlist() {
        // Marks a refresh as pending so the spinner returns after a pause and the queue is kept,
        // then asks the controller for the lists.
        updateWatchlist = true;
        getController().requestWatchlists(false);
        showProgressDialog();
    }

    public int getCurrentWatchlistIndex() {
        return pager.getCurrentItem();
    }

    public void setDraggingState(boolean dragger) {
        // Starting a drag discards held lists; ending it replays the latest held array through
        // updateWatchlists.
        isDraggingState = dragger;
        if (isDraggingState) {
            newWatchlists = null;
        } else {
            if (newWatchlists != null) {
                updateWatchlists(newWatchlists);
            }
        }
    }

    /**
     * Pager adapter keyed by watch list id; fragments are cached per id behind soft references, so
     * they may be reclaimed and getItem then builds new ones.
     */
    private class WatchlistEditPageAdapter extends StatePagerAdapter {
        private final HashMap<String, SoftReference<WatchListEditFragment>> pageReferenceMap = new HashMap<>();
        private List<ApiClientAccountWatchlistDTO> watchlists = new ArrayList<>();

        public WatchlistEditPageAdapter(FragmentManager fm, List<ApiClientAccountWatchlistDTO> watchlists) {
            super(fm);
            updateWatchLists(watchlists);
        }

        public void updateWatchLists(List<ApiClientAccountWatchlistDTO> currWatchlists) {
            // A null input empties the adapter; otherwise the given list is held itself, not
            // copied, and each cached fragment still alive gets its list's new data unless a drag
            // is under way.
            if (currWatchlists == null) {
                watchlists.clear();
            } else {
                watchlists = currWatchlists;
            }

            for (ApiClientAccountWatchlistDTO watchlist : watchlists) {
                SoftReference<WatchListEditFragment> reference =
                        pageReferenceMap.get(watchlist.getWatchlistId());
                WatchListEditFragment fragment = null;
                if (reference != null) {
                    fragment = reference.get();
                }
                if (fragment != null && !isDraggingState) {
                    fragment.updateWatchlist(watchlist);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the cached fragment for this id if still reachable, else creates one for the
            // list and caches it.
            String key = watchlists.get(position).getWatchlistId();

            SoftReference<WatchListEditFragment> reference = pageReferenceMap.get(key);
            WatchListEditFragment fragment = null;
            if (reference != null) {
                fragment = reference.get();
            }

            if (fragment == null) {
                fragment = WatchListEditFragment.newInstance(WatchListEditActivity.this, watchlists.get(position));
                pageReferenceMap.put(key, new SoftReference<>(fragment));
            }

            return fragment;
        }

        @Override
        public Object getItemKey(int position) {
            // Keys each page by its list id rather than by position.
            return watchlists.get(position).getWatchlistId();
        }

        @Override
        public int getCount() {
            return watchlists.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title comes from the fragment, which getItem may create for this call.
            WatchListEditFragment fragment = (WatchListEditFragment) getItem(position);
            return fragment.getTitle();
        }
    }
}
