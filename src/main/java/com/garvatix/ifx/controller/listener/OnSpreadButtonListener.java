/*
 * Click callbacks for trade, sell and buy buttons, each given the view and list position.
 */
package com.garvatix.ifx.controller.listener;

import android.view.View;

public interface OnSpreadButtonListener {
	void onTradeClick(View v, int position);

	void onSellClick(View v, int position);

	void onBuyClick(View v, int position);
}
