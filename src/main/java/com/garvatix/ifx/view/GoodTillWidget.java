/*
 * Lets the user choose among a cancelled option, a day end option and a specific date and time. A
 * Spinner lists the non-empty labels from the styled attributes, plus a last slot that holds the
 * formatted chosen date and that HintAdapter hides from the dropdown. Picking the time label moves
 * the selection to that hidden slot and opens a DateTimePickerDialog, whose done and cancel
 * callbacks store the date and rebuild the adapter, or fall back to the cancelled option.
 * selectedItem and goodUntilDate hold the result, and ValueUpdatedListener is told after each
 * selection and each chosen date.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.dialogs.DateTimePickerDialog;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.wheelscroller.DateTimePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GoodTillWidget extends RelativeLayout implements DateTimePickerDialog.DateTimeDialogListener {
    /**
     * Values kept in selectedItem; getItemPosition maps each one to a spinner index by subtracting
     * 1.
     */
    public static final int CANCELED = 1;
    public static final int DAY_END = 2;
    public static final int TIME = 3;
    private static final int DEFAULT_LAYOUT = R.layout.section_good_until_new;
    List<String> alertTypesList;
    private Spinner spinner;
    private View spinnerLayout;
    private String canceledLabel;
    private String dayEndLabel;
    private String timeLabel;
    private boolean cancelledSelected;
    private boolean dayEndSelected;
    private boolean timeSelected;
    private Date goodUntilDate;
    private ValueUpdatedListener updateValueListener;
    private int stateToSave;
    private int selectedItem;
    private final int layout;
    private boolean disablePopUp = false;

    public GoodTillWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GoodTillWidget, 0, 0);
        layout = a.getResourceId(R.styleable.GoodTillWidget_goodTillLayout, DEFAULT_LAYOUT);
        initLabels(context,
                a.getResourceId(R.styleable.GoodTillWidget_dayEndLabel, 0),
                a.getResourceId(R.styleable.GoodTillWidget_cancelledLabel, 0),
                a.getResourceId(R.styleable.GoodTillWidget_timeLabel, 0));
        a.recycle();
        // The chosen layout must contain the spinner_alert and spinner_layout views, which create
        // looks up right after inflating.
        LayoutInflater.from(context).inflate(layout, this, true);
        create();
    }

    private void initLabels(Context ctx, int idDayEnd, int idCancelled, int idTime) {
        // A resource id of 0 leaves the label null, and create then leaves it out of the list.
        if (idDayEnd != 0) {
            dayEndLabel = ctx.getString(idDayEnd);
        }
        if (idCancelled != 0) {
            canceledLabel = ctx.getString(idCancelled);
        }
        if (idTime != 0) {
            timeLabel = ctx.getString(idTime);
        }
    }

    private void create() {
        alertTypesList = new ArrayList<>();
        if (!TextUtils.isEmpty(canceledLabel)) {
            alertTypesList.add(canceledLabel);
        }
        if (!TextUtils.isEmpty(dayEndLabel)) {
            alertTypesList.add(dayEndLabel);
        }
        if (!TextUtils.isEmpty(timeLabel)) {
            alertTypesList.add(timeLabel);
        }
        //last slot holds the chosen date text and is hidden from the dropdown
        alertTypesList.add("");
        spinner = (Spinner) findViewById(R.id.spinner_alert);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions are matched by label text rather than by index, and a null label never
                // matches.
                if (alertTypesList.get(position).equals(canceledLabel)) {
                    selectedItem = CANCELED;
                    goodUntilDate = null;
                }
                if (alertTypesList.get(position).equals(dayEndLabel)) {
                    selectedItem = DAY_END;
                    goodUntilDate = null;
                }
                if (alertTypesList.get(position).equals(timeLabel)) {
                    // getCount leaves out the hidden slot, so this index is that last slot; the
                    // closed spinner then shows the chosen date text, and its later callback
                    // matches no label, so selectedItem stays TIME.
                    spinner.setSelection(spinner.getAdapter().getCount());
                    selectedItem = TIME;
                    // setGoodUntilDate sets this flag so the selection it triggers opens no
                    // dialog; the flag is cleared by the next selection callback.
                    if (!disablePopUp) {
                        new DateTimePickerDialog().showDateTimePickerDialog((ThemeLanguageAwareActivity) getContext(), GoodTillWidget.this);
                    }
                }
                disablePopUp = false;
                if (updateValueListener != null) {
                    updateValueListener.onGoodTillWidgetValueUpdated(GoodTillWidget.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (spinner.getSelectedItemId() == spinner.getAdapter().getCount()) {
                    selectedItem = TIME;
                    new DateTimePickerDialog().showDateTimePickerDialog((ThemeLanguageAwareActivity) getContext(), GoodTillWidget.this);
                }
            }
        });
        spinnerLayout = findViewById(R.id.spinner_layout);
        spinnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards taps on the surrounding row so that the whole row opens the dropdown.
                spinner.performClick();
            }
        });
        setAlertTypeAdapter("");
    }

    private void setAlertTypeAdapter(String time) {
        HintAdapter alertTypeAdapter = new HintAdapter(getContext(), alertTypesList, R.layout.spinner_item);
        // The list is changed after the adapter is built; ArrayAdapter keeps the same list object,
        // so the new text in the last slot is what the spinner shows.
        alertTypesList.set(alertTypesList.size() - 1, time);
        alertTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(alertTypeAdapter);
    }

    @Override
    public void prepareDateTimePicker(DateTimePicker dateTimePicker) {
        // Reopening the picker starts from the previously chosen date; otherwise the picker keeps
        // its own default.
        if (goodUntilDate != null) {
            dateTimePicker.setDate(goodUntilDate);
        }
    }

    @Override
    public void onDoneButtonClick(DateTimePicker dateTimePicker) {
        // The date is stored before the adapter is rebuilt with its formatted text and the hidden
        // slot is selected, so listeners read the new value.
        goodUntilDate = dateTimePicker.getDate();
        setAlertTypeAdapter(Common.formatDateTime(dateTimePicker.getDate(), this.getContext()));
        spinner.setSelection(spinner.getAdapter().getCount());
        if (updateValueListener != null) {
            updateValueListener.onGoodTillWidgetValueUpdated(GoodTillWidget.this);
        }
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        // Any value other than DAY_END or TIME, including 0, selects the cancelled option.
        switch (selectedItem) {
            case DAY_END:
                setDayEndSelected(true);
                break;
            case TIME:
                setTimeSelected(true);
                break;
            default:
                setCancelledSelected(true);
        }
    }

    public Date getGoodUntilDate() {
        return goodUntilDate;
    }

    public void setGoodUntilDate(Date goodUntilDate) {
        this.goodUntilDate = goodUntilDate;
        setAlertTypeAdapter(Common.formatDateTime(this.goodUntilDate, this.getContext()));
        disablePopUp = true;
        spinner.setSelection(spinner.getAdapter().getCount());
        // selectedItem is set directly here, because the selection callback for the hidden slot
        // matches no label and would not change it.
        selectedItem = TIME;
    }

    public boolean isDayEndSelected() {
        return selectedItem == DAY_END;
    }

    public void setDayEndSelected(boolean isDayEndSelected) {
        spinner.setSelection(getItemPosition(DAY_END));
    }

    public boolean isCancelledSelected() {
        return selectedItem == CANCELED;
    }

    public void setCancelledSelected(boolean isCancelledSelected) {
        spinner.setSelection(getItemPosition(CANCELED));
    }

    public boolean isTimeSelected() {
        return selectedItem == TIME;
    }

    public void setTimeSelected(boolean isTimeSelected) {
        spinner.setSelection(getItemPosition(TIME));
    }

    @Override
    public void onDialogCancelled() {
        // Cancelling the first pick falls back to the cancelled option; once a date exists, the
        // previous choice stays.
        if (goodUntilDate == null) {
            spinner.setSelection(getItemPosition(CANCELED));
        }
    }

    public void setValueUpdatedListener(ValueUpdatedListener updateValueListener) {
        this.updateValueListener = updateValueListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The enabled state is passed to both the spinner and the clickable row.
        spinner.setEnabled(enabled);
        spinnerLayout.setEnabled(enabled);
    }

    private int getItemPosition(int value) {
        // Assumes all three labels are present in the order cancelled, day end, time, which gives
        // positions 0, 1 and 2.
        return value - 1;
    }

    public interface ValueUpdatedListener {
        void onGoodTillWidgetValueUpdated(GoodTillWidget widget);
    }

    public class HintAdapter extends ArrayAdapter<String> {
        public HintAdapter(Context context, List<String> objects, int textViewResourceId) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public int getCount() {
            // Reporting one fewer item keeps the date slot out of the dropdown; for a list of four
            // entries the dropdown shows three.
            int count = super.getCount();
            //do not show last item
            return count > 0 ? count - 1 : count;
        }
    }
}
