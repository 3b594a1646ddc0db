package com.garvatix.ifx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.OrderMinDistanceHelper;
import com.garvatix.ifx.activity.helper.PriceInTicks;
import com.garvatix.ifx.activity.helper.TradeValidator;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.PNLCalculations;
import com.garvatix.ifx.util.PNLCalculations.Direction;
import com.garvatix.ifx.util.PNLCalculations.StopLimitType;
import com.garvatix.ifx.view.EditTextLayout;
import com.garvatix.ifx.view.PriceInputLayout;
import com.garvatix.ifx.view.ValuePickerWidget;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

/**
 * The rules the trading jobs rest on, against values worked out by hand: the minimum distance of
 * stops, limits and entry orders, the stop/limit price check, P&L and points of positions and of
 * stop/limit prices, and the stop/limit editor's price, points and P&L fields. Markets are shaped
 * as the stand-in sends them: an index CFD (BetPer 1, QuantityConversionFactor 1), an FX CFD
 * (BetPer 0.0001, factor 10000) and an index spread bet (BetPer 1, factor 1).
 */
@RunWith(RobolectricTestRunner.class)
public class TradingRulesTest {

    private static ApiMarketInformationDTO market(String json) {
        return new Gson().fromJson("{\"MarketId\":1,\"PointFactorDivisor\":100,\"TrailingStopConversionFactor\":1," + json + "}",
                ApiMarketInformationDTO.class);
    }

    /** UK 100 as a CFD: 6 points minimum distance, 12 for guaranteed stops, one decimal. */
    private static final ApiMarketInformationDTO INDEX = market("\"BetPer\":1,\"QuantityConversionFactor\":1,\"MinDistance\":6,"
            + "\"MinDistanceUnits\":27,\"GuaranteedOrderMinDistance\":12,\"GuaranteedOrderMinDistanceUnits\":27,"
            + "\"PriceDecimalPlaces\":\"1\",\"MarketSettingsTypeId\":2,\"MarketCurrencyId\":6");
    /** EUR/USD as a CFD: a minimum of 5 pips, given in ticks of BetPer x factor. */
    private static final ApiMarketInformationDTO FX = market("\"BetPer\":0.0001,\"QuantityConversionFactor\":10000,"
            + "\"MinDistance\":0.0005,\"MinDistanceUnits\":27,\"PriceDecimalPlaces\":\"5\",\"MarketSettingsTypeId\":2");
    /** UK 100 as a spread bet (P&L per point and stake, never converted). */
    private static final ApiMarketInformationDTO BET = market("\"BetPer\":1,\"QuantityConversionFactor\":1,\"MinDistance\":6,"
            + "\"MinDistanceUnits\":27,\"PriceDecimalPlaces\":\"1\",\"MarketSettingsTypeId\":1,\"MarketCurrencyId\":6");

    @Test
    public void minimumDistanceInTicksByUnitsAndPrice() {
        assertEquals(6, OrderMinDistanceHelper.getMinDistanceInTicks(7650, false, INDEX), 0);
        assertEquals(12, OrderMinDistanceHelper.getMinDistanceInTicks(7650, true, INDEX), 0);
        // percentage (units 26): 0.5% of 2000 ticks
        assertEquals(10, OrderMinDistanceHelper.getMinDistanceInTicks(2000, false,
                market("\"BetPer\":1,\"QuantityConversionFactor\":1,\"MinDistance\":0.5,\"MinDistanceUnits\":26")), 1e-9);
        // no guaranteed distance, or units neither points nor percent: none
        assertEquals(0, OrderMinDistanceHelper.getMinDistanceInTicks(1.085, true, FX), 0);
        assertEquals(0, OrderMinDistanceHelper.getMinDistanceInTicks(7650, false,
                market("\"BetPer\":1,\"QuantityConversionFactor\":1,\"MinDistance\":6,\"MinDistanceUnits\":1")), 0);
        // the distance back in prices: 6 points on the index, 5 pips on FX
        assertEquals(7656, new PriceInTicks(7650, INDEX).add(6).ToPrice(), 1e-9);
        assertEquals(1.0845, new PriceInTicks(1.085, FX).subtract(OrderMinDistanceHelper.getMinDistanceInTicks(1.085, false, FX)).ToPrice(), 1e-9);
    }

