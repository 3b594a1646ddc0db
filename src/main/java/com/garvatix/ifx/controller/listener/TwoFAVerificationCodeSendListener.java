/*
 * Reports the outcome of sending a two-factor verification code: an int error code on failure, the
 * response on success.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.Api2FACodeResponseDTO;

public interface TwoFAVerificationCodeSendListener extends BaseListener {

    void on2FAVerificationCodeSendFailed(int errorCode);

    void on2FAVerificationCodeSendSuccessful(Api2FACodeResponseDTO response);
}
