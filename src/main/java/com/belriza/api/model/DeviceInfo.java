package com.belriza.api.model;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.belriza.sdk.Config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device fields that each request to the Voxel server carries.
 */
public class DeviceInfo {

    public enum FormFactor {
        PHONE,
        TABLET
    }

    /** Smallest screen width, in dp, from which a device counts as a tablet. */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private final Map<String, Object> fields = new HashMap<String, Object>();
    private final FormFactor formFactor;

    private DeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smallest width does not change on rotation, so the form factor is the same either
        // way. A 600 dp width already counts as a tablet.
        formFactor = context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP
                ? FormFactor.TABLET : FormFactor.PHONE;

        fields.put("model", Build.MODEL);
        fields.put("os_version", Build.VERSION.RELEASE);
        // Pixels at the time this object is built; later rotations do not update them.
        fields.put("screen_width", metrics.widthPixels);
        fields.put("screen_height", metrics.heightPixels);
        fields.put("locale", Locale.getDefault().toString());
        // Sent as "phone" or "tablet".
        fields.put("device_type", formFactor.toString().toLowerCase(Locale.ENGLISH));
    }

    public static DeviceInfo getCurrentDevice(Context context) {
        return new DeviceInfo(context);
    }

    /** LANDSCAPE when the screen is wider than tall. */
    public static Config.Orientation getCurrentOrientation(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A square screen counts as portrait.
        return metrics.widthPixels > metrics.heightPixels ? Config.Orientation.LANDSCAPE : Config.Orientation.PORTRAIT;
    }

    public FormFactor getFormFactor() {
        return formFactor;
    }

    /** The fields by the names the server reads. */
    public Map<String, Object> toMap() {
        // The map itself, which ApiClient merges into each request body.
        return fields;
    }
}
