/*
 * Loads and shows one interstitial at a time. load turns the targeting set so far and the
 * constructor's extra arguments into a bid request, which LoadTask sends in the background.
 * LoadTask keeps the answer as the ready ad and caches the ad's first image and custom frame into
 * the shared adImageMap. presentAd hands the ad's fields, with this object's controller id, to
 * PopupAdActivity in an intent. The activity's click, close and reward messages come back on that
 * id's MessageCenter hub, and messageReceiver turns them into PopupAdListener calls. Each loaded
 * ad is presented once, so load must run again before the next presentAd.
 */
package com.tordetec.appsponsorsdk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * An interstitial for one zone: load() asks the bidder for an ad, presentAd() shows it in
 * PopupAdActivity, and the activity's messages come back through MessageCenter.
 */
public class PopupAd {
    private static final String TAG = "PopupAd";

    /** The first image of an ad's html; PopupAdActivity inlines it from adImageMap. */
    static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

    /** Base64 images by their URL, filled by ImageCacheTask and read by PopupAdActivity. */
    public static Map<String, String> adImageMap = new HashMap<String, String>();

    /**
     * Shared by all instances and taken under the class lock in the constructor, so ids run 0, 1,
     * 2 and so on in construction order.
     */
    private static int nextControllerId = 0;

    private final Context context;
    private final String zoneId;
    private final AdManager adManager;
    /**
     * True only when zone_type is the String "2"; an Integer 2 does not equal it and gives a
     * non-rewarded ad.
     */
    private final boolean isRewarded;
    /**
     * Sent to PopupAdActivity so its messages reach this object's MessageCenter hub.
     */
    private final int controllerId;
    /** Targeting by the name the bidder reads, in the order the setters were first called. */
    private final Map<String, String> targeting = new LinkedHashMap<String, String>();

    private PopupAdListener listener;
    private IVideoAdListener videoAdListener;
    /** The bidder's answer while the ad is ready to present, else null. */
    private JSONObject ad;
    private int rewardedAdStatus;
    /**
     * Cleared by presentAd and set only by click messages, so willDisappear gets null when the ad
     * closes without a click message first.
     */
    private PopupAdListener.DisappearReason disappearReason;
    /** From presentAd until willDisappear has been told. */
    private boolean showing;

    /** MessageCenter holds receivers weakly, so this one is held here for the ad's life. */
    private final MessageCenter.IMessageReceiver messageReceiver = new MessageCenter.IMessageReceiver() {
        @Override
        public void onMessage(MessageCenter.IMessage message) {
            String text = message.getMessage();
            // A click only records the reason; the ad ends on the close or will-disappear message
            // that follows.
            if (PopupAdActivity.MESSAGE_AD_CLICKED.equals(text)) {
                disappearReason = PopupAdListener.DisappearReason.AD_CLICKED;
            } else if (PopupAdActivity.MESSAGE_CLOSE_BTN_CLICKED.equals(text) || PopupAdActivity.MESSAGE_WILL_DISAPPEAR.equals(text)) {
                // The back key sends only the close message, the close button both: the first one ends the ad.
                if (PopupAdActivity.MESSAGE_CLOSE_BTN_CLICKED.equals(text)) {
                    disappearReason = PopupAdListener.DisappearReason.CLOSE_BUTTON_CLICKED;
                }
                // showing turns false on the first of these messages, so willDisappear is told
                // once per presentation. Example: the close button sends CLOSE_BTN_CLICKED, which
                // calls willDisappear(CLOSE_BUTTON_CLICKED), and the WILL_DISAPPEAR that follows
                // finds showing false.
                if (showing && listener != null) listener.willDisappear(disappearReason);
                showing = false;
            } else if (PopupAdActivity.MESSAGE_VOXEL_END_REWARD.equals(text)) {
                // Stays 1 until the next load resets it.
                rewardedAdStatus = 1;
                if (listener != null) listener.onRewardedAdFinished();
            }
        }
    };

    public PopupAd(Context context, String zoneId) {
        // With no extra arguments the ad is not rewarded and the request gets no appended
        // parameters.
        this(context, zoneId, new HashMap<String, Object>());
    }

