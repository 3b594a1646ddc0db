/*
 * Collects a watch list name from a text field and hands it back to the caller only after it
 * passes validation. buildLayout shows the subclass's layout and wires the OK button and the Enter
 * key to done(). It also reads the names already taken from the launching intent and schedules a
 * one-shot timer that raises the soft keyboard. done() checks the trimmed text and then either
 * shows an error dialog or finishes with the result intent built by the subclass's createIntent().
 * onDestroy cancels the timer.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.util.Common;

import java.util.Timer;
import java.util.TimerTask;

public abstract class WatchListNameActivity extends ThemeLanguageAwareActivity implements
        View.OnKeyListener {

    /**
     * Shared with subclasses, which read it to build the result and may prefill it.
     */
    protected EditText nameText;
    /**
     * Stays null unless a subclass sets it; when it equals the entered text, done() finishes with
     * RESULT_CANCELED and skips validation.
     */
    protected String oldName;

    /**
     * Names already in use, passed by the caller as a serializable String array and searched by
     * isUniqueName.
     */
    private String[] descriptions;

    /**
     * A trimmed name such as "ab" (2 characters) fails with an error dialog, while "abc" passes
     * the length check.
     */
    private static final int MINIMUM_NAME_LENGTH=3;

    /**
     * Created in buildLayout; onDestroy cancels it and sets it back to null.
     */
    Timer timer;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        // The layout comes from the subclass, so the watchListName and okButton lookups below only
        // work if that layout contains both views.
        setContentView(getContentViewId());
        nameText = (EditText) findViewById(R.id.watchListName);
        nameText.setOnKeyListener(this);

        descriptions = (String[]) getIntent().getSerializableExtra(
                "com.garvatix.ifx.intent_extra.watch_list_descriptions");

        // The task runs once, 300 ms later, on the timer's own background thread, so the window
        // has a moment to appear before the keyboard is requested.
        timer = new Timer("WatchListNameActivityTimer");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's current state rather than forcing it open.
                mgr.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);

        ((Button)findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        enableAccountButton(false);
    }

    @Override
    protected void onDestroy() {
        if(timer!=null){
            timer.cancel();
            timer.purge();
            timer=null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Enter is consumed on both down and up so the EditText never handles it itself, but
        // done() runs only on the up event, which keeps it to once per press; any other key
        // returns false so normal typing still works.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                if(event.getAction()==KeyEvent.ACTION_UP){
                    done();
                }
                return true;
        }
        return false;
    }


    /**
     * Checks run in a fixed order: an unchanged rename cancels, then length, then uniqueness, and
     * only then is the result set. Each error dialog's button listener is empty, so the screen
     * stays open for another try.
     */
    private void done() {

        // Because of the trim, "  abc " is checked and returned as "abc".
        String newTitle = nameText.getText().toString().trim();
        //if we are renaming a list then we allow the same name, for new list we don't
        if (newTitle != null && oldName != null && newTitle.equals(oldName)) {
            //rename same list case
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        if (newTitle.length()<MINIMUM_NAME_LENGTH) {
            // Both error branches inflate the same single-button layout under dialogRoot and
            // differ only in their message.
            View view = inflater.inflate(R.layout.section_alert_dialog_ok,
                    (ViewGroup)findViewById(R.id.dialogRoot));
            new CustomAlertDialogBuilder(WatchListNameActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.please_enter_minimum_characters_for_watch_list_name)
                    .setNeutralButton(R.id.dialogButtonOk,new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    })
                    .setView(view)
                    .show();
            return;
        } else if (!isUniqueName(newTitle, descriptions)) {
            View view = inflater.inflate(R.layout.section_alert_dialog_ok,
                    (ViewGroup)findViewById(R.id.dialogRoot));
            new CustomAlertDialogBuilder(WatchListNameActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.watch_list_title_is_in_use)
                    .setNeutralButton(R.id.dialogButtonOk,new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    })
                    .setView(view)
                    .show();

            return;
        } else {
            ((InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(
                            getWindow().getDecorView().getWindowToken(), 0);
            // The subclass decides what the result carries; createIntent is reached only after
            // every check has passed.
            setResult(RESULT_OK,createIntent());
            finish();
            // Called after finish() so the exit animation becomes a slide down.
            overridePendingTransition(R.anim.slide_down,0);
        }
    }

    protected abstract Intent createIntent();

    protected abstract int getContentViewId();

    /**
     * The first loop does an exact, case-sensitive match, so with descriptions {"Forex"} the name
     * "Forex" is rejected while "forex" gets past this loop. The name is then also checked against
     * the ignored watch lists from Common.
     */
    private boolean isUniqueName(String title, String[] descriptions) {

        for (String description : descriptions) {
            if (title.equals(description)) {
                return false;
            }
        }
        CharSequence[] ignoredWatchlists = Common.getIgnoredWatchlists(this);
        // The null and length checks skip the search when there are no ignored watch lists.
        if (ignoredWatchlists != null && ignoredWatchlists.length>0 && Common.containsInStrings(ignoredWatchlists,title,true)) {
            return false;
        }
        return true;
    }
}
