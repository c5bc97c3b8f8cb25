/*
 * Event code strings the context passes to dispatchStatusEventAsync with an empty level. The AIR
 * side receives the string value, not the field name, so changing a value changes the event it
 * sees.
 */
package com.tordetec.nativeExtensions.appsponsorsdk;

public class TordeTecMessages {
	
	 static String interstitialWillAppear = "interstitialWillAppear";
	 static String interstitialWillDisappear = "interstitialWillDisappear";
	 static String interstitialLoaded = "interstitialLoaded";	
	 static String interstitialFailedToLoad = "interstitialFailedToLoad";
	 static String interstitialClicked = "interstitialClicked";
	 static String interstitialClosed = "interstitialClosed";
	 static String interstitialCached = "interstitialCached";
	 static String interstitialRewardedFinished = "interstitialRewardedFinished";
}