    public PopupAd(Context context, String zoneId, HashMap<String, Object> args) {
        this.context = context;
        this.zoneId = zoneId;
        this.adManager = new AdManager(context);
        this.isRewarded = "2".equals(args.get("zone_type"));

        LinkedList<BasicNameValuePair> appendParams = new LinkedList<BasicNameValuePair>();
        for (Map.Entry<String, Object> arg : args.entrySet()) {
            // Each value is sent as its String.valueOf text, so a null value becomes "null".
            appendParams.add(new BasicNameValuePair(arg.getKey(), String.valueOf(arg.getValue())));
        }
        adManager.setAppendParameters(appendParams);

        // Indexes are taken one after another, as MessageCenter adds one hub a call.
        synchronized (PopupAd.class) {
            controllerId = nextControllerId++;
        }
        // Only PopupAdMessage messages on this ad's own hub reach the receiver.
        MessageCenter.getInstance(controllerId).registerMessageReceiver(messageReceiver, PopupAdActivity.PopupAdMessage.class);
    }

    /**
     * A repeat call replaces the value but keeps its first position. A null value stays in the
     * map, but load leaves it out.
     */
    public void setCountry(String country) { targeting.put("country", country); }
    public void setRegion(String region) { targeting.put("region", region); }
    public void setMetro(String metro) { targeting.put("metro", metro); }
    public void setCity(String city) { targeting.put("city", city); }
    public void setZip(String zip) { targeting.put("zip", zip); }
    public void setGender(String gender) { targeting.put("gender", gender); }
    public void setYob(String yob) { targeting.put("yob", yob); }
    public void setUCountry(String uCountry) { targeting.put("ucountry", uCountry); }
    public void setUCity(String uCity) { targeting.put("ucity", uCity); }
    public void setUZip(String uZip) { targeting.put("uzip", uZip); }
    public void setLatitude(String latitude) { targeting.put("lat", latitude); }
    public void setLongitude(String longitude) { targeting.put("lon", longitude); }
    public void setPlatform(String platform) { targeting.put("platform", platform); }
    public void setPubUserID(String pubUserID) { targeting.put("pub_uid", pubUserID); }

    /**
     * Keywords and test mode go to the AdManager, not to the targeting map.
     */
    public void setKeywords(String keywords) {
        adManager.setKeywords(keywords);
    }

    public void testMode(boolean testMode) {
        adManager.setTestMode(testMode);
    }

    public void setPopupAdListener(PopupAdListener listener) {
        this.listener = listener;
    }

