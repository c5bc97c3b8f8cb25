package com.tordetec.nativeExtensions.appsponsorsdk;

import android.content.Context;

/**
 * Holds the activity that the first init call found, for code that needs a context later.
 */
public class ResourceFinder {

	/**
	 * Null until set. Being static, it outlives any single extension call.
	 */
	public static Context context;
}
