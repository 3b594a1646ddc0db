/*
 * Builds the result of the create-watch-list screen: the entered name, trimmed, is returned under
 * the watch list name extra, and the inherited layout is given the create title and this screen's
 * content view.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garvatix.ifx.R;

public class WatchListCreateActivity extends WatchListNameActivity {
    @Override
    protected Intent createIntent() {
        String resultName = nameText.getText().toString().trim();
        Intent result = new Intent();
        result.putExtra("com.garvatix.ifx.intent_extra.watch_list_name", resultName);
        return result;
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        super.buildLayout(savedInstanceState);
        setTitle(R.string.create_new_watch_list);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.screen_watch_list_create;
    }
}
