/*
 * Builds trade-screen alert dialogs in TradeDialogTheme on top of CustomAlertDialogBuilder,
 * reusing its dialog, rootView and button state. After show, the window is pinned to the bottom
 * and sized to a percentage of the visible display width, read from an integer resource.
 * setDialogReason colours the root by outcome and inserts an icon row at the top of the content.
 * setButton wires each button so its listener runs and then the dialog closes.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;

public class TradeDialogBuilder extends CustomAlertDialogBuilder {

    private static final String TAG = "TradeDialogBuilder";
    /**
     * Reason codes accepted by setDialogReason; any other value gives a plain green background and
     * leaves the template icon unchanged.
     */
    public static final int DIALOG_REASON_POSITIVE = 0;
    public static final int DIALOG_REASON_NEGATIVE = 1;
    public static final int DIALOG_REASON_WARNING = 2;
    public static final int DIALOG_TRADE_CONFIRMATION = 3;

    private final ThemeLanguageAwareActivity context;

    /**
     * Once setNeutralButton turns this off, it stays off for every later button, since nothing
     * sets it back.
     */
    private boolean isRewriteButtonStyle = true;

    @LayoutRes
    private int templateResId = -1;

    public TradeDialogBuilder(ThemeLanguageAwareActivity context) {

        super(context, R.style.TradeDialogTheme);
        this.context = context;
    }

    public TradeDialogBuilder(ThemeLanguageAwareActivity context, @LayoutRes int templateResId) {

        super(context, R.style.TradeDialogTheme);
        this.context = context;
        this.templateResId = templateResId;
    }

    @Override
    public AlertDialog show() {

        dialog = super.show();
        // Sizing needs the window, so it runs only once a dialog exists.
        if (dialog != null) {

            initDialogSize(dialog);
        }
        return dialog;
    }

    private void initDialogSize(AlertDialog dialog) {

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
        int width = context.getResources().getInteger(R.integer.trade_dialog_width);
        setWindowWidth(window, width);
    }

    private void setWindowWidth(Window window, int percentage) {

        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        WindowManager.LayoutParams params = window.getAttributes();
        // Multiplying before dividing keeps integer precision, e.g. a 1080 px frame at 90 gives
        // 1080*90/100 = 972 px.
        params.width = rect.width() * percentage / 100;
        window.setAttributes(params);
    }

    @Override
    public void refresh() {

        // Reapplies bottom gravity and width, so show() must already have created dialog.
        initDialogSize(dialog);
    }

    @Override
    public AlertDialog getDialog() {

        return dialog;
    }

    public TradeDialogBuilder setDialogReason(int reasonType) {

        // Inflated without a parent; it is attached later, at the top of dialogContent.
        View contentView = context.getLayoutInflater().inflate(templateResId > 0 ? templateResId : R.layout.dialog_icon_template, null);
        ImageView icon = (ImageView) contentView.findViewById(R.id.dialog_icon);
        TypedArray a = context.obtainStyledAttributes(R.styleable.TradeDialogStyle);
        // Theme colours fall back to green, red, yellow and gray when the style does not define
        // them. They are read as plain ints before the array is recycled.
        int positiveColor = a.getColor(R.styleable.TradeDialogStyle_tradeDialogPositiveColor, Color.GREEN);
        int negativeColor = a.getColor(R.styleable.TradeDialogStyle_tradeDialogNegativeColor, Color.RED);
        int warningColor = a.getColor(R.styleable.TradeDialogStyle_tradeDialogWarningColor, Color.YELLOW);
        int confirmColor = a.getColor(R.styleable.TradeDialogStyle_tradeDialogConfirmColor, Color.GRAY);
        a.recycle();

        switch (reasonType) {
            case DIALOG_REASON_POSITIVE: {

                rootView.setBackgroundColor(positiveColor);
                icon.setImageResource(R.drawable.ic_good_ticket);
                break;
            }
            case DIALOG_REASON_NEGATIVE: {

                rootView.setBackgroundColor(negativeColor);
                icon.setImageResource(R.drawable.ic_error_ticket);
                break;
            }
            case DIALOG_REASON_WARNING: {

                rootView.setBackgroundColor(warningColor);
                icon.setImageResource(R.drawable.ic_notification_ticket);
                break;
            }

            // Confirmation sets no icon, so the template's own image stays.
            case DIALOG_TRADE_CONFIRMATION: {

                rootView.setBackgroundColor(confirmColor);
                break;
            }
            default: {

                rootView.setBackgroundColor(Color.GREEN);
                break;
            }
        }

        LinearLayout dialogContent = (LinearLayout) rootView.findViewById(R.id.dialogContent);
        // Index 0 places the icon row above any content already in the dialog.
        dialogContent.addView(contentView, 0);
        return this;
    }

    @Override
    public TradeDialogBuilder setNegativeButtonText(int resId) {

        negativeButtonText = context.getResources().getString(resId);
        return this;
    }

    @Override
    protected void setButton(int buttonType, final View.OnClickListener listener, String buttonText) {

        // A null listener leaves the button as laid out, with no click handler and unchanged text.
        if (listener != null) {

            // buttonType serves as the view id of the button inside rootView.
            final Button button = (Button) rootView.findViewById(buttonType);
            if (button != null) {

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        listener.onClick(v);
                        // Dismiss runs after the listener, so the listener still sees the dialog
                        // open.
                        dialog.dismiss();
                    }
                });
                if (buttonText != null) {

                    button.setText(buttonText);
                }
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                button.setLayoutParams(layoutParams);

                if (isRewriteButtonStyle) {

                    // The background drawable comes from the theme attribute Trade_Dialog_Button.
                    int[] attrs = new int[] {R.attr.Trade_Dialog_Button};
                    TypedArray ta = context.obtainStyledAttributes(attrs);
                    Drawable drawableFromTheme = ta.getDrawable(0);
                    button.setBackground(drawableFromTheme);
                    ta.recycle();
                }
            }
        }
    }

    public CustomAlertDialogBuilder setNeutralButton(int resId, boolean rewriteButtonStyle, View.OnClickListener listener) {
        isRewriteButtonStyle = rewriteButtonStyle;
        return super.setNeutralButton(resId, listener);
    }

    @Override
    public TradeDialogBuilder setLayout(int layoutId) {

        // If the activity has a dialogRoot view, LayoutInflater attaches the layout to it and
        // returns that root, whose padding is then cleared. Without one, the new layout itself is
        // returned.
        View v = context.getLayoutInflater().inflate(layoutId, (ViewGroup) context.findViewById(R.id.dialogRoot));
        v.setPadding(0, 0, 0, 0);
        setView(v);
        // Title and message text turn white only when those views exist.
        if (titleView != null) {

            titleView.setTextColor(Color.WHITE);
        }
        if (messageView != null) {

            messageView.setTextColor(Color.WHITE);
        }
        return this;
    }

}
