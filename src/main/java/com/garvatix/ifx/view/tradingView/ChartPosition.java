/*
 * Snapshot of one open trade's id, size, open price and direction, copied from the DTO for drawing
 * on the chart.
 */
package com.garvatix.ifx.view.tradingView;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;

class ChartPosition {
    int orderId;
    double quantity;
    double openPrice;
    String direction;

    ChartPosition(ApiTradeOrderDTO dto) {
        orderId = dto.getOrderId();
        quantity = dto.getQuantity();
        openPrice = dto.getPriceDouble();
        direction = dto.getDirection();
    }
}
