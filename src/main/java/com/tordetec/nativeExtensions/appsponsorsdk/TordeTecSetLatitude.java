/*
 * Handles "setLatitude". It passes the first argument to setLatitude on the ad chosen by AdType.
 */
package com.tordetec.nativeExtensions.appsponsorsdk;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TordeTecSetLatitude implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		try{
			TordeTecContext ext = ((TordeTecContext)context);
			// The latitude is read and forwarded as a string, not a number; a non-string argument
			// throws and is logged.
			String lat = args[0].getAsString();

			if(ext.getAdType() == 1) {
				ext.getInterstitial().setLatitude(lat);
			}else{
				ext.getRewardedInterstitial().setLatitude(lat);
			}

			
			}catch(Exception e){
				Log.w("TordeTec", e);
			}
				
		return null;
	}

}
