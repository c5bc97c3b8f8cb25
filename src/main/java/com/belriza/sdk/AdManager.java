package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.util.Log;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CampaignInfo.Creative;
import com.belriza.sdk.VoxelSDK.AdFetchListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a small queue of fetched campaigns plus listeners waiting on campaigns requested by id;
 * callers take ads from the front of the queue with getNextAd().
 */
@TargetApi(3)
public class AdManager
{
    private static final String TAG = AdManager.class.getSimpleName();

    /**
     * Target queue depth: fetch() only requests enough ads to bring the queue back up to this
     * count.
     */
    private final static int NUM_TO_FETCH = 2;
    private List<CampaignInfo> campaigns;
    private Map<Long, Set<AdFetchListener>> campaignIdListeners;
    /**
     * When set, getNextAd(), hasAd() and getCampaignById() return this campaign and bypass the
     * queue; getNextAd() then never removes anything.
     */
    public static CampaignInfo overrideCampaignInfo = null;

    /**
     * List of disabled campaigns.  The list can be null if it hasn't been set.
     */
    private List<Long> disabledCampaigns;

    public AdManager()
    {
        campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());
        campaignIdListeners = Collections.synchronizedMap(new HashMap<Long, Set<AdFetchListener>>());
    }

    /**
     * Tops the queue up to NUM_TO_FETCH, e.g. with one cached ad it requests 2 - 1 = 1 more.
     * Nothing is requested when the server is disabled or the queue is already full.
     */
    public void fetch()
    {
        if (!VoxelSDK.serverEnabled) return;
        
        if (campaigns.size() < NUM_TO_FETCH)
        {
            FetchAdTask ad = new FetchAdTask();
            // A non-null system property replaces the batch request with a single request by id. A
            // non-numeric value makes parseLong throw NumberFormatException here.
            String campaignOverride = System.getProperty("voxel.override_campaign_id");
            if (campaignOverride != null)
            {
                fetch(Long.parseLong(campaignOverride), null);
            }
            else if (VoxelSDK.fetchAds)
            {
                ad.execute((long) (NUM_TO_FETCH - campaigns.size()));
            }
        }
    }

    /**
     * Fetch an ad by campaign id.
     * @param campaignId    The campaign id of the requested ad.
     * @param listener  The listener to be called when the ad is fetched or if an error occurred.
     *                  This can be null, in which case only the next call to {@link #getCampaignById(long)} or
     *                  {@link #getNextAd()} will return the ad, assuming it is successfully
     *                  fetched.
     */
    public void fetch(long campaignId, AdFetchListener listener)
    {
        // Before attempting to fetch, check if we have the campaign cached.
        CampaignInfo campaign = getCampaignById(campaignId);
        if (campaign != null)
        {
            if (listener != null) listener.onAdFetched(campaign);
        }
        else
        {
            // We don't have the campaign already so request it.  If there is a listener,
            // we will store it and notify it of the result.
            Set<AdFetchListener> listeners = campaignIdListeners.get(campaignId);
            // Listeners are kept per campaign id until the first successful addCampaign for that
            // id. Repeated requests before the response share one set, and each request still
            // starts its own task.
            if (listeners == null)
            {
                listeners = Collections.synchronizedSet(new HashSet<AdFetchListener>());
                campaignIdListeners.put(campaignId, listeners);
            }
            if (listener != null) listeners.add(listener);

            FetchAdTask ad = new FetchAdTask();
            // The first argument is the ad count and the second is the campaign id; doInBackground
            // reads the id only when exactly two arguments are passed.
            ad.execute((long) 1, campaignId);
        }
    }

    /**
     * Get a cached ad matching the given campaign id.
     * This will not attempt to fetch the ad from the server.
     * @param campaignId    The campaign id of the view to look for.
     * @return  The campaign with the given id, or null if none exists.
     */
    public CampaignInfo getCampaignById(long campaignId)
    {
        CampaignInfo foundCampaign = null;
        if (overrideCampaignInfo != null && campaignId == overrideCampaignInfo.getCampaignId())
        {
            foundCampaign = overrideCampaignInfo;
        }
        else
        {
            // Iterating a synchronized list needs a manual lock on the list itself, or a
            // concurrent add or remove can throw ConcurrentModificationException.
            synchronized (campaigns)
            {
                Iterator<CampaignInfo> iterator = campaigns.iterator();
                while (iterator.hasNext())
                {
                    CampaignInfo campaign = iterator.next();
                    if (campaign.getCampaignId() == campaignId)
                    {
                        foundCampaign = campaign;
                        break;
                    }
                }
            }
        }

        return foundCampaign;
    }

    /**
     * Returns null when the queue is empty, and starts a refill in that case. Callers must handle
     * null and call again later.
     */
    public CampaignInfo getNextAd()
    {
        CampaignInfo campaign = null;
        if (overrideCampaignInfo != null)
        {
            campaign = overrideCampaignInfo;
        }
        else if (!hasAd())
        {
            fetch();
        }
        else
        {
            // Removes the ad from the queue, so each queued ad is handed out at most once.
            campaign = campaigns.remove(0);
        }
        return campaign;
    }
    
    public boolean hasAd()
    {
        return overrideCampaignInfo != null ? true : campaigns.size() > 0;
    }
    
    /**
     * Checks if the specified ad has been disabled.
     * @param campaignId    The campaign id of the ad to check against.
     * @return  True if specified campaignId is in the list of disabled ads
     */
    public boolean isDisabled(long campaignId)
    {
        // A null list, meaning it has not been set yet, counts as nothing disabled.
        return disabledCampaigns == null ? false : disabledCampaigns.contains(campaignId);
    }
    
    /**
     * Schedules every queued creative's cached file for deletion and empties the queue. Pending
     * listeners in campaignIdListeners are kept.
     */
    public void reset()
    {
        synchronized (campaigns)
        {
            Iterator<CampaignInfo> iterator = campaigns.iterator();
            while (iterator.hasNext())
            {
                CampaignInfo campaign = iterator.next();
                Iterator<Creative> creativeIterator = campaign.getCreatives().iterator();
                while (creativeIterator.hasNext())
                {
                    Creative creative = creativeIterator.next();
                    VoxelSDK.getAssetManager().cleanup(creative.getAssetKey());
                }
            }
            campaigns.clear();
        }
    }
    
    protected void setDisabledCampaigns(List<Long> disabledCampaigns)
    {
        this.disabledCampaigns = disabledCampaigns;
    }

    protected void fetchCampaignAssets(CampaignInfo campaign)
    {
        Iterator<Creative> iter = campaign.getCreatives().iterator();
        AssetManager assetManager = VoxelSDK.getAssetManager();

        while (iter.hasNext())
        {
            Creative creative = iter.next();
            
            // A creative's image is prefetched only if it has a non-empty URL, and only when the
            // campaign's preroll is STATIC or the creative is not a static-preroll one.
            if (creative.getImageURL() != null && creative.getImageURL().length() != 0 && (campaign.getPrerollType() == CampaignInfo.PrerollType.STATIC || !creative.isForStaticPreroll()))
            {
                assetManager.fetchItem(creative.getAssetKey(), creative.getImageURL());
            }
        }
        
        AppInfo appInfo = campaign.getAppInfo();
        if (appInfo != null)
        {
            AppIcon appIcon = appInfo.getIcon();
            if (appIcon != null && appIcon.getURL() != null)
            {
                assetManager.fetchItem(appIcon.getAssetKey(), appIcon.getURL());
            }
        }
    }

    /**
     * Synchronized on this AdManager, so duplicate checks and listener notification for concurrent
     * results do not interleave. Duplicates are detected with CampaignInfo.equals.
     */
    protected synchronized void addCampaign(CampaignInfo campaign)
    {
        // Check if there is a valid campaign and that the campaign is not already in the
        // campaigns list (this can happen if a campaign is requested by ID multiple
        // times before the server responds).
        if (campaign != null && !campaigns.contains(campaign))
        {
            // Asset downloads start before the campaign becomes visible in the queue, so later
            // displays are more likely to find the images cached.
            fetchCampaignAssets(campaign);
            campaigns.add(campaign);

            // Notify the listeners registered for an explicit request of this campaign.
            Set<AdFetchListener> listeners = campaignIdListeners.get(campaign.getCampaignId());
            if (listeners != null)
            {
                for (AdFetchListener listener : listeners)
                {
                    listener.onAdFetched(campaign);
                }
            }
            // Remove the stored listeners because we have fetched the campaign and
            // we only want to notify once (this cleans up the listener map).
            campaignIdListeners.remove(campaign.getCampaignId());
        }
    }

    /**
     * Called when a fetch failed.  This will notify the listener for requests by ID.
     * @param campaignId    The ID of the campaign that was not fetched.
     */
    protected synchronized void onFetchFailed(long campaignId)
    {
        // Notify listeners for the campaign ID that it was not fetched.
        Set<AdFetchListener> listeners = campaignIdListeners.get(campaignId);
        if (listeners != null)
        {
            // This runs on the fetch thread, so the set is locked against a listener added meanwhile.
            synchronized (listeners)
            {
                for (AdFetchListener listener : listeners)
                {
                    listener.onFetchFailed(campaignId);
                }
            }
        }
    }

    /**
     * Schedules the shown campaign's assets for deletion at VM exit and refills the queue. A null
     * campaign does nothing.
     */
    protected void displayedAd(CampaignInfo campaign)
    {
        if (campaign != null)
        {
            Iterator<Creative> iter = campaign.getCreatives().iterator();

            while (iter.hasNext())
            {
                Creative creative = iter.next();
                VoxelSDK.getAssetManager().cleanup(creative.getAssetKey());
            }
            
            fetch();
        }
    }

    /**
     * Task to asynchronously fetch ads from the server.
     */
    private class FetchAdTask extends AsyncTask<Object, Void, CampaignInfo> 
    {
        /**
         * Fetches an ad from the server.
         * args holds the number of ads to fetch, optionally followed by the campaignId of the desired ad.
         */
        @Override
        protected CampaignInfo doInBackground(Object... args)
        {
            CampaignInfo result = null;
            // If we've requested an ad by campaign id, this is non-null on failure.
            Long failedCampaign = null;
            try
            {
                Log.d(TAG, "Fetching voxel ads");
                Map<String, Object> data = new HashMap<String, Object>();
                // Only a request carrying a Long campaign id gets a failure callback; batch
                // requests fail silently.
                if (args.length == 2 && args[1] instanceof Long)
                {
                    data.put("campaign_id", args[1]);
                    failedCampaign = (Long) args[1];
                }
                result = VoxelSDK.getApiClient().requestAd(data);
            }
            catch (IOException e)
            {
                Log.w(TAG, "Could not fetch voxel ad", e);
            }

            if (result == null || !result.isValid())
            {
                // The result may have been non-null but invalid, so null it out.
                result = null;
                if (failedCampaign != null)
                {
                    // Runs on the background thread, so onFetchFailed listeners are not called on
                    // the UI thread.
                    onFetchFailed(failedCampaign);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(CampaignInfo result)
        {
            if (result != null)
            {
                String campaignOverride = System.getProperty("voxel.override_campaign_id");
                // While the override property is set, any result with a different id is dropped
                // and reported as a failure of the override id.
                if (campaignOverride != null && result.getCampaignId() != Long.parseLong(campaignOverride))
                {
                    Log.d(TAG, "Skipping unrequested campaign " + result.getCampaignId());
                    onFetchFailed(Long.parseLong(campaignOverride));
                }
                else
                {
                    addCampaign(result);
                }
            }
        }
    }
}
