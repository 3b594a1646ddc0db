/*
 * Fragment counterpart of the recycler base activity. onCreateView asks the subclass for a root
 * layout through buildLayout, then finds the RecyclerView with id android.R.id.list, the optional
 * empty view and the loading indicator. It then adds a divider decoration and installs the
 * adapter, a scroll listener and a touch listener. setListAdapter swaps adapters, moving the
 * footer, item click callbacks and a data observer to the new one. An optional action panel is
 * faded by checkActionPanelState from three flags set by the listeners and the observer. Unlike
 * the activity, the observer shows the list whenever an adapter is set, whatever its item count.
 */
package com.garvatix.ifx.activity;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.DividerItemDecoration;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.FVAnimationListener;

public abstract class ThemeLanguageAwareRecyclerFragment<DataType, AdapterType extends BaseRecyclerAdapter>
      extends Fragment
      implements BaseRecyclerAdapter.OnItemClickListener<DataType>,BaseRecyclerAdapter.OnItemLongClickListener<DataType>
{
  private View                    loadingIndicator;
  private RecyclerView            mList;
  /**
   * Outlives the fragment's view, so each onCreateView reattaches it to the newly inflated
   * RecyclerView.
   */
  private AdapterType             mAdapter;
  private View                    mFooterView;
  private View                    mActionPanelView;
  private ObjectAnimator          mActionSectionAnimator;
  /**
   * True while items remain past the last visible one. It is updated by the scroll listener and
   * picks the fade timings.
   */
  private boolean                 actionPanelEnabled       = true;
  /**
   * Set when a touch ends in a vertical fling faster than 1.1 list heights per second. Cleared by
   * a new touch, an idle scroll state and onResume.
   */
  private boolean                 actionPanelScrolling     = false;
  /**
   * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. While it is set, an idle scroll state
   * does not change the panel.
   */
  private boolean                 actionPanelTouched       = false;

  private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver()
  {
    @Override
    public void onChanged()
    {
      RecyclerView   list    = getListView();
      AdapterType adapter = getListAdapter();

      if (list != null)
      {
        // Visibility here depends only on whether an adapter is set. An adapter with zero items
        // keeps the list visible.
        list.setVisibility(adapter != null ? View.VISIBLE : View.GONE);
      }

      //Check the Action Panel
      checkActionPanelState();
    }
  };

  /**
   * @return The root layout for this Fragment
   */
  protected abstract View buildLayout( LayoutInflater inflater, Bundle savedInstanceState);

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    // The subclass inflates and returns the root layout. All later lookups search under this root,
    // not under the host activity.
    View rootLayout = buildLayout(inflater, savedInstanceState);

    View emptyView = rootLayout.findViewById(android.R.id.empty);
    loadingIndicator = rootLayout.findViewById(R.id.indicator);

    mList = (RecyclerView) rootLayout.findViewById(android.R.id.list);
    if (mList == null)
    {
      throw new RuntimeException( "Your content must have a ListView whose id attribute is 'android.R.id.list'");
    }
    mList.setLayoutManager(createLayoutManager());
    // Each new view gets its own divider decoration, which the activity version does not add.
    mList.addItemDecoration(new DividerItemDecoration(getContext(), 1));
    if (emptyView != null)
    {
      //If this is a prelogin activity, then offer a prompt if displayNotLoggedIn is true
      if (displayNotLoggedIn() && Controller.getInstance().isPreloginMode())
      {
        TextView emptyLabel = (TextView) emptyView.findViewById(R.id.emptyLabel);
        emptyLabel.setText(R.string.login_prompt_trading_activity);
        emptyLabel.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            // getBaseActivity casts the host, so this prompt requires the fragment to be attached
            // to a ThemeLanguageAwareActivity.
            ActivityHelper.showLoginPrompt( getBaseActivity());
          }
        });
      }

      if(mList instanceof IfxRecyclerView)
      {
        ((IfxRecyclerView)mList).setEmptyView(emptyView);
      }
    }

    // Reinstalls any adapter kept from an earlier view, moving its observer and footer to the new
    // list.
    setListAdapter(mAdapter);

    mList.setOnScrollListener(new RecyclerView.OnScrollListener()
    {

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState)
      {
        super.onScrollStateChanged(recyclerView, newState);
        if(mActionPanelView != null)
        {
          //Don't update if we're touched
          if(actionPanelTouched)
            return;

          switch(newState)
          {
            case RecyclerView.SCROLL_STATE_IDLE:
              actionPanelScrolling = false;
              checkActionPanelState();
              break;
          }
        }
      }

      @Override
      public void onScrolled(RecyclerView rv, int dx, int dy)
      {
        super.onScrolled(rv, dx, dy);

        //Only scroll actions if we have an action panel
        if( mActionPanelView != null)
        {

          LinearLayoutManager llm = (LinearLayoutManager) getListView().getLayoutManager();

          int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();
          int totalVisibleItems = llm.findLastVisibleItemPosition() - firstVisibleItemPosition;
          int totalVisible = firstVisibleItemPosition + totalVisibleItems;
          // totalVisible equals the last visible position. For example, first 2 and last 8 give 8,
          // so canScroll is 9 < item count, which is true only while items remain past the view.
          boolean canScroll = totalVisible + 1 < getListAdapter().getItemCount();

          //Update state if required
          if(canScroll != actionPanelEnabled)
          {
            actionPanelEnabled = canScroll;
            checkActionPanelState();
          }
        }
      }
    });

    mList.setOnTouchListener(new View.OnTouchListener()
    {
      private VelocityTracker   mVelocityTracker;

      @Override
      public boolean onTouch(View v, MotionEvent event)
      {

        if( mActionPanelView != null)
        {
          if (mVelocityTracker == null)
          {
            mVelocityTracker = VelocityTracker.obtain();
          }

          // Each event goes to the tracker so the release speed reflects the whole gesture. The
          // tracker is recycled at release so the next touch starts a new one.
          mVelocityTracker.addMovement(event);
          switch (event.getAction())
          {
            case MotionEvent.ACTION_DOWN:
            {
              actionPanelTouched = true;
              actionPanelScrolling = false;
              checkActionPanelState();
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
              mVelocityTracker.computeCurrentVelocity(1000,
                                                      ViewConfiguration.getMaximumFlingVelocity());
              actionPanelTouched   = false;
              // Pixels per second against the measured list height. With a list 800 px tall, a
              // release faster than 880 px/s counts as a fling.
              actionPanelScrolling = Math.abs(mVelocityTracker.getYVelocity()) > getListView().getMeasuredHeight() * 1.1f;

              mVelocityTracker.recycle();
              mVelocityTracker = null;
              checkActionPanelState();
            }
            break;
          }
        }
        // Returning false leaves the touch to the RecyclerView's own scrolling.
        return false;
      }
    });

    return rootLayout;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Drops a fling flag left over from before the pause. The panel updates at the next state
    // check.
    actionPanelScrolling = false;
  }

  public RecyclerView.LayoutManager createLayoutManager()
  {
    // An override must still return a LinearLayoutManager while an action panel is set, because
    // onScrolled casts to it.
    final LinearLayoutManager LLM = new LinearLayoutManager(getContext());
    LLM.setAutoMeasureEnabled(true);
    return LLM;
  }

  public void setListAdapter(AdapterType adapter)
  {
    synchronized (this)
    {
      if( mAdapter != null)
      {
        // Detaching the observer from the old adapter stops it from changing this list's
        // visibility.
        mAdapter.unregisterAdapterDataObserver(mObserver);
      }

      mAdapter = adapter;

      if( mAdapter != null)
      {
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);

        if( mFooterView != null)
        {
          mAdapter.addFooter(mFooterView);
        }

        mAdapter.registerAdapterDataObserver(mObserver);
      }

      // mList exists only after onCreateView, so calling this method earlier throws a
      // NullPointerException.
      mList.setAdapter(adapter);
    }
  }

  public void setActionPanelView(View actionSearchPanel)
  {
    mActionPanelView = actionSearchPanel;
  }

  public void setFooterView(View view)
  {
    if(mFooterView != null && mAdapter != null)
    {
      mAdapter.removeFooter(mFooterView);
    }

    mFooterView = view;
    if(mAdapter != null)
    {
      mAdapter.addFooter(mFooterView);
    }
  }

  public void removeCurrentFooter()
  {
    // Keeps mFooterView after removing it, so a later setListAdapter adds the same footer to the
    // new adapter.
    if(mFooterView != null && mAdapter != null)
    {
      mAdapter.removeFooter(mFooterView);
    }
  }

  public RecyclerView getListView()
  {
    return mList;
  }

  public AdapterType getListAdapter()
  {
    return mAdapter;
  }

  public void setLoadingIndicatorVisible(boolean show)
  {
    if (loadingIndicator != null && mList != null)
    {
      mList.setVisibility(show ? View.GONE : View.VISIBLE);
      loadingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  public boolean isLoadingIndicatorVisible()
  {
    return loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE;
  }

  //Check the action panel state, and fade it in or out as required
  private void checkActionPanelState()
  {
    if(mActionPanelView != null && getListView() != null)
    {

      // Fades in only when items remain, the last touch was a fling, no finger is down and the
      // list is visible; otherwise it fades out.
      if (!actionPanelEnabled    ||
          !actionPanelScrolling  ||
          actionPanelTouched     ||
          mList.getVisibility() != View.VISIBLE)
      {
        animateViewAlpha(mActionPanelView, true);
      }
      else{
        animateViewAlpha(mActionPanelView, false);
      }
    }
  }

  private void animateViewAlpha(View v, boolean boolTo)
  {
    if(mActionSectionAnimator != null)
    {
      mActionSectionAnimator.cancel();
    }

    // boolTo true means fade to alpha 0. A fade takes 75 ms when no items remain past the view.
    // Otherwise a fade out waits 225 ms and then lasts 225 ms, and a fade in lasts 150 ms.
    boolean applyDelay = boolTo && actionPanelEnabled;

    mActionSectionAnimator = ObjectAnimator
      .ofFloat(v, View.ALPHA, v.getAlpha(), boolTo ? 0f : 1.0f)
      .setDuration(!actionPanelEnabled ? 75 : (boolTo ? 225 : 150));

    mActionSectionAnimator.addListener(new FVAnimationListener(v, boolTo));

    if(applyDelay)
    {
      mActionSectionAnimator.setStartDelay(225);
    }
    mActionSectionAnimator.start();
  }

  /**
   * @return An instance of ThemeLanguageAwareActivity that this fragment is currently attached to
   */
  ThemeLanguageAwareActivity getBaseActivity(){
    // Throws ClassCastException if the host is another activity type, and returns null while the
    // fragment is detached.
    return (ThemeLanguageAwareActivity)getActivity();
  }

  /**
   * Delegates to {@link Controller#getInstance()}.
   * @return An instance of Controller to use for this fragment.
   */
  protected Controller getController()
  {
    return Controller.getInstance();
  }

  public boolean displayNotLoggedIn() {
    return false;
  }

  /**
   * Receives the current market information. Subclasses may override this method to make use of it.
   *
   * @param marketInformation An array of all current marketInformation
   */
  public void updateMarketInformation( ApiMarketInformationDTO[] marketInformation){
    //Default implementation, do nothing
  }

  @Override
  public boolean onItemLongClick(View view, DataType model, int position)
  {
    //Base implementation does nothing
    return false;
  }
}
