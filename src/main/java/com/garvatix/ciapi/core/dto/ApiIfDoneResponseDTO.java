package com.garvatix.ciapi.core.dto;

/**
 * Results for the stop and limit legs of an order; either can be null.
 */
public class ApiIfDoneResponseDTO {

    private ApiOrderResponseDTO Stop;
    private ApiOrderResponseDTO Limit;

    public ApiOrderResponseDTO getStop() {
        return Stop;
    }

    public ApiOrderResponseDTO getLimit() {
        return Limit;
    }
}
