/*
 * Customizes the shared alert dialog builder for information dialogs. The dialog is anchored to
 * the bottom of the screen and its width is set from the device type and orientation; a title row
 * can be inserted above the content, and button clicks dismiss the dialog after running their
 * listener. The dialog and root view live in the superclass. show must run before refresh, since
 * sizing reads the shown dialog's window.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.util.Common;

public class InformationDialogBuilder extends CustomAlertDialogBuilder
{
    private static final String TAG = "InformationDialogBuilder";

    private final ThemeLanguageAwareActivity context;

    public InformationDialogBuilder(ThemeLanguageAwareActivity context)
    {
        super(context, R.style.TradeDialogTheme);
        this.context = context;
    }

    @Override
    public AlertDialog show()
    {
        // The shown dialog is kept in the inherited field so that refresh and the button handlers
        // can reach it; sizing is skipped if the superclass returned no dialog.
        dialog = super.show();
        if (dialog != null)
        {
            initDialogSize(dialog);
        }
        return dialog;
    }

    /**
     * Width rules: a phone in portrait fills the screen, a phone in landscape takes 55 percent,
     * and a tablet fills the screen in either orientation.
     */
    private void initDialogSize(AlertDialog dialog)
    {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        if (!Common.isTablet(context))
        {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) // mobile
            {
                setWindowWidth(window, 100);
            }
            else // landscape
            {
                setWindowWidth(window, 55);
            }
        }
        else // tablet
        {
            setWindowWidth(window, 100);
        }
    }


    /**
     * @param percentage should be in [1 - 100] range
     */
    private void setWindowWidth(Window window, int percentage)
    {
        Rect displayRectangle = new Rect();
        View view = window.getDecorView();
        view.getWindowVisibleDisplayFrame(displayRectangle);
        WindowManager.LayoutParams params = window.getAttributes();
        // Multiplying before dividing keeps integer precision; for example, a 1080 pixel visible
        // frame at 55 percent gives 1080 * 55 / 100 = 594 pixels.
        params.width = displayRectangle.width() * percentage / 100;
        window.setAttributes(params);
    }

    /**
     * Reapplies the width rules for the current orientation; it needs a dialog from an earlier
     * show call.
     */
    @Override
    public void refresh()
    {
        initDialogSize(dialog);
    }

    @Override
    public AlertDialog getDialog()
    {
        return dialog;
    }

    public InformationDialogBuilder setDialogTitle(String title)
    {
        LayoutInflater inflater = context.getLayoutInflater();
        View root = inflater.inflate(R.layout.dialog_icon_with_title_template, null);
        TextView titleView = (TextView) root.findViewById(R.id.dialog_title);
        titleView.setText(title);
        LinearLayout dialogContent = (LinearLayout) rootView.findViewById(R.id.dialogContent);
        // Index 0 places the title row before any content already in the dialog.
        dialogContent.addView(root, 0);
        return this;
    }

    @Override
    public InformationDialogBuilder setNegativeButtonText(int stringId)
    {
        negativeButtonText = context.getResources().getString(stringId);
        return this;
    }


    @Override
    protected void setButton(int buttonId, final View.OnClickListener listener, String buttonText)
    {
        // Buttons without a listener are left untouched, keeping their layout text and margins.
        if (listener != null)
        {
            Button button = (Button) rootView.findViewById(buttonId);
            if (button != null)
            {
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The caller's listener runs first and the dialog is closed afterwards, so
                        // the listener still sees an open dialog.
                        listener.onClick(v);
                        dialog.dismiss();
                    }
                });
                if (buttonText != null)
                {
                    button.setText(buttonText);
                }
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                param.leftMargin = 0;
                param.rightMargin = 0;
                button.setLayoutParams(param);
                int[] buttonAttrs = new int[]{R.attr.Trade_Dialog_Button};
            }
        }
    }

    @Override
    public InformationDialogBuilder setLayout(int layoutId)
    {
        LayoutInflater inflater = context.getLayoutInflater();
        View v = inflater.inflate(layoutId, (ViewGroup) context.findViewById(R.id.dialogRoot));
        // Padding is zeroed so the custom layout fills the dialog edge to edge; title and message
        // text is then set to white.
        v.setPadding(0, 0, 0, 0);
        setView(v);
        titleView.setTextColor(Color.WHITE);
        messageView.setTextColor(Color.WHITE);
        return this;
    }

}
