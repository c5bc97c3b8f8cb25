/*
 * Checks that JSONWrapper reads leniently: a missing key gives null or the given default, a number
 * reads as a string, a mistyped value gives the default, and a wrapper around null has no keys.
 */
package com.belriza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONWrapperTest {

    @Test
    public void missingOrMistypedValuesGiveTheDefaults() throws Exception {
        JSONWrapper json = new JSONWrapper(new JSONObject("{\"word\": \"x\", \"number\": 5, \"flag\": \"maybe\"}"));

        assertNull(json.getString("missing"));
        assertEquals("5", json.getString("number"));
        assertEquals(7, json.getInt("word", 7));
        assertEquals(7L, json.getLong("missing", 7L));
        // The default here is true, so a string that is not a boolean gives true, not false.
        assertTrue(json.getBoolean("flag", true));
        assertEquals(1.5, json.getDouble("word", 1.5), 0);
        assertNull(json.getObject("number"));
        assertNull(json.getJSONArray("number"));
        assertFalse(new JSONWrapper(null).keys().hasNext());
    }
}
