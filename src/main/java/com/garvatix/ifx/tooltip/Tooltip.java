/*
 * Builds and shows a bubble popup next to an anchor view from the settings a Builder collects.
 * show() only marks the tooltip as showing and posts showNow() to the anchor; showNow() measures
 * the bubble, places it on the chosen side of the anchor, keeps it inside the root view and opens
 * a PopupWindow the size of the root. mShowing and mPopup are shared by showing and dismissing.
 * Every dismissal path goes through dismiss(boolean), so the dismiss listener fires once per shown
 * tooltip.
 */
package com.garvatix.ifx.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garvatix.ifx.util.Common;

/**
 * A bubble next to an anchor view, shown in a popup over the root view (optionally dimmed). The
 * "got it" button dismisses it as a user dismissal; a tap outside the bubble or dismiss() does
 * not count as one.
 */
public class Tooltip {
    /**
     * Fills the full-root container only when showOverlay is set; otherwise the container is
     * transparent.
     */
    private static final int OVERLAY_COLOR = 0x99000000;
    /**
     * The arrow is painted in the same colour, so arrow and body read as one shape.
     */
    private static final int BUBBLE_COLOR = Color.WHITE;

    public interface OnDismissListener {
        void onDismiss(Tooltip tooltip, boolean byUser);
    }

    private final Builder mBuilder;
    private PopupWindow mPopup;
    /**
     * Set true as soon as show() is called, before any popup exists, and cleared by the first
     * dismissal; it guards against showing twice and dismissing twice.
     */
    private boolean mShowing;

    private Tooltip(Builder builder) {
        mBuilder = builder;
    }

    /**
     * Posted to the anchor, so it is placed once the anchor is laid out.
     */
    public void show() {
        if (mShowing) {
            return;
        }
        mShowing = true;
        mBuilder.anchorView.post(new Runnable() {
            @Override
            public void run() {
                // dismiss() may run between the post and this runnable; after show() followed at
                // once by dismiss(), mShowing is false and nothing is shown.
                if (mShowing) {
                    showNow();
                }
            }
        });
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void dismiss() {
        dismiss(false);
    }

    private void dismiss(boolean byUser) {
        if (!mShowing) {
            return;
        }
        // Cleared before the popup is closed: closing it calls dismiss(false) again through the
        // popup's listener, which then stops at the guard, so the listener gets only the first
        // call's byUser value.
        mShowing = false;
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
        if (mBuilder.dismissListener != null) {
            mBuilder.dismissListener.onDismiss(this, byUser);
        }
    }

    private void showNow() {
        final Builder b = mBuilder;
        final View anchor = b.anchorView;
        final View root = b.rootView != null ? b.rootView : anchor.getRootView();
        // The anchor left its window before the post ran.
        if (anchor.getWindowToken() == null) {
            // Reports a dismissal that is not by the user and leaves mShowing false, so a later
            // show() can try again.
            dismiss(false);
            return;
        }
        final Context context = anchor.getContext();
        final int[] rootLoc = new int[2];
        final int[] anchorLoc = new int[2];
        root.getLocationOnScreen(rootLoc);
        anchor.getLocationOnScreen(anchorLoc);
        final int rootW = root.getWidth();
        final int rootH = root.getHeight();
        // Anchor position in root coordinates, e.g. root at screen (0, 50) and anchor at (100,
        // 250) give ax = 100 and ay = 200.
        final int ax = anchorLoc[0] - rootLoc[0];
        final int ay = anchorLoc[1] - rootLoc[1];

        // START/END become LEFT/RIGHT; isReversed mirrors them (right-to-left layouts).
        int side = b.gravity & ~Gravity.RELATIVE_LAYOUT_DIRECTION;
        if (b.reversed && (side == Gravity.LEFT || side == Gravity.RIGHT)) {
            side = side == Gravity.LEFT ? Gravity.RIGHT : Gravity.LEFT;
        }
        // Any value other than LEFT or RIGHT after the mask, combined gravities such as TOP|LEFT
        // included, is placed vertically, and all of these except TOP become BOTTOM.
        final boolean vertical = side != Gravity.LEFT && side != Gravity.RIGHT;
        if (vertical && side != Gravity.TOP) {
            side = Gravity.BOTTOM;
        }

        final FrameLayout body = new FrameLayout(context);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(BUBBLE_COLOR);
        background.setCornerRadius(Common.dpToPx(4, context));
        body.setBackground(background);
        body.setPadding(b.padding, b.padding, b.padding, b.padding);
        // The content follows the root's layout direction, so its text lines up in right-to-left
        // layouts.
        body.setLayoutDirection(root.getLayoutDirection());
        body.addView(TooltipUtils.createContentView(context, b.text, b.buttonText, b.type, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        }));

        // The arrow sits on the bubble's side that faces the anchor.
        final LinearLayout bubble = new LinearLayout(context);
        // Kept left-to-right so that adding the arrow before or after the body puts it physically
        // above or left, or below or right.
        bubble.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        bubble.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Being clickable, the bubble takes its own taps, so they do not reach the container's
        // dismissing click listener.
        bubble.setClickable(true);
        final int arrowSize = Common.dpToPx(10, context);
        final View arrow = b.showArrow ? new ArrowView(context, side) : null;
        final LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize, arrowSize);
        // A bubble below or right of the anchor gets its arrow first, on its top or left edge; a
        // bubble above or left gets it last.
        if (arrow != null && (side == Gravity.BOTTOM || side == Gravity.RIGHT)) {
            bubble.addView(arrow, arrowParams);
        }
        bubble.addView(body);
        if (arrow != null && (side == Gravity.TOP || side == Gravity.LEFT)) {
            bubble.addView(arrow, arrowParams);
        }

