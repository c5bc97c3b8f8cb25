package com.belriza.sdk;

import com.belriza.api.ApiClient;

/**
 * Images every campaign shares, fetched once into the asset cache at initialization.
 */
public enum StaticAsset {
    INTERSTITIAL_CLOSE_BUTTON("interstitial_close_button.png");

    private final String assetKey;

    StaticAsset(String assetKey) {
        this.assetKey = assetKey;
    }

    public String getAssetKey() {
        return assetKey;
    }

    public String getRemoteURL() {
        // The key is also the file name under assets/ on the server.
        return ApiClient.BASE_URL + "assets/" + assetKey;
    }
}
