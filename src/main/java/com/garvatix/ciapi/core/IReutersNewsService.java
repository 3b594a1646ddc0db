package com.garvatix.ciapi.core;

import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;

/**
 * Provides access to news-items
 */
public interface IReutersNewsService {


	/**
	 * Requests a list of most recent news items
	 * 
	 * @param maxNewsItems
	 *            The number of messages to return.
	 * @param selectedTopics
	 *            limits the subjects of the messages.
	 * @return A list of news headlines
	 */
	NewsDTO[] GetNews(int maxNewsItems, String[] selectedTopics)
			throws Exception;

	/**
	 * Requests the full text of the specified news item.
	 * 
	 * @param newsId
	 *            The unique identifier of the news story
	 * @return the full text of the specified news item
	 */
	NewsDetailDTO GetNewsDetails(String newsId) throws Exception;
}
