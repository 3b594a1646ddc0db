/*
 * Converts direct-market-access orders into the app's stop/limit order DTO and builds time-stamped
 * client order ids for cancel requests.
 */
package com.garvatix.ifx.util;

import android.text.format.DateFormat;

import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;

import java.util.Calendar;

public class DmaUtils {

	/**
	 * creates a dto object from dma order dto
	 * @param dmaOrderDTO
	 * @return stoplimit orderdto
	 */
    public static ApiStopLimitOrderDTO mapToStopLimitOrder(ApiDmaOrderDTO dmaOrderDTO ){
        ApiStopLimitOrderDTO dto = new ApiStopLimitOrderDTO();
        dto.setDmaOrder(true);
        dto.setDmaOrderId(dmaOrderDTO.getClientOrderId());
        // parseInt throws NumberFormatException when the order id, or the order type below, is not
        // a plain integer string.
        dto.setOrderId(Integer.parseInt(dmaOrderDTO.getOrderId()));
        dto.setMarketId(dmaOrderDTO.getMarketId());

        // Side code "1" maps to buy; any other non-null code maps to sell.
        if(dmaOrderDTO.getBuySell().equals("1")){
            dto.setDirection("buy");
        }else{
            dto.setDirection("sell");
        }
        dto.setQuantity(dmaOrderDTO.getOrderQty());
        // The price wins when present; the stop price is used only when price is null.
        if(dmaOrderDTO.getPrice()!=null){
            dto.setTriggerPrice(dmaOrderDTO.getPrice());
        }else{
            dto.setTriggerPrice(dmaOrderDTO.getStopPrice());
        }

        dto.setTradingAccountId(dmaOrderDTO.getTradingAccountId());
        dto.setTypeId(Integer.parseInt(dmaOrderDTO.getOrderType()));

        // Only status "0" sets statusId 2; every other status leaves the DTO's own default.
        if(dmaOrderDTO.getOrderStatus().equals("0")){
            dto.setStatusId(2);
        }
        return dto;
    }

	/**
	 * creates a client order id from the current time
	 * @return orderid
	 */
	public static String getCancelClientOrderId(){
        // Twelve timestamp digits plus the millisecond zero-padded to three digits give a
        // fixed-length id, so millisecond 7 ends the id in 007; two calls within the same
        // millisecond produce the same id.
        Calendar cal = Calendar.getInstance();
        return "android." + DateFormat.format("yyMMddHHmmss",
                cal.getTime()).toString()
                + String.format("%03d", cal.get(Calendar.MILLISECOND));
    }
}
