/*
 * Holds an array of ClientMessageDTO. The accessors use the name clientMessages while the field is
 * named ClientCommunicationMessages, so bean access and field access use different names.
 */
package com.garvatix.ciapi.core.dto;

public class ClientMessagesResponseDTO {

    private ClientMessageDTO[] ClientCommunicationMessages;

    public ClientMessageDTO[] getClientMessages() {
        return ClientCommunicationMessages;
    }

    public void setClientMessages(ClientMessageDTO[] clientMessages) {
        ClientCommunicationMessages = clientMessages;
    }
}
