/*
 * Serializable request object carrying the settings for saving one alert, including the market,
 * the trigger values, the expiry and how the client is notified. Every field sits behind a plain
 * getter and setter with no validation, so any range or format checks belong to the caller or the
 * receiving service.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class SaveAlertRequestDTO implements Serializable
{
	/**
	 * Numeric fields stay 0 and string fields stay null until their setters are called.
	 */
	private int AlertId;
	public int getAlertId()
	{
		return AlertId;
	}
	public void setAlertId(int AlertId)
	{
		this.AlertId=AlertId;
	}
	private int MarketId;
	public int getMarketId()
	{
		return MarketId;
	}
	public void setMarketId(int MarketId)
	{
		this.MarketId=MarketId;
	}
	private int Criterion;
	public int getCriterion()
	{
		return Criterion;
	}
	public void setCriterion(int Criterion)
	{
		this.Criterion=Criterion;
	}
	private int Direction;
	public int getDirection()
	{
		return Direction;
	}
	public void setDirection(int Direction)
	{
		this.Direction=Direction;
	}
	private double FillRate;
	public double getFillRate()
	{
		return FillRate;
	}
	public void setFillRate(double FillRate)
	{
		this.FillRate=FillRate;
	}
	private String EmailAddress;
	public String getEmailAddress()
	{
		return EmailAddress;
	}
	public void setEmailAddress(String EmailAddress)
	{
		this.EmailAddress=EmailAddress;
	}
	/**
	 * Expiry is held both as this int and as the date string below; the two are stored
	 * independently and nothing here keeps them consistent.
	 */
	private int Expiry;
	public int getExpiry()
	{
		return Expiry;
	}
	public void setExpiry(int Expiry)
	{
		this.Expiry=Expiry;
	}
	private String ExpiryDate;
	public String getExpiryDate()
	{
		return ExpiryDate;
	}
	public void setExpiryDate(String ExpiryDate)
	{
		this.ExpiryDate=ExpiryDate;
	}
	private String Comment;
	public String getComment()
	{
		return Comment;
	}
	public void setComment(String Comment)
	{
		this.Comment=Comment;
	}
	private int NotificationMethod;
	public int getNotificationMethod()
	{
		return NotificationMethod;
	}
	public void setNotificationMethod(int NotificationMethod)
	{
		this.NotificationMethod=NotificationMethod;
	}
}
