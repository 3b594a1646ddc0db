package com.garvatix.ifx.activity.helper;

import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;

/**
 * Supplies both the headlines request and the header text shown with it.
 */
public interface INewsHelper {
	/**
	 * returns the news headlines request
	 */
	public ListNewsHeadlinesRequestDTO getNewsRequest();

	/**
	 * returns news header
	 */
	public String getNewsHeader();

}
