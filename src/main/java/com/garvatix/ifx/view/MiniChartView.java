/*
 * Draws a ChartCandleStickMini into an off-screen bitmap and copies that bitmap onto the view's
 * canvas. Caption, padding, decimal places, style, border and orders are kept in fields, so each
 * chart built by newCandleStick or installed by setChartCandleStick gets the same settings again.
 * setMarket turns price bars into a Market and builds a fresh chart for it. A long press
 * highlights the mini charts on screen and opens an arc menu of the other chart types. Picking a
 * type stores it in the Controller.
 */
package com.garvatix.ifx.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.chart.Market;
import com.garvatix.chart.MarketDetail;
import com.garvatix.chart.objects.ActiveOrderChartObject;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.adapter.MiniChartHelper;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.AppAnalyzer.GroupKey;
import com.garvatix.ifx.util.ArcContextMenu;
import com.garvatix.ifx.util.ArcContextMenu.ArcHighlightRect;
import com.garvatix.ifx.util.ArcContextMenu.ArcMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MiniChartView extends View implements ArcContextMenu.OnArcMenuItemSelectListener {

	/**
	 * Used for top or bottom chart padding whenever the matching field is negative.
	 */
	private static final int DEFAULT_PADDING = 100;
	private Context context;
	private int marketId = 0;
	private String caption;

	/**
	 * -1 means unset, so newCandleStick falls back to DEFAULT_PADDING; 0 is a real padding of
	 * zero.
	 */
	private int paddingTop = -1;
	private int paddingBottom = -1;
	/**
	 * Resource id read from MiniChart_stickStyle; stays -1 when the view is built without
	 * attributes or the attribute is absent.
	 */
	private int mStickStyle = -1;
	private boolean isDrawBorder = false;

	private ChartCandleStickMini chartCandleStick;

	private Bitmap mBuffer;

	/**
	 * Chart type number passed to MiniChartHelper.createChart; the arc menu offers the values 1 to
	 * 4.
	 */
	private int chartType = 1;

	private OnSizeChangeListener mOnSizeChangeListener;
	/**
	 * -1 means not set, so the chart keeps its own decimal places.
	 */
	private int priceDecimalPlaces = -1;

	/**
	 * Kept here so every new chart from newCandleStick receives the same orders again.
	 */
	private final List<ActiveOrderChartObject> orders = new ArrayList<>();

	/**
	 * Reused on each draw and pointed at mBuffer, so no Canvas is allocated per frame.
	 */
	private final Canvas tempCanvas = new Canvas();

	private DrawListener drawListener = null;

	public MiniChartView(Context context) {
		super(context);
		init(context, null);
	}

    public MiniChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MiniChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Only stores the value; it reaches the chart at the next newCandleStick call, for example
     * from setMarket, and not the current chart.
     */
    public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public void setOnSizeChangeListener(OnSizeChangeListener loadListener) {
		this.mOnSizeChangeListener = loadListener;
	}

	public void setCaption(String caption) {
		this.caption = caption;
		if (chartCandleStick != null) {
			chartCandleStick.setCaption(this.caption);
		}
	}

	public void setDrawListener (DrawListener listener) {
		drawListener = listener;
	}

	/**
	 * chartType and mStickStyle must be read before newCandleStick, because the chart is created
	 * from them.
	 */
	private void init(Context context, AttributeSet attrs) {
		this.context = context;

		this.chartType = Controller.getInstance().getMiniChartType();

		if (null != attrs) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MiniChart);
			mStickStyle = a.getResourceId(R.styleable.MiniChart_stickStyle, -1);
			a.recycle();
		}

		newCandleStick();
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				ArrayList<ArcHighlightRect> highlightRects = new ArrayList<>();
				// Walks up the parents and stops at the first AbsListView or RecyclerView; if
				// there is none, viewGroup ends as the outermost ancestor that is a View.
				ViewParent parent = getParent();
				View viewGroup = null;
				while (parent != null) {
					if (parent instanceof AbsListView || parent instanceof RecyclerView) {
						viewGroup = (View) parent;
						break;
					}
					parent = parent.getParent();
					if (parent instanceof View) {
						viewGroup = (View) parent;
					}
				}

				// viewGroup is null when the view has no parent, and then no highlight is added.
				if (viewGroup instanceof View) {
					final View parentView = viewGroup;
					Rect parentRect = new Rect();
					parentView.getGlobalVisibleRect(parentRect);

					if (parentView instanceof AbsListView || parentView instanceof RecyclerView) {
						// highlight every mini chart inside the list, clipped to the list's position
						collectHighlightRectangles(parentView, parentRect, highlightRects);
					} else {
						// Outside a list only this chart is highlighted, clipped against the
						// outermost ancestor's visible rectangle.
						ensureHighlightRect(MiniChartView.this, parentRect, highlightRects);
					}
				}

				checkOverlaps(highlightRects);

				// The view's context must be an Activity, or this cast throws ClassCastException.
				ArcContextMenu arcContextMenu = ArcContextMenu.display((Activity) getContext(),
						obtainArcMenuItems(),
						highlightRects);
				// The chosen item is delivered to onArcMenuItemSelect.
				arcContextMenu.setOnArcMenuItemSelectListener(MiniChartView.this);
				// Returning true consumes the long click, so no plain click follows it.
				return true;
			}
		});
	}

	/**
	 * Removes the last highlight whose rectangle intersects the one before it.
	 */
	private void checkOverlaps (ArrayList<ArcHighlightRect> highlights) {
		ArcHighlightRect previous = null;
		ArcHighlightRect remove = null;
		// Each rectangle is compared only with the one just before it, and at most one entry is
		// removed per call; for A, B, C where B meets A and C meets B, only C is removed.
		for (ArcHighlightRect h : highlights) {
			if (previous != null) {
				if (Rect.intersects(h.getRect(), previous.getRect())) {
					remove = h;
				}
			}
			previous = h;
		}

		// If nothing overlapped, remove is null and the list stays unchanged, since no null
		// entries are added.
		highlights.remove(remove);
	}



	/**
	 * Builds a chart of the current chartType and replays every stored setting onto it; for
	 * example paddingBottom -1 gives 100, and paddingBottom 0 gives 0.
	 */
	private void newCandleStick() {
		chartCandleStick = MiniChartHelper.createChart(context, chartType);
		chartCandleStick.setCaption(caption);
		chartCandleStick.setPaddingBottom((paddingBottom < 0? DEFAULT_PADDING : paddingBottom));
		chartCandleStick.setPaddingTop((paddingTop >= 0? paddingTop : DEFAULT_PADDING));
		chartCandleStick.addOrders(orders);

		if (priceDecimalPlaces >= 0) {
		    chartCandleStick.setPriceDecimalPlaces(priceDecimalPlaces);
        }

		chartCandleStick.setStyle(getContext(), mStickStyle);
		chartCandleStick.setDrawBorder(isDrawBorder);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();

		// Must run before setBitmap, because it may replace mBuffer with a bitmap of the new size.
		allocateBuffer();

        tempCanvas.setBitmap(mBuffer);

		chartCandleStick.draw(tempCanvas);

		// The buffer is drawn at the view's top-left corner with no Paint.
		canvas.drawBitmap(mBuffer, 0, 0, null);

		super.onDraw(canvas);

		canvas.restore();

		// Called after every draw, once the buffer has been copied to the screen.
		if (drawListener != null) {
			// notify that we have drawn.
			drawListener.onDraw();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Frees the bitmap; allocateBuffer makes a new one if the view is drawn again.
		recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the sizes from the specs and ignores their modes, so wrap_content is given the
		// full space offered.
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero sizes, as seen during layout, are not passed to the listener.
		if (null != mOnSizeChangeListener && w > 0 && h > 0) {
            mOnSizeChangeListener.onSizeChange(w, h);
		}
	}

	private void allocateBuffer() {
		// A new buffer is made when there is none, when it was recycled, or when the view size
		// changed. ARGB_4444 uses 2 bytes per pixel, so a 300 by 200 view needs 120000 bytes.
		if (mBuffer == null || mBuffer.isRecycled() || mBuffer.getWidth() != getWidth() || mBuffer.getHeight() != getHeight()) {
			recycle();
			mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
		}
	}

	private void recycle() {
		if (null != mBuffer) {
			if (!mBuffer.isRecycled()) {
				mBuffer.recycle();
			}
			// Setting the field to null makes allocateBuffer create a new bitmap on the next draw.
			mBuffer = null;
		}
	}

	@Override
	public void destroyDrawingCache() {
		super.destroyDrawingCache();
		recycle();
	}

	public void setDrawBorder(boolean isDrawBorder) {
		this.isDrawBorder = isDrawBorder;
		if (null != chartCandleStick) {
			chartCandleStick.setDrawBorder(isDrawBorder);
		}
	}

	/**
	 * Null prices leave the chart unchanged. mkt_id goes into the Market only, not into the
	 * marketId field. Price values are cast from double to float.
	 */
	public void setMarket(PriceBarDTO[] prices, @Nullable PriceBarDTO intraDay, int mkt_id, PriceBarsInterval interval) {
		if (prices != null) {

			Market market = new Market();
			market.setMarketId(mkt_id);
			market.setNumNonEmptyCandles(prices.length);

			for (PriceBarDTO priceBar : prices) {

				MarketDetail marketDetail = new MarketDetail();
				marketDetail.setTimeStamp(priceBar.getBarDate());
				marketDetail.setClose((float) priceBar.getClose());
				marketDetail.setHigh((float) priceBar.getHigh());
				marketDetail.setLow((float) priceBar.getLow());
				marketDetail.setOpen((float) priceBar.getOpen());
				market.getPriceList().add(marketDetail);
			}

			market.setPeriod(interval);

            if (intraDay != null) {

                MarketDetail marketDetail = new MarketDetail();
                marketDetail.setTimeStamp(intraDay.getBarDate());
                marketDetail.setClose((float) intraDay.getClose());
                marketDetail.setHigh((float) intraDay.getHigh());
                marketDetail.setLow((float) intraDay.getLow());
                marketDetail.setOpen((float) intraDay.getOpen());
                market.getPriceList().add(marketDetail);
				// The intraday bar is added last and counted; for example, 30 bars plus an
				// intraday bar give 31 entries and a count of 31.
				market.setNumNonEmptyCandles(prices.length + 1);
            }

			// Start from a fresh chart for the new data.
			newCandleStick();
			// The new market is set on the chart just built, so any settings stored since the last
			// build are applied first.
			chartCandleStick.setMarket(market);
		}
	}

	public ChartCandleStickMini getChartCandleStick() {
		return chartCandleStick;
	}

	public void setChartCandleStick(ChartCandleStickMini chartCandleStick) {
		setChartCandleStick(chartCandleStick, true);
	}

	/**
	 * The given chart must not be null. Caption, decimal places, style and border are applied
	 * again. Orders are replaced only when updateOrders is true. The view's chartType is not
	 * applied to this chart.
	 */
	public void setChartCandleStick(ChartCandleStickMini chartCandleStick, boolean updateOrders) {
		this.chartCandleStick = chartCandleStick;
		this.chartCandleStick.setCaption(caption);
		if (updateOrders) {
            this.chartCandleStick.clearOrders();
            this.chartCandleStick.addOrders(orders);
        }

		if (priceDecimalPlaces >= 0) {
            this.chartCandleStick.setPriceDecimalPlaces(priceDecimalPlaces);
        }

		this.chartCandleStick.setStyle(getContext(), mStickStyle);
		this.chartCandleStick.setDrawBorder(isDrawBorder);
		invalidate();
	}

	public int getMarketId() {
		return marketId;
	}

	public void setMarketId(int marketId) {
		this.marketId = marketId;
	}

	public PriceBarsInterval getMarketInterval() {
		return chartCandleStick.getMarketData().getPeriod();
	}

    /**
     * A negative value is stored but never passed to the chart, so the chart keeps its current
     * decimal places.
     */
    public void setPriceDecimalPlaces(final int numberOfPlaces) {
	    priceDecimalPlaces = numberOfPlaces;
	    if (chartCandleStick != null) {
	        if (numberOfPlaces >= 0) {
                chartCandleStick.setPriceDecimalPlaces(numberOfPlaces);
            }
        }
    }

    public void addOrders(final List<ActiveOrderChartObject> orders) {
		// Duplicates are not filtered; adding the same order twice stores it twice, here and in
		// the chart.
		this.orders.addAll(orders);

		if (chartCandleStick != null) {
			chartCandleStick.addOrders(orders);
		}
	}

	public void clearOrders () {
		this.orders.clear();

		if (chartCandleStick != null) {
			chartCandleStick.clearOrders();
		}
	}

	@Override
	public void onArcMenuItemSelect(ArcMenuItem item) {
		// The type change is only stored in the Controller, timed between AppAnalyzer start and
		// stop. This view is not changed here; changeType applies a type to its chart.
		GroupKey key = AppAnalyzer.getMiniChartViewModeChangeKey(item.getId());
		AppAnalyzer.start(key);
		Controller.getInstance().setMiniChartType(item.getId());
		AppAnalyzer.stop(key);
	}

	/**
	 * Lists types 1 to 4 except the current one, so three items appear when the stored type is one
	 * of them, and four otherwise.
	 */
	private ArrayList<ArcMenuItem> obtainArcMenuItems () {
		ArrayList<ArcMenuItem> items = new ArrayList<>();

		int chartType = Controller.getInstance().getMiniChartType();

		if (chartType != 1) {
			items.add(new ArcMenuItem()
					.id(1)
					.titleResource(R.string.chart_type_candle)
					.icon(obtainMenuDrawable(R.attr.iconChartCandles)));
		}

		if (chartType != 2) {
			items.add(new ArcMenuItem()
					.id(2)
					.titleResource(R.string.chart_type_bar)
					.icon(obtainMenuDrawable(R.attr.iconChartBar)));
		}

		if (chartType != 3) {
			items.add(new ArcMenuItem()
					.id(3)
					.titleResource(R.string.chart_type_line)
					.icon(obtainMenuDrawable(R.attr.iconChartLine)));
		}

		if (chartType != 4) {
			items.add(new ArcMenuItem()
					.id(4)
					.titleResource(R.string.chart_type_mountain)
					.icon(obtainMenuDrawable(R.attr.iconChartMountain)));
		}

		return items;
	}

	private Drawable obtainMenuDrawable (int attrName) {
		Drawable drawable = null;
		TypedValue tv = new TypedValue();
		// Resolves the theme attribute to a resource id, then loads the drawable for that id.
		getContext().getTheme().resolveAttribute(attrName, tv, true);
		drawable = getResources().getDrawable(tv.resourceId);
		return drawable;
	}

	/**
	 * Also updates the field, so charts built later by newCandleStick use the same type.
	 */
	public void changeType(int chartType) {
		this.chartType = chartType;
		if (null != chartCandleStick) {
			chartCandleStick.changeType(chartType);
		}
		invalidate();
	}

	/**
	 * Depth-first search over every descendant. A ViewGroup is searched and not itself tested;
	 * MiniChartView is a plain View, so it is always reached.
	 */
	private void collectHighlightRectangles (View view, Rect parentRect, ArrayList<ArcHighlightRect> arcMenuItemHighlightRects) {
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int count = viewGroup.getChildCount();
			for (int ii = 0; ii < count; ii++) {
				collectHighlightRectangles(viewGroup.getChildAt(ii), parentRect, arcMenuItemHighlightRects);
			}
		} else if (view instanceof MiniChartView) {
			ensureHighlightRect(view, parentRect, arcMenuItemHighlightRects);
		}
	}

	private void ensureHighlightRect(View view, Rect parentRect, ArrayList<ArcHighlightRect> arcMenuItemHighlightRects) {
		Rect gvr = new Rect();
		// gvr is the chart's visible area in screen coordinates; vr is its full local bounds.
		Rect vr = new Rect(0, 0, view.getWidth(), view.getHeight());
		view.getGlobalVisibleRect(gvr);

		if (anyFit(parentRect, gvr)) {
			ArcHighlightRect ahr = ArcHighlightRect.make(gvr, parentRect, vr);
			if (!arcMenuItemHighlightRects.contains(ahr)) {
				arcMenuItemHighlightRects.add(ahr);
			}
		}
	}

	/**
	 * The first argument is the parent's rectangle. The result is true when the chart's visible
	 * top is not above the parent's top; for a parent top of 200 and a chart top of 150 it is
	 * false, and that chart is skipped.
	 */
	private boolean anyFit (Rect gvr, Rect vr) {
		return vr.top >= gvr.top;
	}

	/**
	 * Lets a caller know each time onDraw has finished.
	 */
	public static interface DrawListener {
		void onDraw();
	}

	public interface OnSizeChangeListener {
        void onSizeChange(int width, int height);
    }
}
