/*
 * Abstract price ticket layout holding a title and a button, which are looked up by id once
 * inflation finishes. Subclasses decide how the price and text are shown through applyPrice and
 * applyText; the public setters call them and then invalidate.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;

public abstract class BaseDirectionedPriceView extends RelativeLayout implements ITextView {


    private Button button;
    private TextView title;

    public BaseDirectionedPriceView(Context context, AttributeSet attrs)  {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView)findViewById(R.id.ticket_price_title);
        button = (Button) findViewById(R.id.ticket_price_button);
    }

    public void setButtonClickListener(View.OnClickListener listener)  {
        button.setOnClickListener(listener);
    }

    public void setPrice(double price)  {
        applyPrice(price);
        invalidate();
    }

    public void setText(String text)  {
        applyText(text);
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color)  {
        setBackgroundResource(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    protected abstract void applyPrice(double price);
    protected abstract void applyText( String text);
    public abstract void setTextColor(int color);

    /**
     *  Get a reference to the inner button
     */
    public Button getButton() {
        return button;
    }

    public void setTitle(int titleResourceId) {
        title.setText(titleResourceId);
    }

    @Override
    public void setLabelColor(int color) {
        title.setTextColor(color);
    }

}
