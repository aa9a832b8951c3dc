package com.teltatec.tt.cdr.data.out.pds.utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSONObjectHelper is utility code to handle JSON objects.
 */
public class JSONObjectHelper {

  /**
   * Attempts to get a string value from the JSON object.
   *
   * @param jsonObject   The JSON object to work on.
   * @param key          The key of the JSON object to retrieve.
   * @param defaultValue The default value to return if the value cannot be retrieved.
   * @return The value for the key or the supplies default value.
   */
  public static String getString(final JSONObject jsonObject, final String key, final String defaultValue) {
    // A missing key returns the default without throwing, so callers can pass optional fields
    // straight through.
    if (!jsonObject.has(key)) {
      return defaultValue;
    }

    String value = null;
    try {
      value = jsonObject.getString(key);

    } catch (JSONException e) {
      // A JSONException here means the value is present but cannot be read as a string, so the
      // default is returned as it would be for a missing key.
      return defaultValue;
    }

    return value;
  }

  /**
   * Attempts to get a JSON object value from the JSON object.
   *
   * @param jsonObject   The JSON object to work on.
   * @param key          The key of the JSON object to retrieve.
   * @return The value for the key or null.
   */
  public static JSONObject getJSONObject(final JSONObject jsonObject, final String key) {
    // Returns null instead of throwing, so callers must check the result before using it.
    if (!jsonObject.has(key)) {
      return null;
    }

    JSONObject value = null;
    try {
      value = jsonObject.getJSONObject(key);

    } catch (JSONException e) {
      // Also null when the key holds a non-object value such as a string or an array.
      return null;
    }

    return value;
  }

  /**
   * Attempts to get a JSON array  value from the JSON object.
   *
   * @param jsonObject   The JSON object to work on.
   * @param key          The key of the JSON object to retrieve.
   * @return The value for the key or null.
   */
  public static JSONArray getJSONArray(final JSONObject jsonObject, final String key) {
    // A missing key gives null rather than an empty array, so callers must handle null.
    if (!jsonObject.has(key)) {
      return null;
    }

    JSONArray value = null;
    try {
      value = jsonObject.getJSONArray(key);

    } catch (JSONException e) {
      // Also null when the key is present but its value is not an array.
      return null;
    }

    return value;
  }

  /**
   * Attempts to get a long value from the JSON object.
   *
   * @param jsonObject   The JSON object to work on.
   * @param key          The key of the JSON object to retrieve.
   * @param defaultValue The default value to return if the value cannot be retrieved.
   * @return The value for the key or the supplies default value.
   */
  public static Long getLong(final JSONObject jsonObject, final String key, final Long defaultValue) {
    // A missing key returns the default, which may itself be null.
    if (!jsonObject.has(key)) {
      return defaultValue;
    }

    Long value = null;
    try {
      value = jsonObject.getLong(key);

    } catch (JSONException e) {
      // A value that cannot be read as a long returns the default instead of propagating the
      // exception.
      return defaultValue;
    }

    return value;
  }
}
