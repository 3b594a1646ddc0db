package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.ValuePickerWidget;

import java.math.BigDecimal;

/**
 * Panel for closing all or part of a position: live sell and buy prices, the quantity to close,
 * the P&L and, in quote mode, the time left to accept the dealer's quote. It covers the position
 * screen below the action bar. The close button keeps the panel open, so the screen can unlock it
 * again after a failed close; cancel and back cancel it.
 */
public class CloseTradeDialogBuilder extends CustomAlertDialogBuilder {

    private final boolean quoteMode;
    private int height;
    private CloseTradeDialogListener closeTradeDialogListener;

    private final ValuePickerWidget quantityPicker;
    private final FlatPriceView sellPriceView;
    private final FlatPriceView buyPriceView;
    private final FlatPriceViewWrapper sellPriceWrapper;
    private final FlatPriceViewWrapper buyPriceWrapper;
    private final ImageView marketStatusIcon;
    private final TextView spreadTextView;
    private final TextView pnlTextView;
    private final View quoteSection;
    private final ProgressBar quoteProgressBar;
    private final TextView quoteExpiresTextView;
    private final Button closeButton;
    private final Button cancelButton;

    private final int textNormalColor;
    private final int textSelectedColor;
    private ApiMarketInformationDTO info;
    private StreamingPriceDTO lastPrice;

