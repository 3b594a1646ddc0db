/*
 * Base activity for screens built around an AbsListView with id android.R.id.list. It connects an
 * optional empty view, a loading indicator and item clicks to hooks that subclasses can override.
 * A subclass sets content that contains these views, calls buildLayout to find them, then supplies
 * data through setListAdapter. Clicks go to onListItemClick, which does nothing unless overridden.
 * When displayNotLoggedIn is overridden to return true and the app is in prelogin mode, the empty
 * view's label becomes a tappable login prompt.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.controller.Controller;

/**
 * Theme and language aware list activity.
 */
public abstract class ThemeLanguageAwareListActivity<AdapterType extends ListAdapter>
  extends ThemeLanguageAwareActivity
  implements ListSelectionHelper.IListSelectionHelperProvider
{
  private View               loadingIndicator;
  protected AbsListView      mList;
  protected AdapterType      mAdapter;
  /**
   * False until buildLayout has run once. On any later call it makes buildLayout reattach the
   * current adapter to the list it has just found.
   */
  private boolean            mFinishedStart = false;

  /**
   * Posted from buildLayout, so the list reports itself as a focusable view only after the current
   * message on the handler's queue, not in the middle of setup.
   */
  private final Runnable mRequestFocus = new Runnable()
  {
    public void run()
    {
      mList.focusableViewAvailable(mList);
    }
  };

  private final AdapterView.OnItemClickListener mOnClickListener =
    new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id)
      {
        // Clicks reach onListItemClick for any AbsListView under android.R.id.list.
        onListItemClick((AbsListView) parent, v, position, id);
      }
    };

  /*
      Sets up the loading indicator, the empty view and the list.
   */
  protected void buildLayout(Bundle savedInstanceState)
  {
    View emptyView = findViewById(android.R.id.empty);

    loadingIndicator = findViewById(R.id.indicator);

    // Any AbsListView subclass fits here, such as a ListView or GridView. A layout without this id
    // fails at once with a RuntimeException.
    mList = (AbsListView) findViewById(android.R.id.list);
    if (mList == null)
    {
      throw new RuntimeException(
        "Your content must have a ListView whose id attribute is " +
          "'android.R.id.list'");
    }
    if (emptyView != null) {
      //If this is a prelogin activity, then offer a prompt if displayNotLoggedIn is true
      if (displayNotLoggedIn() && Controller.getInstance().isPreloginMode()) {

        TextView emptyLabel = (TextView) emptyView.findViewById(R.id.emptyLabel);
        emptyLabel.setText(R.string.login_prompt_trading_activity);

        emptyLabel.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            ActivityHelper.showLoginPrompt(ThemeLanguageAwareListActivity.this);
          }
        });
      }
      mList.setEmptyView(emptyView);
    }
    mList.setOnItemClickListener(mOnClickListener);
    if (mFinishedStart)
    {
      setListAdapter(mAdapter);
    }

    handler.post(mRequestFocus);

    mFinishedStart = true;

  }

  /**
   * Must not run before buildLayout, because mList is dereferenced. The field and the list's
   * adapter are swapped together under the activity's lock.
   */
  public void setListAdapter(AdapterType adapter)
  {
    synchronized (this)
    {
      mAdapter = adapter;
      mList.setAdapter(adapter);
    }
  }

  public void onListItemClick(AbsListView l, View v, int position, long id)
  {

  }

  @Override
  public AbsListView getListView()
  {
    return mList;
  }

  public AdapterType getListAdapter()
  {
    return mAdapter;
  }

  public void setLoadingIndicatorVisible(boolean show)
  {
    // Shows either the list or the indicator, never both. Does nothing if the layout has no
    // R.id.indicator view or buildLayout has not run yet.
    if (loadingIndicator != null && mList != null)
    {
      mList.setVisibility(show ? View.GONE : View.VISIBLE);
      loadingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  public void setItemsCanFocus(boolean itemsCanFocus)
  {
    // Item focus can only be set on a ListView, so other AbsListView types ignore the request.
    if (mList instanceof ListView)
    {
      ((ListView) mList).setItemsCanFocus(itemsCanFocus);
    }
  }

  public boolean displayNotLoggedIn() {
    return false;
  }

  @Override
  public Context getContext()
  {
    return this;
  }
}
