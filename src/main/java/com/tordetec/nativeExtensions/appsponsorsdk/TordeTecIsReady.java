/*
 * Handles "isReady". It returns the isReady result of the ad that AdType selects as an
 * ActionScript Boolean, or null when the ad is missing or any call throws.
 */
package com.tordetec.nativeExtensions.appsponsorsdk;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TordeTecIsReady implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		 FREObject ret = null;
		try{
				
			TordeTecContext ext = ((TordeTecContext)context);

			if (ext.getAdType() == 1){
			ret = FREObject.newObject(ext.getInterstitial().isReady());
			}else{
				ret = FREObject.newObject(ext.getRewardedInterstitial().isReady());
			}

		}catch(Exception e){
			Log.w("TordeTec", e);
		}
		return ret;
	}
}
