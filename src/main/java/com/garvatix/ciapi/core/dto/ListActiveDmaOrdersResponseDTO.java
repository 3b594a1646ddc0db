/*
 * Holds an array of ApiDmaOrderDTO execution reports together with a success flag, a numeric
 * status reason and its text. The class doesn't check that these agree, so a caller reading the
 * reports should check isSuccess and the reason as well.
 */
package com.garvatix.ciapi.core.dto;

public class ListActiveDmaOrdersResponseDTO {

    private ApiDmaOrderDTO[] ExecutionReports;

    private boolean Success;

    /**
     * Left at 0 when unset; this class holds the id but doesn't map it to StatusReasonDescription.
     */
    private int StatusReasonId;

    private String StatusReasonDescription;

    public ApiDmaOrderDTO[] getExecutionReports() {
        return ExecutionReports;
    }

    public void setExecutionReports(ApiDmaOrderDTO[] executionReports) {
        ExecutionReports = executionReports;
    }

    public boolean isSuccess() {
        return Success;
    }

    public void setSuccess(boolean success) {
        Success = success;
    }

    public int getStatusReasonId() {
        return StatusReasonId;
    }

    public void setStatusReasonId(int statusReasonId) {
        StatusReasonId = statusReasonId;
    }

    public String getStatusReasonDescription() {
        return StatusReasonDescription;
    }

    public void setStatusReasonDescription(String statusReasonDescription) {
        StatusReasonDescription = statusReasonDescription;
    }
}
