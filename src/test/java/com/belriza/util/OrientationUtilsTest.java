/*
 * Checks OrientationUtils' degree arithmetic and how it maps the display rotation to degrees and a
 * screen orientation, on a Robolectric display left portrait-shaped in one test and resized to
 * landscape in the other.
 */
package com.belriza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class OrientationUtilsTest {

    private final WindowManager windowManager =
            (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    /**
     * The shadow display lets tests set the rotation and size the SDK reads.
     */
    private final ShadowDisplay display = shadowOf(windowManager.getDefaultDisplay());

    @Test
    public void degreesAreNormalizedAndSidewaysIsLandscape() {
        // 450 wraps once to 90, and -90 comes up to 270; 90 and 270 are the sideways angles.
        assertEquals(90, OrientationUtils.normalizeDegrees(450));
        assertEquals(270, OrientationUtils.normalizeDegrees(-90));
        assertTrue(OrientationUtils.isLandscape(270));
        assertFalse(OrientationUtils.isLandscape(180));
    }

    @Test
    public void rotationOfANaturallyPortraitDevice() {
        OrientationUtils utils = new OrientationUtils(windowManager);
        display.setRotation(Surface.ROTATION_90);
        assertEquals(90, utils.getDisplayRotation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, utils.getScreenOrientation());
        display.setRotation(Surface.ROTATION_180);
        assertEquals(180, utils.getDisplayRotation());
        display.setRotation(Surface.ROTATION_270);
        assertEquals(270, utils.getDisplayRotation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, utils.getScreenOrientation());
    }

    @Test
    public void rotationOfANaturallyLandscapeDevice() {
        // The size is set before OrientationUtils is built, so whatever it reads from the display
        // already shows 800 by 480, wider than tall.
        display.setWidth(800);
        display.setHeight(480);
        OrientationUtils utils = new OrientationUtils(windowManager);
        // At the default rotation 0 this device reports 90: its readings are shifted by 90, so 180
        // gives 270 and 270 gives 360, normalized to 0, which is portrait.
        assertEquals(90, utils.getDisplayRotation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, utils.getScreenOrientation());
        display.setRotation(Surface.ROTATION_180);
        assertEquals(270, utils.getDisplayRotation());
        display.setRotation(Surface.ROTATION_270);
        assertEquals(0, utils.getDisplayRotation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, utils.getScreenOrientation());
    }
}
