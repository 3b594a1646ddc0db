/*
 * Closes a batch of items one at a time and reports the outcome in a summary dialog. A subclass
 * fills `items`. `startProcessing` then marks the first UNDEFINE item as PROCESSING and passes it
 * to `processItem`. The subclass's result callbacks go through `processDoneOrder` or
 * `processErrorOrder`, which set DONE or ERROR, refresh both pager pages and post the next round
 * two seconds later on the pager. Listeners are registered in `onResume` and removed in `onPause`,
 * so callbacks only arrive while the dialog is resumed. When no item is left, or the user has
 * cancelled, the summary reports success only if every item counts as successful.
 */
package com.garvatix.ifx.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.SmartFragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public abstract class CloseAllDialog extends StyleDialogFragment 
		implements OrderStreamingListener, OrderResultListener, DmaOrderResultListener, MarketInformationListener {
	private static final String TAG = CloseAllDialog.class.getSimpleName();
	/**
	 * Delay in milliseconds between finishing one item and starting the next.
	 */
	private static final int DELAY_INTERVAL = 2000;
	
	/**
	 * Posted on the pager by `startProcessingDelayed`; `startProcessing` removes it first, so a
	 * pending post cannot start a second round.
	 */
	private final Runnable delayedRunnable = new Runnable() {
		@Override
		public void run() {
			startProcessing();
		}
	};
	
	private CloseAllPagerAdapter adapter;
	/**
	 * Market information keyed by market id, merged in by `updateMarketInformation` and used to
	 * fill item names.
	 */
	final SparseArray<ApiMarketInformationDTO> infos = new SparseArray<ApiMarketInformationDTO>();
	private ViewPager pager;
	private static final int LIST_POSITION = 0; 
	private static final int CHART_POSITION = 1;
	private View leftSlider;
	private View rightSlider;
	private View indicator;
	private TradeDialogBuilder tradeDialog;
	/**
	 * Once true, `startProcessing` starts no new item and goes straight to the summary.
	 */
	private boolean cancelled = false;
	
	/**
	 * Two pages, the list at 0 and the chart at 1. `getItemKey` returns the position itself, so
	 * `notifyInvalidateData` can look up registered pages by LIST_POSITION and CHART_POSITION.
	 */
	class CloseAllPagerAdapter extends SmartFragmentStatePagerAdapter {

		public CloseAllPagerAdapter(FragmentManager fm) {
			super(fm);
		}


		@Override
		public Object getItemKey(int position) {
			return (position);
		}


		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case LIST_POSITION:
					return CloseAllListFragment.createInstance();
				case CHART_POSITION:
					return CloseAllChartFragment.createInstance();
			}
			// Any position other than 0 or 1 is rejected, which matches `getCount` returning 2.
			throw new IndexOutOfBoundsException();
		}


		@Override
		public int getCount() {
			return 2;
		}
	}
	
	/**
	 * One entry to close. `status` holds a STATUS_ constant and moves from UNDEFINE to PROCESSING,
	 * then to DONE or ERROR; DONE becomes ARCHIVE on the next round.
	 */
	public static class CloseItem {
		public String dmaOrderId;
		public boolean isDmaOrder;
		public boolean isDmaMarket;
		public String name;
		public int id;
		public int status;
		public double relatedOrderQuantitySum;
		public int[] relatedOrderIds;
		public ApiOrderDTO item;
		public int marketId;
	}

	final SparseArray<CloseItem> items = new SparseArray<CloseItem>(); 
	/**
	 * Returns a new list without ARCHIVE items, sorted by ascending id, so items finished in
	 * earlier rounds drop out of the display; for example, ids 7 (ARCHIVE), 5 and 3 give [3, 5].
	 */
	public List<CloseItem> getCloseItems() {
		List<CloseItem> tmp = new ArrayList<CloseItem>(items.size());
		for (int i = 0; i < items.size(); i++) {
			CloseItem item = items.valueAt(i);
			if (item.status != STATUS_ARCHIVE) {
				tmp.add(item);
			}
		}
		Collections.sort(tmp, new Comparator<CloseItem>() {
			@Override
			public int compare(CloseItem lhs, CloseItem rhs) {
				return lhs.id - rhs.id;
			}
		});
		return tmp;
	}
	
	/**
	 * Counts every item, including archived and failed ones; the summary compares this with the
	 * success count.
	 */
	public int getCloseItemsTotalCount() {
		return items.size();
	}
	
	/**
	 * Counts both DONE and ARCHIVE, because `startProcessing` turns DONE into ARCHIVE before the
	 * summary is shown.
	 */
	public int getCloseItemsExecutedSuccessfulCount() {
		int result = 0;
		for (int i = 0; i < items.size(); i++) {
			CloseItem item = items.valueAt(i);
			if (item.status == STATUS_DONE || item.status == STATUS_ARCHIVE) {
				++result;
			}
		}
		return result;
	}


	abstract protected int getContentLayoutId();
	
	abstract protected void processItem(CloseItem item);
	
	/**
	 * The item awaiting a result. The done and error handlers act only when the order id matches
	 * this item, so replies for other ids are ignored.
	 */
	CloseItem currentProcessingItem; 

	public static final int STATUS_UNDEFINE = 0;
	public static final int STATUS_PROCESSING = 1;
	public static final int STATUS_DONE = 2;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_ARCHIVE = 4;


	abstract protected String getSuccessMessage();

	abstract protected String getFailedMessage();

	@Override
	public void onResume() {
		super.onResume();
		// Shows the loading indicator while the subclass fetches its items.
		setLoadingIndicatorVisible(true);
		Controller controller = Controller.getInstance();
		controller.setCurrActionState((byte) 9);
		controller.addMarketInformationListener(this);
		controller.addOrderStreamingListener(this);
		controller.addOrderResultListener(this);
		
		// The DMA result listener is added only for DMA users, and `onPause` checks the same flag
		// before removing it.
		if (Controller.getInstance().isDmaUser) {
			controller.addDmaOrderResultListener(this);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Controller controller = Controller.getInstance();
		controller.removeMarketInformationListener(this);
		controller.removeOrderStreamingListener(this);
		controller.removeOrderResultListener(this);
		
		if (Controller.getInstance().isDmaUser) {
			controller.removeDmaOrderResultListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(getContentLayoutId(), null);
		indicator = root.findViewById(R.id.indicator);
		pager = (ViewPager) root.findViewById(R.id.pager);
		// Hides the left arrow on the first page and the right arrow on the second. The null
		// checks cover page events that arrive before the arrows are looked up below.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (leftSlider != null) {
					leftSlider.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
				}
				if (rightSlider != null) {
					rightSlider.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		leftSlider = root.findViewById(R.id.leftGoToIndicator);
		leftSlider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0, true);
			}
		});
		
		rightSlider = root.findViewById(R.id.rightGoToIndicator);
		rightSlider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1, true);
			}
		});

		// Uses the child fragment manager so that `getParentFragment` in each page returns this
		// dialog.
		adapter = new CloseAllPagerAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
		return root;
	}

	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling the dialog stops any further item from being started.
		setCancelled(true);
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * Collects the distinct market ids of all items; for example, orders on markets 4, 4 and 9
	 * give a two-element array in HashSet order.
	 */
	int[] getMarketIds() {
		HashSet<Integer> ids = new HashSet<Integer>(items.size());
		for (int i = 0; i < items.size(); i++) {
			ids.add(items.valueAt(i).item.getMarketId());
		}
		Integer data[] = new Integer[ids.size()];
		ids.toArray(data);
		return Common.toArray(data);
	}

	/**
	 * Only pages the adapter has already registered are refreshed, because either page may not
	 * have been created yet.
	 */
	void notifyInvalidateData() {
		CloseAllListFragment fragment = (CloseAllListFragment) adapter.getRegisteredFragment(LIST_POSITION);
		if (fragment != null) {
			fragment.invalidateData();
		}
		CloseAllChartFragment chartFragment = (CloseAllChartFragment) adapter.getRegisteredFragment(CHART_POSITION);
		if (chartFragment != null) {
			chartFragment.invalidateData();
		}
	}

	/**
	 * Ignored unless the id belongs to the current item; otherwise marks it DONE and schedules the
	 * next round.
	 */
	void processDoneOrder(int orderId) {
		if (currentProcessingItem != null && currentProcessingItem.id == orderId) {
			currentProcessingItem.status = STATUS_DONE;
			notifyInvalidateData();
			startProcessingDelayed();
		}
	}

	/**
	 * Same as `processDoneOrder`, but marks the current item ERROR. The queue still moves on.
	 */
	void processErrorOrder(int orderId) {
		if (currentProcessingItem != null && currentProcessingItem.id == orderId) {
			currentProcessingItem.status = STATUS_ERROR;
			notifyInvalidateData();
			startProcessingDelayed();
		}
	}
	
	@Override
	public void logIn(int code, String message) {
		// skip
	}

	@Override
	public void orderResponse(ApiTradeOrderResponseDTO dto) {
		// skip
	}

	@Override
	public void orderUpdated(OrderDTO orderDTO, DmaOrderDTO dmaOrderDto) {
		// skip
	}

	@Override
	public void updateMarketInformation(ApiMarketInformationDTO[] marketInformationDTOs) {
		// Merges the new entries into `infos`, then copies the name and DMA flag onto every item
		// whose market is now known.
		for(ApiMarketInformationDTO dto : marketInformationDTOs) {
			this.infos.put(dto.getMarketId(), dto);
		}
		for (int i = 0; i < items.size(); i++) {
			CloseItem closeItem = items.valueAt(i);
			ApiMarketInformationDTO marketInfo = infos.get(closeItem.item.getMarketId());
			if (marketInfo != null) {
				closeItem.name = marketInfo.getName();
				closeItem.isDmaMarket = marketInfo.isDma();
			}
		}
		notifyInvalidateData();
	}

	void setLoadingIndicatorVisible(boolean visible) {
		if (indicator != null) {
			indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	void startProcessing() {
		if (pager != null) {
			// Cancels any pending delayed call so that it cannot repeat this round.
			pager.removeCallbacks(delayedRunnable);
		}
		CloseItem nextItem = null;
		boolean hasChanges = false;
		// When cancelled, the loop is skipped and `nextItem` stays null, so the summary branch
		// runs; DONE items are then not archived but still count as successful.
		if (!cancelled) {
			for (int i = 0; i < items.size(); i++) {
				CloseItem closeItem = items.valueAt(i);
				// A DONE item from the previous round becomes ARCHIVE, so `getCloseItems` hides it
				// from now on.
				if (closeItem.status == STATUS_DONE) {
					closeItem.status = STATUS_ARCHIVE;
					hasChanges = true;
				}
				// Only the first UNDEFINE item in SparseArray key order, which is ascending id, is
				// started in each round.
				if (closeItem.status == STATUS_UNDEFINE && nextItem == null) {
					closeItem.status = STATUS_PROCESSING;
					nextItem = closeItem;
					hasChanges = true;
				}
			}
		}
		
		// The pages are refreshed here only when a new item starts.
		if (hasChanges && nextItem != null) {
			notifyInvalidateData();
		}
		
		if (nextItem != null) {
			currentProcessingItem = nextItem;
			processItem(currentProcessingItem);
		} else if (getOurActivity() != null &&
				(tradeDialog == null || tradeDialog.getDialog() == null || !tradeDialog.getDialog().isShowing())) { 
			// Built only when the activity exists and no earlier summary is still showing, so
			// repeated calls do not stack dialogs. The reason is 0 when every item succeeded and 1
			// otherwise, and both the button and cancel dismiss this dialog.
			tradeDialog = new TradeDialogBuilder(getOurActivity())
			.setLayout(R.layout.section_alert_dialog_ok);
			tradeDialog
				.setDialogReason(getCloseItemsTotalCount()==getCloseItemsExecutedSuccessfulCount() 
						? 0
						: 1)
			.setMessage(getCloseItemsTotalCount()==getCloseItemsExecutedSuccessfulCount() 
						? getSuccessMessage() 
						: getFailedMessage())
			.setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismiss();
				}
			}).show();
		}
	}

	/**
	 * Without a pager, because the view has not been created, the next round runs at once instead.
	 */
	protected void startProcessingDelayed() {
		if (pager != null) {
			pager.removeCallbacks(delayedRunnable);
			pager.postDelayed(delayedRunnable, DELAY_INTERVAL);
		} else {
			startProcessing();
		}
	}
	
	@Override
	public Handler getHandler() {
		Handler result = null;
		
		// Returns null when the activity is gone; the resulting NullPointerException is caught and
		// logged.
		try {
			result = getOurActivity().getHandler();
		} catch (NullPointerException npe) {
			Log.e(TAG, "getOurActivity() == null " + npe.toString());
		}
		
		return result;
	}

	/**
	 * Errors are logged and the item being processed is marked as failed, so the queue moves on.
	 */
	@Override
	public void onError(Throwable error) {
		Log.e(TAG, "Unhandled exception when processing items", error);
		failCurrentItem();
	}

	/**
	 * Acts only while the item is still PROCESSING, so an error that arrives after a result does
	 * not overwrite DONE or ERROR.
	 */
	private void failCurrentItem() {
		if (currentProcessingItem != null && currentProcessingItem.status == STATUS_PROCESSING) {
			processErrorOrder(currentProcessingItem.id);
		}
	}

	@Override
	public void handleException(ApiException exception, byte requestedAction) {
		Log.e(TAG, "Unhandled exception when processing items", exception);
		failCurrentItem();
	}



	@Override
	public void showLatencyWarning() {
	}

	@Override
	public void dmaOrderResponse(ApiTradeDmaOrderResponseDTO apiTradeDmaOrderResponseDTO) {
		// skip
	}

}
