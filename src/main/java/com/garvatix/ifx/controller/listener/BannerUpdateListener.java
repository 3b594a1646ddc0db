package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiBannerDTO;

import java.util.ArrayList;

/**
 * The banner list is passed as an ArrayList.
 */
public interface BannerUpdateListener extends BaseListener {

	/**
	 * Indicates that the list of banners has been updated
	 * 
	 * @param pResultingBanners
	 */
	public void updateBanners(ArrayList<ApiBannerDTO> pResultingBanners);
}
