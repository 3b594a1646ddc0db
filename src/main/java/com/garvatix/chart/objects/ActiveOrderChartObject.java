/*
 * Draws an open position or pending order on a chart as a horizontal line at its price, a label
 * with icon and caption at the left and a price tag at the right edge. Static factories build
 * PositionChartObject and OrderChartObject instances from trading DTOs, setting icon, type,
 * context, order, market information and date-opened data. init() turns the caption, price and
 * icons into cached StaticLayouts and rectangles, and setIcon, setMarketInformation and setLevel
 * rerun it. draw() and drawDateOpenedIconAndLine() place those cached shapes using the parent
 * window's value-to-screen mapping, and dispose() clears the context and order.
 */
package com.garvatix.chart.objects;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.chart.ChartSettings;
import com.garvatix.chart.IChartWindow;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CheckableDialog;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.util.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ActiveOrderChartObject extends SimpleChartObject {

	/**
	 * Codes returned by getType(): 0 for an open position, 1 for a pending order, 2 for a stop or
	 * limit order attached to another order.
	 */
	public static final int TYPE_POSITION = 0;
	public static final int TYPE_ORDER = TYPE_POSITION + 1;
	public static final int TYPE_SL_ORDER = TYPE_POSITION + 2;

	/**
	 * Alpha values: fade() and the icon drawing in draw() use 60 when faded and 255 otherwise.
	 */
	private static final int FADE_LEVEL = 60;
	private static final int NORMAL_LEVEL = 255;

	/**
	 * Sizes are given unscaled and multiplied by density once in the constructor, which is why
	 * these fields are not final.
	 */
	private int LABEL_WIDTH = 70;
	private int LABEL_HEIGHT = 15;
	private int LABEL_BORDER_WIDTH = 2;
	private int LABEL_PRICE_MARKER_WIDTH = 7;

	private final Paint linePaint;
	private final TextPaint textPaint;
	private final TextPaint priceTextPaint;
	private final Paint priceBgPaint;
	final Paint priceMarkerPaint;
	private final Paint borderPaint;
	final Paint bgPaint;
	private float priceValue = 0;
	private String caption = "";
	private StaticLayout text = null;
	private StaticLayout price = null;
	private Drawable icon = null;
	private Drawable amalgamatedIcon = null;
	private int offsetX = 0;
	private int scrollX = 0;
	private int offsetPriceLabelX = 0;
	/* package */int type = TYPE_ORDER;
	private boolean fading = false;
	private boolean disposed = false;
	private boolean drawShortLabel = true;
	Context context;
	private RectF bounds = null;
	private Rect priceBound;
	private Rect priceMarker;
	/**
	 * Stays -1 until setLevel is called.
	 */
	private int level = -1;
	ApiMarketInformationDTO marketInfo;
	private int chartHeight;
	private int chartWidth;
	/**
	 * Used only as the right clip edge of the label in draw() for windows that are not
	 * ChartCandleStickMini.
	 */
	private float visibleChartWidth;

	private ApiOrderDTO order;

	private DateOpenedIcon dateOpenedIcon;

	/**
	 * Builds the paints; all shapes that use them are built later by init().
	 */
	private ActiveOrderChartObject(IChartWindow parentWindow, String instrumentName) {
		super(parentWindow, instrumentName);
		LABEL_WIDTH *= density;
		LABEL_HEIGHT *= density;
		LABEL_BORDER_WIDTH *= density;
		LABEL_PRICE_MARKER_WIDTH *= density;
		linePaint = new Paint();
		linePaint.setColor(Color.rgb(102, 102, 102));
		linePaint.setStrokeWidth(1);

		textPaint = new TextPaint();
		textPaint.setColor(Color.WHITE);
		textPaint.setStrokeWidth(1);
		textPaint.setTextSize(TEXT_SIZE);
		textPaint.setAntiAlias(true);
		textPaint.setFakeBoldText(true);

		priceTextPaint = new TextPaint(textPaint);
		priceTextPaint.setTextSize(TEXT_PRICE_SIZE);
		priceTextPaint.setFakeBoldText(false);

		priceBgPaint = new Paint(linePaint);
		priceMarkerPaint = new Paint(linePaint);
		borderPaint = new Paint();
		borderPaint.setColor(Color.rgb(155, 155, 155));
		borderPaint.setStrokeWidth(LABEL_BORDER_WIDTH);
		borderPaint.setStyle(Paint.Style.STROKE);
		bgPaint = new Paint();
		bgPaint.setColor(Color.rgb(102, 102, 102));
		applyColors(context);
	}

	/* package */ActiveOrderChartObject(IChartWindow parentWindow, String instrumentName, String caption, double value) {
		this(parentWindow, instrumentName);
		this.caption = caption;
		this.priceValue = (float) value;
		dateOpenedIcon = new DateOpenedIcon(parentWindow, instrumentName);
		// Runs after caption and price are set, so bounds, text and price are never null on a
		// constructed object.
		init();
	}

	/**
	 * Stores the level and rebuilds the layout.
	 */
	public void setLevel(int ind) {
		level = ind;
		init();
	}

	public int getLevel() {
		return level;
	}

	public float getPrice() {
		return priceValue;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	/* package */void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/* package */void setIcon(Drawable icon) {
		this.icon = icon;
		init();
	}

	/* package */void setMarketInformation(ApiMarketInformationDTO marketInfo) {
		this.marketInfo = marketInfo;
		init();
	}

	/**
	 * Horizontal position of the label's left edge before scrolling is added.
	 */
	public void setOffsetX(int offset) {
		offsetX = offset;
	}

	public void setPriceLabelOffsetX(int offset) {
		offsetPriceLabelX = offset;
	}

	public int getOffsetX() {
		return offsetX;
	}

	/**
	 * Clamps to zero or less, so the label only scrolls left: 30 becomes 0, -40 stays -40.
	 */
	public void setScrollX(int scrollX) {
		this.scrollX = scrollX > 0 ? 0 : scrollX;
	}

	public int getScrollX() {
		return scrollX;
	}

	public void setChartHeight(int chartHeight) {
		this.chartHeight = chartHeight;
	}

	public void setChartWidth(int chartWidth) {
		this.chartWidth = chartWidth;
	}

	/* package */void setAmalgamatedIcon(Drawable icon) {
		amalgamatedIcon = icon;
	}

	/**
	 * Returns the label bounds cut to a LABEL_HEIGHT-wide square at the left, the area where the
	 * icon is drawn.
	 */
	public RectF getActiveBounds() {
		// limited in LABEL_HEIGHT of square area of icon
		RectF labelBounds = getLabelBounds();
		labelBounds.right = labelBounds.left + LABEL_HEIGHT;
		return labelBounds;
	}

	/**
	 * Empty until init() has run; otherwise centred on the screen Y of the price, as drawn. The
	 * scroll is not included; callers add getScrollX() where they need the drawn position.
	 */
	public RectF getLabelBounds() {
		if (bounds == null) {
			return new RectF();
		}
		RectF labelBounds = new RectF(bounds);
		float canvasY = 0;
		if (parentWindow != null)
			canvasY = parentWindow.translateValueToScreen(priceValue);
		labelBounds.offset(offsetX, canvasY - bounds.height() / 2);
		return labelBounds;
	}

	public ApiOrderDTO getOrder() {
		return order;
	}

	/**
	 * Draws the price line from the label's right end to the price tag, then the date-opened icon
	 * shifted by the scroll and given the tag's left edge as its right border.
	 */
	public void drawDateOpenedIconAndLine(Canvas canvas) {
		int offset = Common.dpToPx(7, context);
		if (parentWindow != null) {
			canvas.save();
			RectF bounds = parentWindow.getWindowBounds();
			// getWindowBounds() is edited in place, so the clip ends at chartHeight.
			bounds.bottom = chartHeight;
			float canvasY = parentWindow.translateValueToScreen(priceValue);
			canvas.clipRect(bounds);
			// The line ends at the same x as the price tag drawn by draw(): chartWidth 400,
			// offsetPriceLabelX 60 and a 7 dp offset of 7 px give 347.
			float width = chartWidth - offsetPriceLabelX + offset;
			canvas.drawLine(offsetX + scrollX + this.bounds.width(), canvasY, width, canvasY, linePaint);
			canvas.restore();
		}
		if (parentWindow != null && dateOpenedIcon != null && ChartSettings.getInstance().isShowDateOpenedIcons()) {
			canvas.save();
			canvas.clipRect(parentWindow.getWindowBounds());
			canvas.translate(scrollX, 0);
			dateOpenedIcon.updateChartRightBorder(chartWidth - offsetPriceLabelX);
			dateOpenedIcon.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Draws in layers: the price line (mini charts only), label border, label background, price
	 * tag, icon, caption and amalgamated icon, each with its own clip and translation. The label
	 * is centred vertically on the screen Y of the price.
	 */
	public void draw(Canvas canvas) {
		super.draw(canvas);

		float canvasY = 0;
		RectF bounds = new RectF();
		int offset = Common.dpToPx(7, context);
		if (parentWindow != null) {
			// Only mini charts get the line here; drawDateOpenedIconAndLine() draws it for the
			// others.
			if (parentWindow instanceof ChartCandleStickMini) {
				canvas.save();
				bounds = parentWindow.getWindowBounds();
				bounds.bottom = chartHeight;
				canvasY = parentWindow.translateValueToScreen(priceValue);

				canvas.clipRect(bounds);
				float width = chartWidth - offsetPriceLabelX + offset;
				canvas.drawLine(offsetX + scrollX + this.bounds.width(), canvasY, width, canvasY, linePaint);
				canvas.restore();

			} else {
				bounds = parentWindow.getWindowBounds();
				bounds.bottom = chartHeight;
				// Limits the label to the visible chart width so it does not draw past it.
				bounds.right = visibleChartWidth;
				canvasY = parentWindow.translateValueToScreen(priceValue);
			}
		}

		canvas.save();
		canvas.clipRect(bounds);
		canvas.translate(offsetX + scrollX, canvasY - this.bounds.height() / 2);
		canvas.drawRect(this.bounds, borderPaint);
		canvas.restore();

		canvas.save();
		canvas.clipRect(bounds);
		canvas.translate(offsetX + scrollX, canvasY - this.bounds.height() / 2);
		// The border is a stroke centred on the rectangle's edges, so filling the background
		// afterwards covers its inner half and leaves the outer half showing.
		canvas.drawRect(this.bounds, bgPaint);
		canvas.restore();

		// Bounds are fetched again without the visibleChartWidth limit, so the price tag at the
		// right edge is clipped only by the window and chartHeight.
		bounds = parentWindow.getWindowBounds();
		bounds.bottom = chartHeight;
		canvas.save();
		canvas.clipRect(bounds);
		// The tag is centred on the price line; priceBound starts LABEL_PRICE_MARKER_WIDTH left of
		// this point.
		canvas.translate(chartWidth - offsetPriceLabelX + offset, canvasY - price.getHeight() / 2);
		canvas.drawRect(priceBound, priceBgPaint);
		canvas.drawRect(priceMarker, priceMarkerPaint);
		price.draw(canvas);
		canvas.restore();
		if (text != null) {
			int iconWidth = 0;
			// Alpha is lowered for this draw only and restored right after.
			if (icon != null) {
				if (fading)
					icon.setAlpha(FADE_LEVEL);
				canvas.save();
				canvas.clipRect(bounds);
				canvas.translate(offsetX + scrollX, canvasY - icon.getBounds().height() / 2);
				icon.draw(canvas);
				iconWidth = LABEL_BORDER_WIDTH + icon.getBounds().width();
				canvas.restore();
				if (fading)
					icon.setAlpha(NORMAL_LEVEL);
			}
			canvas.save();
			canvas.clipRect(bounds);
			// The caption starts after two border widths plus the icon width and one border, clear
			// of the icon.
			canvas.translate(offsetX + scrollX + 2 * LABEL_BORDER_WIDTH + iconWidth, canvasY - text.getHeight() / 2);
			text.draw(canvas);
			canvas.restore();

			// Its horizontal place comes from the left edge set in init(), so it is translated
			// only to the label origin.
			if (amalgamatedIcon != null) {
				if (fading)
					amalgamatedIcon.setAlpha(FADE_LEVEL);
				canvas.save();
				canvas.clipRect(bounds);
				canvas.translate(offsetX + scrollX, canvasY - amalgamatedIcon.getBounds().height() / 2);
				amalgamatedIcon.draw(canvas);
				canvas.restore();
				if (fading)
					amalgamatedIcon.setAlpha(NORMAL_LEVEL);
			}
		}
	}

	/**
	 * Short label example at density 1 (height 15, border 2, marker 7), with icon, caption 20 px
	 * wide and amalgamated icon: iconSize 13, textOffset 13+2=15, plus 20+7 gives 42. The
	 * amalgamated icon spans 42 to 56, textOffset becomes 57 and bounds 57x15. Long label:
	 * textOffset starts at 70, the icon brings it to 55, the caption adds nothing, the amalgamated
	 * icon spans 55 to 69, and bounds stay 70 wide.
	 */
	private void init() {
		int textOffset = 0;
		int iconSize = (LABEL_HEIGHT - LABEL_BORDER_WIDTH);
		// The division is integer, so Math.round has no effect: a border of 3 gives 1.
		int borderOffset = Math.round(LABEL_BORDER_WIDTH / 2);
		if (!drawShortLabel)
			textOffset += LABEL_WIDTH;
		if (icon != null) {
			icon.setBounds(borderOffset, 0, iconSize + borderOffset, iconSize);
			if (drawShortLabel)
				textOffset += iconSize + LABEL_BORDER_WIDTH;
			else
				textOffset -= iconSize + LABEL_BORDER_WIDTH; // icon + border
		}

		int decimalSeparator;
		try {
			// Decimal places come from a string in the market information; a null marketInfo or an
			// unparsable value gives 0 places.
			decimalSeparator = (marketInfo != null ? Integer.parseInt(marketInfo.getPriceDecimalPlaces()) : 0);
		} catch (Exception e) {
			decimalSeparator = 0;
		}
		String priceToDraw = Common.roundPrice(priceValue, decimalSeparator);
		// Layout width is the text width plus two marker widths: 40 px of text gives 54,
		// priceBound spans -7 to 54 and the marker spans 47 to 54.
		int priceWidth = (int) StaticLayout.getDesiredWidth(priceToDraw, priceTextPaint);
		price = new StaticLayout(priceToDraw, priceTextPaint, priceWidth + 2 * LABEL_PRICE_MARKER_WIDTH,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

		priceBound = new Rect(0, 0, price.getWidth(), price.getHeight());
		priceMarker = new Rect(priceBound);
		priceMarker.left = priceMarker.width() - LABEL_PRICE_MARKER_WIDTH;

		priceBound.left = priceBound.left - LABEL_PRICE_MARKER_WIDTH;

		// offset of value
		int capWidth = (int) StaticLayout.getDesiredWidth(caption, this.textPaint);
		// In long mode the caption width is not added and the label keeps its fixed width.
		if (drawShortLabel)
			textOffset += capWidth + LABEL_PRICE_MARKER_WIDTH;
		if (amalgamatedIcon != null) {
			amalgamatedIcon.setBounds(textOffset, 0, textOffset + iconSize + borderOffset, iconSize);
			if (drawShortLabel)
				textOffset += iconSize + LABEL_BORDER_WIDTH;
			else
				textOffset -= iconSize + LABEL_BORDER_WIDTH;
		}

		// The caption layout is as wide as the whole short label, or the reduced offset in long
		// mode.
		text = new StaticLayout(caption, this.textPaint, textOffset, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
		bounds = (drawShortLabel ? new RectF(0, 0, textOffset, LABEL_HEIGHT) : new RectF(0, 0, LABEL_WIDTH,
				LABEL_HEIGHT));
	}

	public abstract AlertDialog showActionDialog(DialogInterface.OnDismissListener onCloseAction);

	/**
	 * After this, getParentOrderId() returns -1, getStringFromResources() returns "", and
	 * prepareAlertDialog() returns null.
	 */
	public void dispose() {
		super.dispose();
		disposed = true;
		setContext(null);
		setOrder(null);
	}

	/**
	 * Rewrites the alpha of line, caption, border and background paints while keeping their RGB;
	 * the price tag paints keep full alpha, and icons are faded at draw time through the fading
	 * flag.
	 */
	public void fade(boolean flag) {
		final int level = (flag ? FADE_LEVEL : NORMAL_LEVEL);

		linePaint.setColor(fadeColor(level, linePaint.getColor()));
		textPaint.setColor(fadeColor(level, textPaint.getColor()));
		borderPaint.setColor(fadeColor(level, borderPaint.getColor()));
		bgPaint.setColor(fadeColor(level, bgPaint.getColor()));
		fading = flag;
	}

	/**
	 * Returns -1 when no order is set, as after dispose(); toString() shows this value.
	 */
	public int getParentOrderId() {
		return (order != null ? order.getOrderId() : -1);
	}

	private int fadeColor(final int level, final int color) {
		return Color.argb(level, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Builds a position object with the formatted quantity as caption and a buy icon when the
	 * direction equals "buy" in any case, otherwise a sell icon. setAmalgamatedIcon does not rerun
	 * init(), so the later setMarketInformation call is what lays out that icon and applies the
	 * price decimals.
	 */
	public static ActiveOrderChartObject getActiveOrderObjectFromPosition(IChartWindow parentWindow, Context context,
																		  ApiTradeOrderDTO openedOrder, ApiMarketInformationDTO marketInfo, boolean drawShortLabel,
																		  boolean drawLabelPrice) {
		PositionChartObject positionGraph = new PositionChartObject(parentWindow, openedOrder.getOrderId() + "",
				Common.formatQuantity(openedOrder.getQuantity()), openedOrder.getPriceDouble(), drawShortLabel, drawLabelPrice);
		positionGraph.setType(ActiveOrderChartObject.TYPE_POSITION);

		Drawable drawable = "buy".equalsIgnoreCase(openedOrder.getDirection()) ? context.getResources().getDrawable(
				R.drawable.ic_position_buy) : context.getResources().getDrawable(R.drawable.ic_position_sell);
		positionGraph.setIcon(drawable);
		if (openedOrder.isAmalgamated()) {
			drawable = context.getResources().getDrawable(R.drawable.ic_position_amalgamated);
			positionGraph.setAmalgamatedIcon(drawable);
		}
		positionGraph.setContext(context);
		positionGraph.setOrder(openedOrder);
		positionGraph.setMarketInformation(marketInfo);
		// Amalgamated positions get no date-opened data; they receive the adapter bean instead
		// when it has that type.
		if (!openedOrder.isAmalgamated()) {
			positionGraph.getDateOpenedObject().setInfo(
					Common.timeWithTimeZomeOffsetToMillis(openedOrder.getLastChangedDateTimeUTC()),
					positionGraph.getPrice(), openedOrder.getDirection());
		}
		if (openedOrder.isAmalgamated() && openedOrder instanceof OpenPositionsAdapterAmalgamatedDTO) {
			positionGraph.setPositionBean((OpenPositionsAdapterAmalgamatedDTO) openedOrder);
		}
		return positionGraph;
	}

	/**
	 * Returns the order's chart object last, preceded by objects for any limit or stop orders in
	 * its if-done list. An order with a parent order ID is styled as an attached order and its
	 * if-done list is not read.
	 */
	public static List<ActiveOrderChartObject> getActiveOrderObjectFromOrder(IChartWindow parentWindow,
																			 Context context, ApiStopLimitOrderDTO order, ApiMarketInformationDTO marketInfo,
																			 boolean drawShortLabel) {
		List<ActiveOrderChartObject> output = new ArrayList<ActiveOrderChartObject>(3);
		ActiveOrderChartObject orderGraph = new OrderChartObject(parentWindow, order.getOrderId() + "",
				Common.formatQuantity(order.getQuantity()), order.getTriggerPrice());
		if (order.getParentOrderId() != null) {
			orderGraph = applySlOrderStyle(context, orderGraph);
		} else {

			Drawable drawable = "buy".equalsIgnoreCase(order.getDirection()) ? context.getResources().getDrawable(
					R.drawable.ic_order_buy) : context.getResources().getDrawable(R.drawable.ic_order_sell);
			orderGraph.setIcon(drawable);
			orderGraph.setType(ActiveOrderChartObject.TYPE_ORDER);
			if (order.getIfDone() != null && order.getIfDone().length > 0) {
				output.addAll(extractSLOrders(parentWindow, context, marketInfo, order.getIfDone()));
			}
			orderGraph.setContext(context);
		}
		orderGraph.setOrder(order);
		// Set before setMarketInformation, which reruns init(), because drawShortLabel() alone
		// does not rebuild the layout.
		orderGraph.drawShortLabel(drawShortLabel);
		orderGraph.setMarketInformation(marketInfo);
		orderGraph.getDateOpenedObject().setInfo(
				Common.timeWithTimeZomeOffsetToMillis(order.getLastChangedDateTimeUTC()), orderGraph.getPrice(),
				order.getDirection());
		output.add(orderGraph);

		return output;
	}

	/* package */void setContext(Context context) {
		this.context = context;
		applyColors(this.context);
	}

	/**
	 * Reads label text and background colours from the theme's CandleChartAttrs, falling back to
	 * black and grey. On a null context or an exception the price paints keep their current
	 * colours.
	 */
	private void applyColors(Context context) {
		if (context != null) {
			final int priceColor = Color.rgb(0, 0, 0);
			final int priceBgColor = Color.rgb(155, 155, 155);
			try {
				TypedArray a = context.obtainStyledAttributes(R.styleable.CandleChartAttrs);
				int priceColorFinal = a.getColor(R.styleable.CandleChartAttrs_chart_label_color, priceColor);
				int priceBgColorFinal = a.getColor(R.styleable.CandleChartAttrs_chart_label_background_color, priceBgColor);
				a.recycle();
				priceTextPaint.setColor(priceColorFinal);
				priceBgPaint.setColor(priceBgColorFinal);
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/* package */boolean isDisposed() {
		return disposed;
	}

	/**
	 * Turns each if-done entry's limit and stop orders into attached-order objects, limit first. A
	 * null or empty array yields an empty list.
	 */
	public static Collection<? extends ActiveOrderChartObject> extractSLOrders(IChartWindow parentWindow,
																			   Context context, ApiMarketInformationDTO marketInfo, ApiIfDoneDTO[] ifDones) {
		ArrayList<ActiveOrderChartObject> graphOrders = new ArrayList<ActiveOrderChartObject>();

		if (ifDones != null && ifDones.length > 0)
			for (ApiIfDoneDTO orderIfDone : ifDones) {
				if (orderIfDone.getLimit() != null) {
					ActiveOrderChartObject orderSLChartObject;
					ApiStopLimitOrderDTO orderSl = orderIfDone.getLimit();
					orderSLChartObject = new OrderChartObject(parentWindow, orderSl.getOrderId() + "",
							Common.formatQuantity(orderSl.getQuantity()), orderSl.getTriggerPrice());
					applySlOrderStyle(context, orderSLChartObject);
					orderSLChartObject.setOrder(orderSl);
					orderSLChartObject.setMarketInformation(marketInfo);
					orderSLChartObject.getDateOpenedObject().setInfo(
							Common.timeWithTimeZomeOffsetToMillis(orderSl.getLastChangedDateTimeUTC()),
							orderSLChartObject.getPrice(), orderSl.getDirection());
					graphOrders.add(orderSLChartObject);
				}

				if (orderIfDone.getStop() != null) {
					ActiveOrderChartObject orderSLChartObject;
					ApiStopLimitOrderDTO orderSl = orderIfDone.getStop();
					orderSLChartObject = new OrderChartObject(parentWindow, orderSl.getOrderId() + "",
							Common.formatQuantity(orderSl.getQuantity()), orderSl.getTriggerPrice());
					applySlOrderStyle(context, orderSLChartObject);
					orderSLChartObject.setMarketInformation(marketInfo);
					orderSLChartObject.getDateOpenedObject().setInfo(
							Common.timeWithTimeZomeOffsetToMillis(orderSl.getLastChangedDateTimeUTC()),
							orderSLChartObject.getPrice(), orderSl.getDirection());
					orderSLChartObject.setOrder(orderSl);
					graphOrders.add(orderSLChartObject);
				}
			}

		return graphOrders;
	}

	/**
	 * Sets the attached-order icon, the type code 2 and the context, then returns the same object.
	 */
	private static ActiveOrderChartObject applySlOrderStyle(Context context, ActiveOrderChartObject orderSLChartObject) {
		Drawable drawable;
		drawable = context.getResources().getDrawable(R.drawable.ic_attached_order);
		orderSLChartObject.setIcon(drawable);
		orderSLChartObject.setType(ActiveOrderChartObject.TYPE_SL_ORDER);
		orderSLChartObject.setContext(context);
		return orderSLChartObject;
	}

	/* package */String getStringFromResources(int resourceId) {
		// Returns "" when there is no context, for example after dispose().
		return context == null ? "" : context.getString(resourceId);
	}

	@Override
	public String toString() {
		return "" + getParentOrderId();
	}

	/**
	 * Only stores the flag; the layout changes at the next init(), triggered by setIcon,
	 * setMarketInformation or setLevel.
	 */
	public void drawShortLabel(boolean drawShortLabel) {
		this.drawShortLabel = drawShortLabel;
	}

	/* package */AlertDialog prepareAlertDialog(int layoutId, DialogInterface.OnDismissListener onCloseAction) {
		if (isDisposed() || !CheckableDialog.canTouchWindow(context)) {
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		builder.setView(inflater.inflate(layoutId, null));
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onCloseAction.onDismiss(dialog);
			}
		});
		return builder.create();
	}

	/* package */void setOrder(ApiOrderDTO order) {
		this.order = order;
	}

	/* package */DateOpenedIcon getDateOpenedObject() {
		if (null == dateOpenedIcon) {
			dateOpenedIcon = new DateOpenedIcon(parentWindow, name);
		}
		return dateOpenedIcon;
	}

	/**
	 * Sets the right clip edge used for the label in draw().
	 */
	public void setVisibleChartWidth(float width) {
		visibleChartWidth = width;
	}

}
