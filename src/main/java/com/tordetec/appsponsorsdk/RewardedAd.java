package com.tordetec.appsponsorsdk;

import android.content.Context;

import java.util.HashMap;

/**
 * Rewarded ad wrapper around PopupAd, created with zone type "2" and the publisher user id in its
 * arguments.
 */
public class RewardedAd {

    private PopupAd mRewardedAd;

    public RewardedAd(Context mContext, String mZoneId, String pubId) {
        // These arguments are passed to PopupAd unchanged as its extra settings.
        HashMap<String, Object> mArgs = new HashMap<String, Object>();
        mArgs.put("zone_type", "2");
        mArgs.put("pub_uid", pubId);
        this.mRewardedAd = new PopupAd(mContext, mZoneId, mArgs);
    }

    public void setCity(String paramString) {
        // mRewardedAd is set in the constructor and never cleared, so this null check and the ones
        // below are always true.
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setCity(paramString);
        }
    }

    public void setCountry(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setCountry(paramString);
        }
    }

    public void setGender(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setGender(paramString);
        }
    }

    public void setKeywords(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setKeywords(paramString);
        }
    }

    public void setLatitude(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setLatitude(paramString);
        }
    }

    public void setLongitude(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setLongitude(paramString);
        }
    }

    public void setMetro(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setMetro(paramString);
        }
    }

    public void setPlatform(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setPlatform(paramString);
        }
    }

    public void setPubUserID(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setPubUserID(paramString);
        }
    }

    public void setRegion(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setRegion(paramString);
        }
    }

    public void setUCity(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setUCity(paramString);
        }
    }

    public void setUCountry(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setUCountry(paramString);
        }
    }

    public void setUZip(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setUZip(paramString);
        }
    }

    public void setVideoAdListener(PopupAd.IVideoAdListener paramIVideoAdListener) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setVideoAdListener(paramIVideoAdListener);
        }
    }

    public void setYob(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setYob(paramString);
        }
    }

    public void setZip(String paramString) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setZip(paramString);
        }
    }

    public void testMode(boolean paramBoolean) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.testMode(paramBoolean);
        }
    }

    public void setPopupAdListener(PopupAd.PopupAdListener paramPopupAdListener) {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.setPopupAdListener(paramPopupAdListener);
        }
    }

    public void load() {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.load();
        }
    }

    public boolean isReady() {
        return (this.mRewardedAd != null) && (this.mRewardedAd.isReady());
    }

    public void release() {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.release();
        }
    }

    public void presentAd() {
        if (this.mRewardedAd != null) {
            this.mRewardedAd.presentAd();
        }
    }

    public int rewardedAdStatus() {
        // Returns 0 only when no PopupAd exists; otherwise it returns the PopupAd's own status.
        return (this.mRewardedAd != null) ? this.mRewardedAd.rewardedAdStatus() : 0;
    }

}
