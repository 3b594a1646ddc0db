/*
 * Runs a task only once the requested lookup types are loaded for the current language. If they
 * already are, the task is posted to the activity's handler at once. Otherwise the helper shows a
 * non-cancelable wait dialog, registers itself as the controller's lookup listener and requests
 * the lookups. Each lookup-received callback rechecks the stored request; once the controller
 * reports it loaded, the callback unregisters the helper, hides the dialog and posts the task.
 * Error, exception and latency callbacks are passed to the activity.
 */
package com.garvatix.ifx.activity.helper;

import android.app.ProgressDialog;
import android.os.Handler;

import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.LookupListener;

public class LookupsHelper implements LookupListener
{
    private ThemeLanguageAwareActivity context;
    CheckableProgressDialog dialog;
    private int lookupTypes;
    private Runnable delayedTask;

    public LookupsHelper(ThemeLanguageAwareActivity context)
    {
        this.context = context;
    }


    @Override
    public Handler getHandler()
    {
        return context.getHandler();
    }

    @Override
    public void onError(Throwable t)
    {
        context.onError(t);
    }

    @Override
    public void logIn(int loggedIn, String errorMessage)
    {
        // ignore
    }

    @Override
    public void handleException(ApiException e, byte method)
    {
        context.handleException(e, method);
    }

    @Override
    public void showLatencyWarning()
    {
        context.showLatencyWarning();
    }

    @Override
    public void orderStatusReasonLookupReceived(String lookup)
    {
        runTask();
    }

    @Override
    public void instructionStatusReasonLookupReceived(String lookup)
    {
        runTask();
    }

    @Override
    public void quantityStatusReasonLookupReceived(String lookup)
    {
        runTask();
    }

    @Override
    public void currencyLookupReceived(String lookup)
    {
        runTask();
    }

    public void runWithLookups(int lookupTypes, Runnable delayedTask)
    {
        if (Controller.getInstance().isLoadedLookupForCurrentLanguage(lookupTypes))
        {
            getHandler().post(delayedTask);
        }
        else
        {
            // Only one pending task is stored; a second call before the lookups arrive replaces
            // the earlier task and types.
            this.delayedTask = delayedTask;
            this.lookupTypes = lookupTypes;
            showLoadingDialog();
            Controller.getInstance().setLookupListener(this);
            Controller.getInstance().requestLookupsForCurrentLanguage(lookupTypes);
        }
    }

    private void showLoadingDialog()
    {
        // A dialog that is showing is reused; a stale one that is no longer showing is dismissed
        // and replaced.
        if (dialog == null || !dialog.isShowing())
        {
            hideLoadingDialog();
            dialog = new CheckableProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(context.getString(R.string.please_wait));
            dialog.setCancelable(false);
            ActivityHelper.showDialogWithUIFlags(dialog, context);
        }
    }

    private void hideLoadingDialog()
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }
        dialog = null;
    }


    protected void runTask()
    {
        // Lookups arrive through separate callbacks, so the wait dialog stays up until the
        // controller reports the stored types loaded.
        if (Controller.getInstance().isLoadedLookupForCurrentLanguage(lookupTypes))
        {
            Controller.getInstance().setLookupListener(null);
            hideLoadingDialog();
            getHandler().post(delayedTask);
        }
        else
        {
            showLoadingDialog();
        }
    }

    /**
     * Clears the listener, dialog, activity and pending task. The helper should not be used
     * afterwards, since its handler comes from the cleared activity.
     */
    public void dismiss()
    {
        Controller.getInstance().setLookupListener(null);
        hideLoadingDialog();
        context = null;
        delayedTask = null;
    }
}
