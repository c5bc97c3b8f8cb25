/*
 * Builds buttons in code with pill-shaped backgrounds, sizing height and text by whether
 * DeviceInfo reports a tablet. createButton gives a transparent fill with an outline in the text
 * color, a darker fill while pressed, and a text shadow via applyShadow. createSolidButton gives a
 * light fill with dark text and no outline or shadow. Both convert dp sizes with dpToPixels and
 * use half the pixel height as corner radius, so the ends are fully round.
 */
package com.belriza.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Gravity;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.belriza.api.model.DeviceInfo;

public class UIHelper {
  /**
   * Outline width in dp, converted with dpToPixels before use.
   */
  public static final float STROKE_WIDTH = 1.5f;
  public static final int TEXT_COLOR = 0xFFFFFFFF;
  public static final int CLOSE_COLOR = Color.parseColor("#FFBBBBBB");

  /**
   * Height in dp, converted to pixels by callers before setHeight.
   */
  public static int getButtonHeight(boolean isTablet) {
    return isTablet ? 54 : 38;
  }

  /**
   * Passed straight to TextView.setTextSize(float), which treats the value as sp.
   */
  public static int getFontSize(boolean isTablet) {
    return isTablet ? 22 : 16;
  }

  public static Button createButton(Context context) {
    return createButton(context, TEXT_COLOR);
  }

  public static Button createButton(Context context, int textColor) {
    DeviceInfo deviceInfo = DeviceInfo.getCurrentDevice(context);
    boolean isTablet = deviceInfo.getFormFactor() == DeviceInfo.FormFactor.TABLET;

    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    int fontSizeValue = getFontSize(isTablet);
    int height = getButtonHeight(isTablet);
    // Integer division of the pixel height: at density 1.5 a 38 dp phone button is 57 px tall with
    // a 28 px radius.
    int radius = UIHelper.dpToPixels(dm, height) / 2;

    StateListDrawable states = new StateListDrawable();
    GradientDrawable stateNormal = new GradientDrawable();
    stateNormal.setCornerRadius(radius);
    int fillColor = Color.parseColor("#00000000");
    stateNormal.setColor(fillColor);
    stateNormal.setStroke(dpToPixels(dm, STROKE_WIDTH), textColor);

    GradientDrawable statePressed = new GradientDrawable();
    statePressed.setCornerRadius(radius);
    int fillColorPressed = Color.parseColor("#99000000");
    statePressed.setColor(fillColorPressed);
    statePressed.setStroke(dpToPixels(dm, STROKE_WIDTH), textColor);

    // The pressed state must be added before the wildcard, because StateListDrawable uses the
    // first matching entry and the wildcard matches every state.
    states.addState(new int[] { android.R.attr.state_pressed }, statePressed);
    states.addState(StateSet.WILD_CARD, stateNormal);

    Button button = new Button(context);
    button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    button.setBackgroundDrawable(states);
    button.setTextColor(textColor);
    button.setTextSize(fontSizeValue);
    button.setPadding(0, 0, 0, 0);
    // setHeight takes pixels, hence the conversion.
    button.setHeight(dpToPixels(dm, height));

    applyShadow(button);

    return button;
  }

  public static Button createSolidButton(Context context) {
    DeviceInfo deviceInfo = DeviceInfo.getCurrentDevice(context);
    boolean isTablet = deviceInfo.getFormFactor() == DeviceInfo.FormFactor.TABLET;

    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    int fontSizeValue = getFontSize(isTablet);
    int height = getButtonHeight(isTablet);
    int radius = UIHelper.dpToPixels(dm, height) / 2;
    int stateNormalColor = Color.parseColor("#EEFFFFFF");
    int statePressedColor = Color.parseColor("#99FFFFFF");
    int textColor = Color.parseColor("#EE222222");

    StateListDrawable states = new StateListDrawable();
    GradientDrawable stateNormal = new GradientDrawable();
    stateNormal.setCornerRadius(radius);
    stateNormal.setColor(stateNormalColor);

    GradientDrawable statePressed = new GradientDrawable();
    statePressed.setCornerRadius(radius);
    statePressed.setColor(statePressedColor);

    states.addState(new int[] { android.R.attr.state_pressed }, statePressed);
    states.addState(StateSet.WILD_CARD, stateNormal);

    Button button = new Button(context);
    button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    button.setBackgroundDrawable(states);
    button.setTextColor(textColor);
    button.setTextSize(fontSizeValue);
    button.setPadding(0, 0, 0, 0);
    button.setHeight(dpToPixels(dm, height));

    return button;
  }

  public static void applyShadow(TextView textView) {
    DisplayMetrics dm = textView.getContext().getResources().getDisplayMetrics();
    // The shadow falls 1.2 dp below the text with no horizontal offset, in black at partial alpha.
    textView.setShadowLayer(1.0f, 0.0f, dpToPixels(dm, 1.2f), Color.parseColor("#BF000000"));
  }

  /**
   * Adding 0.5 before truncation rounds positive values to the nearest pixel: 1.5 dp at density
   * 2.0 gives 3.0 + 0.5, truncated to 3, and at density 1.5 gives 2.75, truncated to 2.
   */
  public static int dpToPixels(DisplayMetrics dm, float dp) {
    return (int) (dm.density * dp + 0.5f);
  }

  public static Interpolator getInterpolator() {
    return new OvershootInterpolator(1.0f);
  }
}
