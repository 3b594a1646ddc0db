/*
 * Wraps an array of ApiBannerDTO, which stays null until setBanners is called.
 */
package com.garvatix.ciapi.core.dto;

public class BannersResponseDTO {

    private ApiBannerDTO[] Banners;

    public ApiBannerDTO[] getBanners() {
        return Banners;
    }

    public void setBanners(ApiBannerDTO[] banners) {
        Banners = banners;
    }
}
