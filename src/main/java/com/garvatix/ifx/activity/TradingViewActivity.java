package com.garvatix.ifx.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garvatix.chart.ChartSettings;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.tradingView.TradingView;

/**
 * Full-screen web chart of one market, opened from the small chart of the market and position
 * screens. It loads the detailed chart page at the interval the small chart showed (extras
 * MarketName, MarketNumber, market_info, chart_interval).
 */
public class TradingViewActivity extends ThemeLanguageAwareActivity implements TradingView.Listener {

    private TradingView tradingView;
    /**
     * Settings the page reported; they are restored when the page loads again.
     */
    private String chartSettings;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        // After a rebuild the page is loaded at the interval the user last picked on it
        String interval = tradingView != null ? tradingView.getInterval()
                : getIntent().getStringExtra(ChartSettings.CHART_INTERVAL);
        setContentView(R.layout.screen_trading_view);

        Intent intent = getIntent();
        ApiMarketInformationDTO info = (ApiMarketInformationDTO) intent.getSerializableExtra(Common.EXTRA_MARKET_INFO);
        String marketName = intent.getStringExtra("MarketName");
        setTitle(marketName);

        tradingView = (TradingView) findViewById(R.id.trading_view);
        tradingView.setUrl(getController().getDetailedTradingViewUrl());
        tradingView.setSessionId(getController().getSessionId());
        tradingView.setUserName(getSessionSettings().getUsername());
        tradingView.setTimeZone(Common.getSettingsTimeZone(this));
        tradingView.setLocale(((TradingApplication) getApplication()).getApplicationLocale());
        tradingView.setDarkMode(Common.isDarkTheme(this));
        tradingView.setMarketId(intent.getIntExtra("MarketNumber", info != null ? info.getMarketId() : -1));
        tradingView.setMarketName(info != null ? info.getName() : marketName);
        tradingView.setInterval(interval != null ? interval : "");
        tradingView.setChartSettings(chartSettings);
        tradingView.setTradingViewListener(this);
        tradingView.loadChart();
    }

    /**
     * This screen hands the page no positions or orders, so the page has none to close.
     */
    @Override
    public void onClosePositionClick(int id) {
    }

    /**
     * As for positions, the page shows no orders of this screen to cancel.
     */
    @Override
    public void onCancelOrderClick(int id) {
    }

    /**
     * Called on the page's bridge thread; the value is only stored.
     */
    @Override
    public void onChartSettingsChange(String newValue) {
        chartSettings = newValue;
        tradingView.setChartSettings(newValue);
    }
}
