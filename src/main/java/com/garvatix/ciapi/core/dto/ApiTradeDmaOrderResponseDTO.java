/*
 * Reports the result of cancelling an order: a success flag, the reject reason text and the
 * execution report of the cancelled order, each behind a plain getter and setter.
 */
package com.garvatix.ciapi.core.dto;

public class ApiTradeDmaOrderResponseDTO {
    /**
     * Defaults to false when unset, and the text and report fields stay null unless they are set.
     */
    private boolean CancelSuccess;
    private String CancelRejectReasonText;
    private ApiTradeDmaExecutionReportDTO CancelledExecutionReport;

    public boolean isCancelSuccess() {
        return CancelSuccess;
    }

    public void setCancelSuccess(boolean cancelSuccess) {
        CancelSuccess = cancelSuccess;
    }

    public String getCancelRejectReasonText() {
        return CancelRejectReasonText;
    }

    public void setCancelRejectReasonText(String cancelRejectReasonText) {
        CancelRejectReasonText = cancelRejectReasonText;
    }

    public ApiTradeDmaExecutionReportDTO getCancelledExecutionReport() {
        return CancelledExecutionReport;
    }

    public void setCancelledExecutionReport(ApiTradeDmaExecutionReportDTO cancelledExecutionReport) {
        CancelledExecutionReport = cancelledExecutionReport;
    }
}
