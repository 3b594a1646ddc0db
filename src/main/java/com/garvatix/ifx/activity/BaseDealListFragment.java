/*
 * Abstract base for recycler-list fragments. It provides no-op defaults for the BaseListener and
 * FragmentStateSaver callbacks and for item clicks, takes its Handler from the base activity, and
 * leaves applyFilter to subclasses.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.controller.listener.BaseListener;

public abstract class BaseDealListFragment<DataType, AdapterType extends BaseRecyclerAdapter>
        extends ThemeLanguageAwareRecyclerFragment<DataType, AdapterType> implements
        BaseListener, FragmentStateSaver {

    public void clientAccountSwitched(String username) {

    }

    public void tradingAccountSwitched(String tradingAccountId) {

    }

    @Override
    public void logIn(int code, String additionalInfo) {

    }

    @Override
    public void showLatencyWarning() {

    }

    /**
     * Errors and API exceptions are dropped here unless a subclass overrides these methods.
     */
    @Override
    public void onError(Throwable tr) {

    }

    @Override
    public void handleException(ApiException ex, byte requestId) {

    }

    @Override
    public Handler getHandler() {
        return getBaseActivity().getHandler();
    }

    public void keyboardIsShown(boolean isShown) {

    }

    public void onRestoreFragment(Bundle savedInstanceState) {

    }

    @Override
    public void onItemClick(View view, DataType item, int position) {
        //no action
    }

    /**
     * Each subclass decides how the given filter state narrows its list.
     */
    public abstract void applyFilter(String state);
}
