/*
 * Debug screen listing AppAnalyzer timing records. onCreate applies the app theme and colour
 * scheme, binds the list to an AnalyzeAdapter built from AppAnalyzer.getHolders(), and wires two
 * buttons that dump the data to the log or to a file. The adapter flattens the map into one list
 * in which each group key string is followed by its holders, and it picks a row layout by whether
 * the item is a String. Rows reuse their views through a Holder stored as the view's tag.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AnalyzeActivity extends AppCompatActivity implements View.OnClickListener {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both themes are set before setContentView so the inflated layout uses them; the colour
        // scheme is applied second, so its attributes are layered over the base theme.
        setTheme(((TradingApplication) getApplication()).getThemeId());
        setColourScheme(Common.getCurrentColourSchemeId(this));
        setContentView(R.layout.analyze_activity_view);
        // Each view is null-checked, so a layout without the list or either button just skips that
        // part.
        ListView list = (ListView) findViewById(android.R.id.list);


        View dumpToLogView = findViewById(R.id.dump_to_log);
        if (dumpToLogView != null) {
            dumpToLogView.setOnClickListener(this);
        }
        View dumpToFileView = findViewById(R.id.dump_to_file);
        if (dumpToFileView != null) {
            dumpToFileView.setOnClickListener(this);
        }

        if (list != null) {
            list.setAdapter(new AnalyzeAdapter(this, AppAnalyzer.getHolders()));
        }


    }

    /**
     * Negative ids are ignored, and the base theme stays in place.
     */
    private void setColourScheme(int colourScheme) {
        if (colourScheme < 0) {
            return;
        }
        setTheme(colourScheme);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; a click from any other view has no effect.
        switch (v.getId()) {
            case R.id.dump_to_log:
                AppAnalyzer.dump();
                break;
            case R.id.dump_to_file:
                AppAnalyzer.dumpToFile();
                break;
        }
    }

    private class AnalyzeAdapter extends BaseAdapter {

        private static final int TYPE_GROUP = 0;
        private static final int TYPE_HOLDER = 1;

        /**
         * Mixed list in which String entries are group headers and AnalyzeHolder entries are rows;
         * e.g. {"net": [a, b]} becomes ["net", a, b].
         */
        private final ArrayList<Object> mItems = new ArrayList<>();
        private final LayoutInflater mInflater;


        AnalyzeAdapter(Context context, Map<String, ArrayList<AppAnalyzer.AnalyzeHolder>> holders) {
            mInflater = LayoutInflater.from(context);
            // Groups appear in the key-set iteration order of the given map. A key with an empty
            // list adds only its header.
            final Set<String> keys = holders.keySet();
            for (String key : keys) {
                mItems.add(key);
                mItems.addAll(holders.get(key));
            }
        }

        @Override
        public int getCount() {
            // The count includes the header entries.
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public Object getItem(final int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The position is used as the item id.
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // BaseAdapter's default view type count is 1, so the list may hand back a view of the
            // other row kind.
            final int type = getItemViewType(position);
            Holder holder = null;
            View view = convertView;
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            }
            // A recycled view is reused only if its tag holds a Holder of the same row type;
            // otherwise the matching layout is inflated and a new holder is created.
            if (view == null || holder == null || holder.ItemType != type) {
                if (type == TYPE_GROUP) {
                    view = mInflater.inflate(R.layout.analyze_activity_group_view, null);
                    holder = new GroupHolder(view, type);
                } else {
                    view = mInflater.inflate(R.layout.analyze_activity_item_view, null);
                    holder = new ViewHolder(view, type);
                }
            }

            holder.apply(getItem(position));
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            final Object item = getItem(position);
            // Any String is a group header; every other item is bound as an AnalyzeHolder row.
            return item instanceof String ? TYPE_GROUP : TYPE_HOLDER;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Group headers are not selectable or clickable.
            final int type = getItemViewType(position);
            return type != TYPE_GROUP;
        }

        /**
         * Base row holder: it finds the shared title view, keeps its row type for the reuse check
         * in getView, and stores itself as the view's tag.
         */
        abstract class Holder<T> {

            final TextView Title;
            final int ItemType;

            Holder(View view, int itemType) {
                ItemType = itemType;
                Title = (TextView) view.findViewById(R.id.title);
                view.setTag(this);
            }

            abstract void apply(T data);
        }


        class GroupHolder extends Holder<String> {

            GroupHolder(final View view, final int itemType) {
                super(view, itemType);
            }


            @Override
            void apply(String data) {
                Title.setText(data);
            }
        }

        class ViewHolder extends Holder<AppAnalyzer.AnalyzeHolder> {

            final TextView Average;
            final TextView CallCount;


            ViewHolder(final View view, final int position) {
                super(view, position);

                Average = (TextView) view.findViewById(R.id.average);
                CallCount = (TextView) view.findViewById(R.id.call_count);
            }

            @Override
            void apply(AppAnalyzer.AnalyzeHolder data) {
                Title.setText(data.getKey().getKey());
                Average.setText(String.format(Locale.ENGLISH, "%d ms", data.average()));
                CallCount.setText(String.valueOf(data.getCallCount()));
            }
        }
    }
}
