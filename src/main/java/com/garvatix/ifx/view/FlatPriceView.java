/*
 * Draws a price string on a Canvas as one text Layout and shrinks the font so the text fits the
 * width left after padding. setText and setPartialText store the text and clear isMeasured. Once
 * the view has a measured width, measureTextSize builds the Layout through prepareLayout at the
 * default size, and if that is too wide, builds it again at a smaller, ellipsized size taken from
 * computeTextSizeByWidth. onDraw places that Layout by gravity and then draws an optional
 * foreground drawable over it, whose state, bounds, hotspot and visibility the drawable overrides
 * keep in step.
 */
package com.garvatix.ifx.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.ViewUtils;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.StaticLayoutHelper;

import java.util.Arrays;

public class FlatPriceView extends View implements SplitPriceView, ITextView {
    public static final String TAG = "FlatPriceView";
    private static final float DEFAULT_ZOOM = 1.4f;
    /**
     * Lower bound for the shrunk text size: MIN_TEXT_SIZE dp converted to pixels in the
     * constructor.
     */
    private final float mMinTextSize;
    private CharSequence mText = "";
    private Layout mLayout;
    private int mGravity = Gravity.START | Gravity.CENTER_VERTICAL;
    private final TextPaint mPaint;
    /**
     * Preferred text size in pixels, taken from priceTextSize or else android:textSize; every fit
     * starts from this size.
     */
    private float mDefSize;
    private boolean isSingleLine = true;
    private ColorStateList mTextColorList;
    private final boolean isIncludeFontPadding = true;
    private float mTextSize = 0;
    /**
     * Upper bound used by computeTextSizeByWidth; it equals mDefSize, so fitting can only shrink
     * the text.
     */
    private float mMaxTextSize = 0;
    private static final float MIN_TEXT_SIZE = 8;
    /**
     * True once the Layout has been fitted to the current width and text; setText and
     * onSizeChanged clear it.
     */
    private boolean isMeasured;
    private boolean useZoom;
    private Drawable mForeground;

    public FlatPriceView(Context context) {
        this(context, null);
    }

