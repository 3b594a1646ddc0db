/*
 * Base activity for trade screens that refreshes its open trade dialog after a configuration
 * change. By default it ignores market information from the prelogin check.
 */
package com.garvatix.ifx.activity;

import android.content.res.Configuration;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.util.PreLoginHelper;

public abstract class BaseTradeActivity extends ThemeLanguageAwareActivity implements
        PreLoginHelper.OnMarketInformationCheckedListener {

    TradeDialogBuilder tradeDialog;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dialog is refreshed only if one was created.
        if (tradeDialog != null) {
            tradeDialog.refresh();
        }
    }

    /**
     * Does nothing by default; subclasses that need the checked information override it.
     */
    @Override
    public void setMarketInformation(ApiMarketInformationDTO marketInformationDTO) {
    }
}
