/*
 * Reports whether a submission succeeded, together with the communication id it was given.
 */
package com.garvatix.ciapi.core.dto;

public class ClientMessageSubmitResponseDTO {

    private boolean Success;

    /**
     * Starts at -1, so -1 is read back whenever no id has been set.
     */
    private int ClientCommunicationId = -1;

    public boolean getSuccess() {
        return Success;
    }

    public void setSuccess(boolean success) {
        Success = success;
    }

    public int getClientCommunicationId() {
        return ClientCommunicationId;
    }

    public void setClientCommunicationId(int clientCommunicationId) {
        ClientCommunicationId = clientCommunicationId;
    }
}
