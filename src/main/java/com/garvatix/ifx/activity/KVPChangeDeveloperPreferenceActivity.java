/*
 * Developer screen for overriding KVP values, kept in the private preferences file
 * preference_manual_kvps. There is one row per key in Controller.KVP_KEYS. A key with a stored
 * override starts checked with that value. Any other key starts unchecked with the value found in
 * the controller's KVP translations, or an empty string. Checking, unchecking and editing change
 * only the in-memory rows shared with the adapter. Save writes checked rows and removes unchecked
 * ones, then offers a relogin that returns to CityIndexActivity.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CheckableDialog;
import com.garvatix.ifx.bean.KeyValuePairDTO;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

import java.util.ArrayList;
import java.util.List;

public class KVPChangeDeveloperPreferenceActivity extends ThemeLanguageAwareActivity implements View.OnClickListener {
    /**
     * Rows in KVP_KEYS order. The same list instance is handed to KVPAdapter, so edits made
     * through the adapter are what Save writes.
     */
    private ArrayList<KVPData> kvpData;
    private KVPAdapter kvpAdapter;
    private Controller controller;
    private SharedPreferences prefs;

    /**
     * Needs prefs and controller set first, as buildLayout does. The controller's translations are
     * read once for each key that has no stored override.
     */
    private void fillData() {
        KVPData data;
        for (String k : Controller.KVP_KEYS) {
            data = new KVPData();
            data.setKVPName(k);
            if (prefs.contains(k)) {
                data.setKVPValue(prefs.getString(k, ""));
                data.setSelected(true);
            } else {
                MessageTranslationsResponseDTO dto = controller.getKVPs();
                // Without a translations response, the row shows an empty value.
                data.setKVPValue(dto != null ? findTranslationValue(k, dto) : "");
                data.setSelected(false);
            }
            kvpData.add(data);
        }
    }

    /**
     * Scans from the last pair to the first, so when a key repeats, the later pair wins. For pairs
     * (A,"1") and (A,"2"), looking up A gives "2". A null pair array or a missing key gives an
     * empty string.
     */
    private String findTranslationValue(String translationPhrase, MessageTranslationsResponseDTO translations) {
        String foundTranslationValue = "";
        KeyValuePairDTO[] translationPairs = translations.getTranslationKeyValuePairs();
        if (translationPairs == null) return foundTranslationValue;
        for (int i = translationPairs.length - 1; i >= 0; i--) {
            if (translationPhrase.equals(translationPairs[i].getKey())) {
                foundTranslationValue = translationPairs[i].getValue();
                break;
            }
        }
        return foundTranslationValue;
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_preference_kvps);
        controller = Controller.getInstance();
        // Overrides go to their own private preferences file, keyed by KVP name.
        prefs = getSharedPreferences("preference_manual_kvps", MODE_PRIVATE);
        ListView kvpListView = (ListView) findViewById(R.id.kvplist);
        Button clearBtn = (Button) findViewById(R.id.kvpPrefClearButton);
        Button saveBtn = (Button) findViewById(R.id.kvpPrefSaveButton);
        clearBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        // add data in custom adapter
        kvpData = new ArrayList<>();
        fillData();
        kvpAdapter = new KVPAdapter(this, kvpData);
        kvpListView.setAdapter(kvpAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.kvpPrefSaveButton) {
            // Every row is written: a checked row stores its current value, even an empty one, and
            // an unchecked row removes any stored override. Each change is committed with its own
            // apply call.
            for(KVPData data : kvpData) {
                if(data.isSelected()) {
                    prefs.edit().putString(data.kvpName, data.kvpValue).apply();
                } else {
                    prefs.edit().remove(data.kvpName).apply();
                }
            }
            // The values are already saved at this point; the relogin dialog appears only when
            // CheckableDialog.canTouchWindow allows it.
            if(CheckableDialog.canTouchWindow(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Relogin needed");
                builder.setMessage("You need relogin into an App to apply KVP changes");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent su=new Intent(KVPChangeDeveloperPreferenceActivity.this, CityIndexActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                        // CityIndexActivity in the task, so the app goes back to that screen.
                        su.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(su);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                // Not cancelable, so only the two buttons close the dialog.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        } else if (v.getId() == R.id.kvpPrefClearButton) {
            if(CheckableDialog.canTouchWindow(this)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Selection clearing");
                alertDialog.setMessage("Are you sure to clear all selected items?");
                alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only the in-memory selection is cleared; stored overrides stay
                                // until Save is pressed.
                                if(kvpData != null) {
                                    for (KVPData data : kvpData) {
                                        data.setSelected(false);
                                    }
                                    // Redraws the rows so their checkboxes show the cleared state.
                                    kvpAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                alertDialog.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = alertDialog.create();
                alert.setCancelable(false);
                alert.show();
            }
        }
    }

    /**
     * One list row. When selected is true, Save stores kvpValue under kvpName. Save reads the
     * fields directly, not through these accessors.
     */
    public class KVPData {
        private String kvpName;
        private String kvpValue;
        private boolean selected;

        public String getKVPName() {
            return kvpName;
        }

        public void setKVPName(String name) {
            this.kvpName = name;
        }

        public String getKVPValue() {
            return kvpValue;
        }

        public void setKVPValue(String value) {
            this.kvpValue = value;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * List adapter over the activity's shared row list, using the row position as the item id.
     */
    public class KVPAdapter extends BaseAdapter {
        final LayoutInflater inflater;
        final Context context;
        private List<KVPData> mainDataList = null;

        public KVPAdapter(Context context, List<KVPData> mainDataList) {
            this.context = context;
            this.mainDataList = mainDataList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mainDataList.size();
        }

        @Override
        public KVPData getItem(int position) {
            return mainDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            protected TextView kvpName;
            protected TextView kvpValue;
            protected CheckBox kvpNameCheckBox;
            protected RelativeLayout root;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            ViewHolder viewHolder;
            // The holder and both listeners are made only once for each new row view. They find
            // their row through the checkbox tag, which is reset on every bind, so a recycled view
            // acts on the row it shows now.
            if (convertView == null) {
                // Inflated with no parent, so the row is not attached here; the list attaches the
                // returned view.
                view = inflater.inflate(R.layout.section_kvp_preference_row, null);
                final ViewHolder holder = new ViewHolder();
                holder.kvpNameCheckBox = (CheckBox) view.findViewById(R.id.kvp_checkbox);
                holder.kvpName = (TextView) view.findViewById(R.id.kvp_name);
                holder.kvpValue = (TextView) view.findViewById(R.id.kvp_value);
                holder.root = (RelativeLayout) view.findViewById(R.id.kvp_root);
                view.setTag(holder);
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(CheckableDialog.canTouchWindow(KVPChangeDeveloperPreferenceActivity.this)) {
                            // Only checked rows can be edited; tapping an unchecked row does
                            // nothing.
                            if(holder.kvpNameCheckBox.isChecked()) {
                                // The row comes from the checkbox tag, not from getView's position
                                // parameter, which may belong to an earlier bind of this recycled
                                // view.
                                final int position = (Integer)holder.kvpNameCheckBox.getTag();
                                final KVPData data = mainDataList.get(position);
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                final EditText kvpValueEdit = new EditText(context);
                                FrameLayout container = new FrameLayout(context);
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // 16 dp side margins, converted to pixels for this context.
                                params.leftMargin = Common.dpToPx(16, context);
                                params.rightMargin = Common.dpToPx(16, context);
                                kvpValueEdit.setLayoutParams(params);
                                container.addView(kvpValueEdit);
                                kvpValueEdit.setText(data.getKVPValue());
                                alert.setMessage("Enter new value for "+data.getKVPName()+" KVP");
                                alert.setTitle("Change KVP value");
                                alert.setView(container);
                                alert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String newValue = kvpValueEdit.getText().toString();
                                        // Changes only the in-memory row; the value is stored when
                                        // Save is pressed while the row is checked.
                                        mainDataList.get(position).setKVPValue(newValue);
                                        notifyDataSetChanged();
                                    }
                                });
                                alert.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.show();
                            }
                        }
                    }
                });
                holder.kvpNameCheckBox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The position is read from the tag on each change, so the right
                                // row is updated after recycling.
                                int getPosition = (Integer) buttonView.getTag();
                                KVPData data = mainDataList.get(getPosition);
                                data.setSelected(buttonView.isChecked());
                            }
                        });
            } else {
                view = convertView;
            }
            viewHolder = (ViewHolder) view.getTag();
            // The tag is set before setChecked, so when binding changes the checkbox state, the
            // listener writes the row's own value back to the correct row.
            viewHolder.kvpNameCheckBox.setTag(position);
            viewHolder.kvpName.setText(mainDataList.get(position).getKVPName());
            viewHolder.kvpValue.setText(mainDataList.get(position).getKVPValue());
            viewHolder.kvpNameCheckBox.setChecked(mainDataList.get(position).isSelected());
            return view;
        }
    }
}
