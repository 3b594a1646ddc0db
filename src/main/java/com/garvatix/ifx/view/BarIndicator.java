/*
 * Draws a ring gauge for a percentage behind centred text. setValue clamps the value to -100..100,
 * turns it into a sweep angle, updates the label and arc colour, and rebuilds the picture.
 * recalculate fits a square to the smaller padded side and draw renders the ring into an offscreen
 * bitmap. onDraw only copies that bitmap to the centre of the content area before the text is
 * drawn. onSizeChanged runs the same rebuild, and onMeasure can cap the view at the required size
 * and shrink the stroke widths.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

public class BarIndicator extends AppCompatTextView {

    public static final String TAG = "BarIndicator";

    /**
     * Ring thickness in dp, used when the barLineWidth attribute is absent.
     */
    private final int DEFAULT_LINE_WIDTH_DP = 3;
    private final int DEFAULT_BORDER_LINE_WIDTH_DP = 1;

    /**
     * Offscreen picture of the ring; draw recycles it and creates it again, and it stays null
     * while the content area is empty.
     */
    private Bitmap source;
    private Paint value_paint;
    private Paint bg_value_paint;
    /**
     * A transparent paint with SRC mode writes transparent pixels instead of blending, so each
     * shape drawn with it cuts a hole in the bitmap.
     */
    private Paint bg_paint;

    /**
     * Square bounds of the gauge in bitmap coordinates starting at 0,0. back is inset by the ring
     * width and border_back by the border width.
     */
    private final RectF oval = new RectF();
    private final RectF back = new RectF();
    private final RectF border_back = new RectF();

    private float viewWidth = 0;
    private float viewHeight = 0;
    private float minSize = 0;

    /**
     * Sweep in degrees, value * 360 / 100, so 50 gives 180 and -25 gives -90, which sweeps the
     * opposite way.
     */
    private float angle = 0;
    private int value = 0;

    private int valuePositiveColour;
    private int valueNegativeColour;

    private int initialAngle = 0;

    /**
     * Unscaled widths from XML. They are kept so that onMeasure scales from these and not from an
     * already scaled value.
     */
    private float defLineWidthPX = 0f;
    private float defBorderLineWidthPx = 0f;
    private float lineWidthPX = 0f;
    private float borderLineWidthPx = 0f;

    private boolean drawBorderLine;

    /**
     * Upper bounds for the measured size; 0 means no cap.
     */
    private int requiredWidth;
    private int requiredHeight;

    public BarIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attrArray = getContext().obtainStyledAttributes(attrs, R.styleable.BarIndicator);
        try {
            defLineWidthPX =
                    attrArray.getDimension(R.styleable.BarIndicator_barLineWidth, Common.dpToPx(DEFAULT_LINE_WIDTH_DP, context));
            lineWidthPX = defLineWidthPX;
            initialAngle = attrArray.getInteger(R.styleable.BarIndicator_barInitialAngle, 0);
            defBorderLineWidthPx =
                    attrArray.getDimension(R.styleable.BarIndicator_barBorderLineWidth, Common.dpToPx(DEFAULT_BORDER_LINE_WIDTH_DP, context));
            borderLineWidthPx = defBorderLineWidthPx;

            drawBorderLine = attrArray.getBoolean(R.styleable.BarIndicator_barDrawBorderLine, false);

            requiredWidth = attrArray.getDimensionPixelSize(R.styleable.BarIndicator_barRequiredWidth, 0);
            requiredHeight = attrArray.getDimensionPixelSize(R.styleable.BarIndicator_barRequiredHeight, 0);
        } finally {
            attrArray.recycle();
        }
        // init must run after lineWidthPX is read, because it uses that width for the paint
        // stroke.
        init();
    }

    private void init() {
        // Colours come from the theme attributes, falling back to blue for up and red for down.
        TypedArray styleAttrsArray = getContext().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        valuePositiveColour = styleAttrsArray.getColor(R.styleable.TradeStyledAttrs_valueUpColor, Color.BLUE);
        valueNegativeColour = styleAttrsArray.getColor(R.styleable.TradeStyledAttrs_valueDownColor, Color.RED);

        styleAttrsArray.recycle();

        value_paint = new Paint();
        value_paint.setColor(valuePositiveColour);
        value_paint.setStrokeWidth(lineWidthPX);
        value_paint.setAntiAlias(true);

        // Copies value_paint so the stroke width and anti-aliasing are shared. Dark gray is the
        // full-circle track drawn when there is no border.
        bg_value_paint = new Paint(value_paint);
        bg_value_paint.setColor(Color.DKGRAY);

        bg_paint = new Paint(value_paint);
        bg_paint.setColor(Color.TRANSPARENT);
        bg_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        setGravity(Gravity.CENTER);
        setText("0%");
    }

    public void setValue(int value) {
        if (value > 100) {
            value = 100;
        } else if (value < -100) {
            value = -100;
        }
        this.value = value;
        // Integer arithmetic: 75 gives 270, and an input of -150 is clamped to -100 and gives
        // -360.
        angle = this.value * 360 / 100;

        setText(String.format(getContext().getString(R.string.percent), this.value));
        // Zero counts as positive.
        value_paint.setColor(this.value >= 0 ? valuePositiveColour : valueNegativeColour);

        // Uses the current size. Before the first layout the size is 0, so draw returns without
        // making a bitmap.
        recalculate(getWidth(), getHeight());

    }

    /**
     * Example: a 200x120 view with 10 px padding has a 180x100 content area, so minSize is 100 and
     * a 3 px ring gives back from 3 to 97.
     */
    private void recalculate(int w, int h) {
        viewWidth = w - getPaddingLeft() - getPaddingRight();
        viewHeight = h - getPaddingBottom() - getPaddingTop();

        minSize = Math.min(viewHeight, viewWidth);

        oval.left = 0;
        oval.top = 0;
        oval.right = minSize;
        oval.bottom = minSize;
        back.set(oval);
        back.inset(lineWidthPX, lineWidthPX);

        border_back.set(oval);
        border_back.inset(borderLineWidthPx, borderLineWidthPx);
        draw();
    }

    /**
     * With a border, a full disc in the value colour has border_back cut out of it, which leaves a
     * thin outline. Without a border, a gray disc is the track. The pie wedge is drawn next, and
     * cutting back last hollows everything into a ring.
     */
    private void draw() {
        if (source != null) {
            source.recycle();
            source = null;
        }

        if (oval.width() <= 0 || oval.height() <= 0) {
            return;
        }

        source = Bitmap.createBitmap(Math.round(oval.width()),
                Math.round(oval.height()), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(source);
        if (drawBorderLine) {
            canvas.drawOval(oval, value_paint);
            canvas.drawOval(border_back, bg_paint);
        } else {
            canvas.drawOval(oval, bg_value_paint);
        }

        canvas.drawArc(oval, initialAngle, angle, true, value_paint);
        canvas.drawOval(back, bg_paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        recalculate(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (source != null) {
            // Centres the square in the padded area. For 180x100 content, x = paddingLeft + 40 and
            // y = paddingTop.
            canvas.drawBitmap(source, getPaddingLeft() + (viewWidth / 2 - minSize / 2),
                    getPaddingTop() + (viewHeight / 2 - minSize / 2), null);
        }
        // The text is drawn after the bitmap so it sits on top of the ring.
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int minWidth = requiredWidth;
        final int minHeight = requiredHeight;
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        int finalWidth = width;
        int finalHeight = height;

        // Sizes larger than a non-zero required size are capped down to it.
        if (width > minWidth && minWidth != 0) {
            finalWidth = minWidth;
        }
        if (height > minHeight && minHeight != 0) {
            finalHeight = minHeight;
        }

        // Strokes are recomputed only when a cap applies. Example: required 100x100 and measured
        // 150x80 give 100x80; scaleH = 0.8, so a 3 dp ring becomes 2.4 dp.
        if (finalWidth != width || finalHeight != height) {

            final float scaleW = width < minWidth ? width / (float) minWidth : 1f;
            final float scaleH = height < minHeight ? height / (float) minHeight : 1f;

            final float scale = Math.min(scaleW, scaleH);

            lineWidthPX = defLineWidthPX * scale;
            borderLineWidthPx = defBorderLineWidthPx * scale;
            value_paint.setStrokeWidth(lineWidthPX);

            // A second measure pins the view to the capped size exactly.
            super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
        }
    }
}