        // E.g. maxWidth 300.5 with a 1080 px root gives 300; 0 gives 1080.
        final int maxWidth = b.maxWidth > 0 ? Math.min((int) b.maxWidth, rootW) : rootW;
        // AT_MOST lets the bubble wrap its content up to the allowed width and the root's height.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(rootH, View.MeasureSpec.AT_MOST));
        final int w = bubble.getMeasuredWidth();
        final int h = bubble.getMeasuredHeight();
        int x;
        int y;
        // E.g. TOP with an anchor 200 px wide at ax = 100 and a bubble 120 px wide gives x = 100 +
        // 40 = 140, and y = ay - h - margin.
        switch (side) {
            case Gravity.TOP:
                x = ax + (anchor.getWidth() - w) / 2;
                y = ay - h - b.margin;
                break;
            case Gravity.LEFT:
                x = ax - w - b.margin;
                y = ay + (anchor.getHeight() - h) / 2;
                break;
            case Gravity.RIGHT:
                x = ax + anchor.getWidth() + b.margin;
                y = ay + (anchor.getHeight() - h) / 2;
                break;
            default:
                x = ax + (anchor.getWidth() - w) / 2;
                y = ay + anchor.getHeight() + b.margin;
        }
        // Keeps the bubble inside the root: with rootW 1080, w 300 and x 900, x becomes 780; a
        // bubble wider than the root starts at 0.
        x = Math.max(0, Math.min(x, rootW - w));
        y = Math.max(0, Math.min(y, rootH - h));
        // The arrow points at the anchor's centre, kept within the bubble.
        if (vertical) {
            // arrowParams is the object already given to the bubble, so the margin set here
            // applies at layout. E.g. ax 100, anchor width 200, x 140 and arrowSize 30 give 100 +
            // 100 - 140 - 15 = 45, kept between 0 and w - arrowSize.
            arrowParams.leftMargin = Math.max(0, Math.min(ax + anchor.getWidth() / 2 - x - arrowSize / 2, w - arrowSize));
        } else {
            arrowParams.topMargin = Math.max(0, Math.min(ay + anchor.getHeight() / 2 - y - arrowSize / 2, h - arrowSize));
        }

