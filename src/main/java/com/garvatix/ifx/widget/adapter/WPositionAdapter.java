/*
 * Renders open positions as RemoteViews rows for an app widget list, using the position data kept
 * by the base list adapter. For each row, getViewAt builds a holder that inflates the row layout
 * and keeps off-screen TextView wrappers. Text is written both to the RemoteViews and to the
 * wrappers. The shared market status selector then styles the wrappers, and getRemoteView copies
 * their colors into the RemoteViews. Each row click carries a fill-in intent that opens the deals
 * list activity.
 */
package com.garvatix.ifx.widget.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.adapter.BaseMarketViewHolder;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.adapter.PositionAdapter;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.RTextViewWrapper;
import com.garvatix.ifx.widget.WidgetController;
import com.garvatix.ifx.widget.inflator.RViewInflater;

public class WPositionAdapter extends PositionAdapter implements RemoteListAdapter {

	/**
	 * Adapts the selector's view interfaces to RemoteViews. Text goes straight into the
	 * RemoteViews, while the title, price and P/L wrappers collect colors. Those colors reach the
	 * RemoteViews only when getRemoteView is called, so that call must come after styling.
	 */
	private class ViewHolder extends BaseMarketViewHolder implements IImageView {

		private final RemoteViews rView;
		final int titleId = R.id.positionCellTitle;
		final int typeId = R.id.positionCellType;

		final int countId = R.id.positionCellCount;
		final int arrowId = R.id.positionCellPriceDirectionArrow;
		final int currentPriceId = R.id.positionCellCurrentPrice;
		final int openPriceId = R.id.positionCellOpenPrice;
		final int plId = R.id.positionCellProfitLoss;
		final int containerId = R.id.container;

		final RTextViewWrapper title;
		final RTextViewWrapper currentPrice;
		final RTextViewWrapper pl;

		private String currentPriceStr;

		public ViewHolder(Context context) {
			// Inflates through getItemLayoutId so another row layout can be used. The same id also
			// picks the P/L width dimension.
			rView = getInflater().inflate(getItemLayoutId());

			title = new RTextViewWrapper(new TextView(context));
			currentPrice = new RTextViewWrapper(new TextView(context));
			pl = new RTextViewWrapper(new TextView(context));

			// Makes the arrow and the title visible, the opposite of what getLoadingView sets.
			resetLoadingViewsVisibility();
		}

		public RViewInflater getInflater() {
			return new RViewInflater(WPositionAdapter.this.context);
		}

		/**
		 * Pushes the colors the selector set on the wrappers into the row. Calling this before
		 * styling would leave the wrappers' earlier colors.
		 */
		public RemoteViews getRemoteView() {
			rView.setTextColor(titleId, title.textColor);
			rView.setInt(titleId, "setBackgroundColor", title.backgroundColor);
			rView.setTextColor(currentPriceId, currentPrice.textColor);
			rView.setInt(currentPriceId, "setBackgroundColor", currentPrice.backgroundColor);
			rView.setTextColor(plId, pl.textColor);
			rView.setInt(plId, "setBackgroundColor", pl.backgroundColor);

			return rView;
		}

		public void setBackgroundResource(int id) {
			rView.setInt(containerId, "setBackgroundResource", id);
		}

		public CharSequence getTextCurrentPrice() {
			return currentPriceStr;
		}

		public void setTextOpenPrice(String txt) {
			rView.setTextViewText(openPriceId, txt);
		}

		public void setTextCurrentPrice(String txt) {
			currentPrice.setText(txt);
			rView.setTextViewText(currentPriceId, txt);
			// Stores the text so getTextCurrentPrice can report what was written, since
			// RemoteViews cannot be read back.
			currentPriceStr = txt;
		}

		public void setPlText(String txt) {
			// Takes the row's pixel width minus half a pixel and truncates it, so a 120 px
			// dimension gives 119. The font size is then chosen to fit the text in that width and
			// is applied to both the wrapper and the row.
			int plWidth = (int) (context.getResources().getDimensionPixelSize(getPnLWidthDimensionId()) - 0.5f);
			float fontsize = WidgetController.getFontSize(getContext(), txt, plWidth);
			pl.setText(txt);
			pl.setTextSize(fontsize);

			rView.setTextViewText(plId, txt);
			rView.setFloat(plId, "setTextSize", fontsize);
		}

		private void resetLoadingViewsVisibility() {
			rView.setInt(arrowId, "setVisibility", View.VISIBLE);
			rView.setInt(titleId, "setVisibility", View.VISIBLE);
		}

		public void setCountText(String qty) {
			rView.setTextViewText(countId, qty);
		}

		public void setTypeText(int typeResId) {
			// Passes a string resource id through the reflective int call, so
			// TextView.setText(int) looks the text up as a resource.
			rView.setInt(typeId, "setText", typeResId);
		}

		public void setTitleText(String txt) {
			title.setText(txt);
			rView.setTextViewText(titleId, txt);
		}

		public void setEnabled(boolean isEnabled) {
			// it has no sense for widget
			// don't do anything
		}

		public ITextView getMarketNameView() {
			return title;
		}

		public ITextView getPriceView() {
			return currentPrice;
		}

		public ITextView getChangeView() {
			return pl;
		}

		/**
		 * The holder itself serves as the status icon view, so the selector's icon lands on the
		 * arrow image through setImageResource.
		 */
		public IImageView getMarketStatusIconView() {
			return this;
		}

		@Override
		public void setImageResource(int resId) {
			rView.setInt(arrowId, "setImageResource", resId);
		}
		
