/*
 * Shows the controller's client messages as a sorted list in which each row can be accepted or
 * dismissed with its checkbox, optionally with a typed reply. Each message is wrapped in a handler
 * that keeps the reply text while row views are recycled. Checking a box sends the message id and
 * reply through the controller and shows a blocking progress dialog until
 * submitClientMessagesResponce arrives; that callback removes the row on success or reloads the
 * list on failure. While any mandatory message remains, the drawer, home button and options menu
 * are disabled and back handling changes. In stand-alone mode the list is requested again on
 * resume and on account switches, and updateClientMessages replaces the adapter contents.
 */
package com.garvatix.ifx.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ClientMessagesListener;
import com.garvatix.ifx.util.Common;

import java.util.Comparator;
import java.util.List;

@SuppressWarnings("rawtypes")
public class ClientMessagesActivity extends ThemeLanguageAwareListActivity implements ClientMessagesListener {
	
	/**
	 * Key of an intent extra; buildLayout checks only whether it is present and ignores its value.
	 */
	public static final String STAND_ALONE_MODE = "stand_alone";
	
	/**
	 * Image URI values that getMessageIcon compares case-insensitively to choose the themed icon
	 * for non-mandatory messages.
	 */
	private static final String IC_MAINTENANCE = "icon_maintenance";
	private static final String IC_MESSAGE = "icon_message";
	private static final String IC_ACCOUNT = "icon_account";

	/**
	 * Pairs a message with the reply text typed into its row, so the text survives when a recycled
	 * row view is bound to another message.
	 */
	class MessageHandler {
		private final ClientMessageDTO Message;
		private String Submit;
		MessageHandler(ClientMessageDTO message) {
			this.Message = message;
		}
		public ClientMessageDTO getMessage() {
			return Message;
		}
		public void setSubmit(String Submit) {
			this.Submit = Submit;
		}
		public String getSubmit() {
			return Submit;
		}
	}
	private MessagesAdapter mAdapter;
	/**
	 * Loaded from the theme in buildLayout; any of these may stay null if the theme does not
	 * define it, which leaves the row icon empty.
	 */
	private Drawable icMandatory = null;
	private Drawable icMaintenance = null;
	private Drawable icMessage = null;
	private Drawable icAccount = null;
	/**
	 * Created once in buildLayout, shown when a response is submitted, and cancelled when the
	 * result arrives or on pause.
	 */
	private CheckableProgressDialog progressDialog;
	private class MessagesAdapter extends ArrayAdapter<MessageHandler> {
		
		/**
		 * Puts mandatory messages first, then sorts by ascending priority; for example a mandatory
		 * message with priority 5 sorts before a non-mandatory one with priority 1, and among
		 * non-mandatory messages priority 2 comes before 7. A null message compares equal to
		 * anything.
		 */
		private class MessageComparator implements Comparator<MessageHandler> {
			@Override
			public int compare(MessageHandler message1, MessageHandler message2) {
				ClientMessageDTO a = message1.getMessage();
				ClientMessageDTO b = message2.getMessage();
				if (a == b || a == null || b == null) return 0;
				if (a.isIsMandatory() && !b.isIsMandatory()) return -1;
				if (!a.isIsMandatory() && b.isIsMandatory()) return 1;
				return Integer.valueOf(a.getPriority()).compareTo(Integer.valueOf(b.getPriority()));
			}
		}
		
	    class ViewHolder {
	        TextView messageHeader;
	        TextView messageText;
	        TextView messageWarning;
	        ImageView messageIcon;
	        CheckBox messageAction;
	        EditText messageSubmit;
	    }

		/**
		 * Icon edge length in dp, converted to pixels for each row; mandatory messages get the
		 * larger icon.
		 */
		private static final int ICON_SIZE_NORMAL = 40;
		private static final int ICON_SIZE_MANDATORY = 50;
		final MessageComparator comparator = new MessageComparator();
		
		/**
		 * Wraps each DTO in a new handler without sorting; callers call sort() afterwards.
		 */
		MessagesAdapter(Context context, List<ClientMessageDTO> messages) {
			super(context, R.layout.section_client_message_cell);
			for(ClientMessageDTO message : messages) add(message);
		}
		
