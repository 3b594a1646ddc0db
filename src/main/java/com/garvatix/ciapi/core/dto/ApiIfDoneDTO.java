package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * The stop and limit orders attached to an order; either can be null.
 */
public class ApiIfDoneDTO implements Serializable {

    private ApiStopLimitOrderDTO Stop;
    private ApiStopLimitOrderDTO Limit;

    public ApiStopLimitOrderDTO getStop() {
        return Stop;
    }

    public void setStop(ApiStopLimitOrderDTO stop) {
        Stop = stop;
    }

    public ApiStopLimitOrderDTO getLimit() {
        return Limit;
    }

    public void setLimit(ApiStopLimitOrderDTO limit) {
        Limit = limit;
    }
}
