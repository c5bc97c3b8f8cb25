package com.belriza.util;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;

public class OrientationUtils {
  private static final String TAG = OrientationUtils.class.getSimpleName();

  /**
   * Normalizes input degrees to values in the range of [0, 360).
   * 
   * @param degrees
   *          the value to normalize.
   * @return degrees normalized to [0, 360)
   */
  public static int normalizeDegrees(int degrees) {
    // Only one 360 step is added or removed. The result lands in [0, 360) only for inputs in
    // [-360, 720); for example, 450 gives 90 and -90 gives 270.
    if (degrees >= 360) {
      degrees -= 360;
    } else if (degrees < 0) {
      degrees += 360;
    }
    return degrees;
  }

  /**
   * Determines if the input degrees indicate a landscape layout.
   * 
   * @param degrees
   *          the angle, in degrees, to check
   * @return whether the given degrees value is a landscape layout
   */
  public static boolean isLandscape(int degrees) {
    return degrees == 90 || degrees == 270;
  }

  /**
   * Applies conventional rotation to the specified view, rotating it around its center point.
   * 
   * @param view
   *          the view to rotate
   * @param degrees
   *          the angle to rotate the view, in degrees
   */
  public static boolean applyRotation(View view, int degrees) {
    degrees = normalizeDegrees(degrees);

    // A zero angle or a view that is not visible has any earlier rotation cleared. Returning false
    // tells the caller nothing was applied.
    if (degrees == 0 || view.getVisibility() != View.VISIBLE) {
      view.clearAnimation();
      return false;
    }

    RotateAnimation rotate = new RotateAnimation(degrees, degrees, RotateAnimation.RELATIVE_TO_SELF,
        0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

    // Zero duration with fill-after applies the end transform at once and keeps it after the
    // animation ends.
    rotate.setDuration(0);
    rotate.setFillAfter(true);
    rotate.setRepeatCount(0);

    view.setAnimation(rotate);

    return true;
  }

  WindowManager mWindowManager;
  boolean mIsNaturallyLandscape;

  public OrientationUtils(WindowManager windowManager) {
    mWindowManager = windowManager;

    // Determine if the device is naturally in landscape mode (rather than portrait mode)
    int rotation = mWindowManager.getDefaultDisplay().getRotation();

    DisplayMetrics dm = new DisplayMetrics();
    mWindowManager.getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels;
    int height = dm.heightPixels;

    // A taller-than-wide display at rotation 0/180, or a wider-than-tall one at 90/270, means the
    // natural orientation is portrait. Every other case, including a square display, counts as
    // naturally landscape. This is measured once, so it reflects the display at construction time.
    if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && (height > width))
        || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && (width > height))) {
      mIsNaturallyLandscape = false;
    } else {
      mIsNaturallyLandscape = true;
    }
  }

  public int getDisplayRotation() {
    Display display = mWindowManager.getDefaultDisplay();

    // The mapping splits on natural orientation because Surface rotation is measured from the
    // device's natural orientation.
    if (mIsNaturallyLandscape) {
      switch (display.getRotation()) {
      case Surface.ROTATION_0:
        return 90;
      case Surface.ROTATION_90:
        return 180;
      case Surface.ROTATION_180:
        return 270;
      case Surface.ROTATION_270:
        return 0;
      }
    } else {
      switch (display.getRotation()) {
      case Surface.ROTATION_0:
        return 0;
      case Surface.ROTATION_90:
        return 90;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_270:
        return 270;
      }
    }

    // Reached only for a rotation value outside the four Surface constants.
    return 0;
  }

  /**
   * Reads the current pixel dimensions on every call, unlike mIsNaturallyLandscape, which is fixed
   * in the constructor.
   */
  public boolean isLandscape() {
    DisplayMetrics dm = new DisplayMetrics();
    mWindowManager.getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels;
    int height = dm.heightPixels;

    return width > height;
  }

  /**
   * Gets the device's current screen orientation, including reverse-landscape and reverse-portrait.
   * 
   * @return the current screen orientation as an {@link ActivityInfo} screen orientation constant
   */
  public int getScreenOrientation() {
    // The same rotation value means a different orientation depending on whether the device is
    // naturally portrait or landscape.
    int rotation = mWindowManager.getDefaultDisplay().getRotation();

    // Map the display rotation to an orientation, based on the device's natural orientation
    int orientation;

    if (!mIsNaturallyLandscape) {
      switch (rotation) {
      case Surface.ROTATION_0:
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
      case Surface.ROTATION_90:
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        break;
      case Surface.ROTATION_180:
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        break;
      case Surface.ROTATION_270:
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        break;
      default:
        Log.e(TAG, "Unknown screen orientation. Defaulting to portrait.");
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
      }
    } else {
      switch (rotation) {
      case Surface.ROTATION_0:
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        break;
      case Surface.ROTATION_90:
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        break;
      case Surface.ROTATION_180:
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        break;
      case Surface.ROTATION_270:
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
      default:
        Log.e(TAG, "Unknown screen orientation. Defaulting to landscape.");
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        break;
      }
    }

    return orientation;
  }
}
