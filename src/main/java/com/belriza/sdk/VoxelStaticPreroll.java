package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a dialog that will provide pre-roll functionality. Will fetch
 * creative images from server and will display as a dialog.
 */
@TargetApi(5)
public class VoxelStaticPreroll extends Dialog {

	static final String TAG = VoxelStaticPreroll.class.getSimpleName();
	
	/**
	 * Close button size in dp. Half of it is used as the frame margin so the button overlaps the
	 * creative's top-right corner.
	 */
	private static final int BUTTON_SIZE_DP = 30;
	
	private RelativeLayout mDialogView;
	private Button mButton;
	private Button mCloseButton;

	private CampaignInfo mCampaignInfo;
	private VoxelAppDialog.AdListener mAdListener;
	private boolean mLandscape;
	
	private long mDisplayTime;
	private DisplayMetrics mMetrics;
	
	private BitmapDrawable mDrawable;
	
	/**
	 * The close button starts invisible, and this runnable reveals it once the campaign's close
	 * delay has passed.
	 */
	private Runnable mEnableCloseRunnable = new Runnable() {
		@Override
		public void run() {
			mCloseButton.setVisibility(View.VISIBLE);
		}
	};

	public VoxelStaticPreroll(Context context, CampaignInfo campaignInfo) throws FileNotFoundException {
		super(context);
		
		mCampaignInfo = campaignInfo;
		
		setupViews();
	}

	public void setAdListener(VoxelAppDialog.AdListener listener) {
		mAdListener = listener;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Cancels a pending reveal so the runnable does not touch the button after the dialog is
		// gone.
		mCloseButton.removeCallbacks(mEnableCloseRunnable);
	}
	
	@Override
	public void show() {
		super.show();
		
		final int closeDelay = mCampaignInfo.getPrerollCloseDelay();
		
		// A delay of 0 shows the close button immediately. A delay above 0 is in seconds, so 5
		// posts the reveal after 5000 ms. A negative delay leaves the button hidden.
		if (closeDelay == 0) {
			mEnableCloseRunnable.run();
		}
		else if (closeDelay > 0) {
			mCloseButton.postDelayed(mEnableCloseRunnable, closeDelay * 1000);
		}
		
		// Timestamp used by reportInterstitialEvent to compute time_to_action. Events reported
		// before show() measure from 0.
		mDisplayTime = System.currentTimeMillis();
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		
		reportInterstitialEvent("close");
		if (mAdListener != null) mAdListener.onAdClosed(mCampaignInfo);
	}
	
	protected Activity getActivity() {

    	Activity activity = null;
		
		Context dialogContext = getContext();
		
		// A Dialog's context may be a wrapper around the Activity. Only one level of wrapping is
		// unwrapped here, and null is returned otherwise.
		if (dialogContext instanceof Activity) {
			activity = (Activity) dialogContext;
		}
		else if (dialogContext instanceof ContextWrapper && ((ContextWrapper)dialogContext).getBaseContext()  instanceof Activity) {
			activity = (Activity)((ContextWrapper)dialogContext).getBaseContext();
		}
		
		return activity;
    }
	
	private void onInterstitialClicked() {
		
		// report the event
		reportInterstitialEvent("click");
		
		// create an autoplay dialog
		VoxelAppDialog dialog = VoxelSDK.createSessionDialog(getActivity(), mCampaignInfo.getCampaignId());
		// The click event is reported before the dialog check, so a click is counted even when no
		// session dialog can be created.
		if (dialog == null) {
			// session dialog cannot be created (e.g. no connection), just close
			dismiss();
			return;
		}
		dialog.setAdListener(mAdListener);
		
		// dismiss the current Dialog, create the next one
		dismiss();
		
		// show immediately if duration is set to zero
		if (mCampaignInfo.getDuration() == 0) {
			((VoxelAppDialogImpl) dialog).onSessionFinished(0L);
		}
		else {
			// A campaign duration of 0 skips the session and goes straight to the finished state
			// through onSessionFinished(0L).
			dialog.show();
		}
	}
	
	protected void reportInterstitialEvent(String userAction) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("user_action", userAction);
		params.put("orientation", DeviceInfo.getCurrentOrientation(VoxelSDK.getAppContext()).toString().toLowerCase(Locale.ENGLISH));
		params.put("type", "static");
		params.put("time_to_action", System.currentTimeMillis() - mDisplayTime);
		
