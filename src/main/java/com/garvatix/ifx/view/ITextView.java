package com.garvatix.ifx.view;

/**
 * Provides access for common text representation views.
 */

public interface ITextView extends IView {
    void setText (CharSequence text);

    void setLabelColor (int color);

    void setTextColor (int color);

    void setBackgroundColor (int color);

    /**
     * Returns a String, not the CharSequence given to setText.
     */
    String getText ();
}
