/*
 * Handles "load". It starts loading the popup ad when AdType is 1 and the rewarded ad otherwise; a
 * missing ad or any exception is only logged, and ActionScript gets null.
 */
package com.tordetec.nativeExtensions.appsponsorsdk;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TordeTecLoad implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
				
		 try{
				TordeTecContext tordeTecContext = (TordeTecContext)context;

			 	if(tordeTecContext.getAdType() == 1){
				tordeTecContext.getInterstitial().load();
			 	}else{
				tordeTecContext.getRewardedInterstitial().load();
			 	}

			}catch(Exception e){
				Log.w("TordeTec", e);
			}
		
		return null;
	}
}
