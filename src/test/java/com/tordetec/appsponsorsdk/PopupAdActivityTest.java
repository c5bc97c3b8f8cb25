package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.belriza.sdk.VoxelTesting;
import com.tordetec.Loop;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The popup as PopupAd starts it, with the extras a bid gives.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupAdActivityTest {

    private static Intent ad(String zone, int width, int height) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupAdActivity.class);
        intent.putExtra("html", "<p>ad</p>");
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("win_url", "https://bidder.adnetwork.example/win?zid=" + zone);
        intent.putExtra("external_args", "{}");
        return intent;
    }

    private static String frameSize(Intent intent) {
        PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();
        Bitmap frame = ((BitmapDrawable) ((ImageView) popup.findViewById(257)).getDrawable()).getBitmap();
        return frame.getWidth() + "x" + frame.getHeight();
    }

    private static void assertWinHit(String query) {
        Loop.until(query, () -> ShadowLog.getLogsForTag("WinURLPageTask").stream()
                .anyMatch(log -> log.msg.contains("win " + query)));
    }

    @Test
    public void winUrlTellsTheVoxelState() {
        VoxelTesting.reset();
        Robolectric.buildActivity(PopupAdActivity.class, ad("none", 300, 250)).setup();
        Intent cannotRun = ad("cannot", 300, 250).putExtra("external_args", "{\"VXLClientConnectionOptionCampaignId\":5}");
        Robolectric.buildActivity(PopupAdActivity.class, cannotRun).setup();
        Intent runnable = ad("runnable", 300, 250).putExtra("external_args", "{\"VXLClientConnectionOptionCampaignId\":5}")
                .putExtra("is_test", true);
        Robolectric.buildActivity(PopupAdActivity.class, runnable).setup();

        assertWinHit("{sub4=0, zid=none}");
        assertWinHit("{sub4=1, zid=cannot}");
        assertWinHit("{sub4=2, zid=runnable}");
    }

    @Test
    public void adPausedWithTheAppRunsAgainOnResume() {
        ActivityController<PopupAdActivity> controller = Robolectric.buildActivity(PopupAdActivity.class, ad("f", 300, 250)).setup();
        WebView web = controller.get().findViewById(258);
        controller.pause().resume();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        assertTrue(shadowOf(web).wasOnResumeCalled());
    }

    @Test
    public void frameFitsTheAdsSizeAndShape() {
        assertEquals("195x100", frameSize(ad("f", 300, 200)));
        assertEquals("120x175", frameSize(ad("f", 200, 300)));
        assertEquals("375x280", frameSize(ad("f", 500, 400)));
        assertEquals("280x375", frameSize(ad("f", 400, 500)));
    }

    @Test
    public void customFrameComesFromTheImageMap() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 250, BufferedImage.TYPE_INT_RGB), "png", png);
        PopupAd.adImageMap.put("https://bidder.adnetwork.example/frame", Base64.getEncoder().encodeToString(png.toByteArray()));

        assertEquals("300x250", frameSize(ad("f", 300, 250).putExtra("custom_frame", "https://bidder.adnetwork.example/frame")));
        assertEquals("195x100", frameSize(ad("f", 300, 250).putExtra("custom_frame", "https://bidder.adnetwork.example/none")));
    }
}
