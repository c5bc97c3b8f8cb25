/*
 * Handles "init". It stores the activity in ResourceFinder's static context if none is set yet,
 * then creates the popup ad from the first argument, which sends later calls to it.
 */
package com.tordetec.nativeExtensions.appsponsorsdk;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TordeTecInit implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		if (ResourceFinder.context == null) {
			ResourceFinder.context = context.getActivity();
		}
		

		try{
		TordeTecContext ext = ((TordeTecContext)context);
		ext.createInterstitial(args[0].getAsString());
		
		
		}catch(Exception e){
			Log.w("TordeTec", e);
		}
		return null;
	}
}
