/*
 * Receives the array of news items along with the shared BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.NewsDTO;

public interface NewsListListener extends BaseListener {

	public void updateNewsList(NewsDTO[] pNewsDTOs);

}