		/**
		 * A null array adds nothing, so after the clear in updateClientMessages the list stays
		 * empty.
		 */
		public void addAll(ClientMessageDTO[] messages) {
			if (messages != null) 
				for(ClientMessageDTO message : messages) add(message);
		}
		
		public void add(ClientMessageDTO message) {
			super.add(new MessageHandler(message));
		}
		
		/**
		 * Linear search by message id; returns null when no row has that id, for example after the
		 * list was reloaded before a response arrived.
		 */
		public MessageHandler getMessage(int id) {
			for (int i = 0; i < getCount(); i++) {
				MessageHandler message = getItem(i);
				if (message.getMessage().getId() == id) {
					return message;
				}
			}
			return null;
		}
		
		@SuppressWarnings("deprecation")
		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {

			// Check if an existing view is being reused, otherwise inflate the view
			ViewHolder holder; // view lookup cache stored in tag

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.section_client_message_cell, null);

				// Cache the heder, text warning and image views for the row.
				holder = new ViewHolder();
				holder.messageHeader = (TextView) convertView.findViewById(R.id.messageHeader);
				holder.messageText = (TextView) convertView.findViewById(R.id.messageText);
				// LinkMovementMethod makes the links produced by Html.fromHtml below respond to
				// taps.
				holder.messageText.setLinksClickable(true);
				holder.messageText.setMovementMethod(new LinkMovementMethod());
				holder.messageWarning =(TextView) convertView.findViewById(R.id.messageWarning);
				holder.messageIcon = (ImageView) convertView.findViewById(R.id.messageIcon);
				holder.messageSubmit = (EditText) convertView.findViewById(R.id.messageSubmit);
				holder.messageAction = (CheckBox) convertView.findViewById(R.id.messageAction);
				
				// Store the holder with the view.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
		
			// Get message data object.
			final MessageHandler messageHandler = getItem(position);
			ClientMessageDTO message = messageHandler.getMessage();

			// Set views within the cell. A headline starting with a dot shows the submit field
			//   and the dot is dropped from the header; the action label depends on the
			//   message mandatory property.
			String headline = message.getHeadline();
			// For example, the headline ".Enter code" shows the submit field with the header
			// "Enter code", while "Notice" hides the field; a lone "." shows the field with an
			// empty header.
			if (TextUtils.isEmpty(headline) || !headline.startsWith(".")) {
				holder.messageSubmit.setVisibility(View.GONE);
			} else {
				holder.messageSubmit.setVisibility(View.VISIBLE);
				headline = headline.substring(1);
			}
			holder.messageHeader.setText(headline);
			// The placeholders {1} and {2} are replaced by the client account user name and the
			// session id before the HTML is parsed.
			holder.messageText.setText(TextUtils.isEmpty(message.getMessage()) ? "" : Html.fromHtml(
					message.getMessage()
						.replace("{1}", getController().getClientAccountUserName())
						.replace("{2}", getController().getSessionId())));
			holder.messageWarning.setVisibility(message.isIsMandatory() ? View.VISIBLE : View.GONE);
			holder.messageAction.setText(message.isIsMandatory() ? R.string.i_accept : R.string.do_not_show_this_message_again);
			// A recycled row may still be checked from an earlier message; the listener left over
			// from that binding ignores this unchecked change.
			holder.messageAction.setChecked(false);

			// Get image for status from the drawable array and calculate density-adjusted icon size
			Drawable img = getMessageIcon(message);
			
			holder.messageIcon.setImageDrawable(img);
			int iconSize = message.isIsMandatory() ? ICON_SIZE_MANDATORY : ICON_SIZE_NORMAL;
			iconSize = Common.dpToPx(iconSize, getContext());
			holder.messageIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
			
