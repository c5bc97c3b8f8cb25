/*
 * One static reference marks the dialog on screen, so the activity hooks onActivityStart and
 * onActivityStop can resume and pause its countdown. show builds the session view, puts the dialog
 * on screen and posts a main-thread tick every second; showInterstitial sets the campaign first.
 * The tick running out, or the session's close button, ends the session, which swaps the dialog's
 * content for the postroll in the same window. dismiss stops the tick and clears the static
 * reference. The listener hears onSessionStarted, onTimerElapsed on each tick, onSessionFinished,
 * onPostrollDisplayed, and finally onAdClosed from the postroll's close button.
 */
package com.belriza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.util.UIHelper;

/**
 * The session dialog: it runs the campaign's session for its duration, then shows the postroll
 * with the app's install and close buttons. The session itself is streamed by the native engine;
 * here a plain view with the app's name stands in its place.
 */
public class VoxelAppDialogImpl extends VoxelAppDialog {

    private static final String TAG = VoxelAppDialogImpl.class.getSimpleName();

    /**
     * Period of the countdown; each tick adds exactly this to elapsed, however much time really
     * passed.
     */
    private static final long TICK_MS = 1000;
    private static final int SESSION_COLOR = 0xFF1B5E20;
    private static final int POSTROLL_COLOR = 0xFF263238;

    /** The Voxel dialog on the screen, or null. */
    private static VoxelAppDialogImpl showingDialog;

