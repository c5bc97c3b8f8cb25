// Stand-in for the Adobe AIR runtime's Java API: AIR itself cannot run here.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/**
 * An extension context. The host's part attaches the activity AIR runs in and the receiver of the
 * status events that the context dispatches.
 */
public abstract class FREContext {

	/** The host's side of dispatchStatusEventAsync. */
	public interface StatusEventListener {
		void onStatusEvent(String code, String level);
	}

	private Activity activity;
	private StatusEventListener statusEventListener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public void attachHost(Activity activity, StatusEventListener listener) {
		this.activity = activity;
		this.statusEventListener = listener;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Calls the listener synchronously, unlike AIR, which dispatches asynchronously.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		if (statusEventListener != null) {
			statusEventListener.onStatusEvent(code, level);
		}
	}
}
