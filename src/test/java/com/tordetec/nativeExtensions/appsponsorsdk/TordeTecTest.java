package com.tordetec.nativeExtensions.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.belriza.sdk.VoxelSDK;
import com.belriza.sdk.VoxelStaticPreroll;
import com.belriza.sdk.VoxelTesting;
import com.tordetec.Loop;
import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.PopupAdActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The extension as AIR drives it: functions called by name, status events back.
 */
@RunWith(RobolectricTestRunner.class)
public class TordeTecTest {

    /** The events of an ad loaded, presented and closed once. */
    private static final List<String> SHOWN_ONCE =
            Arrays.asList("interstitialCached", "interstitialWillAppear", "interstitialWillDisappear");

    private final List<String> events = new ArrayList<String>();
    private Activity activity;
    private FREContext context;
    private Map<String, FREFunction> functions;

    @Before
    public void loadExtension() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FREExtension extension = new TordeTec();
        extension.initialize();
        context = extension.createContext("");
        context.attachHost(activity, (code, level) -> events.add(level));
        functions = context.getFunctions();
    }

    @After
    public void resetVoxel() {
        VoxelTesting.reset();
    }

    private FREObject call(String name, String... args) {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = FREObject.newObject(args[i]);
        }
        return functions.get(name).call(context, objects);
    }

    /** load, then presentAd once cached; returns the intent that starts the popup. */
    private Intent loadAndPresent() {
        call("load");
        Loop.until("interstitialCached", () -> events.contains("interstitialCached"));
        call("presentAd");
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void contextRegistersEveryFunction() {
        assertEquals(new HashSet<String>(Arrays.asList("init", "setCountry", "setRegion", "setMetro", "setCity",
                "setZip", "setGender", "setYob", "setUCountry", "setUCity", "setUZip", "setKeywords", "load",
                "presentAd", "isReady", "rewardedAdStatus", "initRewardedAd", "setLatitude", "setLongitude")),
                functions.keySet());
    }

    @Test
    public void interstitialLoadsWithTargetingPresentsAndCloses() {
        call("init", "zone-1");
        call("setCountry", "US");
        call("setZip", "10001");
        call("setYob", "1990");
        call("setUCountry", "CA");
        call("setUCity", "Toronto");
        call("setUZip", "M5V");
        call("setKeywords", "кофе");
        Intent intent = loadAndPresent();

        String html = intent.getStringExtra("html");
        for (String field : new String[] {"zid=zone-1", "country=US", "zip=10001", "yob=1990", "ucountry=CA",
                "ucity=Toronto", "uzip=M5V", "keywords=кофе", "sd=1"}) {
            assertTrue(field + " in " + html, html.contains(" " + field + ";"));
        }
        Matcher image = Pattern.compile("<img src=\"([^\"]+)\"").matcher(html);
        assertTrue(image.find());
        Loop.until("the ad's image", () -> PopupAd.adImageMap.containsKey(image.group(1)));

        PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();
        WebView web = popup.findViewById(258);
        String shown = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(shown, shown.contains("<img src=\"data:image;base64,"));
        assertEquals(Arrays.asList("interstitialCached", "interstitialWillAppear"), events);

        popup.findViewById(259).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(SHOWN_ONCE, events);
        assertEquals("false", call("isReady").toString());

        events.clear();
        popup = Robolectric.buildActivity(PopupAdActivity.class, loadAndPresent()).setup().get();
        popup.onBackPressed();
        assertTrue(popup.isFinishing());
        assertEquals(SHOWN_ONCE, events);
    }

    @Test
    public void voxelCampaignsRunFromThePopupToTheRewardOrTheClose() {
        VoxelSDK.initialize(activity, "voxel-demo", null);
        Loop.until("the Voxel server", () -> VoxelSDK.canRunCampaign(2));
        call("initRewardedAd", "zone-r", "user-7");
        call("setKeywords", "voxel=2");
        Intent intent = loadAndPresent();
        assertTrue(intent.getStringExtra("html").contains(" zone_type=2;"));
        assertTrue(intent.getStringExtra("html").contains(" pub_uid=user-7;"));
        assertTrue(intent.getBooleanExtra("is_rewarded_ad", false));
        assertEquals("0", call("rewardedAdStatus").toString());

        Robolectric.buildActivity(PopupAdActivity.class, intent).setup();
        Loop.until("the reward", () -> events.contains("interstitialRewardedFinished"));
        assertEquals("1", call("rewardedAdStatus").toString());
        Loop.until("the win URL", () -> logged("WinURLPageTask", "sub4=3, zid=zone-r"));
        ShadowDialog.getLatestDialog().dismiss();

        // A static campaign shows its preroll each time, and the preroll's close button ends the popup.
        call("setKeywords", "voxel=1");
        for (int shown = 0; shown < 2; shown++) {
            events.clear();
            intent = loadAndPresent();
            assertEquals("0", call("rewardedAdStatus").toString());
            PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();
            Loop.until("the preroll", () -> ShadowDialog.getLatestDialog() instanceof VoxelStaticPreroll
                    && ShadowDialog.getLatestDialog().isShowing());
            View close = ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content))
                    .getChildAt(0)).getChildAt(1);
            Loop.until("the close button", close::isShown);
            close.performClick();
            assertTrue(popup.isFinishing());
            assertEquals(SHOWN_ONCE, events);
        }
        Loop.afterBackgroundWork(); // the close event is reported before the SDK is reset
    }

    @Test
    public void clickClosesThePopupAndOpensTheLandingPage() {
        call("init", "zone-2");
        PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, loadAndPresent()).setup().get();
        Loop.until("the win URL", () -> logged("WinURLPageTask", "win {sub4=0, zid=zone-2}"));

        WebView web = popup.findViewById(258);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://bidder.adnetwork.example/ad-link", null);
        assertTrue(popup.isFinishing());
        assertEquals(SHOWN_ONCE, events);

        Intent click = nextStarted();
        assertEquals("https://bidder.adnetwork.example/click?zid=zone-2&sub4=0", click.getStringExtra("url"));
        Robolectric.buildActivity(PopupAdActivity.class, click).setup();
        Intent[] landing = new Intent[1];
        Loop.until("the landing page", () -> (landing[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, landing[0].getAction());
        assertEquals("https://bidder.adnetwork.example/landing?zid=zone-2&sub4=0", landing[0].getDataString());
    }

    @Test
    public void callsWithoutAnAdOrAnArgumentReturnNull() {
        assertNull(call("isReady"));
        assertNull(call("rewardedAdStatus"));
        assertNull(call("setCountry"));
        call("init");
        assertNull(call("isReady"));
    }

    @Test
    public void zoneWithoutFillFailsToLoad() {
        call("init", "");
        call("load");
        Loop.until("interstitialFailedToLoad", () -> events.contains("interstitialFailedToLoad"));
        assertEquals("false", call("isReady").toString());
    }
}
