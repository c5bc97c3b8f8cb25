/*
 * Drives the SDK end to end under Robolectric, starting each test with an initialized SDK and a
 * reachable server and resetting its static state afterwards. Tests call public entry points, then
 * use Loop to run the main looper until dialogs, listener calls or cached files appear. Two
 * listener objects append every callback as a short string to one shared list, so assertions can
 * compare the exact order and values of events.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.tordetec.Loop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Voxel SDK against the stand-in server, as an app that has initialized it uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoxelSDKTest {

    /**
     * Shared event log for all listeners; a copy-on-write list lets the test read it while
     * callbacks append, without locking.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    private Activity activity;
    /**
     * What onInstallRequested answers; no test sets it, so it stays false.
     */
    private boolean installHandled;

    /**
     * Logs each dialog callback; times are in milliseconds, so a three-second session logs elapsed
     * and remaining pairs that sum to 3000.
     */
    private final VoxelAppDialog.AdListener listener = new VoxelAppDialog.AdListener() {
        @Override
        public void onDisplayFailed(CampaignBasicInfo info) {
            calls.add("failed");
        }

        @Override
        public void onAdDisplayed(CampaignBasicInfo info) {
            calls.add("displayed");
        }

        @Override
        public void onAdClosed(CampaignBasicInfo info) {
            calls.add("closed");
        }

        @Override
        public boolean onInstallRequested(CampaignBasicInfo info) {
            calls.add("install");
            return installHandled;
        }

        @Override
        public void onPostrollDisplayed(CampaignBasicInfo info, VoxelAppDialog.FinishReason reason, long duration) {
            calls.add("postroll " + reason + " " + duration);
        }

        @Override
        public void onSessionFinished(CampaignBasicInfo info, VoxelAppDialog.FinishReason reason, long duration) {
            calls.add("finished " + reason + " " + duration);
        }

        @Override
        public void onSessionStarted(CampaignBasicInfo info) {
            calls.add("started " + info.getCampaignId());
        }

        @Override
        public void onTimerElapsed(CampaignBasicInfo info, long elapsed, long remaining) {
            calls.add("elapsed " + elapsed + "/" + remaining);
        }
    };

    /** Records each answer as the campaign id, or "failed" and the id. */
    private final VoxelSDK.AdFetchListener fetchListener = new VoxelSDK.AdFetchListener() {
        @Override
        public void onAdFetched(CampaignInfo campaignInfo) {
            calls.add("fetched " + campaignInfo.getCampaignId());
        }

        @Override
        public void onFetchFailed(long campaignId) {
            calls.add("failed " + campaignId);
        }
    };

    /**
     * canRunCampaign is false while the connection monitor reports the server unreachable, so
     * setup waits for it before any test runs.
     */
    @Before
    public void initialize() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        VoxelSDK.initialize(activity, "voxel-demo", null);
        Loop.until("the Voxel server", () -> VoxelSDK.connectionMonitor.isConnectable());
    }

    @After
    public void reset() {
        // Only the newest dialog is dismissed; reset then clears the static SDK state that would
        // otherwise outlive the test.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        VoxelSDK.reset();
    }

    /**
     * Walks down the tree, each index picking a child of the view reached so far; child(v, 0, 0)
     * is the first child of v's first child.
     */
    private static View child(View view, int... indexes) {
        for (int index : indexes) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    /** The view that the dialog set as its content. */
    private static View content(Dialog dialog) {
        // android.R.id.content is the frame the window puts a content view into, so its child 0 is
        // the dialog's own layout.
        return child(dialog.findViewById(android.R.id.content), 0);
    }

    @Test
    public void staticCampaignRunsPrerollSessionAndPostroll() {
        // Campaign 1 has a static preroll, so a preroll dialog comes first; its creative sits two
        // levels below the layout and gets a bitmap background once the image loads.
        assertTrue(VoxelSDK.displayInterstitial(activity, 1, listener));
        Loop.until("the preroll " + calls, () -> ShadowDialog.getLatestDialog() instanceof VoxelStaticPreroll);
        Dialog preroll = ShadowDialog.getLatestDialog();
        View creative = child(content(preroll), 0, 0);
        Loop.until("the creative", () -> creative.getBackground() instanceof BitmapDrawable);

        // Clicking the creative closes the preroll and starts a three-second session, which runs
        // to its end and then shows the postroll.
        creative.performClick();
        assertFalse(preroll.isShowing());
        Loop.until("the postroll", () -> calls.contains("postroll TIMER_FINISHED 3000"));
        assertEquals(Arrays.asList("started 1", "elapsed 1000/2000", "elapsed 2000/1000", "elapsed 3000/0",
                "finished TIMER_FINISHED 3000", "postroll TIMER_FINISHED 3000"), calls);

        // In the postroll layout child 0 is the app icon, 1 the title, 2 starts an activity for
        // the landing URL and 3 closes; the log ends with install then closed.
        Dialog session = ShadowDialog.getLatestDialog();
        View postroll = content(session);
        assertEquals("Stand-in Puzzle", ((TextView) child(postroll, 1)).getText().toString());
        Loop.until("the app icon", () -> ((ImageView) child(postroll, 0)).getDrawable() != null);

        child(postroll, 2).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://api.belriza.example/landing?app=puzzle", store.getDataString());
        child(postroll, 3).performClick();
        assertEquals(Arrays.asList("install", "closed"), calls.subList(6, 8));
        assertFalse(VoxelAppDialogImpl.isDialogShowing());
    }

    @Test
    public void campaignWithoutPrerollGoesToItsSessionWhichPausesAndCanBeClosedEarly() {
        // Campaign 2 has no preroll, so the session dialog opens at once and reports displayed.
        assertTrue(VoxelSDK.displayInterstitial(activity, 2, listener));
        Loop.until("the session", () -> calls.contains("displayed"));
        assertEquals(Arrays.asList("started 2", "displayed"), calls);

        // While the activity is stopped the session timer is paused: five seconds of looper time
        // add no callbacks, and after onStart one more second gives the third.
        VoxelSDK.onStop(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, calls.size());
        VoxelSDK.onStart(activity);
        Loop.until("a second", () -> calls.size() == 3);

        Dialog session = ShadowDialog.getLatestDialog();
        // Child 2 of the session layout closes it early; the reported duration is the 1000 ms that
        // ran, not the full 3000, and the postroll still follows.
        child(content(session), 2).performClick();
        assertEquals(Arrays.asList("elapsed 1000/2000", "finished USER_CLOSED 1000", "postroll USER_CLOSED 1000"),
                calls.subList(2, 5));
        session.dismiss();
    }

    @Test
    public void campaignsRunOnlyWhileInitializedConnectedAndEnabled() {
        // canRunCampaign needs the SDK initialized, the server reachable and the campaign not
        // disabled; each step below takes one of these away.
        assertTrue(VoxelSDK.canRunCampaign(1));
        VoxelSDK.adManager.setDisabledCampaigns(Arrays.asList(1L));
        assertFalse(VoxelSDK.canRunCampaign(1));
        assertFalse(VoxelSDK.displayInterstitial(activity, 1, listener));
        assertTrue(VoxelSDK.canRunCampaign(2));

        // The server is out of reach behind a proxy that is not there.
        VoxelSDK.apiClient.getHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", 9));
        activity.sendBroadcast(new Intent(VoxelSDK.ACTION_CONNECTIVITY_CHANGED));
        Loop.until("the server to be lost", () -> !VoxelSDK.connectionMonitor.isConnectable());
        assertFalse(VoxelSDK.canRunCampaign(2));

        // A reset SDK runs no campaign; the @After method then resets again, so reset must accept
        // an SDK already reset.
        VoxelSDK.reset();
        assertFalse(VoxelSDK.canRunCampaign(2));
    }

    @Test
    public void preparedCampaignIsCachedWithItsAssetsAndShownAndAnUnknownOneFails() {
        // Both fetches run at once and may answer in either order, so the log is compared as a
        // set.
        VoxelSDK.prepareCampaign(1, fetchListener);
        VoxelSDK.prepareCampaign(99, fetchListener);
        Loop.until("both answers", () -> calls.size() == 2);
        assertEquals(new HashSet<String>(Arrays.asList("fetched 1", "failed 99")), new HashSet<String>(calls));

        assertEquals(2, VoxelSDK.getAdManager().getCampaignById(1).getCreatives().size());
        // While an asset downloads, a key.incomplete marker sits beside it; an asset is ready only
        // when its file exists and the marker is gone.
        File cache = new File(activity.getCacheDir(), "vxl_assets");
        for (String key : new String[] {"creative_1_portrait", "creative_1_landscape", "icon_1"}) {
            Loop.until(key, () -> new File(cache, key).exists() && !new File(cache, key + ".incomplete").exists());
        }

        // The creative came from the cache, so its bitmap background is already set when the
        // preroll appears, with no wait.
        assertTrue(VoxelSDK.displayInterstitial(activity, 1, listener));
        Loop.until("the preroll", () -> ShadowDialog.getLatestDialog() instanceof VoxelStaticPreroll);
        assertTrue(child(content(ShadowDialog.getLatestDialog()), 0, 0).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void campaignAnsweredTwiceIsKeptOnceAndEachWaitingListenerToldOnce() {
        AdManager manager = new AdManager();
        VoxelSDK.AdFetchListener second = new VoxelSDK.AdFetchListener() {
            @Override
            public void onAdFetched(CampaignInfo campaignInfo) {
                calls.add("second " + campaignInfo.getCampaignId());
            }

            @Override
            public void onFetchFailed(long campaignId) {
            }
        };
        manager.fetch(2, fetchListener);
        manager.fetch(2, second);
        Loop.afterBackgroundWork();

        assertEquals(new HashSet<String>(Arrays.asList("fetched 2", "second 2")), new HashSet<String>(calls));
        // Exactly two entries: each waiting listener is told once, and one campaign is stored,
        // since after one getNextAd none is left.
        assertEquals(2, calls.size());
        assertNotNull(manager.getNextAd());
        assertFalse(manager.hasAd());
    }

    @Test
    public void assetKeyOutsideTheCacheIsRefusedAndAnIncompleteDownloadIsFetchedAgain() throws IOException {
        // partial.png with its .incomplete marker looks like a download that stopped after three
        // bytes.
        File cache = new File(activity.getCacheDir(), "test_assets");
        AssetManager assets = new AssetManager(cache);
        File partial = new File(cache, "partial.png");
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(new byte[] {1, 2, 3});
        }
        File marker = new File(cache, "partial.png.incomplete");
        assertTrue(marker.createNewFile());

        Map<String, Boolean> results = new HashMap<String, Boolean>();
        AssetManager.FetchListener recorder = new AssetManager.SimpleFetchListener() {
            @Override
            public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
                results.put(item.getKey(), success);
            }
        };
        // "../outside.png" would resolve to a file in the parent of the cache directory, so it
        // must fail and write nothing there.
        assets.fetchItem("../outside.png", ApiClient.BASE_URL + "assets/outside.png", recorder);
        // The marker makes the three-byte file count as unfinished, so it is downloaded again
        // rather than reported as cached.
        assets.fetchItem("partial.png", ApiClient.BASE_URL + "assets/partial.png?w=8&h=8", recorder);
        Loop.until("both assets", () -> results.size() == 2);

        assertFalse(results.get("../outside.png"));
        assertFalse(new File(activity.getCacheDir(), "outside.png").exists());
        assertTrue(results.get("partial.png"));
        assertFalse(marker.exists());
        assertTrue(partial.length() > 3);
    }
}
