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
			// The second argument is the ad unit ID; a call with the api alone uses it for both.
			ext.createRewardInterstitial(args[0].getAsString(), args[args.length > 1 ? 1 : 0].getAsString());


		}catch(Exception e){
			Log.w("TordeTec", e);
		}
		return null;
	}
}
