/*
 * A three-wheel date and time picker: a cyclic date wheel, a 24-hour wheel and a 60-minute wheel
 * sit side by side in a horizontal LinearLayout, with a SingleColorOverlay stacked over them in
 * this FrameLayout. One Calendar in the settings time zone holds the selected moment. Each wheel's
 * listener writes its own field into that Calendar and then reports the resulting Date to the
 * registered listener. The date wheel starts as a 60-day window and grows by 30 days whenever the
 * selection nears either end. setDate rebuilds that window and moves all three wheels, and the
 * constructor calls it last, so the calendar is set once construction ends.
 */
package com.garvatix.ifx.view.wheelscroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.wheelscroller.WheelScroller.ScrollerItem;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateTimePicker extends FrameLayout {

	public static interface IDateTimeChangeListener {
		public void onDateChange(Date d);
	}

	/**
	 * Half of the first date window, and also the size of each chunk added at either end later.
	 */
	private static final int DATES_PRELOAD_COUNT = 30;
	private static final int DAYS_IN_YEAR = 365;
	private static final int HOURS_IN_DAY = 24;
	private static final int MINUTES_IN_HOUR = 60;
	private static final int TEXT_SIZE = 14;

	/**
	 * Pixels per dp, used to size the text and to turn the overlay's center back into dp.
	 */
	private final float scale = getContext().getResources().getDisplayMetrics().density;

	private final int textColor;

	/**
	 * One formatter shared by every date item; getScrollerItem resets its time zone before each
	 * use.
	 */
	private final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");

	private BaseWheelOverlay overlay;
	private WheelScroller dateScroller;
	private WheelScroller hourScroller;
	private WheelScroller minuteScroller;
	private Paint textPaint;

	private Calendar calendar;

	private LinearLayout scrollersLayout;

	private IDateTimeChangeListener dateListener;

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.Scroller);
		textColor = attr.getColor(R.styleable.Scroller_scrollerTextColor, Color.BLACK);
		attr.recycle();

		// The order matters: the paint must exist before the wheels take it, the wheels before the
		// layout adds them, the layout before the overlay measures against it, and setDate needs
		// all three wheels.
		initTextPaint();
		createDateScroller(context);
		createHourScroller(context);
		createMinuteScroller(context);
		createScrollersLayout(context);
		createOverlay(context);
		setDate(Calendar.getInstance(TimeZone.getDefault()).getTime());
	}

	private void createDateScroller(final Context context) {
		final List<ScrollerItem> items = generateDatesCenteredAround(Calendar
				.getInstance());
		dateScroller = new WheelScroller(context, null);
		dateScroller.setItems(items);
		dateScroller.setCyclic(true);
		dateScroller.setMinimumWidth(90);
		dateScroller.setTextPaint(textPaint);
		dateScroller.setTextAlign(Align.LEFT);

		dateScroller.setListener(new WheelScroller.Listener() {
			@Override
			public void onCurrentChanged(Object value, int index, int totalItemsCount) {
				// value is the array built by getScrollerItem, holding day of month, the
				// zero-based Calendar month and the year.
				final int[] dmy = (int[]) value;
				final int day = dmy[0];
				final int month = dmy[1];
				final int year = dmy[2];

				calendar.set(Calendar.DAY_OF_MONTH, day);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.YEAR, year);

				// Runs before the listener is told, so the window is already extended when the new
				// date is reported.
				updateDateScrollerIfNeeded(index, totalItemsCount);
				onDateChange(getDate());
			}
			
			@Override
			public void onBounds() {
			}
		});
	}

	// Moves the passed calendar; callers that need it unchanged pass a copy
	private List<ScrollerItem> generateDatesCenteredAround(Calendar c) {
		// The 365 is only a starting capacity; the list gets 60 consecutive days, with the day c
		// started on at index 30, and c ends 30 days after its starting day.
		final List<ScrollerItem> items = new ArrayList<WheelScroller.ScrollerItem>(
				DAYS_IN_YEAR);

		c.add(Calendar.DAY_OF_YEAR, -DATES_PRELOAD_COUNT);
		for (int i = 0; i < DATES_PRELOAD_COUNT * 2; i++) {
			items.add(getScrollerItem(c));
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return items;
	}

	// Loads more dates when the current item comes close to either end of the list
	private void updateDateScrollerIfNeeded(int index, int totalItemsCount) {
		// Near the start means within twice the visible count; with 5 items visible, any index
		// below 10 prepends.
		if (index < dateScroller.getItemsVisible() * 2) {
			Calendar c = (Calendar) calendar.clone();

			// Going back index days reaches the first item's date, and 30 more days gives the
			// start of the new chunk. With index 4 the chunk covers the current day minus 34
			// through minus 5, ending just before the old first item at minus 4.
			c.add(Calendar.DATE, -index - DATES_PRELOAD_COUNT);

			List<ScrollerItem> items = new ArrayList<WheelScroller.ScrollerItem>(
					DATES_PRELOAD_COUNT);
			for (int i = 0; i < DATES_PRELOAD_COUNT; i++) {
				items.add(getScrollerItem(c));
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			dateScroller.prependItems(items);
		} else if (index > totalItemsCount - dateScroller.getItemsVisible() * 2) {
			Calendar c = (Calendar) calendar.clone();
			// The last item lies totalItemsCount - 1 - index days ahead, so this starts one day
			// past it. With 60 items and index 55, the chunk begins at the current day plus 5,
			// right after the old last item at plus 4.
			c.add(Calendar.DATE, totalItemsCount - index);

			final List<ScrollerItem> items = new ArrayList<WheelScroller.ScrollerItem>(
					DATES_PRELOAD_COUNT);
			for (int i = 0; i < DATES_PRELOAD_COUNT; i++) {
				items.add(getScrollerItem(c));
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			dateScroller.appendItems(items);
		}
	}

	private void createOverlay(Context context) {
		// Built over scrollersLayout, so it takes that layout's size, and added after it, so it is
		// drawn on top.
		overlay = new SingleColorOverlay(context, scrollersLayout);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(overlay, params);
	}

	private void createScrollersLayout(Context context) {

		scrollersLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// A 2-pixel right margin, unscaled; the same params object serves both the date and hour
		// wheels.
		params.setMargins(0, 0, 2, 0);
		scrollersLayout.addView(dateScroller, params);
		scrollersLayout.addView(hourScroller, params);
		scrollersLayout.addView(minuteScroller, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(scrollersLayout);
	}

	private void createMinuteScroller(Context context) {
		List<ScrollerItem> items = new ArrayList<WheelScroller.ScrollerItem>(MINUTES_IN_HOUR);

		NumberFormat format = NumberFormat.getIntegerInstance();
		for (int i = 0; i < MINUTES_IN_HOUR; i++) {	
			// Minutes below 10 get a formatted zero in front, so 5 shows as "05", while the item
			// value stays the plain Integer.
			items.add(new ScrollerItem(i > 9 ? format
					.format(i) : format.format(0) + format.format(i), i));
		}

		minuteScroller = new WheelScroller(context, null);
		minuteScroller.setItems(items);
		minuteScroller.setCyclic(true);
		minuteScroller.setTextPaint(textPaint);

		minuteScroller.setListener(new WheelScroller.Listener() {
			@Override
			public void onCurrentChanged(Object value, int index, int totalItemsCount) {
				calendar.set(Calendar.MINUTE, (Integer) value);
				onDateChange(getDate());
			}
			
			@Override
			public void onBounds() {
			}
		});
	}

	private void createHourScroller(Context context) {
		List<ScrollerItem> hours = new ArrayList<WheelScroller.ScrollerItem>(HOURS_IN_DAY);
		NumberFormat format = NumberFormat.getIntegerInstance();
		for (int i = 0; i < HOURS_IN_DAY; i++) {
			// Hours stay unpadded, so 5 shows as "5"; the item value is the Integer used by the
			// hour listener.
			hours.add(new ScrollerItem(format.format(i), (Integer) i));
		}

		hourScroller = new WheelScroller(context, null);
		hourScroller.setItems(hours);
		hourScroller.setCyclic(true);
		hourScroller.setTextPaint(textPaint);
		hourScroller.setTextAlign(Align.RIGHT);

		hourScroller.setListener(new WheelScroller.Listener() {
			@Override
			public void onCurrentChanged(Object value, int index, int totalItemsCount) {
				calendar.set(Calendar.HOUR_OF_DAY, (Integer) value);
				onDateChange(getDate());
			}
			
			@Override
			public void onBounds() {
			}
		});
	}

	public void setDate(Date datetime) {
		// Builds a new Calendar in the settings time zone each time; the argument supplies only
		// the instant.
		calendar = Calendar.getInstance(Common.getSettingsTimeZone(getContext()));
		calendar.setTime(datetime);

		// The clone is needed because generateDatesCenteredAround moves the Calendar it gets;
		// setCurrent then gets the same day, month, year array layout the items carry.
		dateScroller.setItems(generateDatesCenteredAround((Calendar) calendar.clone()));
		dateScroller.setCurrent(
				new int[] { calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH),
							calendar.get(Calendar.YEAR) });
		hourScroller.setCurrent(calendar.get(Calendar.HOUR_OF_DAY));
		minuteScroller.setCurrent(calendar.get(Calendar.MINUTE));
		invalidate();
	}

	public Date getDate() {
		// Builds a new Date from the shared calendar on each call.
		return calendar.getTime();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The hour wheel's item height is the one passed to the overlay for all three wheels.
		overlay.setItemHeight(hourScroller.getItemHeight());
		// Stored in dp: with a 300-pixel-high picker at density 2 this gives 75.
		overlay.setTextCenterY((int) (getHeight() / 2 / scale));
	}

	private void initTextPaint() {
		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setTextSize(TEXT_SIZE * scale);
		textPaint.setAntiAlias(true);
	}

	private ScrollerItem getScrollerItem(Calendar c) {
		// Labels are formatted in the calendar's own zone so the text names the same day as the
		// numbers stored beside it.
		DATE_FORMAT.setTimeZone(c.getTimeZone());
		final String label = DATE_FORMAT.format(c.getTime());
		final int[] data = new int[] { c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH),
									  c.get(Calendar.YEAR) };
		return new ScrollerItem(label, data);
	}

	public void setDateChangedListener(IDateTimeChangeListener listener) {
		dateListener = listener;
	}

	/**
	 * Notifies only when a listener has been set, and sends the calendar's current moment.
	 */
	private void onDateChange(Date date) {
		if (dateListener != null) {
			dateListener.onDateChange(getDate());
		}
	}
}
