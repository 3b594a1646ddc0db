/*
 * Spinner that lists chart intervals and pushes the chosen one to a TradingView. Labels and
 * interval values come from two parallel attribute arrays; setupWithTradingView binds them, and
 * each selection sets the interval and calls updateChart.
 */
package com.garvatix.ifx.view.tradingView;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.garvatix.ifx.R;

public class TradingViewIntervalSpinnerImpl extends AppCompatSpinner implements TradingViewIntervalSpinner {

    /**
     * items are the labels shown and values the interval strings sent to the chart; values[i]
     * belongs to items[i], so values must be at least as long as items.
     */
    private CharSequence[] items, values;

    public TradingViewIntervalSpinnerImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttrs(context, attrs);
    }

    public TradingViewIntervalSpinnerImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttrs(context, attrs);
    }

    private void parseAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TradingViewIntervalSpinnerImpl);
            try {
                items = a.getTextArray(R.styleable.TradingViewIntervalSpinnerImpl_intervalItems);
                values = a.getTextArray(R.styleable.TradingViewIntervalSpinnerImpl_intervalValues);
            } finally {
                a.recycle();
            }
        }
        // Clears the background whether or not attributes were given.
        setBackground(null);
    }

    @Override
    public void setupWithTradingView(final TradingView tradingView, int defaultPosition) {
        // Throws IllegalArgumentException when either array is missing, as when the spinner was
        // built without attributes.
        if (items == null || values == null) {
            throw new IllegalArgumentException("TradingViewSpinner needs items and values");
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(), R.layout.view_trading_view_spinner, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selecting position 2 sends values[2] as the interval; the first selection loads
                // the chart, and later ones only update its interval.
                tradingView.setInterval(values[i].toString());
                tradingView.updateChart();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Called after the listener is set, so the initial selection reaches it and starts the
        // first chart load.
        setSelection(defaultPosition);
    }

    @Override
    public void hide() {
        setVisibility(View.INVISIBLE);
    }
}
