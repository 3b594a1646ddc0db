/*
 * A vertical wheel picker view that draws a list of labelled values around a highlighted centre
 * row and lets the user drag, fling or tap to change the selected index. Finger moves go through
 * touchMove, which turns travel into a sub-item offset (dyWithCurrentAnchor) and moves the current
 * index once that offset passes half an item. On release, a worker thread decelerates the fling
 * velocity and posts messages to AnimationHandler, which replays them as more touchMove calls; a
 * settle thread then eases the offset back to zero, and a tap starts that settle step directly.
 * The worker threads only post messages, so the index and offset are changed by the touch
 * callbacks and the handler, and onDraw repaints from those two values. setItems and setTextPaint
 * must both be called before the view is measured or drawn, because measuring and drawing read the
 * list and the paint.
 */
package com.garvatix.ifx.view.wheelscroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.garvatix.ifx.R;

import java.util.Arrays;
import java.util.List;

/**
 * Wheel scroller with smooth animation, touch and gesture support.
 */
public class WheelScroller extends View implements GestureDetector.OnGestureListener {
    /**
     * Message codes for AnimationHandler: ANIMATION carries a fling velocity, and any other code
     * is treated as a settle step.
     */
    private static final int ANIMATION = 100500;
    private static final int FINISH = 100600;

    /**
     * Period of both worker loops and the time slice used to turn a velocity into a per-step
     * distance.
     */
    private static final int ANIMATION_STEP = 15; // ms
    private static final int SHADOW_ALPHA = 178;

    /** maximum distance applied per move event */
    private static final int MAXIMUM_MOVE = 80;

    /**
     * These strings are compared with the scrollerTextAlign attribute value; any other value
     * leaves align null and keeps the paint's own alignment.
     */
    private static final String LEFT_ALIGN = "0";
    private static final String CENTER_ALIGN = "1";
    private static final String RIGHT_ALIGN = "2";

    /**
     * Callbacks run on whichever thread changes the selection: the touch thread or the animation
     * handler.
     */
    public interface Listener {
        /** updating the current value */
        void onCurrentChanged(Object current, int index, int total);

        /**
         * Fired whenever touchMove computes an index outside the list, in cyclic mode too, before
         * the index is wrapped or clamped.
         */
        void onBounds();
    }

    static class ScrollerItem {
        private final String text;
        private final Object value;

        ScrollerItem(String text, Object value) {
            this.text = text;
            this.value = value;
        }

        public String getText() {
            return text;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Index of the selected item; onDraw wraps it back into range before it reads the list.
     */
    private int current;
    private Paint.Align align = null;
    private int textHeight;
    private int backgroundColor;
    private int currentColor;
    private int currentTextColor;
    /**
     * itemHeight and textHeight are in density-independent units; the drawing code multiplies them
     * by scale.
     */
    private int itemHeight;
    private int itemsVisible;

    private List<ScrollerItem> items;
    private final Handler handler;
    /**
     * Worker thread for the fling or settle animation; it is interrupted when a touch starts or
     * when one phase hands over to the next.
     */
    private Thread animationThread;
    private float prevY = 0;
    /**
     * Offset in dp of the drawn rows from their resting position; a positive value draws every row
     * lower.
     */
    private float dyWithCurrentAnchor = 0;
    /**
     * Set once the offset reaches half an item, so the clamping at the list ends is skipped and
     * the offset is rebased onto the new current item.
     */
    private boolean changeAnchor = false;
    private VelocityTracker tracker;
    private boolean cyclic = true;

    private Paint framePaint;
    private Paint textPaint;

    private Listener listener;
    private GestureDetector gestureDetector;

    private final float scale;

    final Rect rect = new Rect();

    private static final int FRAME_COLOR = Color.argb(80, 80, 80, 80);
    private static final int FRAME_WIDTH = 2;

    private static final int ITEM_PADDING = 15;
    private static final int ITEM_PADDING_HEIGHT = 11;

    public WheelScroller(Context context, AttributeSet attrs) {
        super(context, attrs);

        handler = new AnimationHandler();
        scale = getContext().getResources().getDisplayMetrics().density;

        // The text alignment comes from the ScrollerControl styleable and the colours from the
        // Scroller styleable, each recycled after reading.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollerControl);
        cyclic = a.getBoolean(R.styleable.ScrollerControl_cyclic, true);
		String textAlign = a.getString(R.styleable.ScrollerControl_scrollerTextAlign);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.Scroller);
        backgroundColor = a.getColor(R.styleable.Scroller_scrollerBackgroundColor, Color.BLACK);
        currentColor = a.getColor(R.styleable.Scroller_scrollerCurrentColor, Color.BLACK);
        currentTextColor = a.getColor(R.styleable.Scroller_scrollerCurrentTextColor, Color.BLACK);
        a.recycle();

        float[] hsv = new float[3];
        int r = Color.red(backgroundColor);
        int g = Color.green(backgroundColor);
        int b = Color.blue(backgroundColor);
        Color.RGBToHSV(r, g, b, hsv);
        float[] color = hsv.clone();

        // darker shade of the background color; the result is not used
        color[2] *= 0.8;
        Color.HSVToColor(color);

        init();

        if (LEFT_ALIGN.equals(textAlign)) {
            align = Align.LEFT;
        } else if (RIGHT_ALIGN.equals(textAlign)) {
            align = Align.RIGHT;
        } else if (CENTER_ALIGN.equals(textAlign)) {
            align = Align.CENTER;
        }

        gestureDetector = new GestureDetector(this);
    }

