// Stand-in for the Adobe AIR runtime's Java API: AIR itself cannot run here.
package com.adobe.fre;

/**
 * A value passed between ActionScript and Java.
 */
public class FREObject {

	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	/**
	 * Unlike AIR, performs no thread check (FREWrongThreadException).
	 */
	public static FREObject newObject(boolean value) {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) {
		return new FREObject(value);
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	/** Throws ClassCastException for a value that is not a String, as AIR throws a type mismatch. */
	public String getAsString() {
		return (String) value;
	}

	/** How the host's part reads a result. */
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
