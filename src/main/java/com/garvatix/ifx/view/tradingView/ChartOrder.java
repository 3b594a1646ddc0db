/*
 * Snapshot of one stop or limit order's chart fields, copied from the DTO when built.
 */
package com.garvatix.ifx.view.tradingView;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;

class ChartOrder {
    int orderId;
    String parentOrderId;
    double quantity;
    double triggerPrice;
    String direction;
    int typeId;

    ChartOrder(ApiStopLimitOrderDTO dto) {
        orderId = dto.getOrderId();
        // An associated order stores the literal "associated" instead of its real parent id.
        parentOrderId = dto.isAssociated() ? "associated" : dto.getParentOrderId();
        quantity = dto.getQuantity();
        triggerPrice = dto.getTriggerPrice();
        direction = dto.getDirection();
        typeId = dto.getTypeId();
    }
}
