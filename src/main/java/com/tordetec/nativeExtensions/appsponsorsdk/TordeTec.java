package com.tordetec.nativeExtensions.appsponsorsdk;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Extension entry point. Every context it creates is a new TordeTecContext.
 */
public class TordeTec implements FREExtension {

	@Override
	public FREContext createContext(String extId) {
		return new TordeTecContext();
	}

	@Override
	public void dispose() {

	}

	@Override
	public void initialize() {

	}
}
