/*
 * Builds a filter screen with one checkbox per market filter key and an optional options-market
 * checkbox. Each checkbox writes its state straight into the session settings as it changes, so
 * nothing is collected or saved on exit. The product section is hidden unless the controller
 * reports multiple products, and the options section is hidden unless options search is enabled.
 * Leaving with back hands RESULT_OK to the caller.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.view.LinearListView;

import java.util.List;

public class FilterProductActivity extends ThemeLanguageAwareActivity {

	@Override
	protected void buildLayout(Bundle infoBundle) {
		setContentView(R.layout.screen_filter_product);
		
		// Product rows appear only with multiple products; otherwise the section is set to GONE so
		// it takes no space at all.
		if (Controller.getInstance().isMultipleProducts()) {
			LinearListView listView = (LinearListView)findViewById(android.R.id.list);
			// With an empty key list the list shows this empty view instead of rows.
			listView.setEmptyView(findViewById(android.R.id.empty));

			listView.setAdapter(new FilerProductAdapter(this, R.layout.section_filter_product_row, Controller.getInstance().getAvailibleMarketFiltersKeys()));
		} else {
			findViewById(R.id.productsFilterSection).setVisibility(View.GONE);
		}
		
		if (Controller.getInstance().isEnableSearchOptionsFilter()) {
			// if searching for the options in the market was enabled in config
			CheckBox chbox = (CheckBox) findViewById(R.id.options_market_chbox);
			// The stored state is applied before the listener is attached, so this initial
			// setChecked does not write back to the session settings.
			chbox.setChecked(getSessionSettings().isOptionsMarketEnabled());
			chbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton chbox, boolean checked) {
					getSessionSettings().setOptionsMarketEnabled(checked);
				}
			});
		} else {			
			findViewById(R.id.optionsFilterSection).setVisibility(View.GONE);
		}
		
		setTitle(R.string.filter_products);
	}
	
	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or it would not
		// reach the caller.
		setResult(RESULT_OK);
		
		super.onBackPressed();
	}
	
	/**
	 * Items are filter keys; each row shows the controller's display name for its key and a
	 * checkbox bound to that key's session setting.
	 */
	private class FilerProductAdapter extends ArrayAdapter<String> {
		final ThemeLanguageAwareActivity context;
		
		public FilerProductAdapter(ThemeLanguageAwareActivity context, int resource, List<String> objects) {
			super(context, resource, objects);
			this.context = context;
		}
		
		
		@NonNull
		@Override
		public View getView(int position, View view, @NonNull ViewGroup parent) {
			if (view == null) {
				view = context.getLayoutInflater().inflate(R.layout.section_filter_product_row, null);
			}
			
			final String key = getItem(position);

			((TextView)view.findViewById(R.id.filter_product_name)).setText(Controller.getInstance().getMarketFilterNameByKey(key));
			
			CheckBox chbox = (CheckBox) view.findViewById(R.id.filter_product_chbox);
			// Rows are reused across positions, so the checked state is re-read from session
			// settings on every bind.
			chbox.setChecked(context.getSessionSettings().isProductFilterEnabled(key));
			chbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton chbox, boolean checked) {
					// The listener captures this row's final key, so each toggle updates only the
					// filter for that key.
					context.getSessionSettings().setProductFilterEnabled(key, checked);
				}
			});
			
			return view;
		}
	}
}
