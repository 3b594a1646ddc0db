package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Snapshot of one market's price. Serializable, so any field added here must also be serializable.
 */
public class PriceDTO implements Serializable {
	/**
	 * Instance constant supplying the -1 starting value used in the constructor.
	 */
	private final int DEFAULT_VALUE = -1;
	
	private int MarketId = -1;
    private Date TickDate;
    private double Bid = -1.0;
    private double Offer = -1.0;
    private double Price;
    private double High;
    private double Low;
    private double Change;
    private int Direction;
    /**
     * Boxed so that null can be told apart from an actual 0.
     */
    private Double Delta;
    private Double ImpliedVolatility;
    private String AuditId;
	
	/**
	 * MarketId, Bid, Offer and Price start at -1 rather than 0. High, Low and Change stay 0, and
	 * Delta and ImpliedVolatility stay null.
	 */
	public PriceDTO() {
		super();
		Bid = DEFAULT_VALUE*1.0;
		Offer = DEFAULT_VALUE*1.0;
		MarketId = DEFAULT_VALUE;
		Bid = DEFAULT_VALUE*1.0;
		Offer = DEFAULT_VALUE*1.0;
		Price = DEFAULT_VALUE*1.0;
	}
	
	/**
	 * Copies every field from p, which must not be null. TickDate is copied by reference, so both
	 * objects share one Date instance, and changing it through either affects both.
	 */
	public PriceDTO(PriceDTO p){
		// setup the simple attributes
		this.MarketId = p.MarketId;
		this.TickDate = p.TickDate;
		this.Bid = p.Bid;
		this.Offer = p.Offer;
		this.Price = p.Price;
		this.High = p.High;
		this.Low = p.Low;
		this.Change = p.Change;
		this.Direction = p.Direction;
		this.Delta = p.Delta;
		this.ImpliedVolatility = p.ImpliedVolatility;
		this.AuditId = p.AuditId;
	}
	
	// =======================================================
	// 				GETTERS/SETTERS
	// =======================================================

	/**
	 * @return the marketId
	 */
	public int getMarketId() {
		return MarketId;
	}

	/**
	 * @param marketId the marketId to set
	 */
	public void setMarketId(int marketId) {
		this.MarketId = marketId;
	}

	/**
	 * @return the tickDate
	 */
	public Date getTickDate() {
		return TickDate;
	}

	/**
	 * @param tickDate the tickDate to set
	 */
	public void setTickDate(Date tickDate) {
		this.TickDate = tickDate;
	}

	/**
	 * @return the bid
	 */
	public double getBid() {
		return Bid;
	}

	/**
	 * @param bid the bid to set
	 */
	public void setBid(double bid) {
		this.Bid = bid;
	}

	/**
	 * @return the offer
	 */
	public double getOffer() {
		return Offer;
	}

	/**
	 * @param offer the offer to set
	 */
	public void setOffer(double offer) {
		this.Offer = offer;
	}

	/**
	 * @return the price
	 */
	public double getPrice() {
		return Price;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(double price) {
		this.Price = price;
	}

	/**
	 * @return the high
	 */
	public double getHigh() {
		return High;
	}

	/**
	 * @param high the high to set
	 */
	public void setHigh(double high) {
		this.High = high;
	}

	/**
	 * @return the low
	 */
	public double getLow() {
		return Low;
	}

	/**
	 * @param low the low to set
	 */
	public void setLow(double low) {
		this.Low = low;
	}

	/**
	 * @return the change
	 */
	public double getChange() {
		return Change;
	}

	/**
	 * @param change the change to set
	 */
	public void setChange(double change) {
		this.Change = change;
	}

	/**
	 * @return the direction
	 */
	public int getDirection() {
		return Direction;
	}

	/**
	 * @param direction the direction to set
	 */
	public void setDirection(int direction) {
		this.Direction = direction;
	}

	/**
	 * @return the delta
	 */
	public Double getDelta() {
		return Delta;
	}

	/**
	 * @param delta the delta to set
	 */
	public void setDelta(Double delta) {
		this.Delta = delta;
	}

	/**
	 * @return the impliedVolatility
	 */
	public Double getImpliedVolatility() {
		return ImpliedVolatility;
	}

	/**
	 * @param impliedVolatility the impliedVolatility to set
	 */
	public void setImpliedVolatility(Double impliedVolatility) {
		this.ImpliedVolatility = impliedVolatility;
	}

	/**
	 * @return the auditId
	 */
	public String getAuditId() {
		return AuditId;
	}

	/**
	 * @param auditId the auditId to set
	 */
	public void setAuditId(String auditId) {
		this.AuditId = auditId;
	}	
}
