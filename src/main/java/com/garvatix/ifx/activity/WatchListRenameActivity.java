/*
 * Renames an existing watch list. It fills the name field with the current name from the intent
 * and sets oldName so that an unchanged name cancels. It returns the new name together with the
 * list index the caller passed in.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garvatix.ifx.R;

public class WatchListRenameActivity extends WatchListNameActivity {

    @Override
    public void onPostResume() {

        super.onPostResume();

        // Read in onPostResume, after buildLayout has created nameText; because this runs on every
        // resume, the field is reset to the original name each time.
        oldName = (String) getIntent().getSerializableExtra(
            "com.garvatix.ifx.intent_extra.watch_list_name");
        nameText.setText(oldName);
    }

    @Override
    protected Intent createIntent() {
        String title = nameText.getText().toString().trim();

        Intent intent = new Intent();
        intent.putExtra("com.garvatix.ifx.intent_extra.watch_list_name", title);
        // The index is copied unchanged from the launching intent so the caller can tell which
        // list was renamed.
        intent.putExtra("com.garvatix.ifx.intent_extra.watch_list_index", getIntent()
                .getSerializableExtra("com.garvatix.ifx.intent_extra.watch_list_index"));

        return intent;
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        super.buildLayout(savedInstanceState);
        setTitle(R.string.rename_watch_list);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.screen_watch_list_rename;
    }

}
