/*
 * Decides whether re-trade is offered for an open position, then either shows a confirmation
 * dialog or starts the action at once. Re-trade needs market info, a status summary of 0 (or 2
 * with a support phone number set) and, through `isTradeEnabled`, a check against other open
 * positions. The dialog is skipped once the user has chosen not to see it again; the checkbox is
 * saved only when Trade is tapped. Both paths set the same origin, then dial customer service for
 * phone-only markets or open the trade screen with "buy".
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.recycle.utils.ForceArray;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

public class ReTradeHelper {

    public static void openRetradeDialog(final Context context,
                                         final OpenPositionsAdapterDTO bean,
                                         final ApiMarketInformationDTO info,
                                         final ForceArray<OpenPositionsAdapterDTO> items) {
        // Without market info there is nothing to trade, so nothing happens.
        if (info == null) {
            return;
        }

        boolean isEnabled = false;
        // Status 2 goes on to the trade check only when a support phone is set; status 0 goes to
        // it directly; any other status leaves re-trade disabled.
        switch (bean.getMarketStatusSummary()) {
            case 2:
                String supportPhone = Controller.getInstance().getSupportPhone();
                if (TextUtils.isEmpty(supportPhone)) {
                    break;
                }
                // with a support phone available, fall through to the trade check
            case 0:
                isEnabled = isTradeEnabled(bean, items);
                break;
        }

        if (!isEnabled) {
            return;
        }

        // The stored flag means "do not show again"; it defaults to false, so the dialog is shown
        // until a user opts out.
        if (!shouldNotShowRetradeDialog(context)) {

            String messageString = Controller.getInstance().getApplication().getResources().getString(R.string.retrade_dialog_message);

            // A null market name is formatted as an empty string instead of the text "null".
            String actualMessage = String.format(messageString, info.getName() != null ? info.getName() : "");

            final View view = LayoutInflater.from(context).inflate(R.layout.section_alert_dialog_two_btns_checkbox, null);
            final CheckBox doNotShowAgainOptionCheckBox = (CheckBox) view.findViewById(R.id.doNotShowAgainCheckbox);

            View mOkButton = view.findViewById(R.id.dialogButtonOk);
            mOkButton.setEnabled(isEnabled);

            // set dialog messages
            new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) context)
                    .setView(view)
                    .setMessage(actualMessage)
                    // Yes
                    .setPositiveButtonText(R.string.trade)
                    .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            // The checkbox is saved only here, so Cancel leaves the stored choice
                            // unchanged.
                            saveDoNotShowAgainOption(doNotShowAgainOptionCheckBox.isChecked(), context);
                            Controller.getInstance().setOrigin("origin271");
                            // Phone-only markets dial customer service instead of opening the
                            // trade screen.
                            if (bean.getMarketStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
                                ActivityHelper.requestCustomerServiceDialing(context);
                            } else {
                                Common.requestTradeActivity(context, info, "buy", 0.0, "Android Phone Re-Trade from OP");
                            }
                        }
                    }) // No
                    .setNeutralButtonText(R.string.cancel).setNeutralButton(R.id.dialogButtonCancel, new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                        }
                    }).show();
        } else {
            // Same action as the dialog's Trade button, but without writing the preference.
            Controller.getInstance().setOrigin("origin271");
            if (bean.getMarketStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
                ActivityHelper.requestCustomerServiceDialing(context);
            } else {
                Common.requestTradeActivity(context, info, "buy", 0.0, "Android Phone Re-Trade from OP");
            }
        }
    }

    private static boolean shouldNotShowRetradeDialog(Context context) {
        // Uses the same key that `saveDoNotShowAgainOption` writes.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_retrade_dialog_show_option", false);
    }

    private static void saveDoNotShowAgainOption(boolean doNotShowAgain, Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();

        edit.putBoolean("preference_retrade_dialog_show_option", doNotShowAgain);
        // `apply()` writes the change in the background without blocking the click handler.
        edit.apply();
    }

    private static boolean isTradeEnabled(final OpenPositionsAdapterDTO bean, ForceArray<OpenPositionsAdapterDTO> items) {
        if (bean == null) {
            return false;
        }

        // When associated orders are allowed, re-trade is refused if any item on the same market
        // has a lower order id. For example, with the bean at 105 and another item at 100, the
        // result is false; with the bean at 100, it stays true. The bean compared with itself
        // never fails the check.
        if (Controller.getInstance().isAssociatedOrdersAllowed()) {
            for (int i = 0; i < items.size(); i++) {
                OpenPositionsAdapterDTO item = items.valueAtPosition(i);
                if (item != null && bean.getMarketId() == item.getMarketId()) {
                    if (bean.getOrderId() > item.getOrderId()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
}
