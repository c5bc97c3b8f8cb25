package com.tordetec.appsponsorsdk;

/**
 * Build flags. This is a release build, so debug logging stays off.
 */
public class BuildConstant {

    /**
     * Not final, so it can be changed at run time and the compiler does not inline it.
     */
    public static boolean isDebugBuild = false;
}
