/*
 * Builds animated alert dialogs from an inflated layout, sizing the dialog to the screen.
 * setLayout inflates the layout and hands it to setView, which keeps the root view and looks up
 * the title, message and edit-text views by id. The setters only store titles, messages, texts and
 * button ids with their listeners in fields, and setButton attaches click handlers to buttons
 * found in that root view. create() returns null while the owning activity is finishing. Otherwise
 * it keeps the dialog in a field, and show() then sets the window animation and calls
 * initDialogSize.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.annotation.IdRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.util.Common;

public class BaseAnimatedAlertDialogBuilder extends CustomAlertDialogBuilder {

    private static final String TAG = CustomAlertDialogBuilder.class.getSimpleName();

    /**
     * Assigned only by create(). refresh, getDialog and the dismissing click handlers in setButton
     * read it, so it is null until create() has run.
     */
    protected AlertDialog dialog;

    protected EditText editText;
    /**
     * These button ids, listeners and texts are only recorded by the setters in this class. Only
     * setButton and setButtonNoDismiss act on a button, and they take the id, listener and text as
     * arguments.
     */
    protected int neutralButtonId;
    protected View.OnClickListener neutralButtonListener;
    protected int positiveButtonId;
    protected View.OnClickListener positiveButtonListener;
    protected int negativeButtonId;
    protected View.OnClickListener negativeButtonListener;
    protected String neutralButtonText;
    protected String positiveButtonText;
    protected String negativeButtonText;

    protected boolean canceledOnTouchOutside = true;
    /**
     * Read when a button wired by setButton is clicked. false keeps the dialog open after the
     * listener runs.
     */
    private boolean isDismissOnClick = true;
    protected CharSequence editTextValue;
    private final ThemeLanguageAwareActivity context;

    public BaseAnimatedAlertDialogBuilder(ThemeLanguageAwareActivity context) {
        super(context, R.style.AnimatedDialogTheme);
        this.context = context;
    }

    public BaseAnimatedAlertDialogBuilder(ThemeLanguageAwareActivity context, int style) {
        super(context, style);
        this.context = context;
    }

    /**
     * On phones the dialog sits at the bottom. It is full width in portrait and 55% wide in
     * landscape: a 1920-pixel-wide visible frame gives 1920*55/100 = 1056. On tablets it sits at
     * the right, 65% or 40% wide, and its height is set after layout.
     */
    protected void initDialogSize(AlertDialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (!Common.isTablet(context)) {
            layoutParams.gravity = Gravity.BOTTOM;
        } else {
            layoutParams.gravity = Gravity.RIGHT;
        }
        // Applied first because setWindowWidth reads the attributes again and writes them back
        // with the new width.
        window.setAttributes(layoutParams);

        boolean isOrientationPortrait =
                context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (!Common.isTablet(context)) {
            setWindowWidth(window,isOrientationPortrait ? 100 : 55);
        } else {
            setWindowWidth(window,isOrientationPortrait ? 65 : 40);
            // On tablets the height is deferred to the next layout pass. There the visible frame
            // is measured on a laid-out window.
            setWindowHeight(100);
        }
    }

    /**
     * Uses a one-shot global layout listener on rootView, so setView or setLayout must have run
     * before sizing. The listener removes itself before resizing, because the new height starts
     * another layout pass, which would otherwise call it again. It resizes the window of the
     * dialog held in the field, not the one passed to initDialogSize.
     */
    private void setWindowHeight(final int percetageOfHeight) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Window window=getDialog().getWindow();
                Rect rect = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                WindowManager.LayoutParams params = window.getAttributes();
                // Integer math multiplies before dividing to keep precision. With a visible frame
                // 1199 pixels high and 100%, the height is 1199.
                params.height = rect.height()*percetageOfHeight/100;
                window.setAttributes(params);
            }
        });
    }

    /**
     * The width is a percentage of the window's visible display frame. For a 1600-pixel-wide frame
     * at 65%, 1600*65/100 = 1040.
     */
    private void setWindowWidth(Window window, int width){
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = rect.width()*width/100;
        window.setAttributes(params);
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setTitle(int titleId) {
        // Kept as CharSequence, so any styling in the resource text is kept. This overload does
        // not trim.
        title = context.getResources().getText(titleId);
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setIsDismissOnClick(boolean isDismissOnClick) {
        this.isDismissOnClick = isDismissOnClick;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setMessage(int messageId) {
        message = context.getResources().getText(messageId);
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setMessage(CharSequence message) {
        // The message is converted to a plain String and trimmed, so spans are dropped. Unlike the
        // resource overload, it has surrounding whitespace removed.
        this.message = message.toString().trim();
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setEditText(CharSequence editTextValue) {
        // Stored trimmed as a plain String, like setMessage(CharSequence).
        this.editTextValue = editTextValue.toString().trim();
        return this;
    }

    /**
     * The three views are looked up by id in the given view. Any id missing from the layout leaves
     * its field null.
     */
    @Override
    public BaseAnimatedAlertDialogBuilder setView(View view) {
        super.setView(view);
        rootView = view;
        titleView = (TextView)view.findViewById(R.id.dialogTitle);
        messageView = (TextView)view.findViewById(R.id.dialogMessage);
        editText = (EditText)view.findViewById(R.id.dialogEditText);
        return this;
    }

    @Override
    public AlertDialog show() {
        // Animation and sizing are applied only when a dialog with a window comes back. A null
        // result is returned as is.
        final AlertDialog dialog = super.show();
        if (dialog != null && dialog.getWindow() != null) {
            // This writes the animation straight into the window's attribute object.
            // initDialogSize then passes that same object to setAttributes, which applies it.
            dialog.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialogTheme;
            initDialogSize(dialog);
        }

        return dialog;
    }

    @Override
    public void refresh() {
        // Re-runs the sizing, for example after a configuration change. It uses the dialog field,
        // so create() must have run. On tablets each call adds another one-shot height listener.
        initDialogSize(dialog);
    }

    @Override
    public AlertDialog getDialog() {
        return dialog;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }


    @Override
    public BaseAnimatedAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        super.setOnCancelListener(onCancelListener);
        return this;
    }

    @Override
    public AlertDialog create() {
        // While the activity is finishing, no dialog is created, null is returned and the dialog
        // field keeps its old value.
        if (!CheckableDialog.canTouchWindow(context)) return null;
        dialog = super.create();
        return dialog;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setNeutralButton(int buttonId, View.OnClickListener listener) {
        neutralButtonId = buttonId;
        neutralButtonListener = listener;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setPositiveButton(int buttonId, View.OnClickListener listener) {
        positiveButtonId = buttonId;
        positiveButtonListener = listener;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setNegativeButton(int buttonId, View.OnClickListener listener) {
        negativeButtonId = buttonId;
        negativeButtonListener = listener;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setNeutralButtonText(int resId) {
        neutralButtonText = context.getResources().getString(resId);
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setNeutralButtonText(String text) {
        neutralButtonText = text;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setPositiveButtonText(int resId) {
        positiveButtonText = context.getResources().getString(resId);
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setPositiveButtonText(String text) {
        positiveButtonText = text;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setNegativeButtonText(int resId) {
        negativeButtonText = context.getResources().getString(resId);
        return this;
    }

    /**
     * Sets onClick listener and text to button with id buttonId.
     * Pass listener or text null to skip respective steps.
     * @param buttonId
     * @param listener
     * @param text
     */
    @Override
    protected void setButton(int buttonId, final View.OnClickListener listener, String text) {
        if (listener != null) {
            // The button is searched for in rootView, so setView must have run first. If the id is
            // not in the layout, the button is skipped without any error.
            Button yesButton = (Button) rootView.findViewById(buttonId);
            if (yesButton != null) {
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onClick(view);
                        // The dialog is dismissed only after the listener returns, so the listener
                        // still runs against an open dialog. With a null listener the button is
                        // left untouched, text included. With dismiss-on-click off, it stays open.
                        if (isDismissOnClick) dialog.dismiss();
                    }
                });
                if (text != null) yesButton.setText(text);
            }
        }
    }
    /**
     * Same wiring as setButton, but the click only forwards to the listener. The dialog is never
     * dismissed, whatever isDismissOnClick says.
     */
    @Override
    protected void setButtonNoDismiss(int buttonId, final View.OnClickListener listener, String text) {
        if (listener != null) {
            Button yesButton = (Button) rootView.findViewById(buttonId);
            if (yesButton != null) {
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onClick(view);
                    }
                });
                if (text != null) yesButton.setText(text);
            }
        }
    }


    @Override
    public BaseAnimatedAlertDialogBuilder setLayout(int layoutId) {
        // LayoutInflater.inflate(int, ViewGroup) with a non-null root attaches the new layout to
        // that root and returns the root. When the activity has no view with id dialogRoot, it
        // returns the inflated layout itself.
        View layout = context.getLayoutInflater()
                .inflate(
                        layoutId,
                        (ViewGroup)context.findViewById(R.id.dialogRoot)
                );
        layout.setPadding(0, 0, 0, 0);

        // On phones the size holder becomes GONE and takes no space. On tablets it stays as laid
        // out.
        View tabletLayoutHolder = layout.findViewById(R.id.size_holder);
        if (!Common.isTablet(context)) {
            tabletLayoutHolder.setVisibility(View.GONE);
        }
        setView(layout);
        return this;
    }

    /**
     * Searches only inside the view given to setView.
     */
    @Override
    public View findView(@IdRes int id) {
        return rootView.findViewById(id);
    }

}
