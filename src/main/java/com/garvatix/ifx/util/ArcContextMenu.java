/*
 * Shows a full-screen overlay of up to eight icon-and-title items fanned out on a circle around
 * the point of the last touch, with optional outlined highlight rectangles and a center drawable.
 * display builds the items, attaches the view to the activity window through add, then calls show.
 * add also registers the view with the ArcFrameLayout, which forwards touches here and hands over
 * the touch that anchors the arc. Layout places children 45 degrees apart and turns the arc until
 * it fits the screen. A press and move highlights the item under the finger, and releasing calls
 * dismiss, which animates out, reports the highlighted item to the listener and removes the view
 * from the window.
 */
package com.garvatix.ifx.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ifx.R;

import java.util.ArrayList;

public class ArcContextMenu extends ViewGroup {

    public static final String TAG = "ArcContextMenu";

    /**
     * Angle of the first item when there are four or fewer. 0 degrees points right and angles grow
     * clockwise because screen y grows downward, so 180 is left of the center and 270 is above it.
     */
    private static final float START_DEGREES = 180.f;
    /**
     * Spacing between neighbouring items. Eight items at this step fill the whole circle, and
     * addMenuItem caps the list at eight.
     */
    private static final float STEP_DEGREES = 45.f;
    /**
     * Size a highlighted item grows to in checkHighlightView; dismiss sets it back to 1.
     */
    private static final float SCALE = 1.20f;

    /**
     * Items in insertion order, parallel to the child views. Each child's view id is its item's
     * id, and that id is how bounds and selections are looked up.
     */
    private final ArrayList<ArcMenuItem> menuItems = new ArrayList<>();
    /**
     * Always true, so getScaledSize enlarges each item's size by 10 percent before the radius and
     * frames are computed.
     */
    private final boolean computeByMaxSize = true;
    private final boolean confirmOnClick = true;
    /**
     * Anchor of the arc in raw screen coordinates, taken from mLastEvent in obtainCenterAndBounds
     * and used by drawing and by the show and dismiss animations.
     */
    private int centerX;
    private int centerY;

    /**
     * Set once onLayout has computed item bounds and cleared by dismiss. Highlighting only runs
     * while it is set, and show computes the bounds itself when it is not.
     */
    private boolean isConfigured;
    /**
     * True from show's posted runnable until dismiss; it gates touch dispatch, the back key and
     * highlight redraws.
     */
    private boolean isVisible;
    /**
     * Set by an ACTION_DOWN received while the menu is open. An up or cancel only dismisses when
     * it follows such a down.
     */
    private boolean isSecondDown;

    private Drawable mCenterDrawable;
    private Paint mHighlightPaint;
    private ArrayList<ArcHighlightRect> mHighlightBounds;
    private OnArcMenuItemSelectListener mListener;

    /**
     * Child currently scaled up; its item is what dismiss reports to the listener.
     */
    private View previousHighlightView;
    /**
     * Latest touch seen, either handed over by ArcFrameLayout or dispatched here. Its raw position
     * becomes the arc center; without it, layout and the entry animation are skipped.
     */
    private MotionEvent mLastEvent;

    public ArcContextMenu(Context context) {
        super(context);

        init(null);
    }

