/*
 * Wraps a list of metric readings, which Gson writes under the key profileEntry.
 */
package com.garvatix.ciapi.core.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ApiStatisticsPerformanceRequestDTO {

    @SerializedName("profileEntry")
    private List<ApiStatisticsPerformanceDTO> kpis;

    public ApiStatisticsPerformanceRequestDTO(List<ApiStatisticsPerformanceDTO> kpis) {
        this.kpis = kpis;
    }

    /**
     * Builds a one-element list through an anonymous ArrayList subclass with an instance
     * initializer.
     */
    public ApiStatisticsPerformanceRequestDTO(ApiStatisticsPerformanceDTO kpi) {
        this.kpis = new ArrayList<ApiStatisticsPerformanceDTO>() {{ add(kpi); }};
    }
}