		VoxelSDK.reportEvent("interstitial", mCampaignInfo, params);
	}
	
	// SETUP VIEWS ------------------------------------------------------------
	
	private void setupViews() throws FileNotFoundException {
		
		// requestFeature must be called before setContentView at the end of this method, or the
		// window throws.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setCanceledOnTouchOutside(false);
        
		// determine orientation of device
		Rect drawingRect = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(drawingRect);
		
		// Orientation is fixed once at construction. adjustViewSize reuses mLandscape, so rotating
		// the device later keeps the original percentages.
		mLandscape = drawingRect.width() > drawingRect.height();
		
		// fetch the correct dimensions of the creative
		CampaignInfo.Creative fetchCreative = mCampaignInfo.getCreativeByOrientation(
				mLandscape ? Config.Orientation.LANDSCAPE : Config.Orientation.PORTRAIT);
		
		// Falls back to the first creative. An empty creative list throws here.
		if (fetchCreative == null) {
			// this should almost certainly return a result
			fetchCreative = mCampaignInfo.getCreatives().get(0);
		}
		
		final int closeButtonSize = dpToPixels(BUTTON_SIZE_DP);

		
		// ONTO THE ACTUAL DIALOG FUN!
		
		mDialogView = new RelativeLayout(this.getContext());

		FrameLayout frame = new FrameLayout(this.getContext());
		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A half-button inset on every side leaves room for the close button to sit over the
        // corner. For example, a 30 dp button at density 2.0 is 60 px, giving a 30 px margin.
        frameParams.topMargin = closeButtonSize/2;
        frameParams.rightMargin = closeButtonSize/2;
        frameParams.leftMargin = closeButtonSize/2;
        frameParams.bottomMargin = closeButtonSize/2;
		frame.setLayoutParams(frameParams);
		frame.setBackgroundColor(Color.TRANSPARENT);
		
		mDialogView.addView(frame);
		
		mButton = new Button(this.getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mButton.setLayoutParams(params);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VoxelStaticPreroll.this.onInterstitialClicked();
			}
		});
		
		frame.addView(mButton);

		
		// fetch the background asset for this static creative
		VoxelSDK.getAssetManager().fetchCampaignCreative(
				fetchCreative,
				new AssetManager.SimpleFetchListener() {
					@Override
					public void onFetchComplete(boolean successful, AssetManager.FetchItem item) {
						
						if (successful) {
							// A cached creative arrives at once, before setContentView has given
							// mDialogView its layout params: the call at the end of setup then
							// sizes the dialog. A download that ends later sizes it here.
							mDrawable = new BitmapDrawable(getContext().getResources(), item.getPath().getAbsolutePath());
							mButton.setBackgroundDrawable(mDrawable);

							if (mDialogView.getLayoutParams() != null) {
								VoxelStaticPreroll.this.adjustViewSize();
							}
						}
						
					}
				});

		// create the close button for the dialog
		mCloseButton = new Button(this.getContext());
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mCloseButton.setLayoutParams(closeParams);
		mCloseButton.setVisibility(View.INVISIBLE);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportInterstitialEvent("close");
				VoxelStaticPreroll.this.dismiss();
				if (mAdListener != null) mAdListener.onAdClosed(mCampaignInfo);
			}
		});
		
		// fetch the close button as the interstitial standard
		VoxelSDK.getAssetManager().fetchStaticAsset(StaticAsset.INTERSTITIAL_CLOSE_BUTTON,
				new AssetManager.SimpleFetchListener() {
					@Override
					public void onFetchComplete(boolean successful, AssetManager.FetchItem item) {
						
						if (successful) {
							// If the close-button asset fails to load, the button keeps its
							// default background but still works.
							BitmapDrawable bmpDrawable = new BitmapDrawable(getContext().getResources(), item.getPath().getAbsolutePath());
							mCloseButton.setBackgroundDrawable(bmpDrawable);
						}
						
					}
				});
		
		mDialogView.addView(mCloseButton);
		
		
		this.setContentView(mDialogView);
		// This does nothing until the creative bitmap has loaded. The fetch callback calls it
		// again once the bitmap is ready.
		this.adjustViewSize();
    }
	
	private void adjustViewSize() {
		
		// With no bitmap yet there is no aspect ratio to fit, so the default dialog size is kept.
		if (mDrawable == null || mDrawable.getBitmap() == null)
			return;
		
		// determine orientation of device		
		Rect drawingRect = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(drawingRect);
		
		// percent of the width of the window to occupy
		final float widthPercent = mLandscape ? 0.95f : 0.82f;
		// percent of the height of the window to occupy
		final float heightPercent = mLandscape ? 0.82f : 0.95f;
		
		// pixel size to try and reach based on window and supplied percentage
		final int pixelWidth = (int) (drawingRect.width() * widthPercent);
		// For example, a 1000x2000 portrait frame targets 820x1900 px. The creative is then fitted
		// inside that box with its aspect ratio kept.
		final int pixelHeight = (int) (drawingRect.height() * heightPercent);
		
		// pixel aspect to match
		final float pixelAspect = pixelWidth * 1.0f / pixelHeight;
		// bitmap aspect of the target image
		final float bitmapAspect = mDrawable.getBitmap().getWidth() * 1.0f / mDrawable.getBitmap().getHeight();
		
		final int finalWidth;
		final int finalHeight;
		
		// if image's relative aspect is less than the pixel aspect, height is the most narrow
		if (bitmapAspect < pixelAspect) {
			finalHeight = pixelHeight;
			finalWidth = (int) (finalHeight * bitmapAspect);
		}
		else {
			finalWidth = pixelWidth;
			finalHeight = (int) (finalWidth / bitmapAspect);
		}
		
		// adjust to match the aspect
		ViewGroup.LayoutParams dialogLayoutParams = mDialogView.getLayoutParams();
		WindowManager.LayoutParams paramsWindow = this.getWindow().getAttributes();
		
		// The window and the root view are both set to the same size. Otherwise the dialog window
		// would not shrink to the fitted creative.
		paramsWindow.width = finalWidth;
		dialogLayoutParams.width = finalWidth;
		
		paramsWindow.height = finalHeight;
		dialogLayoutParams.height = finalHeight;
		
		this.getWindow().setAttributes(paramsWindow);
		mDialogView.setLayoutParams(dialogLayoutParams);
	}
	
	protected int dpToPixels(float dp) {
		
		if (mMetrics == null) {
			mMetrics = this.getContext().getResources().getDisplayMetrics();
		}
		
		// Adding 0.5 rounds to the nearest pixel instead of truncating. For example, 30 dp at
		// density 1.5 gives 45 px.
		int pixel = (int) (dp * mMetrics.density + 0.5f);
		return pixel;
	}
}
