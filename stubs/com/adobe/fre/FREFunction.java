// Stand-in for the Adobe AIR runtime's Java API: AIR itself cannot run here.
package com.adobe.fre;

/**
 * A function that ActionScript calls by the name its context registers.
 */
public interface FREFunction {

	FREObject call(FREContext context, FREObject[] args);
}