			final TextView link = holder.messageSubmit;
			// A field without a tag has not been bound yet and gets its single watcher below.
			final boolean firstBind = link.getTag() == null;
			// The tag is moved to the current handler before setText, so the watcher's callback
			// triggered by setText writes the restored text into this message and not into the
			// row's previous one.
			holder.messageSubmit.setTag(messageHandler);
			holder.messageSubmit.setText(messageHandler.getSubmit());
			if (firstBind) holder.messageSubmit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					MessageHandler tag = (MessageHandler) link.getTag();
					if (tag != null)
						tag.setSubmit(link.getText().toString());
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			holder.messageAction.setTag(messageHandler);
			// Each bind replaces the listener. It reads the handler from the submit field's tag,
			// so it submits the message the row currently shows together with its current reply,
			// and the non-cancelable dialog then blocks further input.
			holder.messageAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						MessageHandler tag = (MessageHandler) link.getTag();
						if (tag != null) {
							Controller.getInstance()
								.submitClientMessagesResponse(tag.getMessage().getId(),
										tag.getSubmit(), ClientMessagesActivity.this);
							progressDialog.show();
						}
					}
				}			
			});

			return convertView;
		}

		/**
		 * Sorts the wrapped messages in place with the mandatory-then-priority order.
		 */
		public void sort() {
			super.sort(comparator);
		}
	}

	private boolean standAlone = false;

	@Override
	protected void buildLayout(Bundle savedInstanceState) {

		// Theme icons are read before the content view is set, so rows bound later already have
		// their drawables.
		TypedArray styledAttributes = obtainStyledAttributes(R.styleable.MessagesAttr);
		if (styledAttributes != null) {
			icMandatory = styledAttributes.getDrawable(R.styleable.MessagesAttr_iconMessageMandatory);
			icMaintenance = styledAttributes.getDrawable(R.styleable.MessagesAttr_iconMessageMaintenance);
			icMessage = styledAttributes.getDrawable(R.styleable.MessagesAttr_iconMessageGeneral);
			icAccount = styledAttributes.getDrawable(R.styleable.MessagesAttr_iconMessageAccount);
			styledAttributes.recycle();
		}
		setContentView(R.layout.screen_client_messages);
		
		super.buildLayout(savedInstanceState);

		if (getIntent().hasExtra(STAND_ALONE_MODE)) standAlone = true;

        TextView label = (TextView) findViewById(R.id.emptyLabel);
        if (label != null) {
            label.setText(R.string.no_messages_to_display);
        }

		// Starts from the controller's current messages; in stand-alone mode onResume also
		// requests a fresh list.
		mAdapter = new MessagesAdapter(this, getController().getClientMessages());
		mAdapter.sort();
		setItemsCanFocus(true);
		setListAdapter(mAdapter);
		
		setLoadingIndicatorVisible(false);
		
		// The guard keeps a single dialog instance if buildLayout runs again.
		if (progressDialog == null) { // only lazy load once
			progressDialog = new CheckableProgressDialog(this); 
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getText(R.string.your_request_is_being_processed));
			progressDialog.setCancelable(false);
		}

		setTitle(R.string.messages);
		
		setActionSelected(R.id.menu_messages);
	}

	@Override
	protected void prepareOptionsMenu(Menu menu) {
		super.prepareOptionsMenu(menu);

		ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This activity receives submit results only while it is resumed; onPause clears the
		// listener again.
		getController().setClientMessageSubmitResultListener(this);
		enableCloseButton();
		if (standAlone) {
			setLoadingIndicatorVisible(true);
			getController().requestClientMessages();
		} else {
			setLoadingIndicatorVisible(false);
		}
	}

	/**
	 * Multi-account setups reload messages when the trading account changes, and single-account
	 * setups reload when the client account changes; both reloads happen only in stand-alone mode.
	 */
	@Override
	public void tradingAccountSwitched(String newTradingAccountId) {
		super.tradingAccountSwitched(newTradingAccountId);
		if (getController().isMultipleAccount() && standAlone) {
			setLoadingIndicatorVisible(true);
			getController().requestClientMessages();
		}
	}

	@Override
	public void clientAccountSwitched(String newClientAccountId) {
		super.clientAccountSwitched(newClientAccountId);
		if (!getController().isMultipleAccount() && standAlone) {
			setLoadingIndicatorVisible(true);
			getController().requestClientMessages();
		}
	}

	@Override
	protected void onPause() {
		getController().setClientMessageSubmitResultListener(null);
		// The dialog is kept during a configuration change and cancelled on any other pause.
		if (!isOnConfigurationChange())
			progressDialog.cancel();
		super.onPause();
	}
	
	/**
	 * Mandatory status overrides the image URI; an unknown or null URI returns a null icon,
	 * because equalsIgnoreCase returns false for null.
	 */
	private Drawable getMessageIcon(ClientMessageDTO message) {
		if (message.isIsMandatory()) {
			return icMandatory;
		}
		if (IC_ACCOUNT.equalsIgnoreCase(message.getImageUri())) {
			return icAccount;
		}
		if (IC_MAINTENANCE.equalsIgnoreCase(message.getImageUri())) {
			return icMaintenance;
		}
		if (IC_MESSAGE.equalsIgnoreCase(message.getImageUri())) {
			return icMessage;
		}
		return null;
	}
	
	/**
	 * Enable Back or Exit button depending on if there are mandatory messages still there
	 */
	private void enableCloseButton() {
		// A showing dialog is dismissed and dropped before the mandatory state is checked again; a
		// dialog that is not showing is kept.
		if (mCFODialog != null) {
			if (mCFODialog.getDialog() != null && mCFODialog.getDialog().isShowing()) {
				mCFODialog.getDialog().dismiss();
				mCFODialog = null;
			}
		}
		// While mandatory messages remain, the drawer is locked closed and the home toggle is
		// hidden. syncState and the menu invalidation below make the change visible, and
		// onPrepareOptionsMenu then hides the menu.
		if (getController().hasMandatoryMessages()) {
			((DrawerLayout)findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			// Hide Navigation drawer button
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
			mDrawerToggle.setDrawerIndicatorEnabled(false);
			mDrawerToggle.onDrawerStateChanged(DrawerLayout.STATE_DRAGGING);
			applyCFOPanel(false);
		} else {
			((DrawerLayout)findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			// Show Navigation dawar button
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mDrawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
			applyCFOPanel(true);
		}
		mDrawerToggle.syncState();
		supportInvalidateOptionsMenu();
		  
	}

	@Override
	public void onBackPressed() {
		// With mandatory messages pending, the main-screen back handler gets false; in stand-alone
		// mode it gets true; otherwise the initial screen is started and this activity finishes.
		if (getController().hasMandatoryMessages()) {
			ActivityHelper.onMainScreenBackPressed(this, false);
		} else if (standAlone) {
			ActivityHelper.onMainScreenBackPressed(this, true);
		} else {
			startActivity(ActivityHelper.getIntentForInitialScreen(this));
			finish();
		}
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Returning false shows no menu; otherwise the messages item is removed because this
    	// screen already shows the messages.
    	if (getController().hasMandatoryMessages()) return false;

		boolean result = super.onPrepareOptionsMenu(menu);

		menu.removeItem(R.id.menu_messages);

		return result;
	}
    

	/**
	 * Replaces the whole list, sorts it again and rechecks whether mandatory messages still block
	 * navigation.
	 */
	@Override
	public void updateClientMessages(ClientMessageDTO[] clientMessages) {
		setLoadingIndicatorVisible(false);
		mAdapter.clear();
		mAdapter.addAll(clientMessages);
		mAdapter.sort();
		enableCloseButton();
	}

	@Override
	public void submitClientMessagesResponce(ClientMessageSubmitResponseDTO result) {
		progressDialog.cancel();
		// On success the row is removed both locally and from the controller's messages by
		// communication id, which can unlock navigation; on failure the whole list is requested
		// again, and rebinding the rows clears the checked box.
		if (result.getSuccess()) {
			MessageHandler message = mAdapter.getMessage(result.getClientCommunicationId());
			if (message != null) {
				mAdapter.remove(message);
				mAdapter.notifyDataSetChanged();
			}
			getController().removeClientMessage(result.getClientCommunicationId());
			enableCloseButton();
		} else {
			setLoadingIndicatorVisible(true);
			getController().requestClientMessages();
		}
	}

}