    public CloseTradeDialogBuilder(PositionActivity activity, int height, boolean quoteMode) {
        super(activity, R.style.AnimatedDialogTheme);
        this.height = height;
        this.quoteMode = quoteMode;

        TypedArray attributes = activity.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        textNormalColor = attributes.getColor(R.styleable.TradeStyledAttrs_tradeTextColor, Color.WHITE);
        textSelectedColor = attributes.getColor(R.styleable.TradeStyledAttrs_tradeTextSelectedColor, Color.WHITE);
        attributes.recycle();

        setLayout(R.layout.section_alert_dialog_close_trade);
        quantityPicker = (ValuePickerWidget) findView(R.id.input_layout_quantity_edit);
        sellPriceView = (FlatPriceView) findView(R.id.SellPriceTextView);
        buyPriceView = (FlatPriceView) findView(R.id.BuyPriceTextView);
        sellPriceWrapper = new FlatPriceViewWrapper(sellPriceView);
        buyPriceWrapper = new FlatPriceViewWrapper(buyPriceView);
        marketStatusIcon = (ImageView) findView(R.id.market_status);
        spreadTextView = (TextView) findView(R.id.spread_text_view);
        pnlTextView = (TextView) findView(R.id.close_trade_pnl);
        quoteSection = findView(R.id.acceptQuoteLayout);
        quoteProgressBar = (ProgressBar) findView(R.id.acceptProgressBar);
        quoteExpiresTextView = (TextView) findView(R.id.quote_expires_time);
        closeButton = (Button) findView(R.id.dialogButtonOk);
        cancelButton = (Button) findView(R.id.dialogButtonCancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so the screen's cancel listener runs
                dialog.cancel();
            }
        });
        quoteSection.setVisibility(quoteMode ? View.VISIBLE : View.GONE);
        // In quote mode the quantity is the one the quote was given for
        quantityPicker.setEnabled(!quoteMode);
    }

    public void setQuantityChangeListener(TextWatcher watcher) {
        quantityPicker.getEditText().addTextChangedListener(watcher);
    }

    public void setCloseTradeDialogListener(CloseTradeDialogListener listener) {
        closeTradeDialogListener = listener;
    }

    /**
     * The quantity can be stepped between the market's minimum and the given quantity; it starts
     * at the given quantity. The step's decimals are the decimals shown.
     */
    public void setQuantity(BigDecimal quantity, BigDecimal minQuantity, BigDecimal step) {
        quantityPicker.setDecimalPlaces(Math.max(0, step.stripTrailingZeros().scale()));
        quantityPicker.setIncrementStep(step);
        quantityPicker.setMin(minQuantity);
        quantityPicker.setMax(quantity);
        quantityPicker.setValue(quantity);
    }

    /**
     * Binds the close (or accept-quote) button at once. Unlike other dialogs, a click keeps the
     * panel open: the screen closes it when the trade result arrives.
     */
    @Override
    public void setButton(int buttonId, View.OnClickListener listener, String text) {
        setButtonNoDismiss(buttonId, listener, text);
    }

    /**
     * The price that closes the position, the bid for a buy position and the offer for a sell
     * position, is highlighted.
     */
    public void setDirection(String direction) {
        boolean closingBySell = "buy".equalsIgnoreCase(direction);
        sellPriceWrapper.setTextColor(closingBySell ? textSelectedColor : textNormalColor);
        buyPriceWrapper.setTextColor(closingBySell ? textNormalColor : textSelectedColor);
    }

    /**
     * Shows the time left to accept the quote, both in milliseconds.
     */
    public void setProgress(int timeLeft, int totalTime) {
        quoteProgressBar.setMax(totalTime);
        quoteProgressBar.setProgress(timeLeft);
        quoteExpiresTextView.setText(Common.getQuoteExpiresTime(timeLeft));
    }

    /**
     * Takes the market's quantity rules and, in quote mode, starts the quote countdown display at
     * the market's default quote length (seconds).
     */
    public void setQuotes(ApiMarketInformationDTO info) {
        this.info = info;
        Common.setQuantityFilters(quantityPicker.getEditText(), info);
        if (quoteMode) {
            int quoteLength = 0;
            try {
                quoteLength = Integer.parseInt(info.getDefaultQuoteLength()) * 1000;
            } catch (NumberFormatException ignored) {
            }
            setProgress(quoteLength, quoteLength);
        }
        if (lastPrice != null) {
            spreadTextView.setText(Common.calculateSpread(info, lastPrice));
        }
    }

    /**
     * The closing price (see setDirection) takes the colour of the price direction.
     */
    public void updatePrice(StreamingPriceDTO price, int decimalPlaces, int marketStatusIconId, int priceColor,
                            String direction) {
        if (price == null) {
            return;
        }
        lastPrice = price;
        Common.applyPriceToView(price.getBid(), sellPriceView, decimalPlaces);
        Common.applyPriceToView(price.getOffer(), buyPriceView, decimalPlaces);
        marketStatusIcon.setImageResource(marketStatusIconId);
        ("buy".equalsIgnoreCase(direction) ? sellPriceWrapper : buyPriceWrapper).setTextColor(priceColor);
        if (info != null) {
            spreadTextView.setText(Common.calculateSpread(info, price));
        }
    }

    public void updatePnL(Common.PnLInfo pnl) {
        if (pnl == null || pnl.Empty) {
            return;
        }
        pnlTextView.setText(Common.formatMoneyWithCurrencyCode(pnl.PnlCurrency, pnl.PnL));
    }

    public void setCancelButtonEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    public void setCloseBuySellButtonEnabled(boolean enabled) {
        closeButton.setEnabled(enabled);
    }

    public boolean isQuoteMode() {
        return quoteMode;
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        if (dialog != null) {
            applyWindowSize();
        }
        return dialog;
    }

    @Override
    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * height is the space the panel may cover, e.g. the screen's root height minus the action bar.
     */
    public void updateDialogHeight(int height) {
        this.height = height;
        if (dialog != null) {
            applyWindowSize();
        }
    }

    /**
     * Reapplies the size, e.g. after a rotation, and tells the listener, which can then measure
     * the new space and call updateDialogHeight.
     */
    @Override
    public void refresh() {
        if (dialog != null) {
            applyWindowSize();
        }
        if (closeTradeDialogListener != null) {
            closeTradeDialogListener.onDialogLayoutRefreshed();
        }
    }

    private void applyWindowSize() {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public interface CloseTradeDialogListener {

        void onDialogLayoutRefreshed();
    }
}
