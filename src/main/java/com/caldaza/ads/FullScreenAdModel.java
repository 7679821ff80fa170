/*
 * Holds the fields of one popup ad response as strings; FullScreenAd fills it through setters
 * after parsing the server JSON and reads it when showing the ad and on taps.
 */
package com.caldaza.ads;

class FullScreenAdModel {
    private String bannerUrl;
    private String postBackUrl;
    private String packageName;
    /**
     * Compared, ignoring case, with the checksum computed from the downloaded image and with the
     * one stored beside the cached image.
     */
    private String checkSum;
    /**
     * Kept as text; FullScreenAd shows the ad only when this equals "1".
     */
    private String status;
    private String externalUrl;

    public FullScreenAdModel() {

    }

    /**
     * Leaves externalUrl null, so an ad built this way with no package name has no link to open.
     */
    public FullScreenAdModel(String bannerUrl, String postBackUrl, String packageName, String checkSum, String status) {
        this.bannerUrl = bannerUrl;
        this.postBackUrl = postBackUrl;
        this.packageName = packageName;
        this.checkSum = checkSum;
        this.status = status;
    }

    public void setPostBackUrl(String postBackUrl) {
        this.postBackUrl = postBackUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getPostBackUrl() {
        return postBackUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }
}
