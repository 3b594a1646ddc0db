/*
 * Exposes one method to WebView JavaScript through the JavascriptInterface annotation; calling it
 * finishes the activity given at construction.
 */
package com.garvatix.ifx.activity.helper;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class JavascriptClosingActivityInterface
{
    private final Activity activity;

    public JavascriptClosingActivityInterface(Activity activity)
    {
        this.activity = activity;
    }

    @JavascriptInterface
    public void closeActivity()
    {
        activity.finish();
    }
}
