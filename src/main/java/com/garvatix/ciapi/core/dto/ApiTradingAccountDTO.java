package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * A trading account of a client account (type "CFD" or "Spread Betting", status "Open" when usable).
 */
public class ApiTradingAccountDTO implements Serializable {

    private int TradingAccountId;
    private String TradingAccountCode;
    private String TradingAccountStatus;
    private String TradingAccountType;

    public int getTradingAccountId() {
        return TradingAccountId;
    }

    public String getTradingAccountCode() {
        return TradingAccountCode;
    }

    public String getTradingAccountStatus() {
        return TradingAccountStatus;
    }

    public String getTradingAccountType() {
        return TradingAccountType;
    }
}
