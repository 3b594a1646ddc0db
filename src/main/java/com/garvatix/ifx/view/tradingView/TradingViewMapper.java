/*
 * Static helpers that turn API order and position DTOs into the chart's snapshot objects, each
 * call returning a new list.
 */
package com.garvatix.ifx.view.tradingView;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;

import java.util.ArrayList;
import java.util.List;

public class TradingViewMapper {

    public static List<ChartOrder> mapOrders(
            final List<ApiStopLimitOrderDTO> apiOrders
    ) {
        // Double-brace initialization: each call builds an anonymous ArrayList subclass whose
        // initializer adds one ChartOrder per DTO in input order; an empty input gives an empty
        // list and a null one throws NullPointerException.
        return new ArrayList<ChartOrder>() {{
            for (ApiStopLimitOrderDTO order : apiOrders) {
                add(new ChartOrder(order));
            }
        }};
    }

    public static List<ChartPosition> mapPositions(
            final List<OpenPositionsAdapterDTO> apiPositions
    ) {
        return new ArrayList<ChartPosition>() {{
            for (OpenPositionsAdapterDTO position : apiPositions) {
                add(new ChartPosition(position));
            }
        }};
    }

    public static List<ChartPosition> mapAmalgamated(
            final OpenPositionsAdapterAmalgamatedDTO position
    ) {
        // Wraps a single position in a one-element list so it can be passed straight to
        // showPositions.
        return new ArrayList<ChartPosition>() {{
            add(new ChartPosition(position));
        }};
    }

    public static List<ChartPosition> mapPosition(
            final ApiTradeOrderDTO position
    ) {
        return new ArrayList<ChartPosition>() {{
            add(new ChartPosition(position));
        }};
    }
}
