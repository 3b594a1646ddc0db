/*
 * Holds the settings of one price alert as a Serializable, Cloneable bean. getExpiryAsString turns
 * the numeric Expiry into a short code, clone makes a field-by-field copy, and equals compares
 * every field, so a clone equals its source until one of them is changed.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class AlertDTO implements Serializable, Cloneable {

	private int AlertId;
	private int MarketId;
	private int Criterion;
	private int Direction;
	private double FillRate;
	/**
	 * Numeric expiry kind; only 1, 2 and 3 have a text form in getExpiryAsString.
	 */
	private int Expiry;
	private String EmailAddress;
	private Date ExpiryDate;
	private Date CreateDate;
	private String Comment;
	private int NotificationMethod;

	public int getAlertId() {
		return AlertId;
	}

	public void setAlertId(int alertId) {
		AlertId = alertId;
	}

	public int getMarketId() {
		return MarketId;
	}

	public void setMarketId(int marketId) {
		MarketId = marketId;
	}

	public int getCriterion() {
		return Criterion;
	}

	public void setCriterion(int criterion) {
		Criterion = criterion;
	}

	public int getDirection() {
		return Direction;
	}

	public void setDirection(int direction) {
		Direction = direction;
	}

	public double getFillRate() {
		return FillRate;
	}

	public void setFillRate(double fillRate) {
		FillRate = fillRate;
	}

	public String getEmailAddress() {
		return EmailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		EmailAddress = emailAddress;
	}

	public int getExpiry() {
		return Expiry;
	}

	/**
	 * Maps Expiry 1, 2 and 3 to "GTC", "GTD" and "GFD"; every other value, including the default
	 * 0, falls through the switch to "". For example, Expiry 3 gives "GFD" and Expiry 4 gives "".
	 */
	public String getExpiryAsString() {
		switch (Expiry) {
		case 1:
			return "GTC";

		case 2:
			return "GTD";

		case 3:
			return "GFD";
		}
		return "";
	}

	public void setExpiry(int expiry) {
		Expiry = expiry;
	}

	public Date getExpiryDate() {
		return ExpiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		ExpiryDate = expiryDate;
	}

	public Date getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(Date createDate) {
		CreateDate = createDate;
	}

	public String getComment() {
		return Comment;
	}

	public void setComment(String comment) {
		Comment = comment;
	}

	public int getNotificationMethod() {
		return NotificationMethod;
	}

	public void setNotificationMethod(int notificationMethod) {
		NotificationMethod = notificationMethod;
	}

	/**
	 * Object.clone copies each field shallowly, so the copy shares the same ExpiryDate and
	 * CreateDate objects, and mutating a Date through one alert changes the other. Because the
	 * class implements Cloneable, super.clone does not throw here.
	 */
	@Override
	public AlertDTO clone() throws CloneNotSupportedException {
		return (AlertDTO) super.clone();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// instanceof is false for null, so equals(null) returns false without any field access.
		if (o instanceof AlertDTO) {
			// FillRate is compared with ==, so 0.0 and -0.0 count as equal while a NaN rate never
			// equals another alert's NaN rate; only the identity check above makes such an alert
			// equal to itself.
			AlertDTO aldto = (AlertDTO) o;
			// Compares every field. EmailAddress, ExpiryDate, CreateDate and Comment are compared
			// with Objects.equals, so two null values count as equal.
			return (AlertId == aldto.getAlertId() && MarketId == aldto.getMarketId()
					&& Criterion == aldto.getCriterion() && Direction == aldto.getDirection()
					&& FillRate == aldto.getFillRate() && Expiry == aldto.getExpiry()
					&& Objects.equals(EmailAddress, aldto.getEmailAddress())
					&& Objects.equals(ExpiryDate, aldto.getExpiryDate())
					&& Objects.equals(CreateDate, aldto.getCreateDate())
					&& Objects.equals(Comment, aldto.getComment())
					&& NotificationMethod == aldto.getNotificationMethod());
		}

		return false;
	}
}
