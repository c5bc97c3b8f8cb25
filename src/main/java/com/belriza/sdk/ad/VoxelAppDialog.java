package com.belriza.sdk.ad;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that runs a Voxel session and tells its AdListener how it goes.
 */
public abstract class VoxelAppDialog extends Dialog {

    public enum FinishReason {
        /** The session ran for the campaign's whole duration. */
        TIMER_FINISHED,
        /** The user closed the session before its end. */
        USER_CLOSED
    }

    public interface AdListener {
        /**
         * info is null when there was no campaign to show.
         */
        void onDisplayFailed(CampaignBasicInfo info);

        void onAdDisplayed(CampaignBasicInfo info);

        void onAdClosed(CampaignBasicInfo info);

        /**
         * @return true when the listener handled the install, false to let the dialog open the
         *         app's store page
         */
        boolean onInstallRequested(CampaignBasicInfo info);

        void onPostrollDisplayed(CampaignBasicInfo info, FinishReason reason, long duration);

        /**
         * Comes before the postroll shows; onPostrollDisplayed follows with the same reason and
         * duration.
         */
        void onSessionFinished(CampaignBasicInfo info, FinishReason reason, long duration);

        void onSessionStarted(CampaignBasicInfo info);

        /**
         * Called once a second while the timer runs; remaining reaches 0 on the last call.
         */
        void onTimerElapsed(CampaignBasicInfo info, long elapsed, long remaining);
    }

    /**
     * May be null, and every caller checks it.
     */
    protected AdListener adListener;

    public VoxelAppDialog(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }
}
