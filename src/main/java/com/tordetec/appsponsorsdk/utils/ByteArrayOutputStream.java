package com.tordetec.appsponsorsdk.utils;

/**
 * The SDK's byte buffer: the JDK's ByteArrayOutputStream under this name.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
