/*
 * Holds the string keys under which ad settings travel as Intent extras, plus one activity result
 * code, so the code that puts a value and the code that reads it back agree on one spelling. The
 * interface declares no methods; other classes use the constants by name or by implementing it. A
 * key that differs by one letter between writer and reader leaves the reader with no value, so new
 * keys belong here rather than spelled inline.
 */
package com.tordetec.appsponsorsdk;

public interface AdActivityProperties {

    /**
     * Intent extra content key for video duration
     */
    public static final String EXTRA_VAST_DURATION                  = "vast_duration";

    /**
     * Intent extra VAST media file key
     */
    public static final String EXTRA_VAST_MEDIA_FILE                = "vast_media_file";


    public static final int RESULT_AD_FINISHED = 3;

    /**
     * An Intent stores only the string values, so the strings, not the constant names, must stay
     * the same wherever these extras are written and read.
     */
    public static final String EXTRA_VIDEO_LATENCY_CHECK_OKAY              = "video_latency_check_okay";
    public static final String EXTRA_VAST_CPV                              = "vast_cpv";
    public static final String EXTRA_DEFER_CLICK                           = "vast_defer_click";
    public static final String EXTRA_NOT_SKIPPABLE                         = "vast_not_skippable";
    public static final String EXTRA_PLAY_STATIC_AD_AFTER_VIDEO            = "play_static_ad_after_video";
    public static final String EXTRA_WIN_URL                               = "win_url";
    public static final String EXTRA_TRACK_END_URL                         = "track_end_url";
    public static final String EXTRA_IS_FULL_SCREEN                        = "is_full_screen";

    /**
     * Several keys below are plain words such as width or html, and two constants sharing one
     * string would overwrite each other's value in the same Intent; every string in this interface
     * is currently distinct.
     */
    public static final String EXTRA_EXTERNAL_ARGS                         = "external_args";
    public static final String EXTRA_REQUIRE_VIDEO_CACHE                   = "require_video_cache";
    public static final String EXTRA_CONTROLLER_ID                         = "controller_id";
    public static final String EXTRA_ROTATION                              = "rotation";
    public static final String EXTRA_ORIENTATION                           = "orientation";
    public static final String EXTRA_WIDTH                                 = "width";
    public static final String EXTRA_HEIGHT                                = "height";
    public static final String EXTRA_CUSTOM_FRAME                          = "custom_frame";
    public static final String EXTRA_HTML                                  = "html";
    public static final String EXTRA_CLICK_URL                             = "click_url";
    public static final String EXTRA_TRACK_URLS                            = "track_urls";
    public static final String EXTRA_FORCE_ROTATE                          = "force_rotate";
    public static final String EXTRA_IS_TEST                               = "is_test";
    public static final String EXTRA_IS_REWARDED_AD                        = "is_rewarded_ad";



}
