/*
 * Serializable request wrapper holding the single client preference key to be saved, stored and
 * returned by reference without checks.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class SaveClientPreferenceRequestDTO implements Serializable 
{
	private ClientPreferenceKeyDTO ClientPreference;	
	public ClientPreferenceKeyDTO getClientPreference()
	{
		return ClientPreference;
	}
	public void setClientPreference(ClientPreferenceKeyDTO ClientPreference)
	{
		this.ClientPreference=ClientPreference;
	}
}
