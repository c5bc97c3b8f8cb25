package com.belriza.sdk.ad;

/**
 * What the ad listeners are told of a campaign: its server id.
 */
public class CampaignBasicInfo {

    /**
     * The server's id, or 0 when the answer had none.
     */
    protected final long campaignId;

    public CampaignBasicInfo(long campaignId) {
        this.campaignId = campaignId;
    }

    public long getCampaignId() {
        return campaignId;
    }
}
