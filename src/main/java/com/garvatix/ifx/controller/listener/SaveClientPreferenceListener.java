/*
 * Reports the server response after saving a client preference, together with the name of the
 * preference concerned.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;

public interface SaveClientPreferenceListener extends BaseListener {

	public void updateClientPreference(String mClientPreferenceName, UpdateDeleteClientPreferenceResponseDTO updatedClientPreferenceResponse);
}
