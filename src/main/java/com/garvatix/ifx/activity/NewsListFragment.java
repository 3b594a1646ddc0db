/*
 * Shows a list of news headlines for one market inside a fragment, with pull-to-refresh and a
 * periodic reload. The request comes from a lazily built helper based on the market info passed in
 * the arguments. Requests go through the shared controller, and results come back through the
 * news-list listener methods. For that reason the listener is registered and the repeating timer
 * started in onResume, and both are torn down in onPause. Before login the fragment makes no
 * request and turns the empty view into a login prompt.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.INewsHelper;
import com.garvatix.ifx.adapter.NewsAdapter;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.view.TextViewEx;

import java.util.Timer;
import java.util.TimerTask;

public class NewsListFragment extends Fragment implements NewsListListener, SwipeRefreshLayout.OnRefreshListener, NewsAdapter.OnListItemClickListener {
	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getSimpleName();
	
	private final static String PARAM_INFO = "PARAM_INFO";
	private final static String MODE_TYPE = "MODE_TYPE";
	
	private static final String ARGUMENT_KEY_INFO = "info";
	private static final String ARGUMENT_KEY_MODE = "mode";

	private ApiMarketInformationDTO marketInfo;
	private AbsListView mList;
	private  View loadingIndicator;
	
    private Timer updateTimer = null;
    /**
     * Reload period in milliseconds; it defaults to one minute and is replaced in onCreate when
     * the controller gives a positive period.
     */
    private long NEWS_UPDATE_INTERVAL = 60 * 1000;
    
	private String mode;
	private INewsHelper helper;
    
	private NewsAdapter adapter;
	
    private SwipeRefreshLayout mSwipeRefreshLayout;
    
	
    /**
     * Stores the mode and market info in the arguments so they come back when the system recreates
     * the fragment.
     */
    public static Fragment constructFragment(String modeType, ApiMarketInformationDTO sparkedMarketInfo) {
		NewsListFragment fragment = new NewsListFragment();
		Bundle arguments = new Bundle(1);
        arguments.putSerializable(PARAM_INFO, sparkedMarketInfo);
        arguments.putSerializable(MODE_TYPE, modeType);
        fragment.setArguments(arguments);
        
        return fragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		ActivityHelper.checkIfSessionAlive((ThemeLanguageAwareActivity) getActivity());
        mode = (String) getArguments().getSerializable(MODE_TYPE);
        marketInfo = (ApiMarketInformationDTO) getArguments().getSerializable(PARAM_INFO);

        // A missing mode falls back to region; a mode other than market or region is only logged,
        // not rejected.
        if(mode == null) {
        	mode = "region";
        }
        
    	if ((!"market".contentEquals(mode) && !"region".contentEquals(mode))) {
    		Log.e(TAG, "Illegal mode " + mode);
    	}
    	
        // The controller's period is treated as minutes, so 5 becomes 5 * 60 * 1000 = 300000 ms;
        // zero or a negative value keeps the one-minute default.
        int updateInterval = getController().getNewsRefreshPeriod();
        if(updateInterval>0)
        	NEWS_UPDATE_INTERVAL = updateInterval * 60 * 1000;
    }
	/**
	 * Shows either the list or the full-screen indicator, never both; it does nothing until
	 * onCreateView has found both views.
	 */
	public void setLoadingIndicatorVisible(boolean isVisible){
		if (loadingIndicator != null && mList != null){
			mList.setVisibility(isVisible?View.GONE:View.VISIBLE);
			loadingIndicator.setVisibility(isVisible?View.VISIBLE:View.GONE);
		}
	}
    @Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container,
  			Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.screen_news_list_pure, null);
        // Saved state, when present, overrides the mode and market info read from the arguments in
        // onCreate.
        loadState(savedInstanceState);
        mList = (AbsListView) root.findViewById(android.R.id.list);
        if (mList instanceof ListView) {
          ((ListView) mList).setItemsCanFocus(true);
        }
        
        loadingIndicator = root.findViewById(R.id.indicator);
		View emptyView = root.findViewById(android.R.id.empty);
        if(emptyView != null){
          // Before login no request is sent, so the indicator is hidden and tapping the empty
          // label opens the login prompt.
          if (getController().isPreloginMode()){
            TextView emptyLabel = (TextView)emptyView.findViewById(R.id.emptyLabel);
            emptyLabel.setText(R.string.login_prompt_market_news);
            emptyLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  ActivityHelper.showLoginPrompt((ThemeLanguageAwareActivity)getActivity());
                }
              });
            loadingIndicator.setVisibility(View.GONE);
          }
          mList.setEmptyView(emptyView);
        }
        
        adapter = new NewsAdapter(getActivity());
        adapter.setItemClickListener(this);

        setListAdapter(adapter);
        
        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // A failure while setting the spinner colours is logged, and the layout keeps its default
        // colours.
        try{
        	mSwipeRefreshLayout.setColorSchemeColors(Color.GRAY,Color.RED,Color.GREEN,Color.BLUE);
        }catch(Throwable t) {
        	Log.e(TAG,"Can't set ColorSchemeColors",t);
        		
        }
        
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				NewsAdapter adapter = NewsListFragment.this.adapter;
				if (adapter != null && adapter.getCount() > 0 && mSwipeRefreshLayout != null) {
					// Swipe-to-refresh is allowed only when the list sits at its very top: first
					// item 0 with its top at 0 enables it, while a top of -20 (partly scrolled)
					// disables it.
					int totop = mList.getChildCount() == 0 ? 0 : mList
							.getChildAt(0).getTop();
					mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0
							&& totop >= 0);
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});

        TextViewEx listHeader = (TextViewEx) root.findViewById(R.id.listHeader);
        // The header block is shown only after login and when the helper gives a non-empty header.
        String newsHeader = getHelper().getNewsHeader();

        if(!TextUtils.isEmpty(newsHeader) && !getController().isPreloginMode()) {
        	root.findViewById(R.id.tableContainer).setVisibility(View.VISIBLE);
        	listHeader.setText(newsHeader);
        }
        else{
        	root.findViewById(R.id.tableContainer).setVisibility(View.GONE);
        }
        
        return root;
    }
    
    public void setListAdapter(ListAdapter listAdapter) {
		synchronized (this) {
			mList.setAdapter(listAdapter);

		}

    }

    
    /**
     * Restores what onSaveInstanceState wrote; with a null bundle the values from onCreate stay.
     */
    public void loadState(Bundle savedState){
    	if(savedState != null) {
           marketInfo = (ApiMarketInformationDTO)savedState.getSerializable(ARGUMENT_KEY_INFO);
           mode = (String)savedState.getSerializable(ARGUMENT_KEY_MODE);
        } 
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // Each resume creates a new timer; onPause cancels it, so at most one timer is running
        // while the fragment is visible.
        if (!getController().isPreloginMode()) {
          setLoadingIndicatorVisible(true);
          updateTimer = new Timer("NewsUpdate Timer");
          updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
              // The timer thread checks login again so a logout after resume stops the periodic
              // requests.
              if (getController().isPreloginMode()) return;
              getController().requestNewsList(getHelper().getNewsRequest());
            }
          }, NEWS_UPDATE_INTERVAL, NEWS_UPDATE_INTERVAL);
        }
        
        getController().setCurrActionState((byte) 16);
        
        // Registers for results before the first request so the response reaches updateNewsList.
        Controller.getInstance().addNewsListListener(this);
        requestNews(false);
        NewsAdapter adapter = (NewsAdapter)mList.getAdapter(); 
        // Rebinds rows that are already loaded, so stale rows are redrawn at once rather than
        // after the next response.
        if(adapter != null && adapter.getCount()>0) {
          updateTimeDateFields();
        }
    }

    /**
     * A manual refresh shows only the swipe spinner and keeps the list visible; other loads hide
     * the list behind the full-screen indicator.
     */
    private void requestNews(boolean isRefresh) {
      if (Controller.getInstance().isPreloginMode()) {
        return;
      }
      setLoadingIndicatorVisible(!isRefresh);
      mSwipeRefreshLayout.setRefreshing(isRefresh);
      Controller.getInstance().requestNewsList(getHelper().getNewsRequest());
    }

    @Override
    public void onPause() {
    	super.onPause();
        stopUpdateTimer();
        // Unregistering here stops responses that arrive after pause from touching this fragment's
        // views.
        Controller.getInstance().removeNewsListListener(this);
    }
    
    /**
     * Forces the adapter to rebind every visible row.
     */
    protected void updateTimeDateFields(){
      adapter.notifyDataSetChanged();
    }
    
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        outState.putSerializable(ARGUMENT_KEY_INFO, marketInfo);
        outState.putSerializable(ARGUMENT_KEY_MODE,  mode);
    }
    
    public void handleException(ApiException e, byte state) {
        // do nothing
    }

    @Override
    public void onRefresh() {
    	requestNews(true);
    }
    
	@Override
	public void updateNewsList(NewsDTO[] info) {
        NewsAdapter adapter = (NewsAdapter)mList.getAdapter(); 
        adapter.clear();
        for(NewsDTO each:info) {
        	adapter.add(each);
        }
        adapter.notifyDataSetChanged();
      setLoadingIndicatorVisible(false);
      mSwipeRefreshLayout.setRefreshing(false);
        AppAnalyzer.stop(AppAnalyzer.KEY_NEWS_LOAD);
	}
	
	
	@Override
	public Handler getHandler() {
		// Returns null while the fragment is detached from its activity.
		if (getActivity() != null) {
			return ((ThemeLanguageAwareActivity) getActivity()).getHandler();
		}
		return null;
	}
    @Override
	public void logIn(int orderId, String accountCurrencyCode) {
		// do nothing			
	}


	@Override
	public void onError(Throwable ex) {
		// do nothing		
	}
	
	@Override
	public void onListItemClick(AbsListView parent, View view, int position,
			long id) {

		// Passes the tapped index together with a copy of every loaded item, so the browser screen
		// can start at that item and move between all of them.
		Intent intent = new Intent(getActivity(), NewsBrowserActivity.class);
		intent.putExtra("com.garvatix.ifx.intent_extra.news_item_selected_id", position);
		NewsDTO[] result = new NewsDTO[adapter.getCount()];
		for (int i = 0; i < adapter.getCount(); i++) {
			result[i] = adapter.getItem(i);
		}
		intent.putExtra("com.garvatix.ifx.intent_extra.news_items_id", result);

		intent.putExtra("modeType", mode);
		startActivity(intent);
	}
    protected void stopUpdateTimer() {
		// Clears the field before cancelling, so a later call sees null and does nothing; purge
		// drops the cancelled task from the timer's queue.
		Timer tmp = updateTimer;
		updateTimer = null;
		if (tmp != null) {
			tmp.cancel();
			tmp.purge();
		}
	}

    @Override
    public int getSelectedPosition() {
        // The list keeps no selection, so it always reports -1.
        return -1;
    }

    /**
     * Builds the news request and header for one market from the values captured when the helper
     * is created.
     */
    private class MarketNewsHelperImpl implements INewsHelper{
		private final int marketId;
		private final String marketName;
		private final String underlyingRicCode;
		private final String newsUnderlayingOverrideType;
		private final String newsUnderlayingOverrideCode;

		MarketNewsHelperImpl(int marketId,
				String marketName, String underlyingRicCode, String newsUnderlayingOverrideType, String newsUnderlayingOverrideCode) {
			this.marketId = marketId;
			this.marketName = marketName;
			this.underlyingRicCode = underlyingRicCode;
			this.newsUnderlayingOverrideType = newsUnderlayingOverrideType;
			this.newsUnderlayingOverrideCode = newsUnderlayingOverrideCode;
		}

		@Override
		public String getNewsHeader() {
			// Puts the market name in quotes before the localized header text, e.g. "\"Gold\" "
			// followed by the resource string.
			return "\"" + getMarketName() + "\" " + getResources().getString(R.string.news_market_header);
		}
		
		@Override
		public ListNewsHeadlinesRequestDTO getNewsRequest() {
			ListNewsHeadlinesRequestDTO newsRequest = new ListNewsHeadlinesRequestDTO();
			newsRequest.setMarketId(getMarketId());
			newsRequest.setRicCode(underlyingRicCode);
			newsRequest.setNewsUnderlayingOverrideType(newsUnderlayingOverrideType);
			newsRequest.setNewsUnderlayingOverrideCode(newsUnderlayingOverrideCode);			
			return newsRequest;
		}
		
		public int getMarketId() {
			return marketId;
		}

		public String getMarketName() {
			return marketName;
		}

	}
	@Override
	public AbsListView getListView() {
		return mList;
	}
	
	/**
	 * Builds the helper once and caches it; only market mode builds one, and any other mode is
	 * logged.
	 */
	private INewsHelper getHelper() {
		if(this.helper != null) return this.helper;
		if ("market".contentEquals(mode)) {
			int marketId = this.marketInfo.getMarketId();
			// A market id of -1 is logged, but the helper is still built with it.
			if(marketId == -1) {
				Log.e(TAG, "Impossible to start activity without marketId");
			}

			String marketName = this.marketInfo.getName();
			String underlyingRicCode = this.marketInfo.getUnderlyingRicCode();
			String newsUnderlyingOverrideType = marketInfo.getNewsUnderlyingOverrideType();
			String newsUnderlyingOverrideCode = marketInfo.getNewsUnderlyingOverrideCode();			
			helper =  new MarketNewsHelperImpl(marketId, marketName, underlyingRicCode, newsUnderlyingOverrideType, newsUnderlyingOverrideCode);
		}else{
			Log.e(TAG, "Illegal mode, only constant MODE_... from " + TAG  + " allowed");
		}
		
		return helper;
	}

  @Override
  public void showLatencyWarning() {
    //do nothing
  }

	public CommonController getController() {
		return Controller.getInstance();
	}

}
