package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.NewsDetailDTO;

public interface NewsDetailListener extends BaseListener {

	/**
	 * Indicates that the details of the given newsId have been loaded
	 * @param newsDetail
	 * @param newsId
	 */
	public void updateNewsDetail(NewsDetailDTO newsDetail, String newsId);
}
