/*
 * Base for position-list cell builders: reads even/odd row colours and drawables from the
 * MarketsListStyledAttrs theme attributes once, holds the Context and the owning PositionAdapter,
 * and leaves getView to subclasses.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;

public abstract class PositionAdapterHelper {

    /**
     * Stays null until setAdapter is called; subclasses read items and market info through it.
     */
    protected PositionAdapter adapter;

    protected final Context context;
    /**
     * Colours fall back to black and drawables to resource id 0 when the theme does not define
     * them.
     */
    protected final int evenRowColour;
    protected final int oddRowColour;
    protected final int evenDrawable;
    protected final int oddDrawable;

    public PositionAdapterHelper(Context context) {
        this.context = context;

        TypedArray styledAttributes = context.obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
        evenRowColour = styledAttributes.getColor(R.styleable.MarketsListStyledAttrs_marketListEvenRowColor, Color.BLACK);
        oddRowColour = styledAttributes.getColor(R.styleable.MarketsListStyledAttrs_marketListOddRowColor, Color.BLACK);

        evenDrawable = styledAttributes.getResourceId(R.styleable.MarketsListStyledAttrs_marketListEvenRowDrawable, 0);
        oddDrawable = styledAttributes.getResourceId(R.styleable.MarketsListStyledAttrs_marketListOddRowDrawable, 0);

        styledAttributes.recycle();
    }

    public void setAdapter(PositionAdapter adapter) {
        this.adapter = adapter;
    }

    public abstract View getView(int position, ListSelectionHelper listSelectionHelper, View convertView, boolean isSelected);
}
