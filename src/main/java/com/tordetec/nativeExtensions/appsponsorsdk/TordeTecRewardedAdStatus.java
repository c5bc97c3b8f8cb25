/*
 * Handles "rewardedAdStatus". It wraps the rewardedAdStatus() result of the ad that AdType selects
 * with FREObject.newObject; on any exception it logs and returns null.
 */
package com.tordetec.nativeExtensions.appsponsorsdk;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TordeTecRewardedAdStatus implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		 FREObject ret = null;
		try{
				
			TordeTecContext ext = ((TordeTecContext)context);

			if (ext.getAdType() == 1){
			ret = FREObject.newObject(ext.getInterstitial().rewardedAdStatus());
			}else{
				ret = FREObject.newObject(ext.getRewardedInterstitial().rewardedAdStatus());
			}

		}catch(Exception e){
			Log.w("TordeTec", e);
		}
		return ret;
	}
}
