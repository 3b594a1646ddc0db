/*
 * Mutable holder for a client account's two regulatory flags and its creation date, each set and
 * read through an unchecked getter and setter.
 */
package com.garvatix.ciapi.core.dto;

import java.util.Calendar;

public class RegulatoryDTO 
{
	private boolean IsMiFIDRegulator;	
	public boolean isMiFIDRegulator()
	{
		return IsMiFIDRegulator;
	}
	public void setMiFIDRegulator(boolean IsMiFIDRegulator)
	{
		this.IsMiFIDRegulator=IsMiFIDRegulator;
	}
	private boolean IsPiisProvided;	
	public boolean isPiisProvided()
	{
		return IsPiisProvided;
	}
	public void setPiisProvided(boolean IsPiisProvided)
	{
		this.IsPiisProvided=IsPiisProvided;
	}
	/**
	 * The same Calendar object is kept and handed back, so changing it elsewhere after setting
	 * also changes the value seen here.
	 */
	private Calendar ClientAccountCreationDate;	
	public Calendar getClientAccountCreationDate()
	{
		return ClientAccountCreationDate;
	}
	public void setClientAccountCreationDate(Calendar ClientAccountCreationDate)
	{
		this.ClientAccountCreationDate=ClientAccountCreationDate;
	}
}
