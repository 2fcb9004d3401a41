/*
 * Holds the endpoint and brand settings that a BydVehicleService is built from. The two china
 * factories share one base URL, the China constant unless the system property bydapi.baseUrl
 * names another (e.g. a local stand-in server), and differ only in whether the brand values are
 * preset or passed in by the caller.
 */
package com.cyvovik.bydautolock.bydapi;

/**
 * Configuration for the BYD API: base URL plus target brand and brand flag.
 * Presets are provided for the China endpoint.
 */
public class BydConfig {
    private static final String CN_BASE_URL = "https://dilinksuperappserver-cn.byd.auto";
    private static final String BASE_URL_PROPERTY = "bydapi.baseUrl";
    
    private final String baseUrl;
    private final String targetBrand;
    private final String brandFlag;

    public BydConfig(String baseUrl, String targetBrand, String brandFlag) {
        this.baseUrl = baseUrl;
        this.targetBrand = targetBrand;
        this.brandFlag = brandFlag;
    }

    public static BydConfig china() {
        // Preset with fixed brand values; BydServiceHolder.getInstance falls back to this when
        // init has not installed another config.
        return new BydConfig(System.getProperty(BASE_URL_PROPERTY, CN_BASE_URL), "1", "dynasty");
    }

    public static BydConfig china(String targetBrand, String brandFlag) {
        return new BydConfig(System.getProperty(BASE_URL_PROPERTY, CN_BASE_URL), targetBrand, brandFlag);
    }

    public String getBaseUrl() { return baseUrl; }
    public String getTargetBrand() { return targetBrand; }
    public String getBrandFlag() { return brandFlag; }
}
