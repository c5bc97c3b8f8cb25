/*
 * Builds the JSON POST that asks the ad server for a bid, and keeps a per-zone session depth in
 * private SharedPreferences. serverRequest gathers screen size in dp, OS and language, location,
 * session depth, time zone and keywords into one map, which becomes the request body. The setters
 * must run first: setAppInfoPairs is required because serverRequest appends to that list, and the
 * context must be an Activity because the size helper casts it. increaseSessionDepthCount writes
 * the "seconds,depth" record that getSessionDepthCount later reads into the request.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AdManager {
	/**
	 * Copied in by setAppInfoPairs; serverRequest also appends lat, lon and sd to this same list
	 * on every call, so the list grows with each request.
	 */
	private LinkedList<BasicNameValuePair> appInfoPairs;
    /**
     * Optional; these are put after appInfoPairs, so a name present in both lists takes this
     * list's value.
     */
    private LinkedList<BasicNameValuePair> appendParams;

	/**
	 * Defaults to true, which sends instl as 1.
	 */
	private boolean isInterstitial;
	private String keywords = "";
	private static final boolean INTERNAL_TESTING = false;

	private static final String MNG_TEST_HOSTNAME = "bidder-dev.adnetwork.example";
	private static String MNG_HOSTNAME = "bidder.adnetwork.example";
	private static final String HOSTNAME = (AdManager.INTERNAL_TESTING)
            ? MNG_TEST_HOSTNAME : MNG_HOSTNAME;

	private static String MNG_AD_PATH = "2/bid";
	public static String MNG_SDK_VERSION = "3.0.3";

	private boolean testMode;
	private Context context;
    public double locLatitude;
    public double locLongitude;
    private static final String PREFERENCE_DATA_NAME = "PrefTordeTecSDKData";

	public AdManager(Context context){
        this.context = context;
		this.isInterstitial = true;
	}

    /**
     * Reads the depth half of the zone's "seconds,depth" record without changing it, so "1700,3"
     * gives 3; a missing record or one without exactly two parts gives 1.
     */
    private int getSessionDepthCount(String zid) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);
        String depthInfo = sharedPreferences.getString(zid, "");
        if (depthInfo.length() > 0) {
            String[] splitInfo = depthInfo.split(",");
            if (splitInfo.length == 2) {
                return Integer.parseInt(splitInfo[1]);
            }
        }
        return 1;
    }

 	@SuppressWarnings("deprecation")
    @TargetApi(13)
    private LinkedList<BasicNameValuePair> queryStringComponentCurrentSize() {
        LinkedList<BasicNameValuePair> pairs;

        float width, height;

        // The cast requires the context to be an Activity; any other Context type throws
        // ClassCastException here.
        Activity act = (Activity) context;
        View rootView = act.findViewById(android.R.id.content);
        width = rootView.getMeasuredWidth();
        height = rootView.getMeasuredHeight();

        // Fall back to the display size when the content view has not been measured yet
        if ( width < 1f || height < 1f ) {
            Display display = act.getWindowManager().getDefaultDisplay();

            // API 13 and later read the size through Display.getSize; older levels take it from
            // the display metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                height = size.y;

                Log.d("ApSDK", "level 13+ got device width " + String.valueOf(width)
                        + "and height " + String.valueOf(height));
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                width = metrics.widthPixels;
                height = metrics.heightPixels;
                Log.d("ApSDK", "got device width " + String.valueOf(width) + "and height " + String.valueOf(height));
            }
        }

        // Pixels are divided by density to give dp, so 1080 x 1920 px at density 3.0 is sent as
        // 360.0 x 640.0.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = width/metrics.density;
        height = height/metrics.density;


        pairs = new LinkedList<BasicNameValuePair>();
        pairs.add(new BasicNameValuePair("width", Float.toString(width)));
        pairs.add(new BasicNameValuePair("height", Float.toString(height)));

        return pairs;
    }
	private LinkedList<BasicNameValuePair> queryStringComponentDeviceInformation() {
		LinkedList<BasicNameValuePair> pairs = new LinkedList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("os", "Android"));
        pairs.add(new BasicNameValuePair("osv", android.os.Build.VERSION.RELEASE));
        pairs.add(new BasicNameValuePair("instl", Integer.toString((isInterstitial) ? 1 : 0) ));
        pairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		return pairs;
	}
	/**
	 * Splitting and rejoining on commas drops trailing empty items: "a,b,," becomes "a,b", and
	 * ",," splits into no items, so no pair is returned. Null or empty keywords also return null.
	 */
	private BasicNameValuePair queryStringComponentKeywords() {
		String[] topics = null;
		if ( keywords != null && !keywords.equals("") ) {
			topics = keywords.split(",");
		}
		if ( topics != null && topics.length >= 1 ) {
			return new BasicNameValuePair("keywords", TextUtils.join(",",topics) ); 
		}
		return null;
	}
	private BasicNameValuePair queryStringComponentTimeZone() {
		// For a zone five and a half hours ahead of UTC this gives +0530; the offset is taken at
		// call time, so it follows daylight-saving changes.
		SimpleDateFormat sdf = new SimpleDateFormat("Z",Locale.US);
		return new BasicNameValuePair("tz", sdf.format(new Date())); //Offset from UTC (+-HHMM)
	}

    /**
     * Resets the public locLatitude and locLongitude to 0, then takes whichever of the GPS and
     * network last-known fixes is newer by time, with the network fix winning a tie. A missing
     * permission or provider only logs and leaves that fix null.
     */
    private void setLastKnownLocation() {
        locLatitude = 0;
        locLongitude = 0;

        Location lastKnownLocationGPS = null;
        Location lastKnownLocationNetwork = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            lastKnownLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch(SecurityException ex) {
            Log.d("ApSDK", "Failed to retrieve GPS location: access appears to be disabled.");
        } catch(IllegalArgumentException ex) {
            Log.d("ApSDK", "Failed to retrieve GPS location: device has no GPS provider.");
        }

        try {
            lastKnownLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ex) {
            Log.d("ApSDK", "Failed to retrieve network location: access appears to be disabled.");
        } catch (IllegalArgumentException ex) {
            Log.d("ApSDK", "Failed to retrieve network location: device has no network provider.");
        }

        Location bestLastKnownLocation = null;
        if (lastKnownLocationGPS != null && lastKnownLocationNetwork != null) {
            if (lastKnownLocationGPS.getTime() > lastKnownLocationNetwork.getTime())
                bestLastKnownLocation = lastKnownLocationGPS;
            else
                bestLastKnownLocation = lastKnownLocationNetwork;
        } else if (lastKnownLocationGPS != null) {
            bestLastKnownLocation = lastKnownLocationGPS;
        } else if (lastKnownLocationNetwork != null) {
            bestLastKnownLocation = lastKnownLocationNetwork;
        }

        if (bestLastKnownLocation != null) {
            locLongitude = bestLastKnownLocation.getLongitude();
            locLatitude = bestLastKnownLocation.getLatitude();

            // A coordinate of exactly 0.0 on either axis counts as no location, so lat and lon are
            // sent only when both are nonzero, though the public fields still hold the values
            // read.
            if (locLatitude != 0.0 && locLongitude != 0.0) {
                this.appInfoPairs.add(new BasicNameValuePair("lat", Double.toString(locLatitude)));
                this.appInfoPairs.add(new BasicNameValuePair("lon", Double.toString(locLongitude)));
            }
        }
    }
    
	public HttpPost serverRequest(String zone_id) {
        String url = String.format("https://%s/%s", HOSTNAME, MNG_AD_PATH);
        // Later puts replace earlier ones of the same name, so precedence runs from size and
        // device values, through appInfoPairs and appendParams, to test, tz and keywords.
        // Hashtable throws NullPointerException on a null value, so every value put must be
        // non-null.
        Map<String, String> values = new Hashtable<String, String>();

		String android_id = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // dpid is sent only when the platform returns a non-empty ID, and then with the "and:"
        // prefix.
        if(android_id != null && android_id.length() > 0)
		    values.put("dpid", "and:" + android_id);
        values.put("zid", Uri.encode(zone_id));
        values.put("sdkv", MNG_SDK_VERSION);
        values.put("make", Build.MANUFACTURER);
        values.put("model", Build.MODEL);
        values.put("bi", this.context.getPackageName());
        // bn and bdn both get the app's label when it declares a label resource; otherwise both
        // are empty strings.
        if(this.context.getApplicationInfo() != null && this.context.getApplicationInfo().labelRes > 0) {
            values.put("bn", this.context.getString(this.context.getApplicationInfo().labelRes));
            values.put("bdn", this.context.getString(this.context.getApplicationInfo().labelRes));
        } else {
            values.put("bn", "");
            values.put("bdn", "");
        }
        LinkedList<BasicNameValuePair> sizeParams = queryStringComponentCurrentSize();
        LinkedList<BasicNameValuePair> deviceParams = queryStringComponentDeviceInformation();

        for ( BasicNameValuePair pair : sizeParams ) {
			values.put(pair.getName(), pair.getValue());
		}
        for ( BasicNameValuePair pair : deviceParams ) {
            values.put(pair.getName(), pair.getValue());
        }

        setLastKnownLocation();

        // Reads the depth without increasing it. Each call appends another sd pair, and the loop
        // below puts pairs in list order, so the newest sd overwrites older ones in the map.
        this.appInfoPairs.add(new BasicNameValuePair("sd", Integer.toString(getSessionDepthCount(zone_id))));

        for ( BasicNameValuePair pair : this.appInfoPairs ) {
            values.put(pair.getName(), pair.getValue());
        }
        if ( appendParams != null ) {
            for ( BasicNameValuePair pair : this.appendParams ) {
                values.put(pair.getName(), pair.getValue());
            }
        }

        if ( this.isTestMode() ) {
			values.put("test", "1");
		}

        url = String.format("https://%s/%s", HOSTNAME, MNG_AD_PATH);
        BasicNameValuePair tzpairs = queryStringComponentTimeZone();
		values.put(tzpairs.getName(), tzpairs.getValue());
		BasicNameValuePair keywordpairs = queryStringComponentKeywords();
		if ( keywordpairs != null ) {
			values.put(keywordpairs.getName(), keywordpairs.getValue());
		}
        HttpPost httpPost = new HttpPost(url);
        try {
            // The body is the map serialised as a JSON object, with every value a string, in UTF-8.
            httpPost.setEntity(new StringEntity(new JSONObject(values).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return httpPost;
	}

    /**
     * this method stores every zone events/triggered date in Shared Pref
     * @param zid - Zone Id
     * @return the calculated session depth count value for the given zone -
     *  session depth is incremented between 20 mins gap of ad request with same zone.
     */
    public int increaseSessionDepthCount(String zid) {
        // Timestamps are in seconds. With "1000,2" stored and now at 1500, the gap of 500 is under
        // 1200, so depth becomes 3 and "1500,3" is saved. A gap of 1200 or more, or no valid
        // record, saves depth 1 with the current time.
        int depth = 1;
        long ts = System.currentTimeMillis()/1000;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String depthInfo = sharedPreferences.getString(zid, "");
        if (depthInfo.length() > 0) {
            String[] splitInfo = depthInfo.split(",");
            if (splitInfo.length == 2) {
                int prevTimestamp = Integer.parseInt(splitInfo[0]);
                int prevDepth = Integer.parseInt(splitInfo[1]);

                // set to increase depth count if the previous show is displayed within 20 minutes
                long deltaTime = ts - prevTimestamp;
                if (deltaTime < 20 * 60) {
                    depth = (prevDepth+1);
                }
            }
        }

        // commit writes synchronously, so a getSessionDepthCount call right after this one sees
        // the new record.
        editor.putString(zid, ts + "," + depth);
        editor.commit();
        return depth;
    }

	
	public boolean isTestMode() {
		return this.testMode;
	}

	public void setAppInfoPairs(LinkedList<BasicNameValuePair> appInfoPairs) {
		// Copies the list, so the appends made by serverRequest do not reach the caller's list; a
		// null argument throws from the LinkedList constructor.
		this.appInfoPairs = new LinkedList<BasicNameValuePair>(appInfoPairs);
	}

    public void setAppendParameters(LinkedList<BasicNameValuePair> appendParams) {
        this.appendParams = new LinkedList<BasicNameValuePair>(appendParams);
    }

	public void setInterstitialView(boolean isInterstitial) {
		this.isInterstitial = isInterstitial;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}
}
