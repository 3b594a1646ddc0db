/*
 * Builds the dialog for adding a price alert, where the user picks buy or sell, enters a target
 * price and picks how long the alert lasts. setView must run first: it looks up the widgets, keeps
 * the buy and sell toggles mutually exclusive, and hooks the price field, direction toggles and
 * good-till widget so that every change re-runs validate, which enables or disables the
 * place-alert button. updatePrice then feeds live bid and offer prices into the sell and buy
 * views, which both seed the price picker and serve as the reference price that validation
 * compares against. Callers read the result back through getAlertDirection, getGoodTillValue and
 * getGoodUntilDate.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.GoodTillWidget;
import com.garvatix.ifx.view.StatsSwappingView;
import com.garvatix.ifx.view.ValuePickerWidget;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Class:       AddAlertDialogBuilder<br>
 * Description:
 * <p/>
 * This class builds the add alert dialog window.  It is based on the provided
 * BaseAnimatedAlertDialogBuilder.
 */
public class AddAlertDialogBuilder extends BaseAnimatedAlertDialogBuilder implements GoodTillWidget.ValueUpdatedListener
{

    private static final String TAG = "AddAlertDialogBuilder";

    /**
     * The owning activity, used for inflating the title view and resolving string and text
     * resources.
     */
    private final ThemeLanguageAwareActivity context;
    private ToggleButton toggleButtonBuy;
    private ToggleButton toggleButtonSell;
    private Button closeCancelButton;
    private ValuePickerWidget priceView;
    private EditText priceEditText;
    private FlatPriceView sellPriceTextView;
    private FlatPriceView buyPriceTextView;
    private TextView spreadTextView;
    private Drawable errorDrawable;
    private FlatPriceViewWrapper sellPriceTextViewWrapper;
    private FlatPriceViewWrapper buyPriceTextViewWrapper;
    /**
     * Text colors for the buy and sell price views when their direction is unselected or selected,
     * read from the theme with opaque white as the fallback.
     */
    private final int textNormalColor;
    private final int textSelectedColor;

    /**
     * Constructor
     * <p/>
     * Obtains context; calls super
     * constructor to initialize instance variables; and reads the text colors from the theme
     *
     * @param context
     */
    public AddAlertDialogBuilder(ThemeLanguageAwareActivity context)
    {
        super(context, R.style.AnimatedDialogTheme);
        this.context = context;
        final TypedArray styledAttributes = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        textNormalColor = styledAttributes.getColor(R.styleable.TradeStyledAttrs_tradeTextColor, 0xFFFFFFFF);
        textSelectedColor = styledAttributes.getColor(R.styleable.TradeStyledAttrs_tradeTextSelectedColor, 0xFFFFFFFF);
        // TypedArray instances must be recycled once read; the colors are already copied into
        // final fields above.
        styledAttributes.recycle();
    }

    /**
     * Name: show<br>
     * Description: simple method to show the dialog.
     *
     * @return the instance of the <code>AlertDialog</code> shown
     */
    @Override
    public AlertDialog show()
    {

        // Shows the dialog through the base builder, then runs validation once so the place-alert
        // button matches the inputs at the moment it appears.
        dialog = super.show();

        if (dialog != null)
        {
            if (dialog.getWindow() != null)
            {
                dialog.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialogTheme;
                enableDisabledButtonsIfPossible();
            }
        }
        return dialog;
    }

    /**
     * Simple getter
     *
     * @return instance of the current AlertDialog
     */
    @Override
    public AlertDialog getDialog()
    {
        return dialog;
    }

    public AddAlertDialogBuilder setDialogTitle(String title)
    {
        // Inflates the icon-and-title template and inserts it at index 0 of dialogContent so it
        // sits above the rest; rootView comes from the base builder, so the layout must already be
        // set.
        final View titleView = context.getLayoutInflater().inflate(R.layout.dialog_icon_with_title_template, null);
        final TextView textView = (TextView) titleView.findViewById(R.id.dialog_title);
        textView.setText(title);

        ((LinearLayout) rootView.findViewById(R.id.dialogContent)).addView(titleView, 0);
        return this;
    }

