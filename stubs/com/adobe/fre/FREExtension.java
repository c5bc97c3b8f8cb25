// Stand-in for the Adobe AIR runtime's Java API: AIR itself cannot run here.
package com.adobe.fre;

/**
 * What AIR loads: it calls initialize(), then createContext() for each context ActionScript asks for.
 */
public interface FREExtension {

	FREContext createContext(String extId);

	void initialize();

	void dispose();
}
