/*
 * Holds one offer entry as parsed from the response: its icon or banner URL, name, banner
 * checksum, package, raw download count and postback URL. It is a plain mutable holder; OfferWall
 * fills it through the no-argument constructor and the setters, and reads it when binding views
 * and sending postbacks.
 */
package com.caldaza.ads;

class OfferWallModel {
    private String appIcon;
    private String name;
    private String checkSum;
    private String packageName;
    private String downloaded;
    /**
     * OfferWall does not set this flag when parsing; it holds the featured entry in a separate
     * field.
     */
    private boolean isFeatured;
    private String postBackUrl;

    public OfferWallModel(String appIcon, String name, String checkSum, String packageName, String downloaded, boolean isFeatured, String postBackUrl) {
        this.appIcon = appIcon;
        this.name = name;
        this.checkSum = checkSum;
        this.packageName = packageName;
        this.downloaded = downloaded;
        this.isFeatured = isFeatured;
        this.postBackUrl = postBackUrl;
    }

    public OfferWallModel() {
    }

    /**
     * Leaves checkSum null. Note the argument order differs from the seven-argument constructor:
     * downloaded comes before packageName here.
     */
    public OfferWallModel(String appIcon, String name, String downloaded, String packageName, boolean isFeatured, String postBackUrl) {
        this.appIcon = appIcon;
        this.name = name;
        this.downloaded = downloaded;
        this.packageName = packageName;
        this.isFeatured = isFeatured;
        this.postBackUrl = postBackUrl;
    }

    /**
     * For the featured entry this holds the banner URL from banner_url, not an icon.
     */
    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the raw string from the response. Formatting for display happens in
     * Utils.formatNumber.
     */
    public String getNumberDownloaded() {
        return downloaded;
    }

    public void setNumberDownloaded(String numberDownloaded) {
        this.downloaded = numberDownloaded;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public void setIsFeatured(boolean isFeatured) {
        this.isFeatured = isFeatured;
    }

    public String getPostBackUrl() {
        return postBackUrl;
    }

    public void setPostBackUrl(String postBack) {
        this.postBackUrl = postBack;
    }

    /**
     * Only the featured entry gets a checksum. It is compared against the MD5 of the downloaded
     * banner bytes.
     */
    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
}