        final FrameLayout container = new FrameLayout(context);
        container.setBackgroundColor(b.showOverlay ? OVERLAY_COLOR : Color.TRANSPARENT);
        // The container covers the whole root, so any tap outside the bubble lands here.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(false);
            }
        });
        final FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.LEFT);
        bubbleParams.leftMargin = x;
        bubbleParams.topMargin = y;
        container.addView(bubble, bubbleParams);

        // Sized to the root and not focusable.
        mPopup = new PopupWindow(container, rootW, rootH, false);
        // A close that does not come from dismiss(boolean) still clears the state and notifies the
        // listener; a close started by dismiss(boolean) stops at its guard.
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismiss(false);
            }
        });
        // Placed at the root's screen position, so the container lies exactly over the root and
        // the margins computed from ax and ay line up with the anchor.
        mPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, rootLoc[0], rootLoc[1]);
    }

    /**
     * Triangle pointing from the bubble towards the anchor; side is the bubble's place relative to
     * the anchor.
     */
    private static class ArrowView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final int mSide;

        ArrowView(Context context, int side) {
            super(context);
            mSide = side;
            mPaint.setColor(BUBBLE_COLOR);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float w = getWidth();
            final float h = getHeight();
            mPath.reset();
            // Each triangle has its base on the edge that touches the body and its tip towards the
            // anchor; for TOP, the bubble is above the anchor, so the base runs along y = 0 and
            // the tip is at the bottom centre.
            switch (mSide) {
                case Gravity.TOP:
                    mPath.moveTo(0, 0);
                    mPath.lineTo(w / 2, h);
                    mPath.lineTo(w, 0);
                    break;
                case Gravity.LEFT:
                    mPath.moveTo(0, 0);
                    mPath.lineTo(w, h / 2);
                    mPath.lineTo(0, h);
                    break;
                case Gravity.RIGHT:
                    mPath.moveTo(w, 0);
                    mPath.lineTo(0, h / 2);
                    mPath.lineTo(w, h);
                    break;
                default:
                    mPath.moveTo(0, h);
                    mPath.lineTo(w / 2, 0);
                    mPath.lineTo(w, h);
            }
            // Closing the three-point path lets drawPath fill it as a triangle.
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }

    public static class Builder {
        /**
         * show() posts to this view and showNow() reads its position, so it must be set before
         * show().
         */
        private View anchorView;
        private View rootView;
        private Spannable text;
        private String buttonText;
        private TooltipUtils.DefaultType type = TooltipUtils.DefaultType.DEFAULT;
        private boolean showArrow;
        /**
         * Used when gravity() is never called.
         */
        private int gravity = Gravity.BOTTOM;
        private boolean showOverlay;
        private int padding;
        private int margin;
        /**
         * Truncated to whole pixels when the bubble is measured.
         */
        private float maxWidth;
        private boolean reversed;
        private OnDismissListener dismissListener;

        public Builder(Context context) {
            // 10 dp in pixels for this context, used until padding() replaces it.
            padding = Common.dpToPx(10, context);
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        /**
         * The view the popup (and its overlay) covers; the anchor's root view by default.
         */
        public Builder rootView(View rootView) {
            this.rootView = rootView;
            return this;
        }

        public Builder contentView(Spannable text, String buttonText, TooltipUtils.DefaultType type) {
            this.text = text;
            this.buttonText = buttonText;
            this.type = type;
            return this;
        }

        public Builder showArrow(boolean showArrow) {
            this.showArrow = showArrow;
            return this;
        }

        /**
         * Side of the anchor the bubble goes: Gravity.TOP, BOTTOM, START/LEFT or END/RIGHT.
         */
        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder showOverlay(boolean showOverlay) {
            this.showOverlay = showOverlay;
            return this;
        }

        public Builder padding(int padding) {
            this.padding = padding;
            return this;
        }

        /**
         * Gap between anchor and bubble in pixels; negative values overlap the anchor.
         */
        public Builder margin(int margin) {
            this.margin = margin;
            return this;
        }

        /**
         * 0 or less means the root view's width.
         */
        public Builder maxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder isReversed(boolean reversed) {
            this.reversed = reversed;
            return this;
        }

        public Builder onDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /**
         * The Tooltip keeps this Builder itself, so setters called after build() change what a
         * later show() uses.
         */
        public Tooltip build() {
            return new Tooltip(this);
        }
    }
}
