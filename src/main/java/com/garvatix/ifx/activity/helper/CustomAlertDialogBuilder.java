package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatix.ifx.R;

/**
 * Builds dialogs from a custom layout (setLayout or setView). Title, message, edit text and
 * buttons are views of that layout, found by the fixed ids dialogTitle, dialogMessage,
 * dialogEditText and the button ids the caller passes. Texts and button listeners are stored and
 * bound to the views in create(), so they may be set in any order, before or after the layout.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    protected CharSequence title;
    protected CharSequence message;
    protected View rootView;
    protected TextView titleView;
    protected TextView messageView;
    protected AlertDialog dialog;
    protected String positiveButtonText;
    protected String negativeButtonText;
    protected String neutralButtonText;

    private final Context context;
    private EditText editText;
    private CharSequence editTextValue;
    private int positiveButtonId;
    private int negativeButtonId;
    private int neutralButtonId;
    private View.OnClickListener positiveButtonListener;
    private View.OnClickListener negativeButtonListener;
    private View.OnClickListener neutralButtonListener;
    private boolean isDismissOnClick = true;
    private boolean canceledOnTouchOutside = true;

    public CustomAlertDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    public CustomAlertDialogBuilder(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * Inflates the layout with the caller's context, as the subclasses do, and uses it as the
     * dialog view.
     */
    public CustomAlertDialogBuilder setLayout(int layoutId) {
        View layout = LayoutInflater.from(context).inflate(layoutId, null);
        layout.setPadding(0, 0, 0, 0);
        setView(layout);
        return this;
    }

    /**
     * Views the view lacks stay null, and the matching texts are then not shown.
     */
    @Override
    public CustomAlertDialogBuilder setView(View view) {
        super.setView(view);
        rootView = view;
        titleView = (TextView) view.findViewById(R.id.dialogTitle);
        messageView = (TextView) view.findViewById(R.id.dialogMessage);
        editText = (EditText) view.findViewById(R.id.dialogEditText);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setTitle(int titleId) {
        title = getContext().getText(titleId);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(int messageId) {
        message = getContext().getText(messageId);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public CustomAlertDialogBuilder setEditText(CharSequence editTextValue) {
        this.editTextValue = editTextValue;
        return this;
    }

    /**
     * With false, a click runs the button's listener only; the listener has to dismiss the dialog.
     */
    public CustomAlertDialogBuilder setIsDismissOnClick(boolean isDismissOnClick) {
        this.isDismissOnClick = isDismissOnClick;
        return this;
    }

    public CustomAlertDialogBuilder setPositiveButton(int buttonId, View.OnClickListener listener) {
        positiveButtonId = buttonId;
        positiveButtonListener = listener;
        return this;
    }

    public CustomAlertDialogBuilder setNegativeButton(int buttonId, View.OnClickListener listener) {
        negativeButtonId = buttonId;
        negativeButtonListener = listener;
        return this;
    }

    public CustomAlertDialogBuilder setNeutralButton(int buttonId, View.OnClickListener listener) {
        neutralButtonId = buttonId;
        neutralButtonListener = listener;
        return this;
    }

    public CustomAlertDialogBuilder setPositiveButtonText(int resId) {
        positiveButtonText = getContext().getString(resId);
        return this;
    }

    public CustomAlertDialogBuilder setPositiveButtonText(String text) {
        positiveButtonText = text;
        return this;
    }

    public CustomAlertDialogBuilder setNegativeButtonText(int resId) {
        negativeButtonText = getContext().getString(resId);
        return this;
    }

    public CustomAlertDialogBuilder setNeutralButtonText(int resId) {
        neutralButtonText = getContext().getString(resId);
        return this;
    }

    public CustomAlertDialogBuilder setNeutralButtonText(String text) {
        neutralButtonText = text;
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    public CustomAlertDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        super.setOnCancelListener(onCancelListener);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
        return this;
    }

    /**
     * Fills the layout's views and binds the buttons, then builds the dialog and keeps it for
     * getDialog(). A title or message that is empty hides its view.
     */
    @Override
    public AlertDialog create() {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        if (messageView != null) {
            messageView.setText(message);
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
        if (editText != null && editTextValue != null) {
            editText.setText(editTextValue);
            editText.setSelection(editText.length());
        }
        bindButton(positiveButtonId, positiveButtonListener, positiveButtonText);
        bindButton(negativeButtonId, negativeButtonListener, negativeButtonText);
        bindButton(neutralButtonId, neutralButtonListener, neutralButtonText);
        dialog = super.create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    /**
     * Unlike the platform builder, a null dialog from create() is passed back instead of shown.
     */
    @Override
    public AlertDialog show() {
        AlertDialog dialog = create();
        if (dialog != null) {
            dialog.show();
        }
        return dialog;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * A plain dialog keeps the platform size, so there is nothing to reapply. Subclasses that size
     * their window override this.
     */
    public void refresh() {
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public View findView(@IdRes int id) {
        return rootView.findViewById(id);
    }

    private void bindButton(int buttonId, View.OnClickListener listener, String text) {
        if (isDismissOnClick) {
            setButton(buttonId, listener, text);
        } else {
            setButtonNoDismiss(buttonId, listener, text);
        }
    }

    /**
     * Sets the listener and text of the layout's button with id buttonId; a click runs the
     * listener, then dismisses the dialog. A null listener leaves the button untouched, a null
     * text keeps the layout's text.
     */
    protected void setButton(int buttonId, final View.OnClickListener listener, String text) {
        if (listener != null && rootView != null) {
            Button button = (Button) rootView.findViewById(buttonId);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onClick(view);
                        dialog.dismiss();
                    }
                });
                if (text != null) button.setText(text);
            }
        }
    }

    /**
     * Same binding as setButton, but the dialog stays open.
     */
    protected void setButtonNoDismiss(int buttonId, View.OnClickListener listener, String text) {
        if (listener != null && rootView != null) {
            Button button = (Button) rootView.findViewById(buttonId);
            if (button != null) {
                button.setOnClickListener(listener);
                if (text != null) button.setText(text);
            }
        }
    }
}
