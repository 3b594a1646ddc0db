/*
 * Collects a six-digit two-factor verification code and hands it back to the calling screen as the
 * activity result. The token and an optional array of delivery methods come from the launching
 * intent, or from saved state after recreation. When methods are present, they are sorted by
 * contact category and shown in a spinner that ends with a "select one" hint. Picking a real
 * method asks the controller to send a code to that contact. The controller answers through the
 * listener callbacks, which are registered only between onResume and onPause. Submit returns the
 * typed code with RESULT_OK, while back or the up arrow returns RESULT_CANCELED.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeResponseDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.listener.TwoFAVerificationCodeSendListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TwoFAAuthActivity extends ThemeLanguageAwareActivity implements TwoFAVerificationCodeSendListener {

	public static final String EXTRA_2FA_METHODS = "_2FAMethods";
	public static final String EXTRA_2FA_TOKEN = "_2FAToken";
	public static final String EXTRA_2FA_VERIFICATION_CODE = "_2FAVerifyCode";
	/**
	 * Category id given to the hint entry so the selection listener can tell it apart from real
	 * methods.
	 */
	protected static final int HINT_ITEM_ID = Integer.MAX_VALUE;

	private String _2FAToken;
	private Additional2FAMethodsDTO[] _2FAMethods;

	private Button submit;
	private EditText codeEdit;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and cleared in onPause, so send results only update this screen while it
		// is in the foreground.
		getController().set2FAVerificationCodeListener(TwoFAAuthActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getController().set2FAVerificationCodeListener(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onBackPressed() {
		// The up arrow also routes here through onOptionsItemSelected, so both exits report a
		// cancel to the caller.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setContentView(R.layout.screen_twofa_input_code);

		// Intent extras use the same keys that onSaveInstanceState writes, so one restore path
		// serves both first launch and recreation.
		restore((savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState);

		submit = (Button)findViewById(R.id.SendButton);
		// Stays disabled until the text watcher sees exactly six characters.
		submit.setEnabled(false);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(EXTRA_2FA_VERIFICATION_CODE, codeEdit.getText().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		codeEdit = (EditText)findViewById(R.id.twoFACodeEdit);
		codeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Length is the only test, e.g. "12345" leaves the button disabled and "123456"
				// enables it.
				submit.setEnabled(codeEdit.getText().length() == 6);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		// Without methods the target picker is hidden, and the user only types the code.
		if (_2FAMethods == null) {
			findViewById(R.id.TargetContainer).setVisibility(View.GONE);
		}
		else {
			Spinner spinner = (Spinner)findViewById(R.id.TargetSelectorControl);
			// Arrays.asList is backed by the array, so sorting this list also reorders _2FAMethods
			// itself.
			List<Additional2FAMethodsDTO> values = Arrays.asList(_2FAMethods);
			Collections.sort(values, new Comparator<Additional2FAMethodsDTO>(){
				@Override
				public int compare(Additional2FAMethodsDTO lhs, Additional2FAMethodsDTO rhs) {
					// Signum reduces the difference to -1, 0 or 1, e.g. categories 3 and 1 give 1,
					// so category 1 sorts first.
					return (int)Math.signum(lhs.getContactCategoryId() - rhs.getContactCategoryId());
				}
			});
			ListAdapter listAdapter = new ListAdapter(this, values);
			// getCount omits the trailing hint, so with three methods the count is 3 and position
			// 3 selects the hint, which the closed spinner shows but the drop-down never lists.
			spinner.setAdapter(listAdapter);
			// Use the hint item (if any) as initial value
			spinner.setSelection(listAdapter.getCount());
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					Additional2FAMethodsDTO method = (Additional2FAMethodsDTO)parent.getAdapter().getItem(position);
					// Skipping the hint keeps the initial selection from sending a code.
					if (HINT_ITEM_ID != method.getContactCategoryId())
						submitCode(method);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
		if (null != getSupportActionBar()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setTitle(R.string.two_factor_authentication);
	}

	@Override
	protected boolean showIntroDialog() {
		return false;
	}

	@Override
	protected boolean shouldClearQueueInOnPause() {
		return false;
	}

	protected void submitCode(Additional2FAMethodsDTO target) {
		((TextView)findViewById(R.id.TargetMessage)).setText("");
		getController().send2FAVerificationCode(_2FAToken, target.getContactId());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_2FA_TOKEN, _2FAToken);
		outState.putSerializable(EXTRA_2FA_METHODS, _2FAMethods);
	}

	private void restore(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			_2FAToken = savedInstanceState.getString(EXTRA_2FA_TOKEN);
			// Leaves the field null when the key is absent, which hides the target picker in
			// buildLayout.
			_2FAMethods = (Additional2FAMethodsDTO[])savedInstanceState.get(EXTRA_2FA_METHODS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restore(savedInstanceState);
	}

	@Override
	protected void showMarketSearchOverlay() {
		return;
	}

	@Override
	public void on2FAVerificationCodeSendSuccessful(Api2FACodeResponseDTO response) {
		((TextView)findViewById(R.id.TargetMessage)).setText(getString(R.string.auth_code_send_successful));
	}

	/**
	 * The reason code is not used, so every failure shows the same message.
	 */
	@Override
	public void on2FAVerificationCodeSendFailed(int reason) {
		((TextView)findViewById(R.id.TargetMessage)).setText(getString(R.string.auth_code_send_failed));
	}

	/**
	 * Holds the sorted methods followed by one extra hint entry labelled with the localized
	 * "select one" text, and hides that last entry from the count.
	 */
	public class ListAdapter extends ArrayAdapter<Additional2FAMethodsDTO> {
		public ListAdapter(Context context, List<Additional2FAMethodsDTO> methods) {
			// No text view id is passed, so row text is filled by createView through
			// android.R.id.text1, which both layouts must contain.
			super(context, R.layout.section_spinner_text_view);
			this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (Additional2FAMethodsDTO method : methods) {
				this.add(method);
			}
			Additional2FAMethodsDTO selectOne = new Additional2FAMethodsDTO();
			selectOne.setValue(context.getString(R.string.select_one));
			selectOne.setContactCategoryId(HINT_ITEM_ID);
			this.add(selectOne);
		}

		@Override
		public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
			return createView(position, convertView,
					R.layout.section_spinner_text_view);
		}

		@Override
		public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
			return createView(position, convertView,android.R.layout.simple_spinner_dropdown_item);
		}

		View createView(int position, View convertView, int layoutId) {
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(layoutId, null);
			}
			TextView title = (TextView) convertView.findViewById(android.R.id.text1);
			Additional2FAMethodsDTO name = this.getItem(position);
			// Each row shows the method's value, and the hint row shows its "select one" label.
			title.setText((name != null) ? name.getValue() : "");
			return convertView;
		}

		@Override
		public int getCount() {
			int count = super.getCount();
			// With three methods plus the hint, four items are stored and 3 is reported. The
			// constructor always adds the hint, so the zero branch only guards an empty adapter.
			return count > 0 ? count - 1 : count;
		}
	}
}
