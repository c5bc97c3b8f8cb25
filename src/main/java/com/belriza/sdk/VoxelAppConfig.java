package com.belriza.sdk;

/**
 * What a session dialog runs: the campaign, by id.
 */
public class VoxelAppConfig {

    /**
     * Stays 0 until set. The dialog looks the campaign up by this id.
     */
    private long campaignId;

    public long getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(long campaignId) {
        this.campaignId = campaignId;
    }
}
