/*
 * Combines the widget row factory contract with the Android list adapter contract.
 */
package com.garvatix.ifx.widget.adapter;

import android.widget.ListAdapter;

public interface RemoteListAdapter extends RemoteViewsFactory, ListAdapter {

}
