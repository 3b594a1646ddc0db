/*
 * Holds one banner's id, text, name, link, mobile link and order value as plain fields with
 * getters and setters; nothing is validated or derived.
 */
package com.garvatix.ciapi.core.dto;

public class ApiBannerDTO {
	private int Id;
	private String Text;
	private String Name;
	private String Link;
	/**
	 * Link for mobile clients.
	 */
	private String MobileLink;
	public int getId() {
		return Id;
	}

	public void setId(int id) {
		this.Id = id;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		this.Text = text;
	}

	public String getName() {
		return Name;
	}

	/**
	 * The parameter is named info, but the value is stored in Name and returned by getName.
	 */
	public void setName(String info) {
		this.Name = info;
	}

	public String getLink() {
		return Link;
	}

	public void setLink(String link) {
		this.Link = link;
	}

	public String getMobileLink() {
		return MobileLink;
	}

	public void setMobileLink(String mobileLink) {
		this.MobileLink = mobileLink;
	}

	/**
	 * Declared after the accessors but is an ordinary field; it stays 0 until setOrder runs, and
	 * this class does no sorting by it.
	 */
	private int Order;

	public int getOrder() {
		return Order;
	}

	public void setOrder(int order) {
		this.Order = order;
	}
}
