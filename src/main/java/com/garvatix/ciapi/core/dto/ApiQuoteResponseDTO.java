/*
 * Holds a quote's id with its status and status-reason codes as plain ints, each read and written
 * through a getter and setter, with no checks on their values.
 */
package com.garvatix.ciapi.core.dto;

public class ApiQuoteResponseDTO {
    private int QuoteId;
    private int Status;
    private int StatusReason;

    public int getQuoteId() {
        return QuoteId;
    }

    public void setQuoteId(int quoteId) {
        QuoteId = quoteId;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public int getStatusReason() {
        return StatusReason;
    }

    public void setStatusReason(int statusReason) {
        StatusReason = statusReason;
    }
}
