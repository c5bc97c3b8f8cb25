/*
 * Shows a popup ad whose mode is chosen from the launch extras. A "url" extra is passed straight
 * to AdClickAsyncTask. Otherwise the HTML in the "html" extra goes one of two ways. If
 * external_args names a Voxel campaign with interstitials enabled and it may run, the HTML goes to
 * the VoxelSDK interstitial. If not, it is drawn in a WebView centred over a dimmed mask, with an
 * optional frame image and a close button. Events go out as PopupAdMessage strings to the
 * MessageCenter instance chosen by controllerId, and the win URL is requested in the background
 * with a sub4 suffix. A tap in the WebView shows up as navigation away from the loaded data URL
 * and starts the Voxel interstitial or relaunches this activity with the click URL.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.tordetec.appsponsorsdk.resource.Drawables;
import com.tordetec.appsponsorsdk.utils.Base64;
import com.belriza.sdk.VoxelSDK;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.ad.VoxelAppDialog.FinishReason;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every exit that should report to the host goes through finishPopup, which sets the result and
 * sends will_disappear; finish is overridden so each exit path also restores the orientation this
 * activity forced.
 */
@TargetApi(11) 
public class PopupAdActivity extends Activity {
	private static final String TAG = "PopupAdActivity";
	
	/**
	 * Message strings sent through MessageCenter: will_disappear from finishPopup, ad_clicked on a
	 * tap or install request, close_btn_clicked from the close button, back key or first Voxel
	 * close, voxel_end when a Voxel session ends, voxel_end_reward after a rewarded postroll whose
	 * timer ran out.
	 */
	public static final String MESSAGE_WILL_DISAPPEAR = "will_disappear";
	public static final String MESSAGE_AD_CLICKED = "ad_clicked";
	public static final String MESSAGE_CLOSE_BTN_CLICKED = "close_btn_clicked";
	public static final String MESSAGE_VOXEL_END = "voxel_end";
	public static final String MESSAGE_VOXEL_END_REWARD = "voxel_end_reward";
	
	/**
	 * In dip; the larger side of the ad, converted to pixels, is compared with this value
	 * converted the same way to pick the large or small frame art.
	 */
	private static final int MAX_SMALL_SIZE = 390;
	/**
	 * Fallback ad size in dip when the intent has no width or height extra.
	 */
	private static final int DEFAULT_HEIGHT = 300;
	private static final int DEFAULT_WIDTH = 300;
	
	private WebView webview;
	/**
	 * Compared against Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT to decide
	 * which fixed orientation to request.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * A Surface.ROTATION_* value from the intent; only lockOrientation reads it.
	 */
	private int rotation = 0;
	private boolean forceRotate = false;
	private String adUrl = "";
	private String winUrl = "";
	private String external_args = "";
	private String clickUrl = "";
	/**
	 * Holds a key into PopupAd.adImageMap at first, then is replaced by the base64 image stored
	 * under that key.
	 */
	private String frameEncoded = "";
	/**
	 * Both Voxel values come from the external_args JSON; 0 means no campaign or interstitials
	 * disabled, which is also what malformed JSON leaves.
	 */
	private int voxelCampaignID = 0;
	private int voxelInterstitialEnabled = 0;
	/**
	 * Greater than 0 sizes the WebView to the whole screen and skips the frame image; 0 shows the
	 * framed popup.
	 */
	private int isFullScreen = 0;
	private boolean isTestMode = false;
	private boolean isRewardedAd = false;
	private RelativeLayout relativeLayout;
	/**
	 * Selects which MessageCenter instance receives every message; defaults to 0 when the extra is
	 * missing.
	 */
	private int controllerId = 0;
	/**
	 * Makes the first-path onAdClosed send its close message and finish only once, even if the SDK
	 * reports the close again.
	 */
	private boolean adClosedCalled = false;
	/**
	 * Set only in the WebView path, together with needToResetOrientation, when the launch
	 * orientation differs from the requested one.
	 */
	private int originalOrientation;
	private boolean needToResetOrientation;
	
