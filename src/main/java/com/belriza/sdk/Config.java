/*
 * Supplies fixed device and store settings: getStore returns a constant store name and
 * getDeviceType always returns PHONE.
 */
package com.belriza.sdk;

public class Config {
    public enum Orientation{
        PORTRAIT,
        LANDSCAPE
    }

    public enum DeviceType {
        PHONE,
        TABLET
    }

    public static String getStore() {
        return "google_play";
    }

    public static DeviceType getDeviceType() {
        return DeviceType.PHONE;
    }

    /**
     * Maps PHONE to 1 and TABLET to 2; since getDeviceType returns PHONE, the result is 1.
     */
    public static int getFormFactor() {
        int formFactor;
        switch(getDeviceType()) {
            case PHONE:
                formFactor = 1;
                break;
            case TABLET:
                formFactor = 2;
                break;
            default:
                formFactor = 1;
        }
        return formFactor;
    }
}
