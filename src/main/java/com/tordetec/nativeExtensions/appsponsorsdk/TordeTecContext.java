/*
 * Native side of the AIR extension. It holds at most one popup ad and one rewarded ad, wires each
 * ad's listener to status events sent to ActionScript, and maps the callable function names to
 * their handlers. AdType records which create method ran last (1 for popup, 2 for rewarded), and
 * each function handler reads it to pick the ad it acts on.
 */
package com.tordetec.nativeExtensions.appsponsorsdk;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.RewardedAd;

import java.util.HashMap;
import java.util.Map;

public class TordeTecContext extends FREContext{
	
	private PopupAd interstitial;
	private RewardedAd rewardedAd;
	/**
	 * 0 until a create method runs. Handlers treat any value other than 1 as the rewarded ad, so
	 * before either create they find null, and their catch logs the exception.
	 */
	private int AdType;
	
	public PopupAd createInterstitial(String api) {
		 interstitial = new PopupAd(getActivity(), api);

		 interstitial.setPlatform("2a");
		 
		 // Each callback forwards only an event code with an empty level; the disappear reason and
		 // the load exception are dropped.
		 interstitial.setPopupAdListener(new PopupAd.PopupAdListener() {
			
			@Override
			public void willAppear() {
				dispatchStatusEventAsync("", TordeTecMessages.interstitialWillAppear);			
			}
			
			@Override
			public void willDisappear(PopupAd.PopupAdListener.DisappearReason reason) {
				dispatchStatusEventAsync("", TordeTecMessages.interstitialWillDisappear);
				
			}
			
			@Override
			public void popoverDidFailToLoadWithError(Exception e) {
				dispatchStatusEventAsync("", TordeTecMessages.interstitialFailedToLoad);
			}
			
			
			@Override
			public void didCacheInterstitial() {
				dispatchStatusEventAsync("", TordeTecMessages.interstitialCached);
			}

			@Override
			public void onRewardedAdFinished() {
				dispatchStatusEventAsync("", TordeTecMessages.interstitialRewardedFinished);
			}
		 });
		 
		 // Set after the listener is attached, so later calls go to this popup ad until
		 // createRewardInterstitial runs.
		 AdType = 1;


		return interstitial;
	}
	public RewardedAd createRewardInterstitial(String api, String adUnitID) {
		rewardedAd = new RewardedAd(getActivity(), api, adUnitID);

		rewardedAd.setPlatform("2a");

		// This listener sends the same codes as the popup ad's, so ActionScript cannot tell the
		// two ads apart by event code.
		rewardedAd.setPopupAdListener(new PopupAd.PopupAdListener() {

			@Override
			public void willAppear() {
				dispatchStatusEventAsync("", TordeTecMessages.interstitialWillAppear);
			}

			@Override
			public void willDisappear(PopupAd.PopupAdListener.DisappearReason reason) {
				dispatchStatusEventAsync("", TordeTecMessages.interstitialWillDisappear);

			}

			@Override
			public void popoverDidFailToLoadWithError(Exception e) {
				dispatchStatusEventAsync("", TordeTecMessages.interstitialFailedToLoad);
			}


			@Override
			public void didCacheInterstitial() {
				dispatchStatusEventAsync("", TordeTecMessages.interstitialCached);
			}

			@Override
			public void onRewardedAdFinished() {
				dispatchStatusEventAsync("", TordeTecMessages.interstitialRewardedFinished);
			}
		});

		AdType = 2;
		return rewardedAd;
	}


	@Override
	public void dispose() {
		
		
	}

	public PopupAd getInterstitial(){
		return interstitial;
	}

	public RewardedAd getRewardedInterstitial(){
		return rewardedAd;
	}

	public int getAdType(){
		return AdType;
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() {
		// A new map and new handler objects are built on each call; the keys are the names
		// ActionScript calls.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put("init", new TordeTecInit());
		functionMap.put("setCountry", new TordeTecSetCountry());
		functionMap.put("setRegion", new TordeTecSetRegion());
		functionMap.put("setMetro", new TordeTecSetMetro());
		functionMap.put("setCity", new TordeTecSetCity());
		functionMap.put("setZip", new TordeTecSetZip());
		functionMap.put("setGender", new TordeTecSetGender());
		functionMap.put("setYob", new TordeTecSetYob());
		functionMap.put("setUCountry", new TordeTecSetUCountry());
		functionMap.put("setUCity", new TordeTecSetUCity());
		functionMap.put("setUZip", new TordeTecSetUZip());
		functionMap.put("setKeywords", new TordeTecSetKeywords());
		functionMap.put("load", new TordeTecLoad());
		functionMap.put("presentAd", new TordeTecPresentAd());
		functionMap.put("isReady", new TordeTecIsReady());
		functionMap.put("rewardedAdStatus", new TordeTecRewardedAdStatus());
		functionMap.put("initRewardedAd", new TordeTecInitRewardedAd());
		functionMap.put("setLatitude", new TordeTecSetLatitude());
		functionMap.put("setLongitude", new TordeTecSetLongitude());


		return functionMap;
	}

	
}