    private static ApiStopLimitOrderDTO leg(double trigger, boolean guaranteed, double trailing) {
        ApiStopLimitOrderDTO order = new ApiStopLimitOrderDTO();
        order.setTriggerPrice(trigger);
        order.setGuaranteed(guaranteed);
        order.setTrailingDistance(trailing);
        return order;
    }

    /**
     * Stops (type 2) and limits (type 3) at 7650: a sell stop at or below 7644 (7638 guaranteed), a
     * buy stop at or above 7656, a sell limit at or above 7656, a buy limit at or below 7644.
     */
    @Test
    public void stopAndLimitPricesKeepTheMinimumDistance() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(c.getString(R.string.price_error_lower, "7644.0"), TradeValidator.getSLOrderErrorMessage(c, 7650, "sell", INDEX, 2, leg(7646, false, 0)));
        assertNull(TradeValidator.getSLOrderErrorMessage(c, 7650, "sell", INDEX, 2, leg(7644, false, 0)));
        assertEquals(c.getString(R.string.price_error_lower, "7638.0"), TradeValidator.getSLOrderErrorMessage(c, 7650, "sell", INDEX, 2, leg(7640, true, 0)));
        assertEquals(c.getString(R.string.price_error_greater, "7656.0"), TradeValidator.getSLOrderErrorMessage(c, 7650, "buy", INDEX, 2, leg(7655, false, 0)));
        assertEquals(c.getString(R.string.price_error_greater, "7656.0"), TradeValidator.getSLOrderErrorMessage(c, 7650, "sell", INDEX, 3, leg(7655, false, 0)));
        assertNull(TradeValidator.getSLOrderErrorMessage(c, 7650, "sell", INDEX, 3, leg(7656, false, 0)));
        assertEquals(c.getString(R.string.price_error_lower, "7644.0"), TradeValidator.getSLOrderErrorMessage(c, 7650, "buy", INDEX, 3, leg(7645, false, 0)));
        // a trailing stop has no price to check; no price at all is refused
        assertNull(TradeValidator.getSLOrderErrorMessage(c, 7650, "sell", INDEX, 2, leg(7649, false, 20)));
        assertEquals(c.getString(R.string.sl_price_error_greater, "0"), TradeValidator.getSLOrderErrorMessage(c, 7650, "sell", INDEX, 3, leg(0, false, 0)));
    }

    private static OpenPositionsAdapterDTO position(int id, String direction, double quantity, String open, double current) {
        OpenPositionsAdapterDTO p = new OpenPositionsAdapterDTO();
        p.setOrderId(id);
        p.setDirection(direction);
        p.setQuantity(quantity);
        p.setPrice(open);
        p.setCurrentPrice(current);
        return p;
    }

    /** P&L = price move / (BetPer x factor) x size, summed over an amalgamated row. */
    @Test
    public void profitAndLossOfPositions() {
        assertEquals(20, PNLCalculations.calculatePnLForPosition(position(1, "buy", 2, "7650.0", 7660), INDEX), 1e-9);
        assertEquals(-20, PNLCalculations.calculatePnLForPosition(position(2, "sell", 2, "7650.0", 7660), INDEX), 1e-9);
        // 10 pips on 10000 EUR/USD: 10 USD
        assertEquals(10, PNLCalculations.calculatePnLForPosition(position(3, "buy", 10000, "1.08500", 1.086), FX), 1e-9);
        OpenPositionsAdapterAmalgamatedDTO row = new OpenPositionsAdapterAmalgamatedDTO(position(1, "buy", 2, "7650.0", 7660));
        row.addPosition(position(4, "buy", 1, "7640.0", 7660));
        assertEquals(40, PNLCalculations.calculatePnLForPosition(row, INDEX), 1e-9);
        // the P&L at which a stop/limit would close: a short of 2 opened at 7650 stopped at 7660
        assertEquals(-20, PNLCalculations.calculatePNLFromStopLimitPrice(INDEX, Direction.SELL, 7660, 7650, 2), 1e-9);
        assertEquals(-20, PNLCalculations.calculatePNLFromStopLimitPrice(INDEX, Direction.BUY, 7640, 7650, 2), 1e-9);
        // the same for a closing stop or limit order (direction of the closing order): a sell closing
        // a long gains 10 points x 2, a buy closing a short loses them
        assertEquals(20, TradeValidator.calculatePLFromPrice(7660, 7650, INDEX, 2, "sell", false), 1e-9);
        assertEquals(-20, TradeValidator.calculatePLFromPrice(7660, 7650, INDEX, 2, "buy", true), 1e-9);
    }

    /** Points away from the reference price, and back: a long's stop below, its limit above. */
    @Test
    public void pointsAndPricesOfStopsAndLimits() {
        assertEquals(10, PNLCalculations.calculatePointsFromPrice(7640, 7650, INDEX, StopLimitType.STOP, Direction.BUY), 1e-9);
        assertEquals(20, PNLCalculations.calculatePointsFromPrice(7670, 7650, INDEX, StopLimitType.LIMIT, Direction.BUY), 1e-9);
        assertEquals(7640, PNLCalculations.calculatePriceFromPoints(7650, 10, INDEX, StopLimitType.STOP, Direction.BUY), 1e-9);
        assertEquals(7670, PNLCalculations.calculatePriceFromPoints(7650, 20, INDEX, StopLimitType.LIMIT, Direction.BUY), 1e-9);
        // a short's stop is above
        assertEquals(7660, PNLCalculations.calculatePriceFromPoints(7650, 10, INDEX, StopLimitType.STOP, Direction.SELL), 1e-9);
        // FX: 50 pips, and 50 USD lost on 10000 is a stop 50 pips away
        assertEquals(50, PNLCalculations.calculatePointsFromPrice(1.08, 1.085, FX, StopLimitType.STOP, Direction.BUY), 1e-6);
        assertEquals(1.08, PNLCalculations.calculatePriceFromPoints(1.085, 50, FX, StopLimitType.STOP, Direction.BUY), 1e-9);
        assertEquals(50, PNLCalculations.calculatePointsFromPnl(-50, 10000, FX, StopLimitType.STOP, Direction.BUY), 1e-9);
    }

    private static EditText field(PriceInputLayout input, int id) {
        return ((EditTextLayout) input.findViewById(id)).getEditText();
    }

    /**
     * The pickers: a quantity of a tenth steps by a tenth; a price left empty stays empty when its
     * field loses focus, and a typed one gets the market's decimals.
     */
    @Test
    public void pickersStepAndFillPrices() {
        assertEquals(new BigDecimal("0.1"), Common.calculateQuantityIncrementStep(new BigDecimal("0.1")));
        ValuePickerWidget price = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.section_advanced_sl_orders_row, null).findViewById(R.id.input_layout_price_edit);
        price.setNeedToFillTrailingZeroes(true);
        price.setDecimalPlaces(2);
        EditText text = price.getEditText();
        text.setText("");
        text.getOnFocusChangeListener().onFocusChange(text, false);
        assertEquals("", text.getText().toString());
        text.setText("7640");
        text.getOnFocusChangeListener().onFocusChange(text, false);
        assertEquals("7640.00", text.getText().toString());
    }

    /**
     * The stop editor of a long spread bet of 2 at 7650 (its stop is a sell): a price fills in the
     * points away and the P&L (up to 2 decimals); points typed (the points field in use) fill in the
     * price.
     */
    @Test
    public void stopEditorConvertsPricePointsAndProfit() {
        PriceInputLayout stop = new PriceInputLayout(RuntimeEnvironment.getApplication(), null);
        stop.setMarketInfo(BET);
        stop.setDecimalPlaces(1);
        stop.setType(true);
        stop.setDirection("sell");
        stop.setTargetPrice(7650);
        stop.setQuantity(2);
        field(stop, R.id.price_edit_text_layout).setText("7640");
        assertEquals("10.0", field(stop, R.id.points_edit_text_layout).getText().toString());
        assertEquals("-20", field(stop, R.id.pnl_edit_text_layout).getText().toString());
        stop.setInputMode(PriceInputLayout.OrderInputMode.Points);
        field(stop, R.id.points_edit_text_layout).setText("25");
        assertEquals("7625.0", field(stop, R.id.price_edit_text_layout).getText().toString());
        assertEquals("-50", field(stop, R.id.pnl_edit_text_layout).getText().toString());
    }
}
