package com.belriza.api;

import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.util.JSONWrapper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks JSON over https to the Voxel server. Every request carries the app's id, bundle id and
 * device fields, and is signed when a secret key is set.
 */
public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();

    public static final String BASE_URL = "https://api.belriza.example/";
    private static final String CAMPAIGN_PATH = "v2/campaign";
    private static final String EVENT_PATH = "v2/event";
    private static final String PING_PATH = "v2/ping";
    /** Hex HMAC-SHA256 of the request body, made with the secret key. */
    private static final String SIGNATURE_HEADER = "X-Voxel-Signature";

    private final DefaultHttpClient httpClient;
    /**
     * Sent as app_id in every body.
     */
    private String token;
    private String secretKey;
    private String bundleId;
    private DeviceInfo deviceInfo;

    public ApiClient() {
        // One client for all threads: the asset downloads share it with the requests.
        DefaultHttpClient defaults = new DefaultHttpClient();
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(defaults.getParams(),
                defaults.getConnectionManager().getSchemeRegistry()), defaults.getParams());
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * @return the campaign the server answers with, or null when it answers with another status
     */
    public CampaignInfo requestAd(Map<String, Object> params) throws IOException {
        // A transport failure or malformed JSON throws; another status gives null.
        String answer = post(CAMPAIGN_PATH, params);
        if (answer == null) {
            return null;
        }
        try {
            return new CampaignInfo(new JSONWrapper(new JSONObject(answer)));
        } catch (JSONException e) {
            // The JSON error is wrapped so that callers handle only IOException.
            throw new IOException("Malformed campaign: " + e.getMessage());
        }
    }

    /**
     * Reports an event; a failure is only logged.
     */
    public void reportEvent(Map<String, Object> params) {
        try {
            // Never throws; a refusal and a failure are both only logged.
            if (post(EVENT_PATH, params) == null) {
                Log.w(TAG, "The server refused the event " + params.get("event"));
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not report the event " + params.get("event"), e);
        }
    }

    /**
     * Whether the server answers at all; ConnectionMonitor asks this.
     */
    public boolean isReachable() {
        try {
            // Empty params, but the body still carries the device and app fields. Any 200 counts
            // as reachable.
            return post(PING_PATH, new HashMap<String, Object>()) != null;
        } catch (IOException e) {
            Log.d(TAG, "The Voxel server cannot be reached: " + e.getMessage());
            return false;
        }
    }

    /**
     * @return the answer's body for a 200, else null
     */
    private String post(String path, Map<String, Object> params) throws IOException {
        // Keys are written in order: params, then device fields, then app_id and bundle_id. A
        // later key overwrites an earlier one with the same name, and with org.json a null value
        // removes the key.
        JSONObject body = new JSONObject(params);
        try {
            if (deviceInfo != null) {
                for (Map.Entry<String, Object> field : deviceInfo.toMap().entrySet()) {
                    body.put(field.getKey(), field.getValue());
                }
            }
            body.put("app_id", token);
            body.put("bundle_id", bundleId);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        // The signature covers exactly this string, so the body must not be serialized again after
        // signing.
        String json = body.toString();

        HttpPost request = new HttpPost(BASE_URL + path);
        request.setEntity(new StringEntity(json, "UTF-8"));
        request.setHeader("Content-Type", "application/json");
        if (secretKey != null) {
            request.setHeader(SIGNATURE_HEADER, sign(json));
        }

        HttpResponse response = httpClient.execute(request);
        // Reading the entity to its end hands the connection back to the pool.
        HttpEntity entity = response.getEntity();
        String answer = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
        // A status other than 200 gives null. An IOException means the request itself failed.
        return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? answer : null;
    }

    private String sign(String json) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the UTF-8 bytes of the secret, so the server must derive it the same way.
            mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(json.getBytes("UTF-8"))) {
                // Two lowercase hex digits per byte: the 32-byte HMAC becomes 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not sign the request", e);
        }
    }
}
