package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The main class controlling Voxel. Singleton class that should initialized
 * during the main Activity.
 */
@TargetApi(12)
public class VoxelSDK {

    public static final String VERSION_2 = "2.1.0";

    private static final String TAG = VoxelSDK.class.getSimpleName();

    /**
     * Intent action name to send event to update connectivity
     */
    public static final String ACTION_CONNECTIVITY_CHANGED =
            "com.belriza.action.CONNECTIVITY_CHANGED";

    private static final String REQUIRED_ABI = "armeabi-v7a";

    protected static ApiClient apiClient;
    protected static ConnectionMonitor connectionMonitor;

    protected static boolean isInitialized = false;
    protected static boolean serverEnabled = true;
    protected static boolean blurEnabled = true;
    protected static Context appContext;
    protected static AssetManager assetManager;
    protected static AdManager adManager;
    protected static boolean fetchAds = false;
    
    private static boolean hasNativeLib = false;
    
    private static Handler mainHandler;
    
    // load the native library only on supported devices
    static {
    	// hasNativeLib stays false unless System.loadLibrary returns normally, so initialize() can
    	// tell an unsupported device apart from a supported device whose native library failed to
    	// load.
    	hasNativeLib = false;
    	try {
    		if (isDeviceSupported()) {
    			System.loadLibrary("vxlnative");
    			hasNativeLib = true;
    		}
    		else {
    			Log.w(TAG, "Cannot load Voxel, cpu is not armeabi-v7a");
    		}
    	}
    	catch (UnsatisfiedLinkError e) {
    	}
    }
    
