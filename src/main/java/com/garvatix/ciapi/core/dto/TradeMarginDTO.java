/*
 * Mutable holder for the margin figures of one trade: the account, market and order it belongs to,
 * its direction and quantity, the prices involved, and the margin requirement and OTE values with
 * the currency each was converted into. Every field has a plain getter and setter with no
 * validation, and unset numeric fields read as 0.
 */
package com.garvatix.ciapi.core.dto;

public class TradeMarginDTO 
{	
	/**
	 * Fields are protected rather than private, so subclasses and classes in the same package can
	 * read and write them without going through the accessors.
	 */
	protected int ClientAccountId;
	public int getClientAccountId()
	{
		return ClientAccountId;
	}
	public void setClientAccountId(int ClientAccountId)
	{
		this.ClientAccountId=ClientAccountId;
	}
	protected int DirectionId;
	public int getDirectionId()
	{
		return DirectionId;
	}
	public void setDirectionId(int DirectionId)
	{
		this.DirectionId=DirectionId;
	}
	/**
	 * Stored as float while the getter widens it to double, so the returned value carries only
	 * float precision; setting 0.1f reads back as about 0.10000000149.
	 */
	protected float MarginRequirementConverted;
	public double getMarginRequirementConverted()
	{
		return MarginRequirementConverted;
	}
	public void setMarginRequirementConverted(float MarginRequirementConverted)
	{
		this.MarginRequirementConverted=MarginRequirementConverted;
	}
	/**
	 * Converted values come with both a numeric currency id and an ISO code string; the two are
	 * set separately and nothing here checks that they agree.
	 */
	protected int MarginRequirementConvertedCurrencyId;
	public int getMarginRequirementConvertedCurrencyId()
	{
		return MarginRequirementConvertedCurrencyId;
	}
	public void setMarginRequirementConvertedCurrencyId(int MarginRequirementConvertedCurrencyId)
	{
		this.MarginRequirementConvertedCurrencyId=MarginRequirementConvertedCurrencyId;
	}
	protected String MarginRequirementConvertedCurrencyISOCode;
	public String getMarginRequirementConvertedCurrencyISOCode()
	{
		return MarginRequirementConvertedCurrencyISOCode;
	}
	public void setMarginRequirementConvertedCurrencyISOCode(String MarginRequirementConvertedCurrencyISOCode)
	{
		this.MarginRequirementConvertedCurrencyISOCode=MarginRequirementConvertedCurrencyISOCode;
	}
	protected int MarketId;
	public int getMarketId()
	{
		return MarketId;
	}
	public void setMarketId(int MarketId)
	{
		this.MarketId=MarketId;
	}
	protected int MarketTypeId;
	public int getMarketTypeId()
	{
		return MarketTypeId;
	}
	public void setMarketTypeId(int MarketTypeId)
	{
		this.MarketTypeId=MarketTypeId;
	}
	protected float Multiplier;
	public float getMultiplier()
	{
		return Multiplier;
	}
	public void setMultiplier(float Multiplier)
	{
		this.Multiplier=Multiplier;
	}
	protected int OrderId;
	public int getOrderId()
	{
		return OrderId;
	}
	public void setOrderId(int OrderId)
	{
		this.OrderId=OrderId;
	}
	/**
	 * Same widening as the margin requirement: the setter takes a float and the getter returns it
	 * as a double.
	 */
	protected float OTEConverted;
	public double getOTEConverted()
	{
		return OTEConverted;
	}
	public void setOTEConverted(float OTEConverted)
	{
		this.OTEConverted=OTEConverted;
	}
	protected int OTEConvertedCurrencyId;
	public int getOTEConvertedCurrencyId()
	{
		return OTEConvertedCurrencyId;
	}
	public void setOTEConvertedCurrencyId(int OTEConvertedCurrencyId)
	{
		this.OTEConvertedCurrencyId=OTEConvertedCurrencyId;
	}
	protected String OTEConvertedCurrencyISOCode;
	public String getOTEConvertedCurrencyISOCode()
	{
		return OTEConvertedCurrencyISOCode;
	}
	public void setOTEConvertedCurrencyISOCode(String OTEConvertedCurrencyISOCode)
	{
		this.OTEConvertedCurrencyISOCode=OTEConvertedCurrencyISOCode;
	}
	protected float PriceCalculatedAt;
	public float getPriceCalculatedAt()
	{
		return PriceCalculatedAt;
	}
	public void setPriceCalculatedAt(float PriceCalculatedAt)
	{
		this.PriceCalculatedAt=PriceCalculatedAt;
	}
	protected float PriceTakenAt;
	public float getPriceTakenAt()
	{
		return PriceTakenAt;
	}
	public void setPriceTakenAt(float PriceTakenAt)
	{
		this.PriceTakenAt=PriceTakenAt;
	}
	/**
	 * Held as a float, so fractional quantities can be stored; there is no sign or range check.
	 */
	protected float Quantity;
	public float getQuantity()
	{
		return Quantity;
	}
	public void setQuantity(float Quantity)
	{
		this.Quantity=Quantity;
	}
}