    /**
     * Bound to the main looper, so the tick runs on the UI thread and may update the countdown
     * view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VoxelAppConfig appConfig;
    private CampaignInfo campaign;
    /** Milliseconds the session has run. */
    private long elapsed;
    /** True from the session's start to its end; the timer only ticks meanwhile. */
    private boolean running;
    private TextView countdown;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            elapsed += TICK_MS;
            // The 1000L makes the product a long. Example: a 30 second campaign after its 12th
            // tick has 30000 - 12000 = 18000 ms left, shown as 18, and the 30th tick reaches 0 and
            // ends the session. Math.max keeps the value from going negative, so a duration of 0
            // ends the session on the first tick.
            long remaining = Math.max(0, campaign.getDuration() * 1000L - elapsed);
            if (adListener != null) adListener.onTimerElapsed(campaign, elapsed, remaining);
            if (remaining == 0) {
                endSession(FinishReason.TIMER_FINISHED);
            } else {
                countdown.setText(String.valueOf(remaining / 1000));
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public VoxelAppDialogImpl(Activity activity) {
        super(activity);
        // Records the owner so onActivityStart and onActivityStop can match this dialog to the
        // activity they are given.
        setOwnerActivity(activity);
        // A window feature must be requested before any content is set, which show and
        // showPostroll do later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key does not dismiss it; the close buttons are the way out.
        setCancelable(false);
    }

    public void setAppConfig(VoxelAppConfig config) {
        appConfig = config;
    }

    public static boolean isDialogShowing() {
        // True from showOnScreen until that same dialog is dismissed.
        return showingDialog != null;
    }

    /** Resumes the countdown of the dialog showing over this activity. */
    public static void onActivityStart(Activity activity) {
        if (showingDialog != null && showingDialog.getOwnerActivity() == activity && showingDialog.running) {
            // Removing the tick first keeps a single tick pending even if the activity starts
            // twice. Only a running session resumes; once the postroll shows, nothing is posted.
            showingDialog.handler.removeCallbacks(showingDialog.tick);
            showingDialog.handler.postDelayed(showingDialog.tick, TICK_MS);
        }
    }

    /** Pauses the countdown of the dialog showing over this activity. */
    public static void onActivityStop(Activity activity) {
        if (showingDialog != null && showingDialog.getOwnerActivity() == activity) {
            // elapsed is kept, so a resumed countdown carries on from it, but the second cut off
            // here starts again from zero.
            showingDialog.handler.removeCallbacks(showingDialog.tick);
        }
    }

    /** Runs the session of this campaign, and tells the listener that the ad is displayed. */
    public void showInterstitial(CampaignInfo campaign) {
        // Set before show so getCampaign uses it instead of looking up the configured id.
        this.campaign = campaign;
        show();
        if (adListener != null) adListener.onAdDisplayed(campaign);
    }

    /** Runs the session of the configured campaign. */
    @Override
    public void show() {
        // With neither a given nor a configured campaign, the listener is told with a null
        // campaign and nothing is shown.
        if (getCampaign() == null) {
            Log.w(TAG, "No campaign to run");
            if (adListener != null) adListener.onDisplayFailed(null);
            return;
        }
        RelativeLayout layout = new RelativeLayout(getContext());

        TextView app = new TextView(getContext());
        app.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        app.setBackgroundColor(SESSION_COLOR);
        app.setTextColor(UIHelper.TEXT_COLOR);
        app.setGravity(Gravity.CENTER);
        app.setText(getAppName());
        layout.addView(app);

        // With no layout rules the countdown sits at the layout's top left, starting at the full
        // duration in seconds.
        countdown = new TextView(getContext());
        countdown.setTextColor(UIHelper.TEXT_COLOR);
        countdown.setText(String.valueOf(campaign.getDuration()));
        layout.addView(countdown);

        Button close = UIHelper.createButton(getContext());
        close.setText("Close");
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        close.setLayoutParams(closeParams);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the session early with USER_CLOSED, reporting the milliseconds counted so
                // far.
                endSession(FinishReason.USER_CLOSED);
            }
        });
        layout.addView(close);

        setContentView(layout);
        showOnScreen();
        if (adListener != null) adListener.onSessionStarted(campaign);

        // The timer starts only after the dialog is on screen and the listener has heard of the
        // start; the first tick comes one second later.
        running = true;
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stops the timer whichever screen is showing. The static reference is cleared only when
        // it points at this dialog, so dismissing an older dialog leaves the current one tracked.
        running = false;
        handler.removeCallbacks(tick);
        if (showingDialog == this) {
            showingDialog = null;
        }
    }

    /**
     * Ends the session as if its timer had run out, and shows the postroll.
     */
    public void onSessionFinished(long duration) {
        onSessionFinished(duration, FinishReason.TIMER_FINISHED);
    }

    private void endSession(FinishReason reason) {
        // The timer is stopped before the postroll so no tick fires after the session ends;
        // elapsed becomes the reported duration.
        running = false;
        handler.removeCallbacks(tick);
        onSessionFinished(elapsed, reason);
    }

    private void onSessionFinished(long duration, FinishReason reason) {
        // Called for its effect: it fills campaign from the configured id when it is still unset.
        getCampaign();
        if (adListener != null) adListener.onSessionFinished(campaign, reason, duration);
        // The postroll is built between the two listener calls, so onPostrollDisplayed comes after
        // its content is set.
        showPostroll();
        if (adListener != null) adListener.onPostrollDisplayed(campaign, reason, duration);
    }

    /** The app's icon and name, an install button and a close button. */
    private void showPostroll() {
        // With no app info there is no icon fetch, the name is empty, and Install does only what
        // the listener does.
        final AppInfo appInfo = campaign.getAppInfo();

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(POSTROLL_COLOR);

        final ImageView icon = new ImageView(getContext());
        layout.addView(icon);
        if (appInfo != null) {
            // The icon arrives through the asset manager's callback; on failure the image view
            // stays empty.
            VoxelSDK.getAssetManager().fetchAppIcon(appInfo.getIcon(), new AssetManager.SimpleFetchListener() {
                @Override
                public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
                    if (success) {
                        icon.setImageDrawable(new BitmapDrawable(getContext().getResources(), item.getPath().getAbsolutePath()));
                    }
                }
            });
        }

        TextView name = new TextView(getContext());
        name.setTextColor(UIHelper.TEXT_COLOR);
        name.setGravity(Gravity.CENTER);
        name.setText(getAppName());
        layout.addView(name);

        Button install = UIHelper.createSolidButton(getContext());
        install.setText("Install");
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener returning true takes over the install; otherwise the store URL, when
                // there is one, opens through a view intent.
                boolean handled = adListener != null && adListener.onInstallRequested(campaign);
                if (!handled && appInfo != null && appInfo.getStoreURL() != null) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appInfo.getStoreURL())));
                }
            }
        });
        layout.addView(install);

        Button close = UIHelper.createButton(getContext());
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears onAdClosed after the dialog is dismissed and its timer
                // stopped.
                dismiss();
                if (adListener != null) adListener.onAdClosed(campaign);
            }
        });
        layout.addView(close);

        setContentView(layout);
        // The postroll reuses the session's window and is put on screen only when the dialog is
        // not already showing.
        if (!isShowing()) {
            showOnScreen();
        }
    }

    private void showOnScreen() {
        // Set before super.show so the lifecycle hooks find this dialog from the moment it shows.
        showingDialog = this;
        super.show();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** The campaign that showInterstitial gave, else the configured one from the AdManager. */
    private CampaignInfo getCampaign() {
        if (campaign == null && appConfig != null) {
            campaign = VoxelSDK.getAdManager().getCampaignById(appConfig.getCampaignId());
        }
        return campaign;
    }

    private String getAppName() {
        AppInfo appInfo = campaign.getAppInfo();
        return appInfo == null ? "" : appInfo.getName();
    }
}
