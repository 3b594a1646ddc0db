package com.garvatix.ifx.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

/**
 * Buy or sell tile of a market row: a title above a button that shows the price. Both children are
 * built here with the ids BaseDirectionedPriceView looks up after inflation, so the layout declares
 * this view without children.
 */
public class TicketPriceView extends BaseDirectionedPriceView implements SplitPriceView {
    private static final float DEFAULT_ZOOM = 1.4f;
    private int priceDecimalPlaces;
    private boolean useZoom;

    public TicketPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TextView title = new TextView(context);
        title.setId(R.id.ticket_price_title);
        title.setSingleLine(true);
        final LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_HORIZONTAL);
        addView(title, titleParams);

        final Button button = new Button(context);
        button.setId(R.id.ticket_price_button);
        button.setSingleLine(true);
        final LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(BELOW, R.id.ticket_price_title);
        addView(button, buttonParams);
    }

    public void setPriceDecimalPlaces(int priceDecimalPlaces) {
        this.priceDecimalPlaces = priceDecimalPlaces;
    }

    @Override
    public void setUseZoom(boolean useZoom) {
        this.useZoom = useZoom;
    }

    @Override
    protected void applyPrice(double price) {
        // A negative price blanks the button, see Common.applyPriceToView.
        Common.applyPriceToView(price, this, priceDecimalPlaces);
    }

    /**
     * Same grouping as FlatPriceView: the middle digits are enlarged when zoom is on.
     */
    @Override
    public void setPriceDigits(String point, String pipettes, String change) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder(change);
        final int start = ssb.length();
        ssb.append(pipettes);
        if (useZoom && !TextUtils.isEmpty(pipettes)) {
            ssb.setSpan(new RelativeSizeSpan(DEFAULT_ZOOM), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ssb.append(point);
        setText(ssb);
    }

    @Override
    protected void applyText(String text) {
        getButton().setText(text);
    }

    @Override
    public void setText(CharSequence text) {
        getButton().setText(text);
        invalidate();
    }

    @Override
    public String getText() {
        return getButton().getText().toString();
    }

    @Override
    public void setTextColor(int color) {
        getButton().setTextColor(color);
    }
}