    /**
     * Name: setView<br>
     * Description: overrides the super method to look up and wire the dialog's widgets
     * before adding the view.
     *
     * @param view the view we'd like to be added to the dialog
     * @return reference to <code>this</code> for method chaining
     */
    @Override
    public BaseAnimatedAlertDialogBuilder setView(View view)
    {
        // These lookups fill the fields that every later method relies on, so calling updatePrice,
        // show or the getters before setView fails on null fields.
        sellPriceTextView = (FlatPriceView) view.findViewById(R.id.SellPriceTextView);
        buyPriceTextView = (FlatPriceView) view.findViewById(R.id.BuyPriceTextView);
        spreadTextView = (TextView) view.findViewById(R.id.spread_text_view);

        toggleButtonBuy = (ToggleButton) view.findViewById(R.id.RadioButtonBuy);
        toggleButtonSell = (ToggleButton) view.findViewById(R.id.RadioButtonSell);

        sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);
        buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);

        // Checking buy unchecks sell; unchecking buy while sell is also unchecked re-checks it, so
        // one direction stays selected. When the user taps sell, the sell listener unchecks buy,
        // this listener then sees sell checked, leaves buy off and switches buy to the normal
        // color.
        toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    toggleButtonSell.setChecked(false);
                }
                else if (!isChecked && !toggleButtonSell.isChecked())
                {
                    toggleButtonBuy.setChecked(true);
                }
                if (toggleButtonBuy.isChecked())
                {
                    buyPriceTextViewWrapper.setTextColor(textSelectedColor);
                }
                else
                {
                    buyPriceTextViewWrapper.setTextColor(textNormalColor);
                }
                enableDisabledButtonsIfPossible();
            }
        });
        // Mirror of the buy listener: checking sell unchecks buy, and sell is re-checked if both
        // would end up unchecked; the selected side gets textSelectedColor.
        toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    toggleButtonBuy.setChecked(false);
                }
                else if (!isChecked && !toggleButtonBuy.isChecked())
                {
                    toggleButtonSell.setChecked(true);
                }

                if (toggleButtonSell.isChecked())
                {
                    sellPriceTextViewWrapper.setTextColor(textSelectedColor);
                }
                else
                {
                    sellPriceTextViewWrapper.setTextColor(textNormalColor);
                }
                enableDisabledButtonsIfPossible();
            }
        });
        // Registers the buy listener again with the same logic; a CompoundButton holds one change
        // listener, so this instance replaces the one set above.
        toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    toggleButtonSell.setChecked(false);
                }
                else if (!isChecked && !toggleButtonSell.isChecked())
                {
                    toggleButtonBuy.setChecked(true);
                }
                if (toggleButtonBuy.isChecked())
                {
                    buyPriceTextViewWrapper.setTextColor(textSelectedColor);
                }
                else
                {
                    buyPriceTextViewWrapper.setTextColor(textNormalColor);
                }
                enableDisabledButtonsIfPossible();
            }
        });

        priceView = (ValuePickerWidget) view.findViewById(R.id.pricePicker);

        priceEditText = priceView.getEditText();

        // Every edit of the price text re-runs validation, so the place-alert button follows the
        // typed value.
        priceEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                enableDisabledButtonsIfPossible();
            }
        });
        priceEditText.setKeyListener(new SimpleDigitsKeyListener(false, true));

        // When the price field first loses focus its tag is set, and isValidPrice only shows the
        // "> 0" error once that tag is non-null, so the error does not appear before the user has
        // left the field.
        priceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus && v.equals(priceEditText))
                {
                    priceEditText.setTag(true);
                }

            }
        });

        // Zero is the lowest value the picker allows.
        priceView.setMin(new BigDecimal(0));

        // Runs before the picker changes value; a real value passes through, but a null or default
        // value is replaced by the mid price. For example, sell 1.2000 and buy 1.2004 give (1.2000
        // + 1.2004) / 2 = 1.2002; dividing by 2 always terminates in BigDecimal, but both price
        // views must already hold numeric text or the constructor throws NumberFormatException.
        priceView.onPreValueChange(new ValuePickerWidget.PreChangeListener()
        {
            @Override
            public void onValueChange(ValuePickerWidget widget, BigDecimal newValue, int decimals)
            {
                if (newValue != null && newValue.compareTo(ValuePickerWidget.DEFAULT_VALUE) != 0)
                {
                    return;
                }
                final BigDecimal total = new BigDecimal(sellPriceTextView.getText())
                        .add(new BigDecimal(buyPriceTextView.getText()));
                final BigDecimal midPrice = total.divide(new BigDecimal(2));
                widget.setInitValue(midPrice);
            }
        });
        // This builder receives onGoodTillWidgetValueUpdated whenever the good-till choice
        // changes.
        goodTillWidget = ((GoodTillWidget) view.findViewById(R.id.goodTillWidget));
        goodTillWidget.setValueUpdatedListener(this);

        placeAlertButton = ((ClickButton) view.findViewById(R.id.dialogButtonOk));

        closeCancelButton = (Button) view.findViewById(R.id.CancelButton);
        closeCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override // for the Cancel button
            public void onClick(View v)
            {
                // The Cancel button cancels rather than dismisses, so the dialog's cancel
                // listener, if any, runs.
                dialog.cancel();
            }
        });
        errorDrawable = Common.getErrorDrawable(context);

        //setting to buy as default
        toggleButtonBuy.setChecked(true);

        return super.setView(view);
    }

    /**
     * Name: setNegativeButtonText<br>
     * Description: overrides the super method to resolve the text from a string resource
     *
     * @param negativeButtonText the string resource for the text we want negative button to display
     * @return a reference to <code>this</code> in order to do method chaining
     */
    @Override
    public AddAlertDialogBuilder setNegativeButtonText(int negativeButtonText)
    {
        // Resolves the string resource id into text now, using the activity's current resources.
        this.negativeButtonText = context.getResources().getString(negativeButtonText);
        return this;
    }

    /**
     * updates the sell and buy prices for the dialog and the spread
     *
     * @param quote
     */
    public void updatePrice(StreamingPriceDTO quote, int decimals, ApiMarketInformationDTO marketInformation, int orderMinPriceDistance, int minStopQuantity)
    {
        // Bid goes to the sell view and offer to the buy view; these texts are what isValidPrice
        // and the mid-price seeding parse.
        Common.applyPriceToView(quote.getBid(), sellPriceTextView, decimals);
        Common.applyPriceToView(quote.getOffer(), buyPriceTextView, decimals);

        //limits the input to 8 chars max
        InputFilter[] inputFilter = {new InputFilter.LengthFilter(8)};
        priceEditText.setFilters(inputFilter);
        priceView.setDecimalPlaces(decimals);
        //also update the spread
        spreadTextView.setText(Common.calculateSpread(marketInformation, quote));
    }

    /**
     * Colors the stats view by the sign of open trade equity: zero, profit (above zero) or loss
     * (below zero), each from the dashboard theme with dark grey rgb(55, 55, 55) as the fallback.
     * A null view does nothing; clientAccountMargin must be non-null whenever the view is not.
     */
    public void setTextColor(StatsSwappingView statsSwappingView, ClientAccountMarginDTO clientAccountMargin)
    {
        if (statsSwappingView != null)
        {
            final Context context = getContext();
			TypedArray styledAttributes = context.obtainStyledAttributes(R.styleable.DashboardAttrs);
            if (clientAccountMargin.getOpenTradeEquity() == 0)
            {
                statsSwappingView.setTextColor(
						styledAttributes.getColor(R.styleable.DashboardAttrs_dashboardZeroColor, Color
												.rgb(55, 55, 55)));
            }
            else if (clientAccountMargin.getOpenTradeEquity() > 0)
            {
                statsSwappingView.setTextColor(
						styledAttributes.getColor(R.styleable.DashboardAttrs_dashboardProfitColor, Color
												.rgb(55, 55, 55)));
            }
            else
            {
                statsSwappingView.setTextColor(
						styledAttributes.getColor(R.styleable.DashboardAttrs_dashboardLossColor, Color
												.rgb(55, 55, 55)));
            }
			styledAttributes.recycle();
        }
    }

    @Override
    public AddAlertDialogBuilder setTitle(int titleId)
    {
        // Resolves the title resource to text now; the base builder is expected to read the title
        // field.
        this.title = context.getResources().getText(titleId);
        return this;
    }

    @Override
    public void setButton(int whichButton, final View.OnClickListener listener, String text)
    {
        // A null listener leaves the button unwired; whichButton is a view id looked up under
        // rootView, not a DialogInterface button constant.
        if (listener != null)
        {
            final Button button = (Button) rootView.findViewById(whichButton);
            if (button != null)
            {
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The caller's listener runs first, then the dialog is dismissed, so the
                        // listener can still read the dialog's widgets.
                        listener.onClick(view);
                        dialog.dismiss();
                    }
                });
                if (text != null)
                {
                    button.setText(text);
                }
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                // Clears horizontal margins so the button spans its slot with no side gaps.
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                button.setLayoutParams(lp);
                final int[] attrs = new int[]{R.attr.Trade_Dialog_Button};
            }
        }
    }

    @Override
    public AddAlertDialogBuilder setLayout(int layoutResId)
	{
        // Returns this typed as AddAlertDialogBuilder so chained calls keep access to this class's
        // methods.
        super.setLayout(layoutResId);
        return this;
    }


    /**
     * method to disable/enable the place alert button
     */
    private void enableDisabledButtonsIfPossible()
    {
        //to check if valid prices ( editable)
        if (validate())
        {
            placeAlertButton.setEnabled(true);
        }
        else
        {
            placeAlertButton.setEnabled(false);
        }
    }

    /**
     * method to validate the inputs from user
     *
     * @return true if the price is valid and a direction is selected
     */
    private boolean validate()
    {
        // The price check runs first because it also sets or clears the error shown on the picker.
        if (!isValidPrice())
        {
            return false;
        }

        if (toggleButtonSell.isChecked() || toggleButtonBuy.isChecked())
        {
            return true;
        }
        return false;
    }

    /**
     * method to check if the entered price is valid
     *
     * @return true if the price is positive and differs from the current price
     */
    private boolean isValidPrice()
    {
        BigDecimal priceValue;
        try
        {
            // Empty or non-numeric text throws NumberFormatException and is treated as zero, which
            // fails the positive check below.
            priceValue = new BigDecimal(priceEditText.getText().toString());
        }
        catch (NumberFormatException e)
        {
            priceValue = BigDecimal.ZERO;
        }

        if (priceValue.compareTo(BigDecimal.ZERO) > 0)
        {
            // The reference is the bid when selling and the offer when buying; if both toggles
            // were checked, the buy check runs last and the offer wins.
            String bidPriceValueString = null;
            if (toggleButtonSell.isChecked())
            {
                bidPriceValueString = sellPriceTextView.getText();
            }
            if (toggleButtonBuy.isChecked())
            {
                bidPriceValueString = buyPriceTextView.getText();
            }
            // With no price received yet the input is rejected without showing an error.
            if (!TextUtils.isEmpty(bidPriceValueString))
            {
                final BigDecimal bidPriceValue = new BigDecimal(bidPriceValueString);
                //for strictly greater than current price (bid for sell/offer for buy)
                if (priceValue.doubleValue() > bidPriceValue.doubleValue())
                {
                    priceView.setError(null);
                    return true;
                }
                //for strictly less than current price (bid for sell/offer for buy)
                if (priceValue.doubleValue() < bidPriceValue.doubleValue())
                {
                    priceView.setError(null);

                    return true;
                }
                else
                {
                    //show the error msg about equal price not accepted
                    priceView.setError("" + '\u2260' + " " + priceValue);

                    return false;
                }
            }
            return false;
        }
        else
        {
            // Zero or invalid input only shows "> 0" after the field has lost focus once (see the
            // focus listener in setView); before that the button is just disabled.
            if (priceEditText.getTag() != null)
            {
                priceView.setError(">" + 0);
            }
            // invalid value
            return false;
        }
    }


    /**
     * method to enable or disable the Cancel button
     *
     * @param enabled
     */
    public void setCancelButtonEnabled(boolean enabled)
    {
        // closeCancelButton is set in setView, so this must not be called before it.
        this.closeCancelButton.setEnabled(enabled);
    }

    /**
     * method to enable or disable the placeAlertButton button
     *
     * @param enabled
     */
    public void setCloseBuySellButtonEnabled(boolean enabled)
    {
        // Sets the place-alert button directly; the next input change re-runs validation and can
        // override this state.
        this.placeAlertButton.setEnabled(enabled);
    }

    public void setValueChangeListener(TextWatcher listener)
    {
        // Adds a further watcher; the validation watcher from setView stays attached and also runs
        // on every edit.
        priceEditText.addTextChangedListener(listener);
    }

    /**
     * Direction code: 2 for sell, 1 for buy, -1 when neither toggle is checked; sell is tested
     * first.
     */
    public int getAlertDirection()
    {
        if (toggleButtonSell.isChecked())
        {
            return 2;
        }
        else if (toggleButtonBuy.isChecked())
        {
            return 1;
        }
        return -1;
    }

    public int getGoodTillValue()
    {
        // Passes through the widget's selected item as it stands; no mapping happens here.
        return goodTillWidget.getSelectedItem();
    }

    @Override
    public void onGoodTillWidgetValueUpdated(GoodTillWidget widget)
    {
        // Stores the widget's current date so getGoodUntilDate can return it after the dialog
        // closes, then revalidates.
        goodUntilDate = goodTillWidget.getGoodUntilDate();
        enableDisabledButtonsIfPossible();
    }

    private ClickButton placeAlertButton;
    private GoodTillWidget goodTillWidget;
    /**
     * Stays null until the good-till widget reports its first change.
     */
    private Date goodUntilDate;

    public Date getGoodUntilDate()
    {
        return this.goodUntilDate;
    }

    public void setPriceValue(ApiMarketInformationDTO marketInformation)
    {

    }
}
