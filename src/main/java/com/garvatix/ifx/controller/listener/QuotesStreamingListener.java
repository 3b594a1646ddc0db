package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.QuoteDTO;

public interface QuotesStreamingListener extends BaseListener {

	/**
	 * @param update
	 *            information with old values and new values
	 */
	public void quoteUpdated(QuoteDTO update);
}
