/*
 * Extends the client account margin data with a trading account id, which is 0 until the setter is
 * called.
 */
package com.garvatix.ifx.bean;

import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;

public class TradeAccountMarginDTO extends ClientAccountMarginDTO
{
    private int TradingAccountId;

    public void setTradingAccountId(int tradingAccountId)
    {
        this.TradingAccountId = tradingAccountId;
    }

    public int getTradingAccountId()
    {
        return TradingAccountId;
    }
}
