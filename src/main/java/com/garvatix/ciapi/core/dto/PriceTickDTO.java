/*
 * Pairs one tick's price with its timestamp, which stays as unparsed text rather than a date.
 */
package com.garvatix.ciapi.core.dto;

public class PriceTickDTO {
	
	private String TickDate;
	private double Price;
	public String getTickDate() {
		return TickDate;
	}
	public void setTickDate(String tickDate) {
		this.TickDate = tickDate;
	}
	public double getPrice() {
		return Price;
	}
	public void setPrice(double price) {
		this.Price = price;
	}	
}
