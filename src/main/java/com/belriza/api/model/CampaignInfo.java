/*
 * Builds a campaign from the server's JSON. The id goes to CampaignBasicInfo, and the preroll
 * settings and duration are read directly. Each entry of "creatives" becomes a Creative and
 * "app_info" becomes an AppInfo, both keyed by the campaign id. isValid decides whether the
 * campaign can run, and getCreativeByOrientation picks the image for the screen's orientation.
 * Equality and hashing use only the id.
 */
package com.belriza.api.model;

import com.belriza.sdk.Config;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * A campaign as the Voxel server describes it. Two campaigns are equal when their ids are.
 */
public class CampaignInfo extends CampaignBasicInfo {

    public enum PrerollType {
        /** The campaign goes straight to the session. */
        NONE,
        /** A static image is shown first, and a click on it starts the session. */
        STATIC
    }

    private final PrerollType prerollType;
    private final int prerollCloseDelay;
    private final int duration;
    private final List<Creative> creatives = new ArrayList<Creative>();
    private final AppInfo appInfo;

    public CampaignInfo(JSONWrapper json) {
        super(json.getLong("campaign_id", 0));
        // Only "static", in any letter case, gives STATIC; any other value, or none, gives NONE.
        prerollType = "static".equalsIgnoreCase(json.getString("preroll_type")) ? PrerollType.STATIC : PrerollType.NONE;
        prerollCloseDelay = json.getInt("preroll_close_delay", 0);
        duration = json.getInt("duration", 0);

        JSONArray creativeArray = json.getJSONArray("creatives");
        // A null creatives array leaves the list empty. Entries keep the server's order, which
        // decides which creative getCreativeByOrientation returns when two share an orientation.
        for (int i = 0; creativeArray != null && i < creativeArray.length(); i++) {
            creatives.add(new Creative(campaignId, new JSONWrapper(creativeArray.optJSONObject(i))));
        }
        JSONWrapper appJSON = json.getObject("app_info");
        appInfo = appJSON == null ? null : new AppInfo(campaignId, appJSON);
    }

    public PrerollType getPrerollType() {
        return prerollType;
    }

    /** Seconds before the preroll's close button shows. */
    public int getPrerollCloseDelay() {
        return prerollCloseDelay;
    }

    /** Seconds the session runs. */
    public int getDuration() {
        return duration;
    }

    public List<Creative> getCreatives() {
        return creatives;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Example: id 42 with a STATIC preroll and no creatives is invalid, while the same campaign
     * with NONE is valid, because only a static preroll needs an image. An id of 0 or below is
     * always invalid.
     */
    public boolean isValid() {
        return campaignId > 0 && (prerollType != PrerollType.STATIC || !creatives.isEmpty());
    }

    /**
     * Returns the first creative with that orientation in list order, or null when none has it.
     */
    public Creative getCreativeByOrientation(Config.Orientation orientation) {
        for (Creative creative : creatives) {
            if (creative.orientation == orientation) {
                return creative;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CampaignInfo && ((CampaignInfo) other).campaignId == campaignId;
    }

    @Override
    public int hashCode() {
        // Matches equals: campaigns with the same id get the same hash.
        return Long.valueOf(campaignId).hashCode();
    }

    /**
     * An image of the campaign for one orientation.
     */
    public static class Creative {

        private final String imageURL;
        private final Config.Orientation orientation;
        private final boolean forStaticPreroll;
        private final String assetKey;

        public Creative(long campaignId, JSONWrapper json) {
            imageURL = json.getString("image_url");
            // Only "landscape", in any letter case, gives LANDSCAPE; anything else, or no value,
            // gives PORTRAIT.
            orientation = "landscape".equalsIgnoreCase(json.getString("orientation"))
                    ? Config.Orientation.LANDSCAPE : Config.Orientation.PORTRAIT;
            forStaticPreroll = json.getBoolean("static_preroll", false);
            // Example: campaign 42 in landscape gives "creative_42_landscape". Locale.ENGLISH
            // keeps the key the same under any default locale.
            assetKey = "creative_" + campaignId + "_" + orientation.toString().toLowerCase(Locale.ENGLISH);
        }

        public String getAssetKey() {
            return assetKey;
        }

        public String getImageURL() {
            return imageURL;
        }

        public boolean isForStaticPreroll() {
            return forStaticPreroll;
        }
    }
}
