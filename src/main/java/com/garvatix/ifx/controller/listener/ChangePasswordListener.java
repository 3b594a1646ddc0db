/*
 * Reports the result of a password change, through the exception on failure or the server's
 * response DTO on success.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;

public interface ChangePasswordListener extends BaseListener {

	public void onFailureChangePassword(ApiException e);

	public void onSuccessfulChangePassword(ApiChangePasswordResponseDTO response);

}