    /**
     * Check if the Voxel SDK supports the current device.
     * Required for SDK.
     * 
     * @return whether or not the device is supported
     */
	public static boolean isDeviceSupported() {
		// The device qualifies if either the primary or the secondary ABI is armeabi-v7a and the
		// API level is at least 12. Both checks must pass.
		return (REQUIRED_ABI.equals(Build.CPU_ABI) || REQUIRED_ABI.equals(Build.CPU_ABI2)) && 
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
	
    /**
     * Initializes the Voxel SDK. This should occur as early into the application startup as
     * can be done, preferably as early as possible in the "main" activity and always before any call to Voxel Features.
     * 
     * @param context Needed to construct dialog for displaying VoxelSession
     * @param appId Server value that is unique for each appId
     * @param secretKey Optional value used for extra security, can be null if not used
     */
    public static synchronized void initialize(Context context, String appId, String secretKey) {

    	// Calling initialize() again after it succeeds does nothing. Only reset() clears the flag,
    	// so new appId or secretKey values passed later are ignored.
    	if(!VoxelSDK.isInitialized) {
    	
    		// check compatibility
    		if (!VoxelSDK.isDeviceSupported()) {
    			Log.w(TAG, "Device does not support Voxel. Requires API 12 on ARMv7a" );
    			// An unsupported device turns off server use but leaves isInitialized false. Every
    			// public entry point then fails checkInitialization() and logs the error banner.
    			VoxelSDK.serverEnabled = false;
    			
    		}
    		else if (VoxelSDK.hasNativeLib == false) {
    			Log.e(TAG, "----------------------------------------------------");
                Log.e(TAG, "| VOXEL INTEGRATION ERROR                          |");
                Log.e(TAG, "| libvxlnative.so cannot be loaded, voxel disabled |");
                Log.e(TAG, "----------------------------------------------------");
    			
    		}
    		else {
    			
    			final String message = String.format("Initializing Voxel version %s, device %s", VoxelSDK.VERSION_2, Build.MODEL);
                Log.i(TAG, message);
    			
		    	// make sure we save a reference to the application context so that
		    	// if activities pass us their activity, we are not holding on to it
		    	// which could impact performance
		        
		        VoxelSDK.isInitialized = true;
		        // The application context is stored here, never the caller's context, so a static
		        // field never holds an Activity.
		        VoxelSDK.appContext = context.getApplicationContext();
		        
		        // The existing ApiClient, AssetManager and ConnectionMonitor are reused when
		        // present. Credentials and device info are still written onto the client on each
		        // successful initialization.
		        if (VoxelSDK.apiClient == null) {
		        	VoxelSDK.apiClient = new ApiClient();
		        }
		        VoxelSDK.apiClient.setToken(appId);
		        VoxelSDK.apiClient.setSecretKey(secretKey);
		        VoxelSDK.apiClient.setDeviceInfo(DeviceInfo.getCurrentDevice(VoxelSDK.appContext));
		        VoxelSDK.apiClient.setBundleId(VoxelSDK.appContext.getPackageName());
		        
		        File cacheDir = new File(VoxelSDK.appContext.getCacheDir(), "vxl_assets");
		        
		        try {
		        	if (VoxelSDK.assetManager == null) {
		        		// A FileNotFoundException from creating or filling the asset cache is only
		        		// logged. Initialization still completes, and assetManager may stay null
		        		// if the constructor threw.
		        		VoxelSDK.assetManager = new AssetManager(cacheDir);	
		        	}
		        	VoxelSDK.assetManager.fetchStaticAssets();
		        }
		        catch(FileNotFoundException e) {
		        	Log.e(TAG, "Could not initialize assets");
		        }
		        
		        // Unlike the other managers, AdManager is always replaced, so any ad state from an
		        // earlier initialization is dropped.
		        VoxelSDK.adManager = new AdManager();
		        
		        // create an instance of a handler
		        mainHandler = new Handler(Looper.getMainLooper());
		        
		        if(VoxelSDK.connectionMonitor == null) {
		        	VoxelSDK.connectionMonitor = new ConnectionMonitor();	
		        }
		        // The monitor is given the application context, not the caller's, so it outlives
		        // any single Activity.
		        VoxelSDK.connectionMonitor.startMonitoring(appContext);
    		}
    	    
    	}
    }

    
    /**
     * Checks if the application was correctly initialized (initialize was called).
     * 
     * @return true if initialized
     */
    public static synchronized boolean checkInitialization() {
        // Every guarded entry point calls this, so using the SDK before initialize() logs the
        // banner once per call instead of throwing.
        if(!VoxelSDK.isInitialized) {
            Log.e(TAG, "----------------------------------------------------");
            Log.e(TAG, "| VOXEL NOT INITIALIZED                            |");
            Log.e(TAG, "| VoxelSDK is not correctly initialized, disabling |");
            Log.e(TAG, "----------------------------------------------------");

            return false;
        }
        
        return true;
    }
    
    
    /**
     * Clears references so initialize() can run again. It leaves serverEnabled, mainHandler and
     * the native-library state untouched, and it does not stop the connection monitor.
     */
    protected static void reset() {
    	VoxelSDK.isInitialized = false;
    	VoxelSDK.apiClient = null;
    	VoxelSDK.connectionMonitor = null;
    	VoxelSDK.assetManager = null;
    	VoxelSDK.adManager = null;
    	VoxelSDK.appContext = null;
    }
    
    // ------------------------------------------------------------------------
    
    /**
     * Triggers backend fetch of campaigns available in this application
     */
    protected static void refresh() {
    	if (!VoxelSDK.checkInitialization() || !VoxelSDK.serverEnabled)
    		return;
    	
    	// fetch an ad from the server and cache the data
    	VoxelSDK.adManager.fetch();
    	
    	// perform connectivity check
    	VoxelSDK.connectionMonitor.checkConnectivity();
    }
    
    // ------------------------------------------------------------------------
    
    
    
    /**
     * Checks device connectivity to the server, triggers a refresh if the
     * server cannot be reached.
     *  
     * @return True if the server is currently reachable
     */
    public static boolean isConnectable() {
    	if (!VoxelSDK.checkInitialization() || !VoxelSDK.serverEnabled)
    		return false;
    	
    	// An unreachable server triggers a full refresh, which includes an ad fetch and a new
    	// connectivity check, before false is returned.
    	if (VoxelSDK.connectionMonitor.isConnectable()) {
    		return true;
    	}
    	else {
    		VoxelSDK.refresh();
    		return false;
    	}
    }
    
    // ------------------------------------------------------------------------

    /**
     * Forwards activity onStop to the ad dialogs.
     */
    public static void onStop(Activity activity) {
    	VoxelAppDialogImpl.onActivityStop(activity);
    }
    
    /**
     * Forwards activity onStart to the ad dialogs.
     */
    public static void onStart(Activity activity) {
    	VoxelAppDialogImpl.onActivityStart(activity);
    }
    
    // ------------------------------------------------------------------------
    
    /**
     * For faster start time, this method can be used to start fetching the campaign.
     * 
     * @param campaignId
     */
    public static void prepareCampaign(long campaignId) {
    	VoxelSDK.prepareCampaign(campaignId, null);
    }

    /**
     * For faster start time, this method can be used to start fetching the campaign.
     * 
     * @param campaignId
     */
    public static void prepareCampaign(long campaignId, AdFetchListener adFetchListener) {

    	if (!VoxelSDK.checkInitialization() || !VoxelSDK.serverEnabled)
            return;

        // for campaign, perform connectivity check
        VoxelSDK.connectionMonitor.checkConnectivity();

        // fetch campaign
        VoxelSDK.adManager.fetch(campaignId, adFetchListener);

    }

    /**
     * Checks the status of the provided campaign id, will return false if the
     * server cannot be reached or the campaign is disabled.
     *
     * @param campaignId
     * @return True if this campaign can run, false if campaign is detected to be disabled.
     */
    public static boolean canRunCampaign(long campaignId) {
        if (!VoxelSDK.checkInitialization() || !VoxelSDK.serverEnabled)
            return false;

        // no ads while disconnected, wait until we can connect again
        if (!VoxelSDK.connectionMonitor.isConnectable()) {
            // Starting a connectivity check here lets a later call succeed once the connection
            // comes back, without the caller doing anything.
            VoxelSDK.connectionMonitor.checkConnectivity();
            return false;
        }

        return !VoxelSDK.adManager.isDisabled(campaignId);
    }

    /**
     * Display interstitial ad for provided campaignId. If the campaign is not
     * cached yet it is fetched first and displayed once available.
     *
     * @param activity Activity used to display the interstitial
     * @param campaignId Id of the campaign that represents the interstitial
     *                   creative to display
     * @return True if the interstitial display was started or scheduled
     */
    public static boolean displayInterstitial(final Activity activity, long campaignId, final VoxelAppDialog.AdListener listener) {

        // This returns false straight away when the SDK is off, the device is offline or the
        // campaign is disabled. In that case the listener is never called.
        if (!VoxelSDK.canRunCampaign(campaignId)) {
            return false;
        }

        CampaignInfo campaign = VoxelSDK.adManager.getCampaignById(campaignId);

        if (campaign != null) {
            // display immediately
            return VoxelSDK.displayInterstitial(activity, campaign, listener);
        }
        else {
            // will need to fetch campaign before we can continue
            VoxelSDK.adManager.fetch(campaignId, new AdFetchListener() {
                @Override
                public void onAdFetched(CampaignInfo campaign) {
                	
                	boolean didDisplay = false;

                    try {
                        // The fetch finishes asynchronously, so the activity may have started
                        // finishing in the meantime. Showing a dialog on it then would fail.
                        if (!activity.isFinishing()) {
                        	didDisplay = VoxelSDK.displayInterstitial(activity, campaign, listener);
                        }
                    }
                    finally {
                    	
                        // The finally block makes sure the listener hears about a failed display
                        // even when displayInterstitial throws. In that case the exception still
                        // propagates.
                        if (!didDisplay && listener != null) {
                            Log.w(TAG, "Could not display Voxel ad, possibly network conditions have changed");
                            listener.onDisplayFailed(null);
                        }
                    }
                }

                @Override
                public void onFetchFailed(long campaignId) {
                	Log.w(TAG, "Could not fetch campaign " + campaignId);
                	
                	if (listener != null) {
                        listener.onDisplayFailed(null);
                    }
                }
                
            });
        }

        return true;
    }

    /**
     * Displays the given campaign on the main thread.
     * @param activity
     * @param campaign
     * @return True if the display was scheduled
     */
    protected static boolean displayInterstitial(final Activity activity, final CampaignInfo campaign, final VoxelAppDialog.AdListener adListener) {
        if (!VoxelSDK.checkInitialization() || !VoxelSDK.serverEnabled)
            return false;

        // can only display valid campaign
        if (campaign == null) {
        	Log.w(TAG, "No campaign provided");
        	return false;
        }

        // cannot show this Voxel ad while another one is on the screen
        if (VoxelAppDialogImpl.isDialogShowing()) {
            Log.w(TAG, "Voxel dialog is already showing, skipping");
            return false;
        }

        // The dialog is built and shown on the main looper, so this method may be called from a
        // fetch callback on any thread. A true result only means the work was queued.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Static campaigns use VoxelStaticPreroll. Every other preroll type goes
                    // straight to a session dialog.
                    if (campaign.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
                        // display the static interstitial campaign
                        VoxelStaticPreroll dialog;
                        
                        try {
                            dialog = new VoxelStaticPreroll(activity, campaign);
                        }
                        catch(FileNotFoundException e) {
                        	// A missing creative file aborts the display. The listener is told, and
                        	// the ad is not recorded as displayed.
                        	if (adListener != null) {
                        	    adListener.onDisplayFailed(campaign);
                        	}
                        	return;
                        }
                        
                        dialog.setAdListener(adListener);
                        dialog.show();
                    }
                    else {
                        // activate dialog with this interstitial as the target
                    	VoxelAppDialogImpl dialog = (VoxelAppDialogImpl) VoxelSDK.createSessionDialog(activity, campaign.getCampaignId());
                        // createSessionDialog returns null when the SDK is off, a dialog is
                        // already showing, or there is no connection. These checks are repeated
                        // here because conditions may have changed after the post.
                        if (dialog == null) {
                                if (adListener != null) {
                                    adListener.onDisplayFailed(campaign);
                                }
                                return;
                        }
                        dialog.setAdListener(adListener);
                        dialog.showInterstitial(campaign);

                    }

                    // The ad is recorded as displayed only after a dialog has been shown, never on
                    // any of the early-return paths.
                    VoxelSDK.adManager.displayedAd(campaign);

                } catch (WindowManager.BadTokenException ex) {
                    // A BadTokenException means the activity's window was gone by the time the
                    // runnable ran. It is logged, and the listener is told.
                    Log.e(TAG, "Could not display interstitial after parent activity is not active", ex);
                    if (adListener != null) {
                        adListener.onDisplayFailed(campaign);
                    }
                }

            }
        });

        return true;
    }

    // ------------------------------------------------------------------------
    
    /**
     * Creates a dialog that can be used to start and stop Voxel session.
     *
     * @param activity
     * @param campaignId Server identifier of the campaign.
     * @return
     */
    protected static VoxelAppDialog createSessionDialog(Activity activity, long campaignId) {
        
    	VoxelAppConfig config = new VoxelAppConfig();
        config.setCampaignId(campaignId);
        
        return VoxelSDK.createSessionDialog(activity, config);
    }
    
    /**
     * This returns null instead of a dialog whenever a session could not run, and callers must
     * handle that null. Only one Voxel dialog may be on screen at a time.
     */
    protected static VoxelAppDialog createSessionDialog(Activity activity, VoxelAppConfig config) {

        if(!VoxelSDK.checkInitialization() || !VoxelSDK.serverEnabled) {
            return null;
        }

        if (VoxelAppDialogImpl.isDialogShowing()) {
            return null;
        }

        // check for active connection
        if (!VoxelSDK.connectionMonitor.isConnectable()) {
        	return null;
        }
        
        // create the auto dialog reference
        VoxelAppDialogImpl dialog = new VoxelAppDialogImpl(activity);
        dialog.setAppConfig(config);
        
        return dialog;
    }
    
    // ------------------------------------------------------------------------
    
    protected static ApiClient getApiClient() {
    	
    	if (!VoxelSDK.checkInitialization())
    		return null;
    	
    	return VoxelSDK.apiClient;
    }
    
    protected static ConnectionMonitor getConnectionMonitor() {
    	return VoxelSDK.connectionMonitor;
    }
    
    public static AssetManager getAssetManager() {
    	return VoxelSDK.assetManager;
    }
    
    protected static AdManager getAdManager() {
    	return VoxelSDK.adManager;
    }
    
    protected static Context getAppContext() {
    	return VoxelSDK.appContext;
    }
    
    // ------------------------------------------------------------------------
    
    protected static void reportEvent(String name, CampaignInfo campaignInfo, Map<String, Object> params) {

        // Caller params are copied first, so the default keys below overwrite any entries with the
        // same names.
        Map<String, Object> createParams = new HashMap<String, Object>();
        
        if (params != null) {
            createParams.putAll(params);
        }
        
        // put default values
        createParams.put("event", name);
        
        if (campaignInfo != null) {
        	createParams.put("campaign_id", campaignInfo.getCampaignId());
        }
        
        createParams.put("form_factor", Config.getFormFactor());
        
        // run the AsyncTask to process the request
        ReportEventTask task = new ReportEventTask();
        // The request goes out on an AsyncTask so the network call never runs on the calling
        // thread.
        task.execute(createParams);
    }
    
    private static class ReportEventTask extends AsyncTask<Map<String, Object>, Void, Void> {
    	
		@Override
		protected Void doInBackground(Map<String, Object>... params) {
			
			if (params.length == 0) {
				return null;
			}
			
			Map<String, Object> request = params[0];
			// getApiClient() returns null once the SDK has been reset. That makes this call depend
			// on the SDK still being initialized when the task runs.
			VoxelSDK.getApiClient().reportEvent(request);

			return null;
		}
    	
		
    }
    
    // ------------------------------------------------------------------------
    
	/**
	 * Used as a simple interface to fetching campaign information from Voxel Server
	 */
	public interface AdFetchListener {
 		public void onAdFetched(final CampaignInfo campaignInfo);
		public void onFetchFailed(final long campaignId);
	}
	
}
