/*
 * Null-tolerant readers for org.json values: each getter returns 0, false, "" or null when a key
 * is missing, holds JSON null or cannot be converted, instead of throwing JSONException. The
 * key-based getters call isNull on their JSONObject directly, so that object must not be null. The
 * two string overloads parse raw JSON text and return null when the text is empty or malformed.
 */
package kr.co.tordevex.myphonecctv.Util;

import android.text.TextUtils;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilsJson {
    /**
     * isNull is true both for a missing key and for a JSON null, so both give "". Other value
     * types are turned into text, for example 5 becomes "5".
     */
    public static String getString(JSONObject jobject, String key) {
        if (!jobject.isNull(key)) {
            try {
                return jobject.getString(key);
            } catch (Exception ee) { }
        }
        return "";
    }

    /**
     * Numeric strings are converted and fractional numbers are truncated, so "42" gives 42 and 3.9
     * gives 3; text such as "abc" gives 0.
     */
    public static long getLong(JSONObject jobject, String key) {

        if (!jobject.isNull(key)) {
            try {
                return jobject.getLong(key);
            } catch (Exception ee) {
            }
        }
        return 0;
    }

    public static int getInt(JSONObject jobject, String key) {
        if (!jobject.isNull(key)) {
            try {
                return jobject.getInt(key);
            } catch (Exception ee) {
            }
        }
        return 0;
    }

    /**
     * Reads the value as a double, then narrows it through BigDecimal.valueOf, which starts from
     * the double's shortest decimal string form.
     */
    public static float getFloat(JSONObject jobject, String key) {
        if (!jobject.isNull(key)) {
            try {
                return BigDecimal.valueOf(jobject.getDouble(key)).floatValue();
            } catch (Exception ee) {
            }
        }
        return 0;
    }

    /**
     * Accepts JSON booleans or the strings "true" and "false" in any case; the boxed result is
     * never null.
     */
    public static Boolean getBoolean(JSONObject jobject, String key) {
        boolean result_value = false;
        if (!jobject.isNull(key)) {
            try {
                result_value = jobject.getBoolean(key);
            }
            catch (Exception ee) { }
        }
        return result_value;
    }

    public static double getDouble(JSONObject jobject, String key) {
        if (!jobject.isNull(key)) {
            try {
                return jobject.getDouble(key);
            } catch (Exception ee) { }
        }
        return 0;
    }

    /**
     * Parses the whole string as an array; empty or malformed text returns null.
     */
    public static JSONArray getJSONArray(String JsonStr) {
        if (!TextUtils.isEmpty(JsonStr)) {
            try {
                return new JSONArray(JsonStr);
            } catch (Exception ee) { }
        }
        return null;
    }

    public static JSONArray getJSONArray(JSONObject jobject, String key) {
        if (!jobject.isNull(key)) {
            try {
                return jobject.getJSONArray(key);
            } catch (Exception ee) { }
        }
        return null;
    }

    public static JSONObject getJSONObject(String JsonStr) {
        if (!TextUtils.isEmpty(JsonStr)) {
            try {
                return new JSONObject(JsonStr);
            } catch (Exception ee) { }
        }
        return null;
    }

    public static JSONObject getJSONObject(JSONObject jobject, String key) {
        if (!jobject.isNull(key)) {
            try {
                return jobject.getJSONObject(key);
            } catch (Exception ee) { }
        }
        return null;
    }

    /**
     * Returns null if the array is null, the index is not below its length, or the element is not
     * an object; a negative index passes the length check, but the read then throws, which is
     * caught.
     */
    public static JSONObject getJSONObject(JSONArray jArray, int index) {
        if (jArray != null) {
            if (jArray.length() > index) {
                try {
                    return jArray.getJSONObject(index);
                } catch (Exception ee) {
                }
            }
        }
        return null;
    }
}