		private int getPnLWidthDimensionId() {
			// Each of the two widget row layouts maps to its own P/L width dimension. Any other
			// layout is logged.
			if (getItemLayoutId() == R.layout.widget_single_position_row) { 
				return R.dimen.widgetSinglePositionPnLWidth;
			} else if (getItemLayoutId() == R.layout.widget_position_row) { 
				return R.dimen.widgetPositionPnLWidth;
			} else {
				Log.e(TAG, "Wrong widget row layout applied id:"+Integer.toHexString(getItemLayoutId()));
				return -1;
			}
		}
	}

	protected final PlaneMarketStatusSelector selector;
	protected final boolean notifyChangedEnabled = true;
	protected final String TAG = getClass().getSimpleName();
	
	public WPositionAdapter(Context context) {
		super(context, R.layout.widget_position_row);

		// One selector per adapter, shared by every row built in getViewAt.
		selector = new PlaneMarketStatusSelector(context);

		int[] attrs = R.styleable.MarketsListStyledAttrs;
		// Reads the even and odd row background resources from the theme's market list attributes.
		// A missing attribute yields 0.
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
		evenDrawable = typedArray.getResourceId(12, 0);
		oddDrawable = typedArray.getResourceId(13, 0);
		typedArray.recycle();
	}

	protected final int evenDrawable;
	protected int oddDrawable;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public RemoteViews getViewAt(int position) {
		ViewHolder holder = new ViewHolder(context);

		// Positions outside 0 to count minus one get the placeholder row instead of a position
		// row.
		if (position < 0 || position >= getCount()) {
			return getLoadingView();
		}

		OpenPositionsAdapterDTO oModel = getItem(position);
		// Market info may be missing. That gives an empty title, and a null market is passed to
		// the P/L calculation.
		ApiMarketInformationDTO market = infoMap.get(oModel.getMarketId());

		holder.setTitleText(market != null ? market.getName(): (""));
		
		// Any direction other than exactly "buy" is shown as sell. A null direction leaves the
		// type text unset.
		if (oModel.getDirection() != null) {
			holder.setTypeText(oModel.getDirection().equals("buy") ? R.string.buy : R.string.sell);
		}

		holder.setCountText(Common.decimalFormat(oModel.getQuantity()));

		// The class stays -1 when the P/L is empty. Otherwise the P/L is classed with a tolerance:
		// 5.0 gives 1, -5.0 gives -1, and a value within EPS of zero gives 0. The selector uses
		// this class for styling.
		int pnlType = -1;
		Common.PnLInfo pnlInfo = Common.calculatePnL(oModel, market);

		if (!pnlInfo.Empty) {
			if (pnlInfo.PnL > Common.EPS) {
				pnlType = 1;
			} else if (pnlInfo.PnL < -Common.EPS) {
				pnlType = -1;
			} else {
				pnlType = 0;
			}

			holder.setPlText(Common.formatMoney(pnlInfo.PnL));
		} else {
			holder.setPlText("");
		}

		final int decimalPlaces = oModel.getPriceDecimalPlaces();

		// A price within EPS of zero, or a negative decimal count, falls back to a zero-decimal
		// zero.
		if (Math.abs(oModel.getCurrentPrice()) > Common.EPS && decimalPlaces >= 0)
			holder.setTextCurrentPrice(Common.format(oModel.getCurrentPrice(), decimalPlaces, decimalPlaces));
		else
			holder.setTextCurrentPrice(Common.format(0.0, 0));

		// The open price uses the same decimal count. It is shown only when that count is valid
		// and a non-empty current price text was written.
		if (decimalPlaces >= 0 && !TextUtils.isEmpty(holder.getTextCurrentPrice()))
			holder.setTextOpenPrice(Common.format(oModel.getPriceDouble(), decimalPlaces, decimalPlaces));
		else
			holder.setTextOpenPrice(Common.format(0.0, 0));

		// Rows alternate backgrounds: indexes 0, 2 and 4 use the even resource, and 1, 3 and 5 use
		// the odd one.
		holder.setBackgroundResource((position % 2 == 0)?evenDrawable:oddDrawable);
		selector.applyMarketStatusStyle(holder, oModel.getMarketStatusSummary(), oModel.getArrowDirection(), oModel
				.getPriceDirection(), 0, pnlType, 1);
		
		RemoteViews result = holder.getRemoteView();
		// The fill-in intent is merged into the click template set on the widget's collection
		// view, so a click on any part of the row container fires it.
		result.setOnClickFillInIntent(R.id.container, getItemAction(position));

		return result;
	}
	
	protected Intent getItemAction(int position) {
		// Every row gets the same deals list intent, with the same action and flags.
		Intent i = new Intent(getContext(), DealsListsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction("android.intent.action.PICKACTIVITY");
		return i;
	}

	/**
	 * The most simple implementation: an empty row with hidden arrow and title.
	 */
	public RemoteViews getLoadingView() {
		// Always uses the standard row layout, even when getItemLayoutId returns another one.
		RemoteViews view = new RViewInflater(getContext()).inflate(R.layout.widget_position_row);

		view.setInt(R.id.positionCellPriceDirectionArrow, "setVisibility", View.INVISIBLE);
		view.setInt(R.id.positionCellTitle, "setVisibility", View.INVISIBLE);

		return view;
	}

	public void onCreate() {
		Log.widget(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * 
	 * @return R.layout.widget_position_row|R.layout.widget_single_position_row
	 *
	 */
	protected int getItemLayoutId() {
		// Both the holder's inflation and the P/L width lookup follow this value, so any layout
		// returned here needs a matching width dimension.
		return R.layout.widget_position_row;
	}
}
