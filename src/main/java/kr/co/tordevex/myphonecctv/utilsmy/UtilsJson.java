/*
 * Forgiving readers for org.json values. Each getter returns a fixed default when the key is
 * missing, holds JSON null, has a type that cannot be converted, or fails to parse: "", 0, false
 * or null. Callers must therefore treat the default as "absent or invalid". The JSONObject passed
 * in must itself be non-null, because isNull is called on it directly.
 */
package kr.co.tordevex.myphonecctv.utilsmy;

import android.text.TextUtils;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilsJson {
    public static String getString(final JSONObject objs, final String key) {
        String v = "";
        // isNull is true both for a missing key and for an explicit JSON null, and both give "".
        if(!objs.isNull(key)) {
            try {
                // getString turns non-string values into text, so a numeric 5 gives "5".
                v = objs.getString(key);
            } catch (Exception ignored) {
            }
        }
        return v;
    }

    public static long getLong(final JSONObject objs, final String key) {
        long v = 0;
        if(!objs.isNull(key)) {
            try {
                // Numbers and numeric strings are converted, with fractions truncated: 3.9 gives
                // 3.
                v = objs.getLong(key);
            } catch (Exception ignored) {
            }
        }
        return v;
    }

    public static int getInt(final JSONObject objs, final String key) {
        int v = 0;
        if(!objs.isNull(key)) {
            try {
                v = objs.getInt(key);
            } catch (Exception ignored) {
            }
        }
        return v;
    }

    public static float getFloat(final JSONObject objs, final String key) {
        float v = 0;
        if(!objs.isNull(key)) {
            try {
                // Read as a double, then narrowed to float through BigDecimal.
                v = BigDecimal.valueOf(objs.getDouble(key)).floatValue();
            } catch (Exception ignored) {
            }
        }
        return v;
    }

    public static Boolean getBoolean(final JSONObject objs, final String key) {
        boolean v = false;
        if(!objs.isNull(key)) {
            try {
                // Accepts JSON booleans and the strings "true" or "false" in any case. Anything
                // else gives false.
                v = objs.getBoolean(key);
            } catch (Exception ignored) {
            }
        }
        return v;
    }

    public static double getDouble(final JSONObject objs, final String key) {
        double v = 0.0f;
        if(!objs.isNull(key)) {
            try {
                v = objs.getDouble(key);
            } catch (Exception ignored) {
            }
        }
        return v;
    }

    public static JSONArray getJSONArray(final String json) {
        JSONArray objs = null;
        // Empty or malformed text gives null, not an empty array.
        if(!TextUtils.isEmpty(json)) {
            try {
                objs = new JSONArray(json);
            } catch (Exception ignored) {
            }
        }
        return objs;
    }

    public static JSONArray getJSONArray(final JSONObject parent, String key) {
        JSONArray objs = null;
        if(!parent.isNull(key)) {
            try {
                objs = parent.getJSONArray(key);
            } catch (Exception ignored) {
            }
        }
        return objs;
    }

    public static JSONObject getJSONObject(final String json) {
        JSONObject obj = null;
        if(!TextUtils.isEmpty(json)) {
            try {
                obj = new JSONObject(json);
            } catch (Exception ignored) {
            }
        }
        return obj;
    }

    public static JSONObject getJSONObject(final JSONObject parent, String key) {
        JSONObject obj = null;
        if(!parent.isNull(key)) {
            try {
                obj = parent.getJSONObject(key);
            } catch (Exception ignored) {
            }
        }
        return obj;
    }

    public static JSONObject getJSONObject(final JSONArray parent, int index) {
        JSONObject obj = null;
        // The length check handles a null array or an index past the end. A negative index makes
        // getJSONObject throw, which is caught, so it also gives null.
        if(parent != null && parent.length() > index) {
            try {
                obj = parent.getJSONObject(index);
            } catch (Exception ignored) {
            }
        }
        return obj;
    }
}