    public void setVideoAdListener(IVideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    /**
     * Builds the bid request here, on the caller's thread, and sends it in the background.
     */
    public void load() {
        // Dropping the old ad and reward first keeps isReady false until this request's answer
        // arrives.
        ad = null;
        rewardedAdStatus = 0;

        LinkedList<BasicNameValuePair> appInfoPairs = new LinkedList<BasicNameValuePair>();
        for (Map.Entry<String, String> value : targeting.entrySet()) {
            if (value.getValue() != null) {
                appInfoPairs.add(new BasicNameValuePair(value.getKey(), value.getValue()));
            }
        }
        adManager.setAppInfoPairs(appInfoPairs);
        new LoadTask().execute(adManager.serverRequest(zoneId));
    }

    public boolean isReady() {
        return ad != null;
    }

    public void presentAd() {
        // Without a loaded ad nothing starts and no listener is called.
        if (!isReady()) {
            Log.w(TAG, "presentAd called before an ad was loaded");
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Intent intent = new Intent(context, PopupAdActivity.class);
        intent.putExtra(AdActivityProperties.EXTRA_HTML, ad.optString("html"));
        // Width and height fall back to 300 when the answer lacks them, and is_full_screen falls
        // back to 0.
        intent.putExtra(AdActivityProperties.EXTRA_WIDTH, ad.optInt("width", 300));
        intent.putExtra(AdActivityProperties.EXTRA_HEIGHT, ad.optInt("height", 300));
        // The activity receives the screen's orientation and rotation as they are when the ad is
        // presented.
        intent.putExtra(AdActivityProperties.EXTRA_ORIENTATION, context.getResources().getConfiguration().orientation);
        intent.putExtra(AdActivityProperties.EXTRA_ROTATION, windowManager.getDefaultDisplay().getRotation());
        intent.putExtra(AdActivityProperties.EXTRA_FORCE_ROTATE, false);
        intent.putExtra(AdActivityProperties.EXTRA_IS_TEST, adManager.isTestMode());
        intent.putExtra(AdActivityProperties.EXTRA_WIN_URL, ad.optString("win_url"));
        intent.putExtra(AdActivityProperties.EXTRA_CLICK_URL, ad.optString("click_url"));
        intent.putExtra(AdActivityProperties.EXTRA_CUSTOM_FRAME, ad.optString("custom_frame"));
        intent.putExtra(AdActivityProperties.EXTRA_EXTERNAL_ARGS, ad.optString("external_args"));
        intent.putExtra(AdActivityProperties.EXTRA_IS_FULL_SCREEN, ad.optInt("is_full_screen", 0));
        intent.putExtra(AdActivityProperties.EXTRA_IS_REWARDED_AD, isRewarded);
        intent.putExtra(AdActivityProperties.EXTRA_CONTROLLER_ID, controllerId);

        // The answer is dropped so this ad is shown once. showing is set before the activity
        // starts, so the first close message can reach willDisappear.
        ad = null;
        disappearReason = null;
        showing = true;
        // Counted per zone on each presentation.
        adManager.increaseSessionDepthCount(zoneId);
        context.startActivity(intent);
        // Called once the start is requested, before the activity itself is on screen.
        if (listener != null) listener.willAppear();
    }

    /**
     * 1 once the ad presented last has earned its reward, else 0.
     */
    public int rewardedAdStatus() {
        return rewardedAdStatus;
    }

    public void release() {
        // The receiver stays registered, but with the listener gone its messages only update
        // fields.
        ad = null;
        listener = null;
    }

    /** Starts an ImageCacheTask for one image, whose result goes into adImageMap. */
    private static void cacheImage(String url) {
        new ImageCacheTask(new ImageCacheTask.ImageCacheTaskCallback() {
            @Override
            public void onTaskDone(String imageUrl, String encoded) {
                adImageMap.put(imageUrl, encoded);
            }
        }).execute(url);
    }

    /**
     * Sends the bid and reads the answer: a JSONObject with html, or the Exception that says why
     * there is no ad.
     */
    private class LoadTask extends AsyncTask<HttpPost, Void, Object> {
        @Override
        protected Object doInBackground(HttpPost... requests) {
            // A new client for each request, shut down in finally on every path, errors included.
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response = client.execute(requests[0]);
                int status = response.getStatusLine().getStatusCode();
                // 204 means no ad for the zone and is reported as a plain Exception; any other
                // status but 200 becomes an IOException.
                if (status == HttpStatus.SC_NO_CONTENT) {
                    return new Exception("No fill for zone " + zoneId);
                }
                if (status != HttpStatus.SC_OK) {
                    return new IOException("Bid request failed: " + response.getStatusLine());
                }
                JSONObject answer = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
                // An answer whose html is missing or only whitespace also counts as no fill.
                if (answer.optString("html").trim().length() == 0) {
                    return new Exception("No fill for zone " + zoneId + ": the answer has no html");
                }
                return answer;
            } catch (Exception e) {
                // Failures, malformed JSON included, are returned instead of thrown, so
                // onPostExecute handles every outcome on the UI thread.
                return e;
            } finally {
                client.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns only a JSONObject or an Exception, so anything else is that
            // Exception.
            if (!(result instanceof JSONObject)) {
                Log.w(TAG, "Ad failed to load", (Exception) result);
                if (listener != null) listener.popoverDidFailToLoadWithError((Exception) result);
                return;
            }
            ad = (JSONObject) result;
            // The listener is told before the image tasks start, so the ad counts as ready while
            // adImageMap may still lack its images.
            if (listener != null) listener.didCacheInterstitial();

            // Only the first img tag with a quoted src counts; for <img class="b" src='x.png'>
            // group 1 is x.png.
            Matcher image = IMG_SRC.matcher(ad.optString("html"));
            if (image.find()) {
                cacheImage(image.group(1));
            }
            // A non-empty custom frame URL is cached as well, under its own URL.
            if (ad.optString("custom_frame").length() > 0) {
                cacheImage(ad.optString("custom_frame"));
            }
        }
    }

    public interface PopupAdListener {
        enum DisappearReason {
            AD_CLICKED,
            CLOSE_BUTTON_CLICKED
        }

        void willAppear();

        void willDisappear(DisappearReason reason);

        void popoverDidFailToLoadWithError(Exception e);

        void didCacheInterstitial();

        void onRewardedAdFinished();
    }

    /** Kept for video ads; nothing calls it yet. */
    public interface IVideoAdListener {
    }
}
