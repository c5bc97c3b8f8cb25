package com.belriza.api.model;

/**
 * The icon of a campaign's app, cached under a key made from the campaign id.
 */
public class AppIcon {

    private final String url;
    private final String assetKey;

    public AppIcon(long campaignId, String url) {
        this.url = url;
        // Campaign 42 gives the key icon_42, so each campaign's icon has one cache entry.
        this.assetKey = "icon_" + campaignId;
    }

    public String getURL() {
        return url;
    }

    public String getAssetKey() {
        return assetKey;
    }
}
