/*
 * Passes the first argument, read as a string, to setYob on the interstitial when the context's ad
 * type is 1, else on the rewarded interstitial; any exception is logged, null returned.
 */
package com.tordetec.nativeExtensions.appsponsorsdk;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TordeTecSetYob implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		try{
			TordeTecContext ext = ((TordeTecContext)context);
			String yob = args[0].getAsString();

			if(ext.getAdType() == 1) {
				ext.getInterstitial().setYob(yob);
			}else{
				ext.getRewardedInterstitial().setYob(yob);
			}

			
			}catch(Exception e){
				Log.w("TordeTec", e);
			}
				
		return null;
	}

}
