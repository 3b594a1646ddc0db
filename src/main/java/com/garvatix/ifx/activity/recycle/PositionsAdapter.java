/*
 * Shows open positions in one of three layouts: a dashboard cell, a chart ticket cell in grid
 * mode, or a plain cell. The constructor stores the dashboard flag before calling initialize,
 * which uses it together with isGrid to pick the delegate. createHolder picks the layout in the
 * same order, with dashboard first. In dashboard mode, add stops taking new markets once the
 * dashboard limit is reached, and a flag readable through isForceCalculatePL is carried along.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.view.ViewGroup;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DashboardActivity;
import com.garvatix.ifx.activity.recycle.base.BasePositionsAdapter;
import com.garvatix.ifx.activity.recycle.delegates.DashboardPlainDelegate;
import com.garvatix.ifx.activity.recycle.delegates.PlainDelegate;
import com.garvatix.ifx.activity.recycle.delegates.PositionsChartDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.DashboardPositionPlainHolder;
import com.garvatix.ifx.activity.recycle.holders.PositionsChartsHolder;
import com.garvatix.ifx.activity.recycle.holders.PositionsPlainHolder;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.controller.Controller;

public class PositionsAdapter extends BasePositionsAdapter<BaseMarketViewHolder> {
	
	/**
	 * Only stored and returned by this class.
	 */
	private boolean mIsForceCalculatePL;
	private boolean mIsDashboard = false;
	
	public PositionsAdapter(Context context, int[] marketIds, boolean isGrid, boolean showChangeColsAction, boolean isDashboard) {
		super(context, marketIds, isGrid, showChangeColsAction);
		// Set before initialize so the dashboard delegate is chosen; dashboard mode takes
		// precedence over isGrid.
		mIsDashboard = isDashboard;
		initialize();
	}
	
	public PositionsAdapter(Context context, int[] marketIds, boolean isGrid, boolean showChangeColsAction) {
		super(context, marketIds, isGrid, showChangeColsAction);
		initialize();
	}
	
	@Override
	protected void initialize() {
		super.initialize();
		if (mIsDashboard){
			addDelegate(new DashboardPlainDelegate(getContext(), PositionsAdapter.this));
		}
		else if (isGrid()){
			addDelegate(new PositionsChartDelegate(getContext(), PositionsAdapter.this));
		}
		else {
			addDelegate(new PlainDelegate(getContext(), PositionsAdapter.this));
		}
	}

	@Override
	public BaseMarketViewHolder createHolder(ViewGroup parent, int viewType) {
		if (mIsDashboard){
			return new DashboardPositionPlainHolder(inflate(parent, R.layout.dashboard_position_cell), this);
		}
		else {
			return !isGrid() ? new PositionsPlainHolder(inflate(parent, R.layout.section_position_cell), this)
					: new PositionsChartsHolder(inflate(parent, R.layout.section_position_ticket_cell), this);
		}
	}

	@Override
	protected GridMarketStatusSelector createStatusSelector() {
		// Every mode, the dashboard included, uses the plain status selector.
		return new PlaneMarketStatusSelector(getContext());
	}

	@Override
	protected String getChangeFieldKey() {
		// Grid mode falls back to the base key and base field holder; only the plain list uses its
		// own.
		return !isGrid() ? "preference_positions_change_column_key" :  super.getChangeFieldKey();
	}

	@Override
	protected ChangeFieldHolder createChangeFieldHolder() {
		
		if (!isGrid()) {
			// When the Controller reports that margin is not shown, the margin-request field id
			// goes in as the third argument; otherwise that argument is null.
			return new ChangeFieldHolder(getContext(), R.array.positions_change_fields,
					R.array.positions_available_change_fields, !Controller.getInstance().showMargin() ? new int[] { R.id.ChangeField_margin_request }
							: null);
		} else {
			return super.createChangeFieldHolder();
		}
	}
	
	public boolean isForceCalculatePL() {
		return mIsForceCalculatePL;
	}

	public void setForceCalculatePL(boolean isForceCalculatePL) {
		mIsForceCalculatePL = isForceCalculatePL;
	}

	@Override
	public void add(OpenPositionsAdapterDTO item) {
		if (!mIsDashboard){
			super.add(item);
		}
		else {
			// Once the dashboard holds DASHBOARD_ITEMS_LIMIT entries, an item is added only if
			// getItems() already has an entry under its market id, so listed positions still
			// update but no new market appears.
			if (getItems().size() < DashboardActivity.DASHBOARD_ITEMS_LIMIT || getItems().get(item.getMarketId()) != null){
				super.add(item);
			}
		}
	}
}
