/*
 * Handles "presentAd". It shows the popup ad when AdType is 1 and the rewarded ad otherwise;
 * errors, including no ad having been created, are logged and null is returned.
 */
package com.tordetec.nativeExtensions.appsponsorsdk;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TordeTecPresentAd implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try{
				TordeTecContext tordeTecContext = (TordeTecContext)context;
				
				if(tordeTecContext.getAdType() == 1) {
					tordeTecContext.getInterstitial().presentAd();
				}else{
					tordeTecContext.getRewardedInterstitial().presentAd();
				}
				
		}catch(Exception e){
			Log.w("TordeTec", e);
		}
		return null;
	}
}
