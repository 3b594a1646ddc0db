package com.garvatix.ifx.activity;

/**
 * The order editor opened from an order drawn on the chart: the deal ticket in edit mode, with
 * the same extras (market_info, order_bean and, for an OCO pair, main_order_id).
 */
public class OrderActivity extends DealTicketActivity {
}
