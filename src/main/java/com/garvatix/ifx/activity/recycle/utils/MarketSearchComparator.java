/*
 * Orders market DTOs for search results, with nulls first and non-option markets before option
 * markets. Non-option markets sort by descending weighting, then name. Option markets sort by
 * formatted name, then expiry, option type and strike price.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.support.annotation.NonNull;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.util.Common;

import java.util.Comparator;

public class MarketSearchComparator implements Comparator<ApiMarketInformationDTO> {

  @Override
  public int compare(ApiMarketInformationDTO lhs, ApiMarketInformationDTO rhs) {
    if (lhs == null && rhs == null) {
      return 0;
    }
    if (lhs == null) {
      return -1;
    }
    if (rhs == null) {
      return 1;
    }
    // A mixed pair is decided by kind alone: an option market always sorts after a non-option one.
    // Two option markets compare their formatted names ignoring case, then each later field. A
    // field decides only when both sides have it and it differs; otherwise comparison falls
    // through, ending at 0.
    if (Common.isOptionMarket(lhs) || Common.isOptionMarket(rhs)) {
      if (Common.isOptionMarket(lhs) && !Common.isOptionMarket(rhs)) {
        return 1; //升序, 下同
      } else if (!Common.isOptionMarket(lhs) && Common.isOptionMarket(rhs)) {
        return -1;
      } else {
        String lName = Common.isOptionMarket(lhs) ? Common.formatOptionMarketName(lhs.getName(), lhs) : lhs.getName();
        String rName = Common.isOptionMarket(rhs) ? Common.formatOptionMarketName(rhs.getName(), rhs) : rhs.getName();
        if (!lName.equals(rName)) {
          return lName.toUpperCase().compareTo(rName.toUpperCase());
        } else if (lhs.getExpiryUtc() != null && rhs.getExpiryUtc() != null && !lhs.getExpiryUtc().equals(rhs.getExpiryUtc())) {
          return lhs.getExpiryUtc().compareTo(rhs.getExpiryUtc());
        } else if (lhs.getOptionType() != null && rhs.getOptionType() != null && !lhs.getOptionType().equals(rhs.getOptionType())) {
          return lhs.getOptionType().compareTo(rhs.getOptionType());
        } else if (lhs.getStrikePrice() != null && rhs.getStrikePrice() != null && !lhs.getStrikePrice().equals(rhs.getStrikePrice())) {
          return lhs.getStrikePrice().compareTo(rhs.getStrikePrice());
        } else {
          return 0;
        }
      }
    } else {
      return compareTo(lhs, rhs);
    }
  }

  /**
   * A larger weighting sorts first (-1 when m1's is larger). Equal weightings fall back to name
   * order with null names first, and equal objects return 0 at once.
   */
  @SuppressWarnings("ConstantConditions")
  private int compareTo(@NonNull ApiMarketInformationDTO m1, @NonNull ApiMarketInformationDTO m2){
    //根据Weighting字段从大到小排列
    if(m1.equals(m2)){
      return 0;
    }
    if(m1.getWeighting() == m2.getWeighting()){
      if (m1.getName() == null && m2.getName() == null) {
        return 0;
      }
      if (m1.getName() == null) {
        return -1;
      }
      if (m2.getName() == null) {
        return 1;
      }
      return m1.getName().compareTo(m2.getName());
    } else if(m1.getWeighting() > m2.getWeighting()) {
      return -1;
    } else {
      return 1;
    }
  }
}
