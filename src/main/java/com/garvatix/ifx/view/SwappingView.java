package com.garvatix.ifx.view;

import android.view.View;

/**
 * A change view that shows one of several change fields; tapping it switches to the next field.
 * The field ids are ChangeField ids.
 */
public interface SwappingView {
    void setDefaultId(int id);

    void setOnClickListener(View.OnClickListener listener);

    int getFieldId();

    void setFieldId(int id);
}