	/**
	 * Test mode skips the campaign check, so Voxel flows start even when VoxelSDK would refuse the
	 * campaign.
	 */
	private boolean canRunVoxelAd() {
		return isTestMode ? true : VoxelSDK.canRunCampaign(voxelCampaignID);
	}
	
	/**
	 * RESULT_AD_FINISHED and the will_disappear message are sent before finishing. The fade transition
	 * replaces the default exit animation.
	 */
	private void finishPopup() {
		// The result is set before finish() so the launching activity receives RESULT_AD_FINISHED
		// with an empty intent.
		this.setResult(AdActivityProperties.RESULT_AD_FINISHED, new Intent());
		MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_WILL_DISAPPEAR));
		this.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Encodes Voxel availability as 0 to 3. Example: campaign 5, runnable, interstitial flag 1
	 * gives "&sub4=3"; campaign 5 not runnable gives "&sub4=1"; no campaign gives "&sub4=0". The
	 * suffix starts with "&", so it only forms a query parameter when the URL it is appended to
	 * already has a query string.
	 */
	private String getSub4String() {
		int adType = 0;
		boolean canRunVoxelAd = canRunVoxelAd();
		
		if (voxelCampaignID > 0 && canRunVoxelAd && 
				voxelInterstitialEnabled > 0) {
			adType = 3;
		} else if (voxelCampaignID > 0 && canRunVoxelAd) {
			adType = 2;
		} else if (voxelCampaignID > 0) {
			adType = 1;
		}		
		
		return "&sub4=" + Integer.toString(adType);
	}
	
	/**
	 * Turns the requested orientation plus the screen rotation into a fixed ActivityInfo
	 * orientation, telling normal from reversed landscape and portrait.
	 */
	private void lockOrientation() {
		int displayLandscape = Surface.ROTATION_90;
		int displayLandscapeInverse = Surface.ROTATION_270;
		
		// On the product and models matched here the two landscape rotations are swapped, so
		// ROTATION_270 counts as the normal landscape.
		if (Build.PRODUCT.equals("Kindle Fire") && (Build.MODEL.equals("KFJWI") || Build.MODEL.equals("KFTT"))) {
			displayLandscape = Surface.ROTATION_270;
			displayLandscapeInverse = Surface.ROTATION_90;
		}
		
		// Any orientation value other than landscape or portrait is passed to
		// setRequestedOrientation unchanged.
		int lockedOrientation = orientation;
		
		switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				// Reverse orientations exist only from API 9. Example: landscape with ROTATION_270
				// on an ordinary device is neither 0 nor 90, so reverse landscape is requested.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && rotation != Surface.ROTATION_0 && rotation != displayLandscape) {
					lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				} else {
					lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				break;
				
			case Configuration.ORIENTATION_PORTRAIT:
				// Portrait is reversed for any rotation except 0 and the device's
				// inverse-landscape value; for example ROTATION_180 gives reverse portrait.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && rotation != Surface.ROTATION_0 && rotation != displayLandscapeInverse) {
					lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				} else {
					lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
				break;
		}
		setRequestedOrientation(lockedOrientation);
	}
	
	/**
	 * Restores a fixed landscape or portrait value, not whatever orientation mode was requested
	 * before launch; runs for every finish, including those from finishPopup.
	 */
	@Override 
	public void finish() {
		if (needToResetOrientation) {
			setRequestedOrientation(originalOrientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.finish();
	}
	
	/**
	 * This path doesn't go through finishPopup, so no RESULT_AD_FINISHED result and no
	 * will_disappear message are sent from here.
	 */
	@Override
	public void onBackPressed() {
		// only send the close message when there is no Voxel offer
		if (voxelCampaignID == 0) {
			MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_CLOSE_BTN_CLICKED));
		}
		
		super.onBackPressed();
	}
	
	/**
	 * Asks again for the orientation taken from the launch extras on every configuration change,
	 * so the popup stays in it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    } else {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	}
	
	/**
	 * Builds the whole popup in one pass: it reads the extras, picks the Voxel or WebView path,
	 * lays out the views, starts the win request and sets the content view last.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, which happens at the end of the WebView branch.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		Bundle parms = getIntent().getExtras();
		// The presence of a "url" extra switches the activity into click mode, skipping all ad
		// rendering.
		if (parms.getString("url") != null ) {
			adUrl = parms.getString("url");
		}

		if (adUrl == "") {	
			float widthDip = DEFAULT_WIDTH;
			float heightDip = DEFAULT_HEIGHT;
			String bodyContent = null;

			Intent intent = getIntent();
			if (intent != null) {
				bodyContent = intent.getStringExtra("html");
				Log.d(TAG, "SDK actitivy html content " + bodyContent);
				widthDip = intent.getIntExtra("width", DEFAULT_WIDTH);
				heightDip = intent.getIntExtra("height", DEFAULT_HEIGHT);
				
				WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE); 
				Display d = wm.getDefaultDisplay();
				// The orientation extra is compared with Configuration constants later, so callers
				// pass ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT.
				orientation = intent.getIntExtra("orientation", d.getRotation());
				rotation = intent.getIntExtra("rotation", 0);
				forceRotate = intent.getBooleanExtra("force_rotate", false);
				isTestMode = intent.getBooleanExtra("is_test", false);
				winUrl = intent.getStringExtra("win_url");
				frameEncoded = intent.getStringExtra("custom_frame");
				external_args = intent.getStringExtra("external_args");
				clickUrl = intent.getStringExtra("click_url");
				isFullScreen = intent.getIntExtra("is_full_screen", 0);
				isRewardedAd = intent.getBooleanExtra("is_rewarded_ad", false);
				controllerId = intent.getIntExtra("controller_id", 0);			
			}
			
			try {
				// Only the two Voxel keys are read; a JSONException is swallowed and leaves both
				// at 0, which sends the ad down the WebView path.
				if (external_args != "") {
					JSONObject extJSON = new JSONObject(external_args);
					voxelCampaignID = extJSON.optInt("VXLClientConnectionOptionCampaignId", 0);
					voxelInterstitialEnabled = extJSON.optInt("VXLInterstitialEnabled", 0);
				}
			} catch (JSONException e) {
			}
			
			// Empty or whitespace-only HTML finishes the activity at once with no result or
			// message.
			if (bodyContent != null && bodyContent.trim().length() > 0) {
				// In the direct Voxel path no views are built; the activity only hosts the SDK
				// interstitial, and a false return from displayInterstitial finishes the popup.
				if (voxelCampaignID > 0 && voxelInterstitialEnabled > 0 && canRunVoxelAd()) {
					Log.d(TAG, "SDK flow VoxelSDK.displayInterstitial");
					if (!VoxelSDK.displayInterstitial(this, voxelCampaignID, 
							new VoxelAppDialog.AdListener() {
								
								@Override
								public void onDisplayFailed(CampaignBasicInfo info) {
									finishPopup();
								}
								
								@Override
								public void onAdDisplayed(CampaignBasicInfo info) {
									// Here the win URL is requested only once Voxel reports the ad
									// displayed, whereas the WebView path requests it as soon as
									// the popup is built.
									new WinURLPageTask().execute(winUrl + getSub4String());
								}
								
								@Override
								public void onAdClosed(CampaignBasicInfo info) {
									if (!adClosedCalled) {
										adClosedCalled = true;
										MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_CLOSE_BTN_CLICKED));
										finishPopup();
									}
								}
								
								@Override
								public boolean onInstallRequested(CampaignBasicInfo info) {
									// The install request is turned into a click: ad_clicked is
									// sent and a new instance of this activity opens in click mode
									// with the click URL and sub4 suffix.
									MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_AD_CLICKED));
									Intent clickIntent = new Intent(getApplicationContext(), PopupAdActivity.class);
									clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // to allow launching activity from context
									clickIntent.putExtra("url", clickUrl + getSub4String());
									startActivity(clickIntent);
									return true;
								}
								
								@Override
								public void onPostrollDisplayed(CampaignBasicInfo info,
										FinishReason reason, long duration) {
									// The reward message is sent only for rewarded ads whose
									// postroll ended because its timer finished, not for any other
									// finish reason.
									if (isRewardedAd && reason == FinishReason.TIMER_FINISHED) {
										MessageCenter.getInstance(controllerId).
											sendMessage(new PopupAdMessage(MESSAGE_VOXEL_END_REWARD));
									}
								}
								
								@Override
								public void onSessionFinished(CampaignBasicInfo campaign, FinishReason reason, long duration) {
									Log.d(TAG, "onSessionFinished");
									// Sent on every session finish, whatever the reason, so it can
									// arrive alongside the reward message.
									MessageCenter.getInstance(controllerId).
										sendMessage(new PopupAdMessage(MESSAGE_VOXEL_END));									
								}
								
								@Override
								public void onSessionStarted(CampaignBasicInfo campaign) {
								    
								}
								
								@Override
								public void onTimerElapsed(CampaignBasicInfo info, long elapsed, long remaining) {
								
								}
							})) {
						
						finishPopup();
						
					}
				} else {
					// Compares the device's current orientation with the requested one; only a
					// mismatch forces a new orientation and arms the restore in finish.
					originalOrientation = getResources().getConfiguration().orientation;
					
					if (originalOrientation != orientation) {
						needToResetOrientation = true;
						
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}				
					}		
					
					// Converts the ad size from dip to pixels; for example 300 x 250 dip at
					// density 2.0 becomes 600 x 500 px.
					float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDip, getResources().getDisplayMetrics());
					float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDip, getResources().getDisplayMetrics());
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// enable hardware acceleration for the window
						getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
								WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
					}

					// Views are stacked in order: mask (id 256), frame (257), WebView (258) and
					// close button (259); the ids let the RelativeLayout rules anchor the button
					// to the WebView.
					relativeLayout = new RelativeLayout(this);
					relativeLayout.setPadding(0, 0, 0, 0);
					relativeLayout.setLayoutParams(new WindowManager.LayoutParams(
							WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
				
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					
					View maskview = new View(this);
					maskview.setId(256);
					maskview.setBackgroundColor(Color.DKGRAY);
					maskview.setLayoutParams(params);
					
					// create alpha 0.8
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// Before API 11 setAlpha is unavailable, so a near-instant AlphaAnimation
						// with fillAfter holds the mask at 0.8 opacity.
						maskview.setAlpha(0.8f);
					} else {
						AlphaAnimation alphaUp = new AlphaAnimation(1, 0.8f);
						alphaUp.setDuration(3);
						alphaUp.setFillAfter(true);
						maskview.startAnimation(alphaUp);
					}
					relativeLayout.addView(maskview);

					final ImageView frameImageView = new ImageView(this);
					frameImageView.setId(257);					
					RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					frameImageView.setLayoutParams(frameParams);
					
					BitmapDrawable frameDrawable = null;
					int defaultFullWidth = DEFAULT_WIDTH;
					int defaultFullHeight = DEFAULT_HEIGHT;
					
					// Example: a 300 x 250 dip ad at density 2.0 gives 600 x 500 px against a
					// limit of 780 px, so it is small and, being wider than tall, gets the small
					// landscape frame with defaults 390 x 200.
					int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_SMALL_SIZE, getResources().getDisplayMetrics());
					boolean isLarge = (int)(Math.max(width, height)) > size;
					boolean isLandscape = width > height;
					
					// In full-screen mode the frame view is created but never added, so only the
					// WebView, mask and button are shown.
					if (isFullScreen == 0) {
						if (isLarge) {
							if (isLandscape) {
								frameDrawable = Drawables.FRAME_LANDSCAPE.decodeImage(this);
								defaultFullWidth = 750;
								defaultFullHeight = 560;
							} else {
								frameDrawable = Drawables.FRAME_PORTRAIT.decodeImage(this);
								defaultFullWidth = 560;
								defaultFullHeight = 750;
							}
						} else {
							if (isLandscape) {
								frameDrawable = Drawables.FRAME_SMALL_LANDSCAPE.decodeImage(this);
								defaultFullWidth = 390;
								defaultFullHeight = 200;
							} else {
								frameDrawable = Drawables.FRAME_SMALL_PORTRAIT.decodeImage(this);
								defaultFullWidth = 240;
								defaultFullHeight = 350;
							}
						}
						
						// A key missing from the map yields null here, which falls through to the
						// built-in frame.
						if (frameEncoded != null && !frameEncoded.equals("")) {
							frameEncoded = PopupAd.adImageMap.get(frameEncoded);
						}
						
						if (frameEncoded != null && frameEncoded.length() > 0) {
							// A custom frame replaces the built-in art chosen above, but the
							// default sizes picked with it still drive the scaling below.
							byte[] decoded = Base64.decode(frameEncoded, android.util.Base64.DEFAULT);
							Bitmap frameBmp = BitmapFactory.decodeByteArray(decoded , 0, decoded.length);
							frameDrawable = new BitmapDrawable(getResources(), frameBmp);
							
							// scale frame
							Bitmap frame = null;
							// Case one: a 300 x 250 frame bitmap for a 300 x 250 dip ad at density
							// 2.0 scales by width/widthDip = 2 to 600 x 500. widthDip is a float,
							// so none of these ratios truncate before the floor.
							if (widthDip == frameDrawable.getBitmap().getWidth() && heightDip == frameDrawable.getBitmap().getHeight()) {
								// frame matches the ad size, scale relative to ad size
								frame = Bitmap.createScaledBitmap(frameDrawable.getBitmap(), 
										(int)Math.floor((width / widthDip) * frameDrawable.getBitmap().getWidth()), 
											(int)Math.floor((height / heightDip) * frameDrawable.getBitmap().getHeight()), 
												false);
							} else {
								// frame is a fixed size, scale relative to default size
								Bitmap temp = Bitmap.createScaledBitmap(frameDrawable.getBitmap(), 
										(int)Math.floor((widthDip / defaultFullWidth) * frameDrawable.getBitmap().getWidth()), 
											(int)Math.floor((heightDip / defaultFullHeight) * frameDrawable.getBitmap().getHeight()), 
												false);
								
								// Example: a 400 x 300 bitmap, a 300 x 250 dip ad and small
								// landscape defaults 390 x 200 give temp floor(307.69) x
								// floor(375) = 307 x 375, then x2 density = 614 x 750.
								frame = Bitmap.createScaledBitmap(temp, 
										(int)Math.floor((width / widthDip) * temp.getWidth()), 
											(int)Math.floor((height / heightDip) * temp.getHeight()), 
												false);
							}
							// end scale frame
							
							frameImageView.setImageDrawable(new BitmapDrawable(getResources(), frame));
							// The view is sized to the bitmap exactly, and CENTER scale type keeps
							// the bitmap from being scaled again.
							frameImageView.getLayoutParams().width = frame.getWidth();
							frameImageView.getLayoutParams().height = frame.getHeight();
							frameImageView.setScaleType(ScaleType.CENTER);
						} else {
							// The built-in frame is stretched to the ad size plus 36 px on each
							// axis, e.g. 600 x 500 becomes 636 x 536, leaving a border around the
							// centred WebView.
							frameImageView.setImageDrawable(frameDrawable);
							frameImageView.getLayoutParams().width =(int)width + 36;
							frameImageView.getLayoutParams().height = (int)height + 36;
						}
						
						frameImageView.setPadding(0, 0, 0, 0);
						frameImageView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						
						relativeLayout.addView(frameImageView);
						frameImageView.setVisibility(WebView.VISIBLE);
					}
					
					webview = new WebView(this);
					webview.setId(258);
					webview.setScrollContainer(false);
					
					RelativeLayout.LayoutParams webLayout = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Centres the WebView in the layout; the frame is centred too, so the ad sits
					// inside the frame's border.
					webLayout.addRule(RelativeLayout.CENTER_IN_PARENT, frameImageView.getId());	
					
					webview.setLayoutParams(webLayout);
					// Consuming only ACTION_MOVE stops the page from scrolling while taps still
					// reach it, so clicks keep working.
					webview.setOnTouchListener(new OnTouchListener() { // Swallow move events
					     @Override public boolean onTouch(View v, MotionEvent event) {
					        return (event.getAction() == MotionEvent.ACTION_MOVE);
					     }
					});
					webview.getSettings().setJavaScriptEnabled(true);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
						webview.getSettings().setPluginsEnabled(true);
					} else {
						webview.getSettings().setPluginState(WebSettings.PluginState.ON);
					}
							
					webview.setHorizontalScrollBarEnabled(false);
					webview.setVerticalScrollBarEnabled(false);
					
					// replace the first image source with its base64 data from the map
					Matcher m = PopupAd.IMG_SRC.matcher(bodyContent);
					
					// Only the first image match is considered. Replacing the span of capture
					// group 1 swaps that source for a data URI built from the map value, leaving
					// the markup around it intact.
					if (m.find()) {
						String src = m.group(1);
						
						int start = m.start(1);
						int end = m.end(1);
						
						// The inline image is used only from API 11 and only when the map has an
						// entry for that exact source string.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PopupAd.adImageMap.containsKey(src)) {
							String image = PopupAd.adImageMap.get(src);
							if (image != "") {
								bodyContent = bodyContent.substring(0, start) + "data:image;base64," + image + bodyContent.substring(end, bodyContent.length());
							}
						} 							
					}
					
					// Base64 loading keeps characters such as '#' or '%' in the markup from being
					// read as URL syntax; both branches load a data:text/html URL, which
					// onPageStarted uses to tell the first load from a click.
					try {
						// base64 encode the html before sending it to the web view
						String encoded = android.util.Base64.encodeToString(bodyContent.getBytes("UTF-8"), android.util.Base64.DEFAULT);
						webview.loadData(encoded, "text/html; charset=utf-8", "base64");						
					} catch (UnsupportedEncodingException e) {
						webview.loadData(bodyContent, "text/html", "utf-8");						
					}			
			
					// Nothing has been laid out yet in onCreate, so the measured content size is
					// normally 0 and the display size is used instead.
					if (isFullScreen > 0) {
						float tempWidth;
						float tempHeight;
						View temp = PopupAdActivity.this.findViewById(android.R.id.content);
						tempWidth = temp.getMeasuredWidth();
						tempHeight = temp.getMeasuredHeight();
						
						if (tempWidth < 1 || tempHeight < 1) {
							WindowManager w = getWindowManager();
	
							// Display.getSize exists from API 13; older versions read widthPixels
							// and heightPixels from DisplayMetrics.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
							    Point point = new Point();
							    w.getDefaultDisplay().getSize(point);
								tempWidth = point.x;
								tempHeight = point.y;
								Log.d("ApSDK", "level 13+ got device width " + String.valueOf(tempWidth) + "and height " + String.valueOf(tempHeight));
							}
							else{
							    Display d = w.getDefaultDisplay();
							    DisplayMetrics metrics = new DisplayMetrics();
							    d.getMetrics(metrics);
								tempWidth = metrics.widthPixels;
								tempHeight = metrics.heightPixels;
								Log.d("ApSDK", "got device width " + String.valueOf(tempWidth) + "and height " + String.valueOf(tempHeight));
							}  
						}
						
						
						webview.getLayoutParams().width = (int) tempWidth;
						webview.getLayoutParams().height = (int) tempHeight;
					} else {
						webview.getLayoutParams().width = (int)width;
						webview.getLayoutParams().height = (int)height;
					}
					
					relativeLayout.addView(webview);
					
					ImageButton ibClose = new ImageButton(this);	
					ibClose.setId(259);
					ibClose.setPadding(0, 0, 0, 0);
					ibClose.setScaleType(ScaleType.CENTER);
		
					RelativeLayout.LayoutParams ibLayout = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Full screen puts the button inside the WebView's top-right corner; otherwise
					// it sits right of and above the WebView, pulled back 30 px left and 15 px
					// down over the frame corner.
					if (isFullScreen > 0) {
						ibLayout.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
						ibLayout.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
					} else {
						ibLayout.addRule(RelativeLayout.RIGHT_OF, webview.getId());
						ibLayout.addRule(RelativeLayout.ABOVE, webview.getId());
						ibLayout.leftMargin = -30;
						ibLayout.topMargin = 15;
					}
					ibClose.setLayoutParams(ibLayout);
					ibClose.setBackgroundColor(Color.TRANSPARENT);
					BitmapDrawable closeBD = Drawables.CLOSE_BUTTON_SMALL.decodeImage(this);
					// The close art is enlarged 1.4x, e.g. 30 px becomes 42 px, and the button
					// gets 50 px more on each axis as touch area around it.
					Bitmap closeBmp = Bitmap.createScaledBitmap(closeBD.getBitmap(), 
							(int)(closeBD.getBitmap().getWidth() * 1.4), (int)(closeBD.getBitmap().getHeight() * 1.4), false);
					ibClose.setImageDrawable(new BitmapDrawable(getResources(), closeBmp));
					ibClose.getLayoutParams().height =  closeBmp.getHeight() + 50;
					ibClose.getLayoutParams().width = closeBmp.getWidth() + 50;
					

					relativeLayout.addView(ibClose);
			
					ibClose.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// notify the controller that the ad was dismissed
							MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_CLOSE_BTN_CLICKED));
					
							finishPopup();
						}
					});
			
					// Requested as soon as the popup is built, before and regardless of whether
					// the HTML finishes loading.
					new WinURLPageTask().execute(winUrl + getSub4String());
					
					// Setup Window Client
					webview.setWebViewClient(new WebViewClient() {
						// Any page start whose URL is not the initial data URL counts as an ad
						// tap: loading is stopped and ad_clicked is sent before the click is
						// handled.
						@Override 
						public void onPageStarted(WebView wv, String url, Bitmap fv) {
							super.onPageStarted(wv, url, fv);
							
							if (url.indexOf("data:text/html") > -1) {
								return;
							}
							
							wv.stopLoading();
							
							MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_AD_CLICKED));
							
							// start voxel flow
							if (voxelCampaignID > 0 && canRunVoxelAd()) {
								// On a tap with a runnable campaign, all popup views are removed
								// and the Voxel interstitial is shown in their place.
								Log.d(TAG, "SDK flow VoxelSDK.createSessionDialog");

								Log.i(TAG, "start voxel flow");			
								relativeLayout.removeAllViews();						
								
								if (!VoxelSDK.displayInterstitial(PopupAdActivity.this, voxelCampaignID, 
										new VoxelAppDialog.AdListener() {
										
										@Override
										public void onDisplayFailed(CampaignBasicInfo info) {
											finishPopup();
										}
										
										@Override
										public void onAdDisplayed(CampaignBasicInfo info) {
										    
										}
										
										@Override
										public void onAdClosed(CampaignBasicInfo info) {
											// Unlike the first Voxel listener, this close has no
											// once-guard and sends no close_btn_clicked message.
											finishPopup();
										}
										
										@Override
										public boolean onInstallRequested(CampaignBasicInfo info) {
											Intent clickIntent = new Intent(getApplicationContext(), PopupAdActivity.class);
											clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // to allow launching activity from context
											clickIntent.putExtra("url", clickUrl +  getSub4String());
											startActivity(clickIntent);
											return true;					
										}
										
										@Override
										public void onPostrollDisplayed(CampaignBasicInfo info,
												FinishReason reason, long duration) {
										    
										}
										
										@Override
										public void onSessionFinished(CampaignBasicInfo campaign, FinishReason reason, long duration) {
											Log.d(TAG, "onSessionFinished");
										}
										
										@Override
										public void onSessionStarted(CampaignBasicInfo campaign) {
										    
										}
										
										@Override
										public void onTimerElapsed(CampaignBasicInfo info, long elapsed,
												long remaining) {
										    
										}
									})) {
									// Nothing was shown, and the ad's views are gone, so the popup closes.
									finishPopup();
								}
							} else {
								// finishPopup runs before the click-mode instance starts, so the
								// host gets the result and will_disappear before the click URL
								// opens.
								finishPopup();
								
								Intent clickIntent = new Intent(getApplicationContext(), PopupAdActivity.class);
								clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // to allow launching activity from context
								clickIntent.putExtra("url", clickUrl +  getSub4String());
								startActivity(clickIntent);
							}
						}
		
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Returning false lets the WebView load the URL itself, which fires
							// onPageStarted, where the tap is handled.
							view.stopLoading();	
							return false;
						}
					});
					
					// The content view is set only after every child and listener is in place.
					setContentView(relativeLayout);
				}
			} else {
				finish();
			}
		} else {			
			new AdClickAsyncTask(this).execute(adUrl);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			if (webview != null) {
				// WebView.onPause is reached by reflection; any failure is only printed, and the
				// activity's pause carries on.
				Method method = Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null);
				method.invoke(webview, (Object[]) null);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		
		super.onResume();
		// The page paused in onPause runs again.
		if (webview != null) {
			// Null when the Voxel path or click mode ran, since no WebView was created then.
			webview.onResume();
		}
	}
	
	@Override
	protected void onStart() {
		// tell the voxel sdk that the activity is visible
		super.onStart();
		
		// Called on every start, including click mode and the WebView path, where no Voxel ad may
		// be shown.
		VoxelSDK.onStart(this);
		
	}

	@Override
	protected void onStop() {
		// tell the voxel sdk that the activity is no longer visible
		super.onStop();
		
		// Paired with the onStart call so VoxelSDK sees both visibility changes for this activity.
		VoxelSDK.onStop(this);
		
	}
	
	// The following AsyncTask sends a GET request to win_url without blocking the UI
	private class WinURLPageTask extends AsyncTask<String, Void, String> {
		private static final String TAG = "WinURLPageTask";
		
		@Override
		protected String doInBackground(String... winURLs) {
			// Each non-empty URL gets its own client; the value returned is the body of the last
			// successful request, or "" if none succeeded.
			String result = "";
			
			// A "for each" loop for each win url
			for (String url : winURLs) {
				// Null or empty URLs are skipped without a request.
				if (url == null || url.equals("")) continue;
				
				// Create new HTTP get request that triggers the winurl request
				DefaultHttpClient winURLHttpClient = new DefaultHttpClient(); 
				
				try {
					HttpGet winURLHttpRequest = new HttpGet(url);
					// Get response from winURL HttpRequest
					HttpResponse winURLHttpResponse = winURLHttpClient.execute(winURLHttpRequest);
					// Extract the result from the http response
					HttpEntity winURLHttpEntity = winURLHttpResponse.getEntity();
					// Turn the response into a String
					result = EntityUtils.toString(winURLHttpEntity);
					
					Log.i(TAG, "win url RESPONSE: " + result);
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Log.i(TAG, "win url EXCEPTION: " + e.getMessage()); 
				} catch (IOException e) {
					e.printStackTrace();
					Log.i(TAG, "win url EXCEPTION: " + e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, "win url EXCEPTION: " + e.getMessage());
				} finally {
					// The client is shut down in finally, so its connections are released even
					// when the request throws.
					winURLHttpClient.getConnectionManager().shutdown();
				}
			}
			
			return result;
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "Win_url sent result: " + result);
		}
	}
	
	/**
	 * A string-only message: getMessage returns one of the MESSAGE_* values and getObject always
	 * returns null.
	 */
	public static class PopupAdMessage implements MessageCenter.IMessage {

		public String mMessage;
		
		public PopupAdMessage(String message) {
			mMessage = message;
		}
		
		@Override
		public String getMessage() {
			return mMessage;
		}

		@Override
		public Object getObject() {
			return null;
		}
		
	}
}
