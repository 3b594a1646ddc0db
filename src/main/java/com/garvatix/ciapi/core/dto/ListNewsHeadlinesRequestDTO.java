/*
 * Collects optional filters for a news headlines request: source, category, market id or name, a
 * code, two override strings, a result cap and a culture id. Every field is a boxed or reference
 * type, so any filter can be left null to mean unset. The only default is MaxResults.
 */
package com.garvatix.ciapi.core.dto;

public class ListNewsHeadlinesRequestDTO {

    private String Source;

    private String Category;

    /**
     * Integer rather than int, so an unset market id stays null instead of becoming 0.
     */
    private Integer MarketId;

    /**
     * These two override fields start with a lowercase letter, unlike the other fields, so
     * field-name-based mapping produces differently cased names for them.
     */
    private String newsUnderlayingOverrideType;

    private String newsUnderlayingOverrideCode;

    private String MarketName;

    private String RicCode;

    /**
     * Starts at 20. Passing null to setMaxResults clears it, because the setter assigns without
     * any check.
     */
    private Integer MaxResults = 20;

    /**
     * Null until set; nothing in this class chooses a default culture.
     */
    private Integer CultureId;

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String category) {
        Category = category;
    }

    public Integer getMarketId() {
        return MarketId;
    }

    public void setMarketId(Integer marketId) {
        MarketId = marketId;
    }

    public String getMarketName() {
        return MarketName;
    }

    public void setMarketName(String marketName) {
        MarketName = marketName;
    }

    public String getRicCode() {
        return RicCode;
    }

    public void setRicCode(String ricCode) {
        RicCode = ricCode;
    }

    public Integer getMaxResults() {
        return MaxResults;
    }

    public void setMaxResults(Integer maxResults) {
        MaxResults = maxResults;
    }

    public Integer getCultureId() {
        return CultureId;
    }

    public void setCultureId(Integer cultureId) {
        CultureId = cultureId;
    }

    public void setNewsUnderlayingOverrideType(String newsUnderlayingOverrideType) {
        this.newsUnderlayingOverrideType = newsUnderlayingOverrideType;
    }

    public String getNewsUnderlayingOverrideType() {
        return newsUnderlayingOverrideType;
    }

    public void setNewsUnderlayingOverrideCode(String newsUnderlayingOverrideCode) {
        this.newsUnderlayingOverrideCode = newsUnderlayingOverrideCode;
    }

    public String getNewsUnderlayingOverrideCode() {
        return newsUnderlayingOverrideCode;
    }
}
