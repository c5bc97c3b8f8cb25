/*
 * Reads the name, store URL and icon URL of a campaign's advertised app from JSON; an AppIcon,
 * keyed by the campaign id, exists only when the icon URL is not null.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

/**
 * The app a campaign advertises, read from the campaign's "app_info".
 */
public class AppInfo {

    private final String name;
    private final String storeURL;
    private final AppIcon icon;

    public AppInfo(long campaignId, JSONWrapper json) {
        name = json.getString("name");
        storeURL = json.getString("store_url");
        String iconURL = json.getString("icon");
        icon = iconURL == null ? null : new AppIcon(campaignId, iconURL);
    }

    public String getName() {
        return name;
    }

    public String getStoreURL() {
        return storeURL;
    }

    public AppIcon getIcon() {
        return icon;
    }
}
