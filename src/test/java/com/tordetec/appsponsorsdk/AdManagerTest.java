/*
 * Checks how AdManager counts session depth per key in the PrefTordeTecSDKData preferences, each
 * value being the time in seconds of the last count, a comma and the count.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void sessionDepthGrowsWithinTwentyMinutesAndStartsAgainOtherwise() {
        Context context = RuntimeEnvironment.getApplication();
        AdManager manager = new AdManager(context);
        SharedPreferences depths = context.getSharedPreferences("PrefTordeTecSDKData", 0);
        long now = System.currentTimeMillis() / 1000;

        assertEquals(1, manager.increaseSessionDepthCount("zone"));
        assertEquals(2, manager.increaseSessionDepthCount("zone"));
        // 1100 seconds ago is within twenty minutes (1200 s), so the stored 5 goes on to 6; at
        // 1300 seconds it starts again at 1.
        depths.edit().putString("zone", (now - 1100) + ",5").commit();
        assertEquals(6, manager.increaseSessionDepthCount("zone"));
        depths.edit().putString("zone", (now - 1300) + ",5").commit();
        assertEquals(1, manager.increaseSessionDepthCount("zone"));
        // A value with no timestamp also starts again at 1.
        depths.edit().putString("zone", "5").commit();
        assertEquals(1, manager.increaseSessionDepthCount("zone"));
    }
}
