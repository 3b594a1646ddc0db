/*
 * Returned by ServiceMethods.ChangePassword; its one flag reports whether the password changed and
 * is false until set.
 */
package com.garvatix.ciapi.core.dto;

public class ApiChangePasswordResponseDTO {

	public boolean getIsPasswordChanged() {
		return IsPasswordChanged;
	}

	public void setIsPasswordChanged(boolean isPasswordChanged) {
		IsPasswordChanged = isPasswordChanged;
	}

	private boolean IsPasswordChanged;

}
