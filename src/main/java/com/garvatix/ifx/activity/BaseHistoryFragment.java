/*
 * Base for fragments that show a list with a loading indicator and an empty view. Subclasses
 * inflate their own layout and pass it to buildLayout, which binds the list and indicator and sets
 * the empty view. In prelogin mode it also turns the empty label into a login prompt. The listener
 * callbacks do nothing except getHandler, which borrows the host activity's handler.
 */
package com.garvatix.ifx.activity;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.BaseListener;

public abstract class BaseHistoryFragment extends Fragment implements BaseListener {

    protected AbsListView mList;
    protected View loadingIndicator;

    /**
     * Shows either the indicator or the list, never both, and does nothing until buildLayout has
     * found both views.
     */
    protected void setLoadingIndicatorVisible(boolean visible) {
        if(loadingIndicator != null && mList != null) {
            mList.setVisibility(visible ? View.GONE : View.VISIBLE);
            loadingIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected View buildLayout(View layout) {
        loadingIndicator = layout.findViewById(R.id.indicator);
        mList = (AbsListView) layout.findViewById(android.R.id.list);

        //show special empty view
        View emptyView = layout.findViewById(android.R.id.empty);
        if(emptyView != null) {
            // In prelogin mode the empty label gets the trading-activity login text and becomes a
            // tap target that opens the login prompt on the host activity.
            if(Controller.getInstance().isPreloginMode()) {
                TextView emptyText = (TextView) emptyView.findViewById(R.id.emptyLabel);
                emptyText.setText(R.string.login_prompt_trading_activity);
                emptyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.showLoginPrompt(((ThemeLanguageAwareActivity)getActivity()));
                    }
                });
            }
            // The empty view is only wired when the layout has one; the list must exist here or
            // this call fails.
            mList.setEmptyView(emptyView);
        }
        return layout;
    }

    @Override
    public Handler getHandler() {
        // Requires the fragment to be attached to a ThemeLanguageAwareActivity; the cast fails for
        // any other host.
        return ((ThemeLanguageAwareActivity)getActivity()).getHandler();
    }

    public AbsListView getListView() {
        return mList;
    }

    @Override
    public void handleException(ApiException e, byte requestId) {

    }

    @Override
    public void showLatencyWarning() {

    }

    @Override
    public void onError(Throwable t) {

    }

    @Override
    public void logIn(int errorCode, String message) {

    }

    public void applyFilter(String id) {

    }
}