    /**
     * The list is stored as given rather than copied, so prependItems and appendItems change the
     * caller's list too.
     */
    public WheelScroller(Context context, AttributeSet attrs, List<ScrollerItem> inList) {
        this(context, attrs);
        setItems(inList);
    }

    private void init() {
        initFramePaint();
    }

    public void setItems(List<ScrollerItem> list) {
        items = list;
        // The selection starts in the middle: a list of 7 items selects index 3 and a list of 6
        // selects index 3.
        current = items.size() / 2;
        if (listener != null) {
            listener.onCurrentChanged(items.get(current).getValue(), current, items.size());
        }
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public int getItemsVisible() {
        return itemsVisible;
    }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
    }

    public void setTextPaint(Paint aPaint) {
        // The paint is copied so later alignment changes do not affect the caller's paint; the
        // item height depends on its text size.
        textPaint = new Paint(aPaint);
        if (align != null) {
            textPaint.setTextAlign(align);
        }
        calculateItemHeight();
    }

    public void setTextAlign(Align align) {
        textPaint.setTextAlign(align);
    }

    public void setListener(Listener scrollerListener) {
        listener = scrollerListener;
    }

    /**
     * Finds the first item whose value matches: int arrays are compared element by element, two
     * Doubles with Double.compare (so NaN matches NaN but 0.0 does not match -0.0), and other
     * values with equals. With no match the selection stays unchanged; the listener is not
     * notified in either case.
     */
    public void setCurrent(Object newCurrent) {
        for (int i = 0; i < items.size(); i++) {
            boolean isEqual = false;
            if (items.get(i).getValue().getClass().isArray()) {
                isEqual = Arrays.equals((int[]) items.get(i).getValue(), (int[]) newCurrent);
            } else {
                if (items.get(i).getValue() instanceof Double &&
                    newCurrent instanceof Double) {
                    isEqual =
                        Double.compare((Double) items.get(i).getValue(), (Double) newCurrent) == 0;
                } else {
                    isEqual = items.get(i).getValue().equals(newCurrent);
                }
            }
            if (isEqual) {
                current = i;
                invalidate();
                return;
            }
        }
    }

    public void prependItems(List<ScrollerItem> newItems) {
        items.addAll(0, newItems);
        // Shifting the index by the number of inserted items keeps the same item selected.
        current += newItems.size();
    }

