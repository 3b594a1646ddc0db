/*
 * Serializable response carrying one package-visible success flag that reads false until set.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class UpdateDeleteClientPreferenceResponseDTO implements Serializable 
{
	boolean Successful;
	public boolean isSuccessful()
	{
		return Successful;
	}
	public void setSuccessful(boolean Successful)
	{
		this.Successful=Successful;
	}
}