    public ArcContextMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ArcContextMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * The background starts as fully transparent black, so show can fade it to alpha 217 and
     * dismiss back to 0. The center drawable and highlight colour come from XML attributes first
     * and fall back to the theme attributes of the same names. The stroke is 1dp but never thinner
     * than 2 pixels.
     */
    private void init(AttributeSet attrs) {
        ColorDrawable background = new ColorDrawable(Color.BLACK);
        background.setAlpha(0);
        setBackgroundDrawable(background);

        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint.setStrokeWidth(Math.max(2, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics())));
        boolean isPaintColorWasSet = false;

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, new int[]{R.attr.arcMenuCenterDrawable, R.attr.arcMenuHighlightColor});
            mCenterDrawable = typedArray.getDrawable(0);
            if (typedArray.hasValue(1)) {
                mHighlightPaint.setColor(typedArray.getColor(1, 0));
                isPaintColorWasSet = true;
            }
            typedArray.recycle();
        }
        if (mCenterDrawable == null) {
            TypedValue tv = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.arcMenuCenterDrawable, tv, true);
            // A resource id of 0 means the theme does not define the attribute, so the menu is
            // drawn without a center drawable.
            if (tv.resourceId != 0) {
                mCenterDrawable = getResources().getDrawable(tv.resourceId);
            }
        }
        if (!isPaintColorWasSet) {
            TypedValue tv = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.arcMenuHighlightColor, tv, true);
            mHighlightPaint.setColor(tv.data);
        }
    }

    public void setOnArcMenuItemSelectListener(OnArcMenuItemSelectListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // Outlines are drawn before the center drawable, so the drawable paints over them where
        // they overlap.
        if (mHighlightBounds != null) {
            for (ArcHighlightRect rect : mHighlightBounds) {
                rect.draw(canvas, mHighlightPaint);
            }
        }

        if (mCenterDrawable != null) {
            canvas.save();
            int cdWidth = mCenterDrawable.getIntrinsicWidth();
            int cdHeight = mCenterDrawable.getIntrinsicHeight();
            // Translating by half the intrinsic size centers the drawable on the touch point. For
            // example, a 48x48 drawable at center (500, 800) is drawn from (476, 776).
            canvas.translate(centerX - cdWidth / 2, centerY - cdHeight / 2);
            mCenterDrawable.setBounds(0, 0, cdWidth, cdHeight);
            mCenterDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Without a touch there is no center, so children keep unset positions and isConfigured
        // stays false; show then retries the computation.
        if (mLastEvent == null) {
            return;
        }

        obtainCenterAndBounds();

        isConfigured = true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Item positions depend on the screen size, so a configuration change closes the menu
        // instead of laying it out again.
        dismiss();
    }

    public void setHighlightBounds(ArrayList<ArcHighlightRect> rectList) {
        mHighlightBounds = rectList;

        // While hidden no redraw is needed, because show fades the paint in later.
        if (isVisible) invalidate();
    }

    /**
     * Called by ArcFrameLayout.setArcMenu with the touch that opened the menu, which becomes the
     * arc center at the next layout.
     */
    public void setLastMotionEvent(MotionEvent event) {
        mLastEvent = event;
    }

    /**
     * Each prepareBounds call rewrites every item's bounds for one start angle, and getArcBounds
     * measures the result. The start angle is then nudged until the arc stays on screen. Only the
     * bounds of the last pass are applied when children are laid out at the end.
     */
    private void obtainCenterAndBounds() {
        if (mLastEvent == null || menuItems.size() == 0) {
            return;
        }
        int count = getChildCount();
        centerX = (int) mLastEvent.getRawX();
        centerY = (int) mLastEvent.getRawY();
        float startDegrees = START_DEGREES;

        float middleDegrees = 0f;

        // Beyond four items the arc turns back one step per extra item so it stays centered over
        // the top. For example, six items give middleDegrees 90 and start at 90, placing items
        // from 90 to 315 degrees.
        if (count > 4) {
            middleDegrees = (count - 4) * STEP_DEGREES;
            startDegrees = START_DEGREES - middleDegrees;
        }

        prepareBounds(startDegrees, false);

        Rect totalBounds = getArcBounds();

        if (totalBounds.left < 0 || totalBounds.right > getWidth()) {
            // sign runs from +0.5 at the left edge to -0.5 at the right, so the arc turns
            // clockwise near the left edge and counter-clockwise near the right. Example: width
            // 1000, centerX 900, four items gives sign -0.4 and inset 45, so the start is 180 - 18
            // = 162.
            float sign = 0.5f - (float) centerX / getWidth();
            float inset = centerX < getWidth() / 2 ? STEP_DEGREES * 5f : STEP_DEGREES;
            startDegrees += (inset + middleDegrees) * sign;

            prepareBounds(startDegrees, false);
            totalBounds = getArcBounds();

            // If the arc still overflows the right edge and the bottom has at least as much room
            // as that overflow, it turns further in proportion. A right edge of 1100 on a
            // 1000-wide view adds 396 degrees, one full turn plus 36.
            if (totalBounds.right > getWidth() && totalBounds.bottom <= getHeight() - (totalBounds.right - getWidth())) {
                startDegrees += ((float) totalBounds.right / getWidth()) * 360f;
                prepareBounds(startDegrees, false);
                totalBounds = getArcBounds();
            }
        }

        if (totalBounds.top < 0 || totalBounds.bottom > getHeight()) {
            // Same scheme vertically, with sign positive near the top. Example: height 2000,
            // centerY 100, four items gives sign 0.45 and inset -180, so the start is 180 - 81 =
            // 99. The items then sit from 99 to 234 degrees, below and to the left of the touch.
            float sign = 0.5f - (float) centerY / getHeight();
            float inset;

            if (centerY < getHeight() / 2) {

                if (centerX < getWidth() / 2) {
                    inset = -START_DEGREES - middleDegrees;
                } else {
                    inset = -START_DEGREES - middleDegrees;
                }
            } else {
                // Near the bottom the inset is small: a third of a step on the left half or one
                // step back on the right half, each reduced by middleDegrees.
                inset = centerX < getWidth() / 2 ? STEP_DEGREES / 3f : -STEP_DEGREES;
                inset -= middleDegrees;
            }

            startDegrees += inset * sign;
            prepareBounds(startDegrees, false);
            totalBounds = getArcBounds();

            // The remaining corrections turn by the overflow as a fraction of a full turn. A top
            // overflow turns counter-clockwise and a bottom overflow clockwise, each only when the
            // right edge leaves enough room.
            if (totalBounds.top < 0 && totalBounds.right <= getWidth() + totalBounds.top) {
                startDegrees += ((float) Math.abs(totalBounds.top) / getHeight()) * -360f;
                prepareBounds(startDegrees, false);
            } else if (totalBounds.bottom > getHeight() && totalBounds.right <= getWidth() - (totalBounds.bottom - getHeight())) {
                startDegrees += ((float) totalBounds.bottom / getHeight()) * 360f;
                prepareBounds(startDegrees, false);
            }
            // Checked again after the vertical pass, since turning for the top or bottom can push
            // items past the right edge.
            totalBounds = getArcBounds();
            if (totalBounds.right > getWidth() && totalBounds.bottom <= getHeight() - (totalBounds.right - getWidth())) {
                startDegrees += ((float) totalBounds.right / getWidth()) * -360f;
                prepareBounds(startDegrees, false);
            }
        }

        // Only now are children moved, using the bounds from the last prepareBounds pass.
        for (int n = 0; n < count; n++) {
            layoutChild(n);
        }
    }

    /**
     * Returns the union of all item bounds. The accumulators start at 0, so the result always
     * includes the origin. Callers only test left < 0, top < 0 and right or bottom beyond the view
     * size, which this does not affect.
     */
    private Rect getArcBounds() {
        int lMin = 0,
                tMin = 0,
                rMax = 0,
                bMax = 0;

        for (ArcMenuItem item : menuItems) {
            lMin = Math.min(item.bounds.left, lMin);
            rMax = Math.max(item.bounds.right, rMax);
            tMin = Math.min(item.bounds.top, tMin);
            bMax = Math.max(item.bounds.bottom, bMax);
        }
        return new Rect(lMin, tMin, rMax, bMax);
    }

    /**
     * Gives the children consecutive angles STEP_DEGREES apart; with isReverse the last child
     * takes the start angle. Every call here passes false, so child 0 gets startDegrees.
     */
    private void prepareBounds(float startDegrees, boolean isReverse) {

        int count = getChildCount();
        if (isReverse) {
            for (int n = count - 1; n > -1; n--) {
                prepareViewBounds(n, centerX, centerY, startDegrees);
                startDegrees += STEP_DEGREES;
            }
        } else {
            for (int n = 0; n < count; n++) {
                prepareViewBounds(n, centerX, centerY, startDegrees);
                startDegrees += STEP_DEGREES;
            }
        }
    }

    /**
     * Uses the larger measured side, enlarged by getScaledSize, as a square item size, so children
     * must be measured before this runs. The child's view id must match an item id, since
     * getMenuItem returns null otherwise.
     */
    private void prepareViewBounds(int i, int centerX, int centerY, float degrees) {
        View view = getChildAt(i);

        int dimension = Math.max(view.getMeasuredWidth(), view.getMeasuredHeight());
        int scaledDim = getScaledSize(dimension);
        // The radius depends on this item's own size, so items of different sizes end up on
        // different radii.
        int itemRadius = computeRadius(getChildCount(), scaledDim, 0, 0);
        Rect bounds = computeChildFrame(centerX, centerY, itemRadius, degrees, scaledDim);

        ArcMenuItem item = getMenuItem(view.getId());
        item.bounds = bounds;
    }

    private void layoutChild(int i) {
        View child = getChildAt(i);
        Rect bounds = getMenuItem(child.getId()).bounds;
        child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * Returns the radius at which two squares of side maxDimension + p, 45 degrees apart, just
     * touch: the chord 2R·sin(22.5°) equals the side. For example, side 110 gives 55 / 0.3827 ≈
     * 143. With fewer than two items, or when r is larger, r is returned; callers pass 0 for both
     * p and r.
     */
    private int computeRadius(final int count, int maxDimension, int p, int r) {
        if (count < 2) {
            return r;
        }
        float f = STEP_DEGREES / 2.f;
        int s = maxDimension + p;
        double a = Math.toRadians(f);
        int k = (int) ((s / 2) / Math.sin(a));
        return Math.max(k, r);
    }

    private Rect computeChildFrame(final int centerX, final int centerY,
                                   final int radius, final float degrees, final int size) {
        return computeChildFrame(centerX, centerY, radius, radius, degrees, size, size);
    }

    /**
     * Converts the angle and radius to a rect centered on that point. For example, degrees 270 and
     * radius 143 from center (500, 800) give an item center of (500, 657). width / 2 is integer
     * division, so odd sizes lose a pixel.
     */
    private Rect computeChildFrame(final int centerX, final int centerY,
                                   final int xRadius, final int yRadius, final float degrees, final int width, final int height) {

        final double childCenterX = centerX + xRadius * Math.cos(Math.toRadians(degrees));

        final double childCenterY = centerY + yRadius * Math.sin(Math.toRadians(degrees));

        return new Rect((int) (childCenterX - (double) (width / 2)),
                (int) (childCenterY - (double) (height / 2)),
                (int) (childCenterX + (double) (width / 2)),
                (int) (childCenterY + (double) (height / 2)));
    }


    /**
     * Children are measured here because prepareViewBounds sizes items from their measured
     * dimensions; GONE children are not measured again.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (int n = 0; n < getChildCount(); n++) {
            final View child = getChildAt(n);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * The item and its view are appended together, so child index n and menuItems index n stay
     * aligned. A ninth item throws before either list changes.
     */
    public void addMenuItem(ArcMenuItem item) {
        if (menuItems.size() == 8) {
            throw new IndexOutOfBoundsException("ArcContextMenu.class support only 8 menu items");
        }
        menuItems.add(item);
        addView(makeItemView(item));
    }

    /**
     * A titleResource other than -1 takes precedence over the plain title. The inflated view's id
     * is set to the item id so it can be matched back through getMenuItem and findViewById.
     */
    private View makeItemView(ArcMenuItem item) {
        View root = inflate(getContext(), R.layout.arc_menu_item_view, null);
        TextView title = (TextView) root.findViewById(R.id.title);
        ImageView image = (ImageView) root.findViewById(R.id.image);

        if (item.titleResource != -1) {
            title.setText(item.titleResource);
        } else {
            title.setText(item.title);
        }

        image.setImageDrawable(item.icon);
        root.setId(item.id);
        return root;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on release only, and only while visible; other keys follow normal
        // dispatch.
        if (isVisible && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is recorded even while hidden, keeping mLastEvent current for the next layout.
        // When hidden, false is returned so ArcFrameLayout dispatches to its own children.
        mLastEvent = ev;
        return isVisible && super.dispatchTouchEvent(ev);
    }

    /**
     * Hit-tests raw screen coordinates against item bounds; if bounds overlap, the first matching
     * item in list order wins.
     */
    private View getViewNearLocation(int x, int y) {
        for (ArcMenuItem item : menuItems) {
            if (item.bounds.contains(x, y)) {
                return this.findViewById(item.id);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction() & event.getActionMasked();
        switch (action) {
            // ACTION_DOWN falls through so the pressed item is highlighted at once.
            case MotionEvent.ACTION_DOWN:
                isSecondDown = true;
            case MotionEvent.ACTION_MOVE:
                checkHighlightView(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up with no preceding down seen while open, such as the end of the gesture
                // that opened the menu, leaves the menu open.
                if (isSecondDown) {
                    dismiss();
                }
                isSecondDown = false;
                return false;
        }
        return true;
    }

    /**
     * Scales up the item under the finger and resets the previous one. Staying on the same item
     * does nothing. Moving off every item sets previousHighlightView to null, so a release there
     * selects nothing.
     */
    private void checkHighlightView(MotionEvent event) {
        if (isConfigured && isSecondDown) {
            View current = getViewNearLocation((int) event.getRawX(), (int) event.getRawY());
            if (current != null) {
                if (current.equals(previousHighlightView)) {
                    return;
                }
                current.setActivated(true);
                current.animate().scaleX(SCALE).scaleY(SCALE).setInterpolator(new OvershootInterpolator(1.5f)).start();
            }
            if (previousHighlightView != null) {
                previousHighlightView.setActivated(false);
                previousHighlightView.animate().scaleX(1.0f).scaleY(1.0f).setInterpolator(new DecelerateInterpolator(1.5f)).setDuration(225).start();
            }

            previousHighlightView = current;
        }
    }

    /**
     * Attaches this view to the window on the UI thread as a full-window, translucent, undimmed
     * overlay. It then registers it with the activity's ArcFrameLayout, which forwards touches
     * here and supplies the touch to anchor on. The layout must contain an ArcFrameLayout with id
     * arc_menu_parent, or this throws.
     */
    private void add(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArcFrameLayout parent = (ArcFrameLayout) activity.findViewById(R.id.arc_menu_parent);
                if (parent == null) {
                    throw new NullPointerException("ArcFrameLayout not found, but you try to use ArcContextMenu... don't do that...");
                }
                WindowManager.LayoutParams wlm = new WindowManager.LayoutParams();
                wlm.width = WindowManager.LayoutParams.MATCH_PARENT;
                wlm.height = WindowManager.LayoutParams.MATCH_PARENT;
                wlm.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    wlm.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
                }
                wlm.dimAmount = 0.0f;
                wlm.format = PixelFormat.TRANSLUCENT;

                wlm.windowAnimations = 0;
                activity.getWindowManager().addView(ArcContextMenu.this, wlm);
                parent.setArcMenu(ArcContextMenu.this);
            }
        });
    }

    /**
     * Posted so it runs after pending UI-thread work, including add's attach. If onLayout has not
     * yet configured the menu, bounds are computed here. Children are then placed at the center
     * and animated outwards while the background fades to alpha 217.
     */
    public void show() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isConfigured) {
                    requestLayout();
                    obtainCenterAndBounds();
                }

                if (mCenterDrawable != null) {
                    ObjectAnimator.ofInt(mCenterDrawable, "alpha", 0, 255).setDuration(350).start();
                }
                if (mHighlightBounds != null) {
                    ObjectAnimator.ofInt(mHighlightPaint, "alpha", 0, 255).setDuration(250).start();
                }
                ObjectAnimator animator = ObjectAnimator.ofInt(getBackground(), "alpha", 217);
                animator.setInterpolator(new DecelerateInterpolator(1.2f));
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);

                        if (mLastEvent != null) {
                            for (int n = 0, count = getChildCount(); n < count; n++) {
                                View child = getChildAt(n);
                                // setX and setY set a translation that makes the child appear at
                                // the center. Animating translation back to 0 moves it to its
                                // laid-out spot on the arc.
                                child.setX(centerX - child.getMeasuredWidth() / 2);
                                child.setY(centerY - child.getMeasuredHeight() / 2);
                                child.animate().translationX(0).translationY(0).setDuration(350).setInterpolator(new OvershootInterpolator(1.2f)).start();
                            }
                        }
                    }
                });
                animator.start();
                isVisible = true;
            }
        });

    }

    /**
     * Reverses show: fades the drawable, highlights and background, and pulls children back to the
     * center while fading them. When the background fade ends, the listener receives the
     * highlighted item, and 75 ms later the view leaves the window. The flags are cleared at once,
     * so touches and the back key stop being handled and the next show computes the layout again.
     */
    public void dismiss() {
        if (mCenterDrawable != null) {
            ObjectAnimator.ofInt(mCenterDrawable, "alpha", 255, 0).setDuration(350).start();
        }
        if (mHighlightBounds != null) {
            ObjectAnimator.ofInt(mHighlightPaint, "alpha", 255, 0).setDuration(350).start();
        }
        ObjectAnimator animator = ObjectAnimator.ofInt(getBackground(), "alpha", 217, 0).setDuration(350);
        animator.setInterpolator(new AccelerateInterpolator(1.5f));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                if (mLastEvent != null) {
                    for (int n = 0, count = getChildCount(); n < count; n++) {
                        View child = getChildAt(n);
                        // Translation is chosen so the child's on-screen position becomes the
                        // center, undoing show's outward motion.
                        child.animate()
                                .translationX(centerX - child.getMeasuredWidth() / 2 - child.getX())
                                .translationY(centerY - child.getMeasuredHeight() / 2 - child.getY())
                                .alpha(0)
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setInterpolator(new AnticipateInterpolator(1.2f))
                                .setDuration(300)
                                .start();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (mListener != null && previousHighlightView != null) {
                    mListener.onArcMenuItemSelect(getMenuItem(previousHighlightView.getId()));
                }

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // removeView throws IllegalArgumentException when the view is not
                        // attached, for example after a second dismiss; that exception is ignored.
                        if (getContext() != null) {
                            try {
                                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(ArcContextMenu.this);
                            } catch (IllegalArgumentException ignore) {
                            }
                        }
                    }
                }, 75);
            }
        });
        animator.start();
        isConfigured = false;
        isVisible = false;
    }

    /**
     * Linear search that returns the first item with the id, or null when none matches.
     */
    public final ArcMenuItem getMenuItem(int id) {
        for (ArcMenuItem item : menuItems) {
            if (item.id == id) return item;
        }
        return null;
    }

    /**
     * Items must exist before add attaches the view, and show posts its work so it runs after the
     * attachment.
     */
    public static ArcContextMenu display(Activity activity, ArrayList<ArcMenuItem> items, ArrayList<ArcHighlightRect> rects) {
        ArcContextMenu menu = new ArcContextMenu(activity);
        for (ArcMenuItem item : items) {
            menu.addMenuItem(item);
        }
        menu.setHighlightBounds(rects);
        menu.add(activity);
        menu.show();
        return menu;
    }

    private int getScaledSize(float size) {
        if (computeByMaxSize) {
            return (int) (size * 1.1f);
        } else {
            return (int) size;
        }
    }

    /**
     * Builder-style item description. id and titleResource default to -1, and bounds is written by
     * prepareViewBounds during layout.
     */
    public static class ArcMenuItem {
        private String title;
        private Drawable icon;
        private int id = -1;
        private int titleResource = -1;
        private Rect bounds;

        public ArcMenuItem titleResource(int resource) {
            this.titleResource = resource;

            return this;
        }

        public ArcMenuItem icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public ArcMenuItem id(int id) {
            this.id = id;
            return this;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Outline of a rectangle whose sides can be hidden one by one. make builds one from its rect
     * and decides against a total rect and a center rect which sides to hide.
     */
    public static class ArcHighlightRect {
        private final Rect mRect;
        private boolean isLeftVisible = true;
        private boolean isTopVisible = true;
        private boolean isRightVisible = true;
        private boolean isBottomVisible = true;

        public static ArcHighlightRect make(Rect left, Rect total, Rect center) {
            ArcHighlightRect rect = new ArcHighlightRect(left);
            rect.inspect(total, center);
            return rect;
        }

        ArcHighlightRect(Rect rect) {
            mRect = rect;
        }

        public Rect getRect() {
            return mRect;
        }

        /**
         * Hides one vertical side when the width differs from center's, and one horizontal side
         * when the height differs. If left is more than half the total width from total.left, the
         * right side is hidden, otherwise the left. With total spanning 0..1000, a rect at left
         * 600 loses its right side and one at left 100 its left side. Top and bottom follow the
         * same rule.
         */
        void inspect(Rect total, Rect center) {
            if (mRect.width() != center.width()) {

                if ((mRect.left - total.left) > total.width() / 2) {
                    isRightVisible = false;
                } else {
                    isLeftVisible = false;
                }
            }

            if (mRect.height() != center.height()) {

                if ((mRect.top - total.top) > total.height() / 2) {
                    isBottomVisible = false;
                } else {
                    isTopVisible = false;
                }
            }
        }

        public void draw(Canvas canvas, Paint paint) {
            // Lines are inset by half the stroke width so the whole stroke stays inside the rect;
            // for example, a 3 px stroke gives d = 1.
            int d = (int) paint.getStrokeWidth() / 2;
            if (isLeftVisible) {
                canvas.drawLine(mRect.left + d, mRect.top + d, mRect.left + d, mRect.bottom - d, paint);
            }
            if (isTopVisible) {
                canvas.drawLine(mRect.left + d, mRect.top + d, mRect.right - d, mRect.top + d, paint);
            }
            if (isRightVisible) {
                canvas.drawLine(mRect.right - d, mRect.top + d, mRect.right - d, mRect.bottom - d, paint);
            }
            if (isBottomVisible) {
                canvas.drawLine(mRect.left + d, mRect.bottom - d, mRect.right - d, mRect.bottom - d, paint);

            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof Rect) {
                return o.equals(mRect);
            }
            if (o instanceof ArcHighlightRect) {
                if (mRect != null) {
                    return mRect.equals(((ArcHighlightRect) o).mRect);
                }
            }
            return false;
        }
    }

    /**
     * Called from dismiss after the exit fade, with the item that was highlighted when the menu
     * closed.
     */
    public interface OnArcMenuItemSelectListener {
        void onArcMenuItemSelect(ArcMenuItem item);
    }

}
