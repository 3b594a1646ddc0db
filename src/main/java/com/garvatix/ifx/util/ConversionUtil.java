package com.garvatix.ifx.util;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;

public class ConversionUtil {

    /**
     * Convert the pnl value to the position currency or the client account currency
     *
     * @param info                   ApiMarketInformationDTO
     * @param idxConvertCurrencyCode the position currency id or the client account currency id
     * @param idxOfferCurrencyCode   the position offer currency id
     * @param pnlValue               the pnl value
     * @param pnlCurrency            the pnl currency
     * @param isPositionOffCurrId    true if the third param currency id is the position offer currency id, false if it is the position currency id
     * @return the pnl value converted by the conversion rate.
     */
    public static double applyPnLConversion(ApiMarketInformationDTO info, int idxConvertCurrencyCode,
                                            int idxOfferCurrencyCode, double pnlValue, String pnlCurrency, boolean isPositionOffCurrId) {
        // Spread markets are never converted. CFD markets skip conversion when
        // calculateStreamingData is set and FX rate conversion is disabled.
        if (noNeedCurrencyConversion(info)) {
            return pnlValue;
        }

        // Equal currency ids leave the value unchanged.
        if (idxConvertCurrencyCode != idxOfferCurrencyCode) {
            // The flag swaps the order of the two ids. The same order goes to both the rate lookup
            // and convertFX.
            if (isPositionOffCurrId) {
                pnlValue =
                        Common.convertFX(Controller.getInstance().getConversionRateInfo(idxConvertCurrencyCode, idxOfferCurrencyCode),
                                pnlValue, pnlCurrency, idxConvertCurrencyCode, idxOfferCurrencyCode);

            } else {
                pnlValue =
                        Common.convertFX(Controller.getInstance().getConversionRateInfo(idxOfferCurrencyCode, idxConvertCurrencyCode),
                                pnlValue, pnlCurrency, idxOfferCurrencyCode, idxConvertCurrencyCode);

            }

        }
        return pnlValue;
    }

    private static boolean noNeedCurrencyConversion(ApiMarketInformationDTO apiMarketInfo) {
        boolean calculateStreamingData = CommonController.calculateStreamingData;
        boolean isEnableFXRateConversion = Controller.getInstance().isEnableFXRateConversion();
        return (Common.isCFDMarket(apiMarketInfo) &&
                calculateStreamingData && !isEnableFXRateConversion) || Common.isSpreadMarket(apiMarketInfo);
    }

}