    public FlatPriceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlatPriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FlatPriceView);
        // A declared priceTextSize wins over android:textSize below, because the later read only
        // runs while mDefSize is still 0.
        if (ta.hasValue(R.styleable.FlatPriceView_priceTextSize)) {
            mDefSize = ta.getDimensionPixelSize(R.styleable.FlatPriceView_priceTextSize, Common.dpToPx(12, context));
            mTextSize = mDefSize;
            mMaxTextSize = mDefSize;
        }
        mMinTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, MIN_TEXT_SIZE, getResources().getDisplayMetrics());
        if (ta.hasValue(R.styleable.FlatPriceView_priceTextColor)) {
            mTextColorList = ta.getColorStateList(R.styleable.FlatPriceView_priceTextColor);
        }
        mPaint = new TextPaint();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(mDefSize);
        mPaint.setColor(Color.WHITE);
        if (ta.hasValue(R.styleable.FlatPriceView_priceTextStyle)) {
            final CharSequence style = ta.getText(R.styleable.FlatPriceView_priceTextStyle);
            if ("bold".equals(style)) {
                mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            }
        }
        ta.recycle();
        {
            final int[] androidAttrs = {
                    android.R.attr.gravity,
                    android.R.attr.singleLine,
                    android.R.attr.textColor,
                    android.R.attr.textSize,
                    android.R.attr.foreground};
            // obtainStyledAttributes expects the attribute array in ascending order, so the array
            // is sorted and each value is then looked up by its position after sorting through
            // getAttrIndex.
            Arrays.sort(androidAttrs);
            final TypedArray a = context.obtainStyledAttributes(attrs, androidAttrs);
            mGravity = a.getInteger(getAttrIndex(androidAttrs, android.R.attr.gravity), mGravity);
            isSingleLine = a.getBoolean(getAttrIndex(androidAttrs, android.R.attr.singleLine), isSingleLine);
            // The custom priceTextColor takes precedence, android:textColor is the fallback, and
            // black is the last resort.
            if (mTextColorList == null) {
                mTextColorList = a.getColorStateList(getAttrIndex(androidAttrs, android.R.attr.textColor));
                if (mTextColorList == null) {
                    mTextColorList = ColorStateList.valueOf(Color.BLACK);
                }
            }
            setForeground(a.getDrawable(getAttrIndex(androidAttrs, android.R.attr.foreground)));
            if (mDefSize == 0) {
                mDefSize = a.getDimensionPixelSize(getAttrIndex(androidAttrs, android.R.attr.textSize),
                        Common.dpToPx(12, context));
                mTextSize = mDefSize;
                mMaxTextSize = mDefSize;
            }
            a.recycle();
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Layout waits for the view to be measured, because setText may run while the width is
        // still 0. Once isMeasured is set, this call does nothing until setText or a size change
        // clears it.
        measureTextSize();
        // The color is resolved against the current drawable state on each draw, so pressed or
        // disabled colors from a ColorStateList take effect; 0 is the fallback when no state
        // matches.
        mPaint.setColor(mTextColorList.getColorForState(getDrawableState(), 0));
        int hgrav = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        final int vgrav = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        // After masking, start and end gravity read as left and right; in right-to-left layouts
        // these are swapped so start-aligned text sits at the right edge.
        if (ViewUtils.isLayoutRtl(this)) {
            if (hgrav == Gravity.START || hgrav == Gravity.LEFT) {
                hgrav = Gravity.RIGHT;
            } else if (hgrav == Gravity.END || hgrav == Gravity.RIGHT) {
                hgrav = Gravity.LEFT;
            }
        }
        // Uses the plain line widths, without the descent margin that is added when fitting.
        final float width = getLayoutWidth(false);
        float x;
        float y = 0;
        switch (hgrav) {
            case Gravity.CENTER:
            case Gravity.CENTER_HORIZONTAL:
            case Gravity.FILL_HORIZONTAL: {
                final int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                // The content width is halved with integer division: with padding 0, view width
                // 101 and text width 60, x = 50 - 30 = 20.
                x = maxWidth / 2 - width / 2 + getPaddingLeft();
            }
            break;
            case Gravity.LEFT:
                x = getPaddingLeft();
                break;
            case Gravity.RIGHT:
                x = getWidth() - getPaddingRight() - width;
                break;
            default:
                x = 0;
                break;
        }
        if (mLayout != null) {
            switch (vgrav) {
                case Gravity.CENTER_VERTICAL:
                case Gravity.CENTER:
                case Gravity.FILL_VERTICAL: {
                    final int maxHeight = getHeight() - getPaddingTop() - getPaddingBottom();
                    // Both halves use integer division: a content height of 41 and a layout height
                    // of 20 give y = 20 - 10 + paddingTop.
                    y = (maxHeight / 2 - mLayout.getHeight() / 2) + getPaddingTop();
                }
                break;
                case Gravity.BOTTOM:
                    y = getHeight() - getPaddingBottom() - mLayout.getHeight();
                    break;
                case Gravity.TOP:
                    y = getPaddingTop();
                    break;
                default:
                    break;
            }
            final int sc = canvas.save();
            canvas.translate(x, y);
            mLayout.draw(canvas);
            canvas.restoreToCount(sc);
        }
        if (mForeground != null) {
            mForeground.draw(canvas);
        }
    }

    @Override
    public void setTextColor(int color) {
        mTextColorList = ColorStateList.valueOf(color);
        invalidate();
    }

    public void setText(int resId) {
        setText(getResources().getString(resId));
    }

    @Override
    public String getText() {
        return mText.toString();
    }

    @Override
    public void setText(CharSequence text) {
        // Null becomes empty text. Clearing isMeasured makes measureTextSize refit at once if the
        // view already has a width, and otherwise in the next onDraw.
        mText = text == null ? "" : text;
        isMeasured = false;
        measureTextSize();
        invalidate();
    }

    @Override
    public void setPriceDigits(String point, String pipettes, String change) {
        // The arguments are passed in reverse: change becomes the left part, pipettes the zoomed
        // middle, and point the right part.
        setPartialText(change, pipettes, point);
    }

    @Override
    public void setLabelColor(int color) {
        //not implemented
    }

    @Override
    public void setUseZoom(boolean useZoom) {
        this.useZoom = useZoom;
    }

    public void setPartialText(String leftPart, String middlePart, String rightPart) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(leftPart);
        final int start = ssb.length();
        ssb.append(middlePart);
        // The span covers only the middle range; for example parts 1.23, 45 and 6 give 1.23456
        // with 45 drawn at 1.4 times the size.
        if (useZoom && !TextUtils.isEmpty(middlePart)) {
            ssb.setSpan(new RelativeSizeSpan(DEFAULT_ZOOM), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ssb.append(rightPart);
        setText(ssb);
    }

    /**
     * Rebuilds mLayout at textSize and leaves mPaint at that size, which is then the size onDraw
     * draws with. applyEllipsize marks the final fitted pass, where text is cut with an end
     * ellipsis at maxWidth; without it, single-line text is not cut, so its full width can be
     * measured.
     */
    private void prepareLayout(float textSize, int maxWidth, boolean applyEllipsize) {
        final TextUtils.TruncateAt truncateAt = applyEllipsize ? TextUtils.TruncateAt.END : null;
        final Layout.Alignment alignment = ViewUtils.isLayoutRtl(this)
                ? Layout.Alignment.ALIGN_OPPOSITE
                : Layout.Alignment.ALIGN_NORMAL;
        mPaint.setTextSize(textSize);
        if (isSingleLine) {
            // isBoring returns null when the text cannot use a BoringLayout, and a StaticLayout is
            // built in that case.
            final BoringLayout.Metrics metrics = BoringLayout.isBoring(mText, mPaint);
            if (metrics == null) {
                // During the measuring pass the width is Integer.MAX_VALUE, so the text does not
                // wrap or ellipsize and getLayoutWidth reports its natural width.
                final int width = applyEllipsize ? maxWidth : Integer.MAX_VALUE;
                mLayout = StaticLayoutHelper.create(
                        mText,
                        0,
                        mText.length(),
                        mPaint,
                        width,
                        applyEllipsize ? alignment : Layout.Alignment.ALIGN_NORMAL,
                        1F,
                        0,
                        false,
                        truncateAt,
                        width,
                        1
                );
            } else {
                if (mLayout instanceof BoringLayout) {
                    mLayout = ((BoringLayout) mLayout).replaceOrMake(
                            mText,
                            mPaint,
                            maxWidth,
                            Layout.Alignment.ALIGN_NORMAL,
                            1.0f,
                            0.0f,
                            metrics,
                            true,
                            truncateAt,
                            maxWidth);
                } else {
                    mLayout = new BoringLayout(
                            mText,
                            mPaint,
                            maxWidth,
                            Layout.Alignment.ALIGN_NORMAL,
                            1F,
                            0F,
                            metrics,
                            true,
                            truncateAt,
                            maxWidth);
                }
            }
        } else {
            // Multi-line text wraps at maxWidth with the direction-aware alignment in both passes.
            mLayout = new StaticLayout(
                    mText,
                    0,
                    mText.length(),
                    mPaint,
                    maxWidth,
                    alignment,
                    1F,
                    0F,
                    true,
                    truncateAt,
                    maxWidth);
        }
    }

    private void measureTextSize() {
        // Every call returns early until the view has a measured width. After that it runs once
        // per setText or size change.
        if ((getMeasuredWidth() == 0) || isMeasured) {
            return;
        }
        // Content width after padding, forced to at least 1 so that the ratio in
        // computeTextSizeByWidth stays positive.
        int maxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        if (maxWidth <= 0) {
            maxWidth = 1;
        }
        // The first pass runs at the default size without ellipsis, to measure the full width of
        // the text.
        prepareLayout(mDefSize, maxWidth, false);
        // Each line counts its width plus twice its descent, so text is shrunk slightly before it
        // would touch the edges.
        final float textWidth = getLayoutWidth(true);
        if (textWidth > maxWidth) {
            // Worked case: mDefSize 40, maxWidth 200 and a measured width of 250 give 40 × 200 /
            // 250 = 32, which is within the bounds, so the layout is rebuilt at 32 with an end
            // ellipsis. When the text fits, the layout from the first pass stays.
            mTextSize = Math.round(computeTextSizeByWidth(maxWidth, textWidth, mDefSize));
            // If clamping and rounding land back on mDefSize, for example when the minimum size is
            // not below it, the unellipsized first-pass layout is kept.
            if (mTextSize != mDefSize) {
                prepareLayout(mTextSize, maxWidth, true);
            }
        }
        isMeasured = true;
    }

    /**
     * Scales textSize by maxWidth / width, then clamps the result between mMinTextSize and
     * mMaxTextSize; mMinTextSize wins if the two bounds cross.
     */
    private float computeTextSizeByWidth(int maxWidth, float width, float textSize) {
        return Math.max(mMinTextSize, Math.min(mMaxTextSize, textSize * (maxWidth / width)));
    }

    private float getLayoutWidth(boolean applyDescent) {
        float width = 0;
        if (mLayout != null) {
            final int lineCount = mLayout.getLineCount();
            for (int i = 0; i < lineCount; i++) {
                final float lineWidth = mLayout.getLineWidth(i)
                        + (applyDescent ? mLayout.getLineDescent(i) * 2 : 0);
                width = Math.max(width, lineWidth);
            }
        }
        return width;
    }

    private int getAttrIndex(int[] attrs, int attr) {
        for (int i = 0; i < attrs.length; i++) {
            if (attrs[i] == attr) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mForeground != null && mForeground.isStateful()) {
            mForeground.setState(getDrawableState());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size needs a new fit, which the next onDraw performs.
        isMeasured = false;
        if (mForeground != null) {
            mForeground.setBounds(0, 0, w, h);
        }
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        // Accepting the foreground lets its invalidate and animation callbacks reach this view.
        return super.verifyDrawable(who) || who == mForeground;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mForeground != null) {
            mForeground.jumpToCurrentState();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (mForeground != null) {
            mForeground.setHotspot(x, y);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mForeground != null) {
            mForeground.setVisible(visibility == VISIBLE, false);
        }
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Swapping detaches the old drawable's callback and scheduled work before the new one is
        // attached and given the current size and state.
        if (mForeground != drawable) {
            if (mForeground != null) {
                mForeground.setCallback(null);
                unscheduleDrawable(mForeground);
            }
            mForeground = drawable;
            if (drawable != null) {
                setWillNotDraw(false);
                drawable.setCallback(this);
                drawable.setBounds(0, 0, getWidth(), getHeight());
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
            } else {
                setWillNotDraw(false);
            }
            requestLayout();
            invalidate();
        }
    }
}