    public void appendItems(List<ScrollerItem> newItems) {
        items.addAll(newItems);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only onSingleTapUp returns true, so a tap is consumed here and every other event falls
        // through to the drag handling below.
        if (gestureDetector.onTouchEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP && tracker != null) {
                tracker.recycle();
                tracker = null;
            }
            return true;
        }
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(y);
                tracker = VelocityTracker.obtain();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only move events are added to the tracker, so the release velocity is computed
                // from them alone.
                touchMove(y, false);
                tracker.addMovement(event);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                tracker.recycle();
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (tracker != null) {
                    tracker.recycle();
                    tracker = null;
                }
                break;
            default:
                break;

        }
        return true;
    }

    /**
     * Measure the view and its content to determine the measured width and the measured height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     *
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text
            result = (int) getMaxItemWidth();
            // The widest label in dp plus padding on both sides, converted to pixels: a 200 px
            // label at scale 2 is 100 dp, giving (100 + 30) * 2 = 260 px.
            result = (int) (scale * (result + (2 * ITEM_PADDING)));

            if (specMode == MeasureSpec.AT_MOST) {

                // Respect AT_MOST value if passed
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     *
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Room for three and a half padded items
            result = (int) (scale * 3.5 * (itemHeight + (ITEM_PADDING_HEIGHT * 2)));

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if passed
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private float getMaxItemWidth() {
        float result = 0;
        for (ScrollerItem item : items) {
            float measureText = textPaint.measureText(item.getText());
            if (measureText > result) {
                result = measureText;
            }
        }
        // Text widths are divided by scale so the result is in dp, like the padding added by
        // measureWidth.
        return getMinimumWidth() > result / scale ? getMinimumWidth() : result / scale;
    }

    private void touchStart(float y) {
        if (animationThread != null) {
            // A new touch stops any fling or settle thread, so the finger takes over from the
            // animation.
            animationThread.interrupt();
            animationThread = null;
        }
        prevY = y;
    }

    private void touchMove(float y, boolean anim) {
        // Finger travel per event is capped at 80 px and damped to 30% for a drag or 80% for a
        // fling step. A drag of 100 px gives 80 * 0.3 = 24, which is added to the offset already
        // held.
        float dy = (Math.signum(y - prevY) * Math.min(Math.abs(y - prevY), MAXIMUM_MOVE) * (anim ? 0.8f : 0.3f));
        dy += dyWithCurrentAnchor;
        // The index moves at half an item rather than a whole one: with itemHeight 40 and a total
        // offset of 24, (int)(48 / 40) = 1, so the previous item becomes current. Moving the
        // finger down gives a positive offset and a smaller index.
        int index = current - (int) ((dy * 2) / itemHeight);
        if (Math.abs(dy) >= (itemHeight / 2)) {
            changeAnchor = true;
        }
        if (!cyclic && !changeAnchor) {
            // Without wrapping, scrolling past either end pins the selection to that end and
            // discards the offset, so the wheel cannot be dragged beyond the list.
            if (dy < 0 && index >= items.size() - 1) {
                current = items.size() - 1;
                dyWithCurrentAnchor = 0;
                prevY = y;
                return;
            } else if (dy > 0 && index <= 0) {
                dyWithCurrentAnchor = 0;
                current = 0;
                prevY = y;
                return;
            }
        }
        dyWithCurrentAnchor = dy;
        if (index < 0 || index >= items.size()) {
            if (listener != null) {
                listener.onBounds();
            }
        }
        if (!cyclic) {
            if (index >= items.size()) {
                index = items.size() - 1;
            } else if (index < 0) {
                index = 0;
            }
        }
        // In cyclic mode an out-of-range index wraps around; otherwise it was clamped just above.
        current = getCycledIndex(index);

        if (changeAnchor) {
            changeAnchor = false;
            // The offset is reduced by its count of whole items, rounded, keeping the remainder.
            // With itemHeight 40 and an offset of 25 it is 25 - 40 = -15, relative to the new
            // current item.
            dyWithCurrentAnchor -=
                    ((int) (((int) dyWithCurrentAnchor + Math.signum(dyWithCurrentAnchor) * itemHeight / 2) / itemHeight))
                            * itemHeight;
            if (listener != null) {
                listener.onCurrentChanged(items.get(current).getValue(), current, items.size());
            }
        }
        prevY = y;
    }

    private void touchUp() {
        // Velocity is requested in pixels per second, the unit that AnimationRunner clamps and
        // decelerates.
        tracker.computeCurrentVelocity(1000);
        animationThread = new Thread(
            new AnimationRunner(tracker.getYVelocity()), "WheelScroller animation (touchUp) Thread"
        );
        animationThread.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The vertical centre in dp; each row position below is computed in dp and then multiplied
        // by scale.
        int data_center_y = (int) (getHeight() / 2 / scale);
        canvas.drawColor(backgroundColor);
        current = getCycledIndex(current);
        String currentText = items.get(current).getText();

        float x;
        if (textPaint.getTextAlign() == Align.LEFT) {
			x = scale * ITEM_PADDING;
		} else if (textPaint.getTextAlign() == Align.RIGHT) {
			// Places right-aligned text the item padding in from the right edge, in pixels.
			x = scale * (getWidth() / scale - ITEM_PADDING);
		} else {
			x = getWidth() / 2;
		}

        Paint currentPaint = new Paint(textPaint);
        currentPaint.setColor(currentColor);
        currentPaint.setStyle(Paint.Style.FILL);
        // The highlight band spans one text size above and one below the centre line, in pixels.
        float mTextHeight = currentPaint.getTextSize();
        // draw a rectangle around current item
        canvas.drawRect(
            0,
            (data_center_y * scale) - mTextHeight,
            canvas.getWidth(),
            (data_center_y * scale) + mTextHeight,
            currentPaint
        );
        currentPaint.setColor(currentTextColor);

        canvas.drawText(
            currentText,
            x,
            ((data_center_y) + textHeight / 2 + dyWithCurrentAnchor) * scale,
            currentPaint
        );

        // Row count is odd so the current row sits in the middle: with height 400 and itemHeight
        // 40, ceil(360 / 2 / 40) = 5, giving 5 * 2 + 1 = 11 rows, 5 drawn above and 5 below.
        itemsVisible = ((int) Math.ceil((double) (getHeight() - itemHeight) / 2 / itemHeight) * 2) + 1;

        for (int i = 0; i < (itemsVisible / 2); i++) {
            // Slots beyond the ends of a non-cyclic list draw an empty string so the wheel shows
            // blank space there.
            String upperText = "";
            // if not cyclic show only visible items
            if (cyclic || ((current - i - 1) >= 0 && (current - i - 1) < items.size())) {
                upperText = items.get(getCycledIndex(current - i - 1)).getText();
            }
            canvas.drawText(
                upperText,
                x,
                (data_center_y - (itemHeight * (i + 1)) + textHeight / 2 + dyWithCurrentAnchor)
                    * scale,
                textPaint
            );
        }

        for (int i = 0; i < (itemsVisible / 2); i++) {
            String downerText = "";
            // if not cyclic show only visible items
            if (cyclic || ((current + i + 1) >= 0 && (current + i + 1) < items.size())) {
                downerText = items.get(getCycledIndex(current + i + 1)).getText();
            }
            canvas.drawText(
                downerText,
                x,
                (data_center_y + (itemHeight * (i + 1)) + textHeight / 2 + dyWithCurrentAnchor)
                    * scale,
                textPaint
            );
        }
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRect(rect, framePaint);
        // Requesting another frame at the end of each draw keeps the view repainting while the
        // offset changes.
        invalidate();
    }

    private void calculateItemHeight() {
        Rect bounds = new Rect();
        textPaint.getTextBounds("A", 0, 1, bounds);
        // The height of a capital A, converted to dp, stands for the text height; each item adds
        // 11 dp of padding above and below it.
        textHeight = (int) (bounds.height() / scale);
        itemHeight = textHeight + (2 * ITEM_PADDING_HEIGHT);
    }

    /**
     * Wraps any index into the list range; the list must not be empty, since its size is the
     * divisor. With 5 items, -7 gives 5 - 2 = 3, -5 gives 0, and 12 gives 12 - 10 = 2.
     */
    private int getCycledIndex(int index) {
        if (index < 0) {
            if ((-index) % items.size() == 0) {
                return 0;
            }
            return items.size() - ((-index) % items.size());
        } else if (index >= items.size()) {
            return index - (index / items.size()) * items.size();
        }
        return index;
    }

    private void animationStep(float mVelocity) {
        // distance to move during one animation step
        float dy = mVelocity / 1000 * ANIMATION_STEP;

        // Once a step falls to 1 px or less (below about 67 px/s), the fling ends and a settle
        // thread eases the leftover offset back to zero by 1 dp per step.
        if (Math.abs(dy) > 1) {
            touchMove(prevY + dy, true);
        } else if (animationThread != null) {
            animationThread.interrupt();
            animationThread =
                    new Thread(new FinishRunner(1), "WheelScroller animation (step) Thread");
            animationThread.start();
        }
    }

    private class FinishRunner implements Runnable {
        private final int mDelta;

        FinishRunner(int delta) {
            mDelta = delta;
        }

        @Override
        public void run() {
            // Repeats until interrupted; the catch restores the interrupt flag that sleep clears,
            // so the loop condition sees it and exits.
            while (!Thread.currentThread().isInterrupted()) {
                Message msg = new Message();
                msg.what = FINISH;
                msg.arg1 = mDelta;
                handler.sendMessage(msg);
                try {
                    Thread.sleep(ANIMATION_STEP);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void finishStep(int delta) {
        // Each step moves the offset toward zero by delta; an offset of 13 with delta 1 takes 13
        // steps. When it is within delta, it is zeroed and the settle thread is stopped.
        if (Math.abs(dyWithCurrentAnchor) > delta) {
            dyWithCurrentAnchor -= (delta * (Math.signum(dyWithCurrentAnchor)));
        } else if (animationThread != null) {
            dyWithCurrentAnchor = 0;
            animationThread.interrupt();
            animationThread = null;
        }
    }

    private void initFramePaint() {
        framePaint = new Paint();
        framePaint.setColor(FRAME_COLOR);
        framePaint.setStrokeWidth(scale * FRAME_WIDTH);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setAntiAlias(true);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int oldCurrent = current;
        // Converts the tap's pixel distance from the centre into whole items: with height 400,
        // scale 2 and itemHeight 40, a tap at y 300 gives round(100 / 80) = 1, selecting the next
        // item.
        current += Math.round((e.getY() - (getHeight() / 2)) / (itemHeight * scale));
        if (!cyclic) {
            current = Math.max(0, Math.min(current, items.size() - 1));
        }
        // The offset starts one item-distance away for each step moved, so the new selection
        // visibly slides into the centre as FinishRunner(4) removes 4 dp per step; a one-item move
        // of 40 dp settles in 10 steps.
        dyWithCurrentAnchor = (current - oldCurrent) * itemHeight;

        // In cyclic mode the index is wrapped by one list length here, and onDraw wraps any
        // remainder.
        if (current < 0) {
            current += items.size();
        } else if (current >= items.size()) {
            current -= items.size();
        }
        if (animationThread != null) {
            animationThread.interrupt();
        }
        animationThread =
                new Thread(
                        new FinishRunner(4), "WheelScroller animation (singleTapUp) Thread");
        animationThread.start();
        if (listener != null) {
            listener.onCurrentChanged(items.get(current).getValue(), current, items.size());
        }
        return true;
    }

    private class AnimationRunner implements Runnable {

        private static final float DECELERATION = 1.7f;
        private static final float MAX_VELOCITY = 1700;
        private float velocity;
        private long time;

        AnimationRunner(float initialVelocity) {
            // The fling speed is capped at 1700 px/s in either direction while its sign is kept.
            this.velocity = Math.signum(initialVelocity) * Math.min(Math.abs(initialVelocity), MAX_VELOCITY);
            time = SystemClock.elapsedRealtime();
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                long currentTime = SystemClock.elapsedRealtime();
                // Speed drops by 1.7 px/s for every elapsed millisecond, so a capped fling runs
                // about one second before animationStep stops it.
                velocity -= Math.signum(velocity) * DECELERATION * (currentTime - time);
                time = currentTime;
                Message msg = new Message();
                // The velocity is scaled by 1000 to carry its fraction in an int field;
                // AnimationHandler divides it back.
                msg.arg1 = (int) (velocity * 1000);
                msg.what = ANIMATION;
                handler.sendMessage(msg);
                try {
                    Thread.sleep(ANIMATION_STEP);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private class AnimationHandler extends Handler {
        /**
         * Runs on the thread whose looper the handler was built with, so messages from the worker
         * threads change the offset and index there, and each one triggers a redraw.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ANIMATION) {
                animationStep(msg.arg1 / 1000f);
            } else {
                finishStep(msg.arg1);
            }
            invalidate();
        }
    }
}
