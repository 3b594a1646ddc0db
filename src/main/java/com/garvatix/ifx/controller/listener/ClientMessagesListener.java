/*
 * Delivers client message arrays and the response returned after submitting a client message,
 * alongside the shared BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;

public interface ClientMessagesListener extends BaseListener {
	
	public void updateClientMessages(ClientMessageDTO[] pMessages);
	
	public void submitClientMessagesResponce(ClientMessageSubmitResponseDTO pMessages);
}
