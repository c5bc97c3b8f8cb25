/*
 * Wraps a PopupAd set up as a rewarded zone and passes every setter and lifecycle call straight
 * through to it. The constructor builds an argument map with zone_type "2" and the publisher ID
 * under pub_uid, and gives that map, with the context and zone ID, to PopupAd. Each method checks
 * the wrapped ad for null first. With no ad, calls do nothing, isReady gives false and
 * rewardedAdStatus gives 0.
 */
package com.tordetec.appsponsorsdk;

import android.content.Context;

import java.util.HashMap;

public class RewardedAd {

    /**
     * Set once in the constructor and never replaced; every method below reads it.
     */
    private PopupAd mRewardedAd;

    public RewardedAd(Context context, String zoneId, String pubId) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        // zone_type is the string "2", not a number, and pub_uid takes pubId as given, even when
        // it is null.
        args.put("zone_type", "2");
        args.put("pub_uid", pubId);
        this.mRewardedAd = new PopupAd(context, zoneId, args);
    }

    public void setCity(String city) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setCity(city);
        }
    }

    public void setCountry(String country) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setCountry(country);
        }
    }

    public void setGender(String gender) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setGender(gender);
        }
    }

    public void setKeywords(String keywords) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setKeywords(keywords);
        }
    }

    public void setLatitude(String latitude) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setLatitude(latitude);
        }
    }

    public void setLongitude(String longitude) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setLongitude(longitude);
        }
    }

    public void setMetro(String metro) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setMetro(metro);
        }
    }

    public void setPlatform(String platform) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setPlatform(platform);
        }
    }

    public void setPubUserID(String pubUserID) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setPubUserID(pubUserID);
        }
    }

    public void setRegion(String region) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setRegion(region);
        }
    }

    public void setUCity(String uCity) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setUCity(uCity);
        }
    }

    public void setUCountry(String uCountry) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setUCountry(uCountry);
        }
    }

    public void setUZip(String uZip) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setUZip(uZip);
        }
    }

    /**
     * The listener is not kept here, only passed on, so this wrapper holds no reference to it.
     */
    public void setVideoAdListener(PopupAd.IVideoAdListener videoAdListener) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setVideoAdListener(videoAdListener);
        }
    }

    public void setYob(String yob) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setYob(yob);
        }
    }

    public void setZip(String zip) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setZip(zip);
        }
    }

    public void testMode(boolean testMode) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.testMode(testMode);
        }
    }

    public void setPopupAdListener(PopupAd.PopupAdListener listener) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setPopupAdListener(listener);
        }
    }

    public void load() {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.load();
        }
    }

    public boolean isReady() {
        // isReady is asked of the wrapped ad only when one exists; otherwise the result is false.
        return (this.mRewardedAd != null) && (this.mRewardedAd.isReady());
    }

    public void release() {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.release();
        }
    }

    /**
     * Forwarded without checking isReady first; readiness is left to the caller.
     */
    public void presentAd() {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.presentAd();
        }
    }

    public int rewardedAdStatus() {
        // Returns 0 when there is no wrapped ad, otherwise whatever the wrapped ad reports.
        return (this.mRewardedAd != null) ? this.mRewardedAd.rewardedAdStatus() : 0;
    }

}
