/*
 * Downloads remote assets into a cache directory and tells listeners when each one finishes.
 * Requests are keyed by asset key: a key that is already being fetched just gains a listener, a
 * key whose file is fresh in the cache completes at once, and any other key is placed in
 * currentFetchItems and handed to a FetchTask running on an AsyncTask thread. The task streams the
 * HTTP body to a file named by the key, guarded by a ".incomplete" marker file, and onPostExecute
 * removes the key from the map and notifies listeners. Keys are checked through canonical paths so
 * their files stay under the cache directory.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.util.Log;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.CampaignInfo.Creative;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

@TargetApi(3)
public class AssetManager
{
    private static final String TAG = AssetManager.class.getSimpleName();

    /**
     * Cache lifetime in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, one day; isCached compares
     * a file's last-modified time against it.
     */
    private static final int ASSET_CACHE_PERIOD = 1000 * 60 * 60 * 24;

    /**
     * Callbacks for one FetchItem; FetchTask calls them from AsyncTask's main-thread callbacks,
     * while fetchItem calls onFetchComplete directly on the caller's thread when the file is
     * already cached.
     */
    public interface FetchListener
    {
        public void onFetchComplete(boolean success, FetchItem item);
        public void onFetchProgress(FetchItem item, int progress, int total);
    }
    
    /**
     * Lets a caller implement only onFetchComplete; progress reports are ignored.
     */
    public static abstract class SimpleFetchListener implements AssetManager.FetchListener
    {
        @Override
        public void onFetchProgress(FetchItem item, int progress, int total)
        {
            return;            
        }
    }
    
    // Storage for current fetch items
    private Map<String, FetchItem> currentFetchItems;
    /**
     * Root directory for every cached file; the constructor creates it or checks that it is
     * writable.
     */
    private File mCachePath;
    
    /**
     * State for one key: the remote URL, the target file and the listeners to notify; FetchTask
     * writes success and path directly because the fields are package-private.
     */
    public class FetchItem
    {
        String url;
        String key;
        File path;
        boolean success;
        List<FetchListener> listeners;
        
        public FetchItem(String key, String remote)
        {
            this.key = key;
            this.url = remote;
            // getCachedFile returns null when the file cannot be read yet, so before the first
            // download path is null and isCached reports false.
            this.path = getCachedFile(this.getKey());
            // Synchronized because fetchItem can add listeners while a task's callbacks read them.
            listeners = Collections.synchronizedList(new ArrayList<AssetManager.FetchListener>());
        }
        
        public List<FetchListener> getListeners()
        {
            // Returns a copy so callers iterate a snapshot while other threads may still add
            // listeners.
            return new ArrayList<AssetManager.FetchListener>(this.listeners);
        }
        
        public void addListener(FetchListener listener)
        {
            if (listener != null) this.listeners.add(listener);
        }
        
        public String getUrl()
        {
            return url;
        }
        
        public String getKey()
        {
            return key;
        }
        
        public File getPath()
        {
            return path;
        }
        
        /**
         * Marker created before a download and deleted only after the body is fully written; if it
         * is still present later, an earlier download stopped partway.
         */
        public File getIncompleteFile()
        {
            return new File(mCachePath, this.getKey() + ".incomplete");
        }
        
        public boolean isCached()
        {
            File inProgress = this.getIncompleteFile();
            // A leftover marker next to the cached file means that file may be truncated, so both
            // are deleted and the item is fetched again.
            if (inProgress.exists() && this.path != null)
            {
                this.path.delete();
                inProgress.delete();
                return false;
            }
            else
            {
                // Fresh only if the file exists and was modified within ASSET_CACHE_PERIOD; for
                // example, a file written 25 hours ago gives 90,000,000 > 86,400,000 and is
                // fetched again.
                return this.path != null && this.path.exists() && System.currentTimeMillis() - this.path.lastModified() <= ASSET_CACHE_PERIOD;
            }
        }
        
        public boolean isSuccess()
        {
            return this.success;
        }
    }
    
    /**
     * Downloads one FetchItem off the main thread; the progress values it publishes are running
     * byte counts.
     */
    private class FetchTask extends AsyncTask<Void, Integer, FetchItem>
    {
        FetchItem item;
        int total;
        
        public FetchTask(FetchItem item)
        {
            this.item = item;
        }

        @Override
        protected FetchItem doInBackground(Void... params)
        {
            // Stops before touching any file when the key's canonical path leaves the cache
            // directory, as a key containing "../" can.
            if (!isInCacheDir(new File(mCachePath, this.item.getKey())))
            {
                Log.e(TAG, "Asset key does not resolve inside the cache path: " + this.item.getKey());
                this.item.success = false;
                return this.item;
            }

            File fetchedItem = getCachedFile(item.getKey());
            File incompleteFile = item.getIncompleteFile();
            
            // Check if the file exists, and is current
            if (this.item.isCached())
            {
                this.item.success = true;
                this.item.path = fetchedItem;
                return this.item;
            }
        
            Log.v(TAG, "Fetching item: " + this.item.getKey());
            
            // Create a file to mark if this file is in progress 
            try
            {
                // createNewFile leaves an existing marker in place; a failure here is only logged,
                // so the download goes ahead without a marker.
                incompleteFile.createNewFile();
            }
            catch (IOException e1)
            {
                Log.e(TAG, "Could not write incompeteFile: " + incompleteFile.getAbsolutePath());
            }
            
            HttpClient client = VoxelSDK.getApiClient().getHttpClient();
            HttpGet get = new HttpGet();

            get.setURI(URI.create(this.item.getUrl()));
            HttpResponse res = null;
        
            // success stays false on every early return below, so listeners learn of the failure
            // through onFetchComplete.
            this.item.success = false;
                
            try
            {
                // The client comes from the SDK's API client; after a caught exception res stays
                // null and the next check ends the task.
                res = client.execute(get);
            }
            catch (ClientProtocolException e)
            {
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error fetching asset: " + this.item.getKey(), e);
            }
        
            if (res == null)
            {
                return this.item;
            }
        
            int statusCode = res.getStatusLine().getStatusCode();
        
            if (statusCode != HttpStatus.SC_OK)
            {
                return this.item;
            }

            // 200, we can read the entity
            HttpEntity responseEntity = res.getEntity();
        
            if (responseEntity == null)
            {
                return this.item;
            }
            
            // getContentLength returns -1 when the length is unknown; total is only used in the
            // success log line.
            this.total = (int) responseEntity.getContentLength();
    
            try
            {
                // copy 2k at a time, reporting periodically
                int current = 0;
                // path is set here, so a download that fails after this point still leaves a
                // non-null path in the item.
                this.item.path = new File(mCachePath, this.item.key);
                
                if (!this.item.path.exists())
                {
                    this.item.path.createNewFile();
                }
                
                InputStream instream = responseEntity.getContent();
                // false means overwrite, so a stale copy is replaced rather than appended to.
                FileOutputStream outstream = new FileOutputStream(this.item.path, false);
                byte[] buffer = new byte[2048];
                int size = 0;
                
                // read returns -1 at end of stream, ending the loop; each chunk of up to 2048
                // bytes triggers a progress report with the bytes written so far.
                while ((size = instream.read(buffer)) >= 0)
                {
                    outstream.write(buffer, 0, size);
                    current += size;
                    
                    this.publishProgress(current);
                }
                
                instream.close();
                outstream.close();
                
                // Stamps the file with the download time so isCached measures freshness from now.
                this.item.path.setLastModified(System.currentTimeMillis());
                this.item.success = true;
                
                // Cleanup incomplete file
                incompleteFile.delete();
                
                Log.v(TAG, String.format("Successfully fetched %s, size: %d", this.item.getKey(), this.total));
            }
            catch (IllegalStateException e)
            {
            }
            catch (IOException e)
            {
            }
            
            return this.item;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            Iterator<FetchListener> listeners = this.item.getListeners().iterator();
            while (listeners.hasNext())
            {
                FetchListener listener = listeners.next();
                // Passes the bytes copied so far as progress and 0 as total.
                listener.onFetchProgress(this.item, progress[0], 0);
            }                
        }
        
        @Override
        protected void onPostExecute(FetchItem result)
        {
            // Locks the same monitor as the synchronized fetchItem so removal cannot interleave
            // with a lookup or put; once removed, a later request for the key starts a new fetch
            // instead of joining this one.
            synchronized(AssetManager.this)
            {
                AssetManager.this.currentFetchItems.remove(result.getKey());
            }

            // A null path means no target file was ever set, as when the key was rejected, so the
            // result is reported as failed.
            if (result.getPath() == null)
            {
                result.success = false;
            }
            
            Iterator<FetchListener> listeners = result.getListeners().iterator();
            while (listeners.hasNext())
            {
                FetchListener listener = listeners.next();
                listener.onFetchComplete(result.isSuccess(), result);
            }
        }
    }
   
    /**
     * Throws FileNotFoundException when the directory cannot be created or is not writable, so a
     * constructed manager starts with a writable cache root.
     */
    public AssetManager(File cache) throws FileNotFoundException
    {
        mCachePath = cache;
        currentFetchItems = new HashMap<String, FetchItem>();
        
        // make sure the cache dir exists and is writable
        if (!mCachePath.exists() && !mCachePath.mkdirs())
        {
            throw new FileNotFoundException("Could not create cache path: " + cache);
        }
        
        if (!mCachePath.canWrite())
        {
            throw new FileNotFoundException("Cache path: " + cache + " is not writable");
        }
    }
    
    /**
     * Starts a fetch without a listener for every StaticAsset constant; those already cached
     * finish without a task.
     */
    public void fetchStaticAssets()
    {
        for (StaticAsset sa : StaticAsset.values())
        {
            this.fetchItem(sa.getAssetKey(), sa.getRemoteURL());
        }
    }
    
    /**
     * Synchronized so the lookup in currentFetchItems and the put that follows happen together,
     * and two requests for one key share one download.
     */
    public synchronized void fetchItem(String key, String url, FetchListener listener)
    {
        FetchItem item;
        FetchTask task;
        
        item = this.currentFetchItems.get(key);
        if (item != null)
        {
            // Already fetching the item, so just add the listener
            item.addListener(listener);
        }
        else
        {
            // Add a new fetch item and start it
            item = new FetchItem(key, url);
            item.addListener(listener);
            
            // A cached item never enters the map; a null listener is dropped by addListener and
            // skipped here as well.
            if (item.isCached())
            {
                item.success = true;
                if (listener != null)
                {
                    listener.onFetchComplete(true, item);
                }
            }
            else
            {
                this.currentFetchItems.put(key, item);
            
                task = new FetchTask(item);
                task.execute();
            }
        }
    }

    public void fetchItem(String itemKey, String itemUrl)
    {
        fetchItem(itemKey, itemUrl, null);
    }
    
    public void fetchCampaignCreative(Creative creative, FetchListener listener)
    {
        if (creative != null)
        {
            this.fetchItem(creative.getAssetKey(), creative.getImageURL(), listener);
        }
    }

    public void fetchAppIcon(AppIcon appIcon, FetchListener listener)
    {
        if (appIcon != null)
        {
            this.fetchItem(appIcon.getAssetKey(), appIcon.getURL(), listener);
        }
    }
    
    public void fetchStaticAsset(StaticAsset asset, FetchListener listener)
    {
        if (asset != null)
        {
            this.fetchItem(asset.getAssetKey(), asset.getRemoteURL(), listener);
        }
    }
        
    /**
     * Returns null when the key resolves outside the cache directory or the file is not readable,
     * which includes a file not yet downloaded.
     */
    private File getCachedFile(String assetKey)
    {
        File fetchedItem = new File(mCachePath, assetKey);
        
        // Make sure it lies within the cache path and we can read it
        if (isInCacheDir(fetchedItem) && fetchedItem.canRead())
        {
            return fetchedItem;
        }
        else
        {
            return null;
        }
    }
    
    private boolean isInCacheDir(File file)
    {
        try
        {
            String base = mCachePath.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Adding a separator before the prefix test stops a sibling such as "cache2" from
            // matching base "cache", and the base directory itself does not count as inside.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            // A path that cannot be canonicalized is treated as outside the cache.
            return false;
        }
    }

    public void cleanup(String key)
    {
        File fetchedItem = this.getCachedFile(key);
        // The file stays in place, and isCached may still report it fresh, until the VM exits.
        if (fetchedItem != null && fetchedItem.exists())
        {
            // Mark the cached file for deletion when the VM exits
            fetchedItem.deleteOnExit();
        }
    }
}
