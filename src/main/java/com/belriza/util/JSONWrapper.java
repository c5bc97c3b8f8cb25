/*
 * Wraps an org.json JSONObject so that reads of missing or mistyped keys yield null or a
 * caller-supplied default instead of throwing JSONException. The constructor swaps a null object
 * for an empty one, so no accessor needs a null check. Boxed getters test has(key) before
 * converting and swallow conversion failures, and the primitive overloads delegate to them, using
 * the default when they return null.
 */
package com.belriza.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWrapper {
  private JSONObject mObject;

  public JSONWrapper(JSONObject obj) {
    mObject = obj;
    if (mObject == null) {
      mObject = new JSONObject();
    }
  }

  /**
   * There is no has(key) check here: a missing key makes getString throw, and the catch leaves the
   * result null.
   */
  public String getString(String key) {
    String val = null;
    try {
      val = mObject.getString(key);
    } catch (JSONException e) {
    }
    return val;
  }

  public Boolean getBoolean(String key) {
    Boolean val = null;
    if (mObject.has(key)) {
      try {
        val = mObject.getBoolean(key);
      } catch (JSONException e) {
      }
    }
    return val;
  }

  public boolean getBoolean(String key, boolean defaultVal) {
    Boolean val = getBoolean(key);
    return val == null ? defaultVal : val;
  }

  public Long getLong(String key) {
    Long val = null;
    if (mObject.has(key)) {
      try {
        val = mObject.getLong(key);
      } catch (JSONException e) {
      }
    }
    return val;
  }

  public long getLong(String key, long defaultVal) {
    Long val = getLong(key);
    return val == null ? defaultVal : val;
  }

  public Integer getInt(String key) {
    Integer val = null;
    if (mObject.has(key)) {
      try {
        val = mObject.getInt(key);
      } catch (JSONException e) {
      }
    }
    return val;
  }

  public int getInt(String key, int defaultVal) {
    Integer val = getInt(key);
    return val == null ? defaultVal : val;
  }

  /**
   * The parameter doubles as the result, so it comes back unchanged when the key is absent or not
   * convertible.
   */
  public double getDouble(String key, double defaultVal) {
    if (mObject.has(key)) {
      try {
        defaultVal = mObject.getDouble(key);
      } catch (JSONException e) {
      }
    }
    return defaultVal;
  }

  /**
   * Returns null rather than an empty wrapper when the key is missing or its value is not an
   * object, so callers must check before chaining.
   */
  public JSONWrapper getObject(String key) {
    JSONWrapper wrapper = null;

    JSONObject object;
    try {
      object = mObject.getJSONObject(key);
    } catch (JSONException e) {
      object = null;
    }

    if (object != null) {
      wrapper = new JSONWrapper(object);
    }

    return wrapper;
  }

  public JSONArray getJSONArray(String key) {
    JSONArray array = null;
    try {
      array = mObject.getJSONArray(key);
    } catch (JSONException e) {
    }
    return array;
  }

  @Override
  public String toString() {
    return mObject.toString();
  }

  /**
   * Returns the keys in this object
   * {@link org.json.JSONObject#keys()}
   */
  public Iterator<String> keys() {
    return mObject.keys();
  }
}
