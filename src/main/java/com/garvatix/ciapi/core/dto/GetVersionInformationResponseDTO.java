package com.garvatix.ciapi.core.dto;

/**
 * There are no setters, so within Java these private fields are filled only by code that writes
 * fields directly, such as reflection; otherwise every getter returns null.
 */
public class GetVersionInformationResponseDTO {

    private String MinimumRequiredVersion;

    private String LatestVersion;

    private String UpgradeUrl;

    /**
     * Retrieves the minimum required application version.
     *
     * Access: Public
     */
    public String getMinimumRequiredVersion() {
        return MinimumRequiredVersion;
    }

    /**
     * Retrieves the most up-to-date application version.
     *
     * Access: Public
     */
    public String getLatestVersion() {
        return LatestVersion;
    }

    /**
     * Retrieves the URL from which the newest version can be acquired.
     *
     * Access: Public
     */
    public String getUpgradeUrl() {
        return UpgradeUrl;
    }
}
