package com.belriza.sdk;

/**
 * Lets tests outside this package start the SDK afresh: its state is static and outlives a test.
 */
public class VoxelTesting {

    /**
     * Call this after each test that initializes the SDK, or the next test starts with that state.
     */
    public static void reset() {
        VoxelSDK.reset();
    }
}
