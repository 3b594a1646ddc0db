/*
 * Holds the state of one order and builds it from a streamed update. fromUpdateInfo reads named
 * fields from an UpdateInfo, converts each text value with the wrapper parsers and stores it
 * through the matching setter. The rest of the class is plain getters and setters on mutable
 * fields, with no synchronization.
 */
package com.garvatix.ciapi.core.dto;

import com.soldanor.ls_client.UpdateInfo;

public class OrderDTO {

	  private int OrderId;
	  private int MarketId;
	  private int ClientAccountId;
	  private int TradingAccountId;
	  private int CurrencyId;
	  private String CurrencyISO;
	  /**
	   * Direction is parsed as an int and passes through unchecked, so any integer text is
	   * accepted.
	   */
	  private int Direction;
	  private boolean AutoRollover;
	  private double ExecutionPrice;
	  /**
	   * LastChangedTime and OriginalLastChangedDateTime keep the update's raw text; nothing here
	   * parses them into dates.
	   */
	  private String LastChangedTime;
	  private double OpenPrice;
	  private String OriginalLastChangedDateTime;
	  /**
	   * Quantities are doubles, so fractional sizes such as 0.5 parse and store without rounding.
	   */
	  private double OriginalQuantity;
	  private int PositionMethodId;
	  private double Quantity;
	  private String Type;
	  private double price;
	  private String Status;
	  private int ReasonId;

    /**
     * Parses fields in turn, so the first value that is not valid text for its type stops the
     * build. Integer.valueOf throws NumberFormatException on null or on non-integer text such as
     * "12.5", and Double.valueOf throws NullPointerException on null. No partially filled order
     * escapes, because the exception leaves before the return.
     */
    public static OrderDTO fromUpdateInfo(UpdateInfo updateInfo){
		    OrderDTO order = new OrderDTO();
		    order.setOrderId(Integer.valueOf(updateInfo.getNewValue("OrderId")));
		    order.setClientAccountId(Integer.valueOf(updateInfo.getNewValue("ClientAccountId")));
		    order.setTradingAccountId(Integer.valueOf(updateInfo.getNewValue("TradingAccountId")));
		    // The update's Currency field lands in CurrencyISO, while CurrencyId comes from the
		    // separate CurrencyId field.
		    order.setCurrencyISO(updateInfo.getNewValue("Currency"));
		    order.setCurrencyId(Integer.valueOf(updateInfo.getNewValue("CurrencyId")));
		    order.setDirection(Integer.valueOf(updateInfo.getNewValue("Direction")));
		    // Boolean.valueOf never throws: only "true" in any letter case gives true, and null or
		    // any other text, such as "1", gives false.
		    order.setAutoRollover(Boolean.valueOf(updateInfo.getNewValue("AutoRollover")));
		    order.setLastChangedTime(updateInfo.getNewValue("LastChangedTime"));
		    order.setMarketId(Integer.valueOf(updateInfo.getNewValue("MarketId")));
		    order.setOpenPrice(Double.valueOf(updateInfo.getNewValue("OpenPrice")));
		    order.setOriginalLastChangedDateTime(updateInfo.getNewValue("OriginalLastChangedDateTime"));
		    order.setOriginalQuantity(Double.valueOf(updateInfo.getNewValue("OriginalQuantity")));
		    // The update field Price feeds the lowercase price field. ExecutionPrice and
		    // PositionMethodId are not read here and keep their default 0 unless set later.
		    order.setPrice(Double.valueOf(updateInfo.getNewValue("Price")));
		    order.setQuantity(Double.valueOf(updateInfo.getNewValue("Quantity")));
		    order.setType(updateInfo.getNewValue("Type"));
		    order.setStatus(updateInfo.getNewValue("Status"));
            // ReasonId must be present and an integer like the other int fields, or the whole
            // build throws.
            order.setReasonId(Integer.valueOf(updateInfo.getNewValue("ReasonId")));
		
		return order;
	}	

	
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public int getOrderId() {
		return OrderId;
	}
	public void setOrderId(int orderId) {
		OrderId = orderId;
	}

	public int getMarketId() {
		return MarketId;
	}
	public void setMarketId(int marketId) {
		MarketId = marketId;
	}
	public int getClientAccountId() {
		return ClientAccountId;
	}
	public void setClientAccountId(int clientAccountId) {
		ClientAccountId = clientAccountId;
	}
	public int getTradingAccountId() {
		return TradingAccountId;
	}
	public void setTradingAccountId(int tradingAccountId) {
		TradingAccountId = tradingAccountId;
	}
	public int getCurrencyId() {
		return CurrencyId;
	}
	public void setCurrencyId(int currencyId) {
		CurrencyId = currencyId;
	}
	public String getCurrencyISO() {
		return CurrencyISO;
	}
	public void setCurrencyISO(String currencyISO) {
		CurrencyISO = currencyISO;
	}
	public int getDirection() {
		return Direction;
	}
	public void setDirection(int direction) {
		Direction = direction;
	}
	public boolean getAutoRollover() {
		return AutoRollover;
	}
	public void setAutoRollover(boolean autoRollover) {
		AutoRollover = autoRollover;
	}
	public double getExecutionPrice() {
		return ExecutionPrice;
	}
	public void setExecutionPrice(double executionPrice) {
		ExecutionPrice = executionPrice;
	}
	public String getLastChangedTime() {
		return LastChangedTime;
	}
	public void setLastChangedTime(String lastChangedTime) {
		LastChangedTime = lastChangedTime;
	}
	public double getOpenPrice() {
		return OpenPrice;
	}
	public void setOpenPrice(double openPrice) {
		OpenPrice = openPrice;
	}
	public String getOriginalLastChangedDateTime() {
		return OriginalLastChangedDateTime;
	}
	public void setOriginalLastChangedDateTime(String originalLastChangedDateTime) {
		OriginalLastChangedDateTime = originalLastChangedDateTime;
	}
	public double getOriginalQuantity() {
		return OriginalQuantity;
	}
	public void setOriginalQuantity(double originalQuantity) {
		OriginalQuantity = originalQuantity;
	}
	public int getPositionMethodId() {
		return PositionMethodId;
	}
	public void setPositionMethodId(int positionMethodId) {
		PositionMethodId = positionMethodId;
	}
	public double getQuantity() {
		return Quantity;
	}
	public void setQuantity(double quantity) {
		Quantity = quantity;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}
	public String getStatus() {
		return Status;
	}
	public void setStatus(String status) {
		Status = status;
	}
    public int getReasonId() {
        return ReasonId;
    }

    public void setReasonId(int reasonId) {
        ReasonId = reasonId;
    }
}
