/*
 * Spinner adapter for server connections. Both the closed spinner view and its drop-down rows are
 * built by one method that reuses the recycled view and writes the connection label into
 * android.R.id.text1. In debuggable builds the label also shows the connection type.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.ConnectionManager;

import java.util.List;

public class ServerListAdapter extends ArrayAdapter<ConnectionManager.Connection>
{
	private final Context context;

    private boolean debug = false;
    public ServerListAdapter(Context context, List<ConnectionManager.Connection> objects) {
		super(context, R.layout.section_spinner_text_view);
		this.context = context;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The flag is read once from the application info, so it reflects how the app was built,
        // not a runtime setting.
        debug = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // The list is not handed to the superclass; each connection is added one by one, so the
        // adapter holds its own copy of the entries.
        for (ConnectionManager.Connection st: objects) {
            add(st);
        }

	}

    @Override
	public @NonNull
    View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View rowView = createView(position, convertView, R.layout.section_spinner_text_view);

		return rowView;
	}

	@Override
	public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
		return createView(position, convertView, android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * A recycled view is reused as is, whatever layoutId is passed. Both layouts must contain
	 * android.R.id.text1.
	 */
	protected View createView(int position, View convertView, int layoutId) {
		if (convertView == null) {
			LayoutInflater inflater = ( LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate( layoutId, null);
		}

        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        ConnectionManager.Connection item = getItem(position);
        // In debug builds the text reads "label (type)", with the label computed using the
        // context.
        if (debug) {
            String s = String.format("%s (%s)", item.getLabel(context), item.getType());
            textView.setText(s);
        } else {
            textView.setText(item.getLabel());
        }
		return convertView;
	}

}
