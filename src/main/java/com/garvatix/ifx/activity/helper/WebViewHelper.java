/*
 * Static helpers for activities that host a WebView: an error dialog that ends the activity,
 * WebView setup, and back-key handling. initWebView attaches a client carrying the caller's load
 * listener, turns on scripts and zoom and registers a script bridge, and the activity can route
 * key presses to onKeyDown so page history is walked before the activity handles back.
 */
package com.garvatix.ifx.activity.helper;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;

public class WebViewHelper
{
    private static final String TAG = WebViewHelper.class.getSimpleName();

    public interface OnWebViewLoadListener
    {
        void onPageLoadFinished();
    }

    public interface OnRegistrationPageLoadListener
    {
        public void onRegistrationPageLoaded(String registrationPageURL);
    }

    public static void showErrorDialog(String message, final ThemeLanguageAwareActivity activity)
    {

        // Both the OK button and cancelling the dialog, for example with back, finish the
        // activity, so the error always ends the screen.
        new CustomAlertDialogBuilder(activity)
                .setLayout(R.layout.section_alert_dialog_ok)
                .setTitle(R.string.error)
                .setMessage(message)

                .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        activity.finish();
                    }

                })

                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        activity.finish();
                    }

                })

                .show();
    }

    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    public static void initWebView(WebView webView, final ThemeLanguageAwareActivity activity,
            OnWebViewLoadListener onWebViewLoadListener)
    {
        // The load listener is handed to the client; this method never calls it itself.
        webView.setWebViewClient(new AndroidWebViewClient(activity, onWebViewLoadListener));

        WebSettings webSettings = webView.getSettings();
        //enables JavaScript
        webSettings.setJavaScriptEnabled(true);
        //enables zooming 
        webSettings.setBuiltInZoomControls(true);
        //exposes the activity-closing interface to page scripts as "Android"
        webView.addJavascriptInterface(new JavascriptClosingActivityInterface(activity), "Android");
    }

    public static boolean onKeyDown(int keyCode, WebView webView)
    {
        // Returns true only when back was used to go one page back, consuming the event; any other
        // key, or back with no history, returns false so the caller handles it normally.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        else
        {
            return false;
        }
    }

}
