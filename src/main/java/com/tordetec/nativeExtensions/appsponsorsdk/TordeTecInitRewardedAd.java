package com.tordetec.nativeExtensions.appsponsorsdk;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TordeTecInitRewardedAd implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		if (ResourceFinder.context == null) {
			ResourceFinder.context = context.getActivity();
		}


		try{
			TordeTecContext ext = ((TordeTecContext)context);
			// Passes the first argument as both api and ad unit ID. A second argument is never
			// read.
			ext.createRewardInterstitial(args[0].getAsString(), args[0].getAsString());


		}catch(Exception e){
			Log.w("TordeTec", e);
		}
		return null;
	}
}
