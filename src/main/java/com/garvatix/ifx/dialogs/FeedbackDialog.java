/*
 * A feedback form fragment: the user picks a feedback type from a spinner that starts on a
 * placeholder row, and types comments. Submit is enabled only when a feedback URL is configured,
 * the UI is not waiting on a send, the comment is non-empty, a real type is chosen and the
 * controller is connected. Submitting calls Controller.sendFeedBack; the result listener either
 * swaps the form for a completion message or re-enables the form. A stub view stands in for the
 * disabled submit button and catches taps so that error marks can be shown. A connection listener
 * registered in onCreateView keeps the button in step with connectivity and is removed on dismiss.
 */
package com.garvatix.ifx.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.StyleDialogFragment;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.DirectPostResultListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

public class FeedbackDialog extends StyleDialogFragment {

	public static final String TAG = "FeedbackDialog";

	private View container;
	private EditText comments;
	private TextView completeMessage;
	private Button submitButton;
	private Button cancelButton;
	private Spinner spinner;

	/**
	 * Returned from both listeners' getHandler and given to the controller with them.
	 */
	private final Handler handler = new Handler();
	/**
	 * False while a feedback request is in flight; enableSubmitButton reads it.
	 */
	private boolean uiEnabled = true;

	private View submitButtonStubView;
	private View submitSectionContainer;
	private TextView commentLabel;
	private TextView spinnerErrorMark;
	/**
	 * Turned on by a tap on the stub and turned off once submit becomes enabled, so marks appear
	 * only after the user has tried to submit.
	 */
	private boolean showErrorMarks = false;
	private Drawable errorDrawable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.section_feedback_dlg, null);

		completeMessage = (TextView) root.findViewById(R.id.compliteMessage);
		this.container = root.findViewById(R.id.container);
		cancelButton = (Button) root.findViewById(R.id.CancelBtn);
		submitButton = (Button) root.findViewById(R.id.SubmitBtn);
		comments = (EditText) root.findViewById(R.id.comments);

		commentLabel = (TextView) root.findViewById(R.id.commentLabel);
		spinnerErrorMark = (TextView) root.findViewById(R.id.spinnerErrorMark);
		errorDrawable = Common.getErrorDrawable(getOurActivity());
		// Paired with removal in dismiss and onDismiss.
		Controller.getInstance().addConnectionStateListener(connectionListener);
		submitSectionContainer = root.findViewById(R.id.submitSectionContainer);
		submitButtonStubView = root.findViewById(R.id.SubmitBtnStubView);
		// The stub is visible only while submit is disabled, so its clicks stand for taps on a
		// disabled submit button.
		submitButtonStubView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!submitButton.isEnabled()) {
					showErrorMarks = true;
					checkFeedbackTypeAndComment();
				}
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

					// When offline, flashes the connection state and re-evaluates submit, which
					// ends up disabled because isConnected is false.
					if(!Controller.getInstance().isConnected()){
						getOurActivity().flashConnectionState();
						enableSubmitButton();
						return;
					}

				// Starts the analytics timing here; RequestCompleted stops it with a success or
				// failure key.
				AppAnalyzer.start(AppAnalyzer.KEY_FEEDBACK_SUBMIT);
				Object selectedItem = spinner.getSelectedItem();
				// The placeholder row yields null, in which case nothing is sent and the UI stays
				// enabled.
				if (selectedItem != null) {
					Controller.getInstance().sendFeedBack(selectedItem.toString(),
							comments.getText().toString(), listener);
					// Locks the form until the result listener reports back.
					enableUI(false);
				}

			}
		});
		// Starts disabled because no comment or type has been entered yet.
		submitButton.setEnabled(false);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedbackDialog.this.dismiss();
			}
		});

		comments.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enableSubmitButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		spinner = (Spinner) root.findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getOurActivity(), R.array.feedback_type, R.layout.section_spinner_text_view);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SpinnerAdapter spinnerAdapter = new NothingSelectedSpinnerAdapter(
				adapter,
				R.layout.section_spinner_row_nothing_selected,
				getOurActivity());
		spinner.setAdapter(spinnerAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				enableSubmitButton();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				enableSubmitButton();
			}
		});
		return root;
	}

	/**
	 * On reconnect it re-evaluates submit. On disconnect it only enables cancel, so the user can
	 * leave even while a send is pending.
	 */
	private final ConnectionStateListener connectionListener = new ConnectionStateListener() {
		@Override
		public void showLatencyWarning() {
		}

		@Override
		public Handler getHandler() {
			return handler;
		}

		@Override
		public void logIn(int retryCount, String message) {
		}

		@Override
		public void handleException(ApiException ex, byte callerRequestCode) {
		}

		@Override
		public void onError(Throwable error) {
		}

		@Override
		public void connectionStatusChanged(byte status, byte code) {
			if(Controller.getInstance().isConnected()){
				enableSubmitButton();
			}else {
				cancelButton.setEnabled(true);
			}

		}
	};

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Controller.getInstance().removeConnectionStateListener(connectionListener);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		Controller.getInstance().removeConnectionStateListener(connectionListener);
	}

	/**
	 * Commits with state loss allowed, so showing after the activity has saved its state does not
	 * throw IllegalStateException.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	private final DirectPostResultListener listener = new DirectPostResultListener() {
		@Override
		public void RequestCompleted(String result) {
			// Results that arrive after the activity is gone or paused, or after the fragment is
			// detached, are dropped, and the form stays locked.
			if(getOurActivity() == null || getOurActivity().isPaused() || isDetached()){
				return;
			}

			// Any non-empty response counts as success; empty or null counts as failure.
			if (!TextUtils.isEmpty(result)) {
				feedbackSend();
				AppAnalyzer.stop(AppAnalyzer.KEY_FEEDBACK_SUBMIT, AppAnalyzer.getFeedbackResultKey(true), true);
			} else {
				feedbackSendError();
				AppAnalyzer.stop(AppAnalyzer.KEY_FEEDBACK_SUBMIT, AppAnalyzer.getFeedbackResultKey(false), true);
			}
		}

		// Network errors and API exceptions both just unlock the form so the user can retry.
		@Override
		public void onError(Throwable error) {
			feedbackSendError();
		}

		@Override
		public void handleException(ApiException ex, byte callerRequestCode) {
			feedbackSendError();
		}

		@Override
		public Handler getHandler() {
			return handler;
		}

		@Override
		public void logIn(int retryCount, String message) {
		}

		@Override
		public void showLatencyWarning() {
		}
	};


	protected void enableSubmitButton() {
		// Example: URL set, uiEnabled true, comment "Hi", a type chosen and a connection up gives
		// true; clearing the comment makes it false.
		boolean b =
				!TextUtils.isEmpty(Controller.feedbackProcessUrl)
						&& uiEnabled
						&& (!TextUtils.isEmpty(comments.getText()) && spinner.getSelectedItem() != null && Controller.getInstance().isConnected());
		submitButton.setEnabled(b);
		// The stub covers the button exactly while the button is disabled.
		submitButtonStubView.setVisibility(b ? View.GONE : View.VISIBLE);
		// When b is true, both fields are valid, so this call clears any marks before the flag is
		// reset.
		checkFeedbackTypeAndComment();
		if (b) {
			showErrorMarks = false;
		}
	}

	protected void checkFeedbackTypeAndComment() {
		if (!showErrorMarks) {
			return;
		}
		if (TextUtils.isEmpty(comments.getText())) {
			// Uses the shared error drawable with a fixed "Error" message on the label rather than
			// on the EditText.
			commentLabel.setError("Error", errorDrawable);
		} else {
			commentLabel.setError(null);
		}
		if (spinner.getSelectedItem() == null) {
			spinnerErrorMark.setError("Error", errorDrawable);
		} else {
			spinnerErrorMark.setError(null);
		}
	}

	private void feedbackSend() {
		// Hides the submit section and turns cancel into an OK button, which still dismisses the
		// dialog.
		submitSectionContainer.setVisibility(View.GONE);
		cancelButton.setEnabled(true);
		cancelButton.setText(R.string.ok);
		container.setVisibility(View.INVISIBLE);
		completeMessage.setVisibility(View.VISIBLE);
	}

	private void feedbackSendError() {
		enableUI(true);
	}

	/**
	 * Sets the flag first so that enableSubmitButton sees the new state.
	 */
	private void enableUI(boolean enabled) {
		uiEnabled = enabled;
		enableSubmitButton();
		cancelButton.setEnabled(enabled);
		comments.setEnabled(enabled);
		spinner.setEnabled(enabled);
	}

	/**
	 * Wraps a spinner adapter and adds a placeholder row at position 0, shifting every real row by
	 * EXTRA. Example: three feedback types give a count of 4, and position 2 maps to wrapped item
	 * 1. An empty wrapped adapter gives 0, with no placeholder.
	 */
	public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

		protected static final int EXTRA = 1;

		protected final SpinnerAdapter adapter;
		protected final Context context;
		protected final int nothingSelectedLayout;
		protected final int nothingSelectedDropdownLayout;
		protected final LayoutInflater layoutInflater;

		public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
			// -1 marks that there is no placeholder dropdown layout; position 0 then drops down as
			// an empty View.
			this(adapter, nothingSelectedLayout, -1, context);
		}

		public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, int nothingSelectedDropdownLayout, Context context) {
			this.adapter = adapter;
			this.context = context;
			this.nothingSelectedLayout = nothingSelectedLayout;
			this.nothingSelectedDropdownLayout = nothingSelectedDropdownLayout;
			layoutInflater = LayoutInflater.from(context);
		}

		@Override

		public final View getView(int position, View convertView, ViewGroup parent) {

			if (position == 0) {
				return getNothingSelectedView(parent);
			}

			// convertView is not passed on because, with a single view type, a recycled view could
			// be the placeholder layout.
			return adapter.getView(position - EXTRA, null, parent);

		}


		protected View getNothingSelectedView(ViewGroup parent) {
			return layoutInflater.inflate(nothingSelectedLayout, parent, false);
		}

		@Override

		public View getDropDownView(int position, View convertView, ViewGroup parent) {

			if (position == 0) {
				return nothingSelectedDropdownLayout == -1 ? new View(context) : getNothingSelectedDropdownView(parent);
			}

			return adapter.getDropDownView(position - EXTRA, null, parent);

		}

		protected View getNothingSelectedDropdownView(ViewGroup parent) {
			return layoutInflater.inflate(nothingSelectedDropdownLayout, parent, false);
		}

		@Override

		public int getCount() {

			int count = adapter.getCount();

			return count == 0 ? 0 : count + EXTRA;

		}

		@Override

		public Object getItem(int position) {

			// The null at position 0 is what makes spinner.getSelectedItem() null, which the form
			// treats as no type chosen.
			return position == 0 ? null : adapter.getItem(position - EXTRA);

		}

		@Override

		public int getItemViewType(int position) {

			// With one view type, the placeholder reports type 0.
			return position == 0 ? getViewTypeCount() - 1 : adapter.getItemViewType(position - EXTRA);

		}

		@Override

		public long getItemId(int position) {

			return adapter.getItemId(position - EXTRA);

		}

		@Override

		public boolean hasStableIds() {

			return adapter.hasStableIds();

		}

		@Override

		public boolean isEmpty() {

			return adapter.isEmpty();

		}


		@Override

		public void registerDataSetObserver(DataSetObserver observer) {

			adapter.registerDataSetObserver(observer);

		}


		@Override

		public void unregisterDataSetObserver(DataSetObserver observer) {

			adapter.unregisterDataSetObserver(observer);

		}


		@Override

		public boolean areAllItemsEnabled() {

			// Not all rows are enabled, because the placeholder is disabled.
			return false;

		}


		@Override

		public int getViewTypeCount() {

			return 1;

		}

		@Override

		public boolean isEnabled(int position) {

			// Keeps the placeholder from being picked in the dropdown.
			return (position != 0);

		}

	}
}
