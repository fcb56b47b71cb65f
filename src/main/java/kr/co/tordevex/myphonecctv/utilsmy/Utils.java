/*
 * Static helpers for an Android app that show dialogs, snackbars and toasts, start activities and
 * share sheets, read preferences and bundles, and format file names, sizes and dates. Most UI
 * helpers look up the foreground activity through AppApplication.getCurrentActivity, quietly do
 * nothing when it is null, and post their work with runOnUiThread so that background threads can
 * call them. The preference helpers use the default SharedPreferences and fall back to the current
 * activity's application context when given a null context. The message helpers wrap an
 * android.os.Message in an RxJava Single and deliver it on the main thread to rxHandleMessage of
 * the current activity or dialog. Most helpers catch their own exceptions and return an empty or
 * zero value instead of throwing.
 */
package kr.co.tordevex.myphonecctv.utilsmy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.MyProgressCircle;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.ParentDialog;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.homepage.HomepageMedia;
import kr.co.tordevex.myphonecctv.utilsmy.customtabsclient.CustomTabsActivityHelper;

// Android Utils
public class Utils {

    // dp 값을 픽셀 값으로 변환.
    public static int getDpToPixel(int dp)
    {
        // Returned as is when the lookup or conversion throws, so a failure yields 12 rather than
        // a scaled value.
        float _dp = 12;
        try {
            Activity _activity = AppApplication.getCurrentActivity();
            // With no foreground activity, the system Resources give the device display metrics
            // instead of the activity's configuration.
            Resources _resources = _activity != null ? _activity.getResources() : Resources.getSystem();
            // Scales by the display density: 10 dp at density 2.0 gives 20.0.
            _dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                    , dp, _resources.getDisplayMetrics());
        }
        catch(Exception ignored){}
        // The cast truncates toward zero, so 10.75 becomes 10.
        return (int)_dp;
    }

    // dp 값을 픽셀 값으로 변환.
    public static float convertDpToPixel(float dp,Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Multiplies before dividing by the 160 dpi baseline in float arithmetic, so 8 dp at 480
        // dpi gives 8 * 480 / 160 = 24.0 with no rounding.
        float px = dp * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        return px;
    }

    public static String getDateTimeFormat(long time)
    {
        String s = "";
        try{
            // The pattern pairs the "a" AM/PM marker with the 24-hour "H" field, and the default
            // locale sets the marker text.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd a H:mm:ss", Locale.getDefault());
            s = format.format(new Date(time));
        }catch(Exception e){}
        // Empty string when formatting throws.
        return s;
    }

    /**
     * Returns the shown progress dialog so the caller can dismiss it later, or null when there is
     * no foreground activity. Unlike the other UI helpers it does not go through runOnUiThread, so
     * it must be called on the main thread.
     */
    public static MyProgressCircle ShowAlertLoading(boolean cancelable, String msg) {
        ParentActivity parent_activity = AppApplication.getCurrentActivity();
        if(parent_activity != null) {
            MyProgressCircle pro = new MyProgressCircle(parent_activity);
            pro.setCancelable(cancelable);
            pro.setCanceledOnTouchOutside(cancelable);
            pro.show();
            pro.setMessage(msg);
            return pro;
        }
        return null;
    }

    public static void ShowAlertOk(final String msg) {

        Activity activity = AppApplication.getCurrentActivity();
        if(activity != null) {

            // The activity is captured once at call time, so the dialog attaches to that activity
            // even if another one comes to the front before the post runs.
            activity.runOnUiThread(() -> {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(R.string.str_popup_title);
                alertDialog.setMessage(msg);
                alertDialog.setPositiveButton(R.string.str_popup_ok, (dialog, which) -> {
                    dialog.dismiss();
                });
                alertDialog.show();
            });
        }
    }

    /**
     * msg may be a String or an Integer string resource id, and any other type shows an empty
     * message.
     */
    public static void ShowSnackbar(final Object msg, final int duration) {

        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null) {
            activity.runOnUiThread(() -> {
                String s = "";
                if(msg instanceof String) s = (String)msg;
                else if(msg instanceof Integer) s = activity.getString((Integer)msg);
                makeTextAndShow(activity, s, duration);
            });
        }
    }

    /**
     * Attaches the bar to the activity's content view and falls back to a Toast only when that
     * view is missing. Any exception is swallowed, so nothing is shown on failure.
     */
    private static void makeTextAndShow(Activity activity, String s, int duration) {
        try
        {
            View view = activity.findViewById(android.R.id.content);
            if(view != null)
            {
                // The Snackbar always uses LENGTH_LONG, and the duration argument only reaches the
                // Toast fallback.
                Snackbar snackbar = Snackbar.make(view, s, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.parseColor("#cc009688"));
                // Looks up Material's own text view inside the bar. The null check keeps styling
                // optional if that view is absent.
                TextView text = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
                if(text != null) {
                    text.setTextColor(Color.WHITE);
                    text.setShadowLayer(1.0f, 0.0f, 0.0f, Color.DKGRAY);
                    text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    text.setGravity(Gravity.CENTER_HORIZONTAL);
                    text.setMaxLines(3); // max 3 line.
                }
                // A tap anywhere on the bar dismisses it early.
                snackbarView.setOnClickListener(view1 -> {
                    snackbar.dismiss();
                });
                snackbar.show();
            }
            else Toast.makeText(activity.getApplicationContext(), s, duration).show();
        }
        catch(Exception e){
        }
    }

    // Normal Toast(no OK button)
    public static void ShowToast(Object msg, final int duration) {
        // Uses the same String or resource-id rule as ShowSnackbar, posted to the UI thread so any
        // thread may call it.
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                String _msg = "";
                if(msg instanceof String) _msg = (String)msg;
                else if(msg instanceof Integer) _msg = activity.getString((Integer)msg);
                try {
                    // The application context lets the toast outlive the activity.
                    Toast.makeText(activity.getApplicationContext(), _msg, duration).show();
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * Builds an implicit intent from an action string. A failure, for example when no app handles
     * the action, is shown as a short toast of the exception text instead of being thrown.
     */
    public static void StartActivity(String _action) {
        ParentActivity current_activity = AppApplication.getCurrentActivity();
        if(current_activity == null) return;
        current_activity.runOnUiThread(() -> {
            try {
                current_activity.startActivity(new Intent(_action));
            } catch (Exception e) {
                Toast.makeText(current_activity.getApplicationContext(), ""+e, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same as the action variant but takes a prepared intent, and failures are again reported by a
     * toast.
     */
    public static void StartActivity(Intent intent) {
        ParentActivity current_activity = AppApplication.getCurrentActivity();
        if(current_activity == null) return;
        current_activity.runOnUiThread(() -> {
            try {
                current_activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(current_activity.getApplicationContext(), ""+e, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requests a single permission. The result comes back to the current activity's permission
     * callback with the given requestcode.
     */
    public static void RequestPermissions(final String permission, final int requestcode) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if(_activity == null) return;
        _activity.runOnUiThread(() -> {
            ActivityCompat.requestPermissions(_activity, new String[]{permission}, requestcode);
        });
    }

    /**
     * Sends a message to the foreground activity's rxHandleMessage on the main thread, so workers
     * can drive UI updates. The activity is captured at call time, and nothing is sent when there
     * is none.
     */
    public static void SendMessage(int what, int arg1, int arg2, Object obj) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if(_activity == null) return;
        // Message.obtain takes a pooled message on the caller's thread. subscribeOn only moves
        // emission off the caller, while observeOn guarantees the handler runs on the main thread.
        Single.just(android.os.Message.obtain(null, what, arg1, arg2, obj))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<android.os.Message>() {
                    @Override
                    public void onSuccess(android.os.Message message) {
                        _activity.rxHandleMessage(message);
                    }
                    // Errors are dropped, so a failure never reaches the caller.
                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * Same as SendMessage but targets the current ParentDialog, and nothing is sent when no dialog
     * is registered.
     */
    public static void SendMessageDialog(int what, int arg1, int arg2, Object obj) {
        ParentDialog _dialog = AppApplication.getCurrentDialog();
        if(_dialog == null) return;
        Single.just(android.os.Message.obtain(null, what, arg1, arg2, obj))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<android.os.Message>() {
                    @Override
                    public void onSuccess(android.os.Message message) {
                        _dialog.rxHandleMessage(message);
                    }
                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }


    //////////////////////////////////////////////////////////////////////////////
    //                                                                          //
    //  Sharing Methods
    //                                                                          //
    //                                                                          //
    //////////////////////////////////////////////////////////////////////////////
    public static void AppShareMovie(String msg, String strUri) {
        // Shares a video file via a chooser. strUri must be a local file path that the app's
        // FileProvider covers, because getUriFromFile converts it and its exceptions are not
        // caught here.
        Activity activity = AppApplication.getCurrentActivity();
        if(activity == null) return;

        final String text_file = "MOVIE SHARE";
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity)
                .setType("video/*")
                .setChooserTitle(text_file)
                .setSubject(msg)
                .setStream(getUriFromFile(activity.getApplicationContext(),strUri));
        builder.startChooser();
    }

    /**
     * Shares plain text through a chooser whose title and subject are Korean when getLanguageKo is
     * true and English otherwise.
     */
    public static void AppShareText(String msg) {
        Activity activity = AppApplication.getCurrentActivity();
        if(activity == null) return;

        String type = "text/plain";
        String text_to = "Share with";
        String text_file = "> Sharing <";
        if(Utils.getLanguageKo()) {
            text_to = "다음을 통해 주소 공유하기";
            text_file = "> 주소공유 <";
        }
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity)
                .setType(type)
                .setChooserTitle(text_to)
                .setSubject(text_file)
                .setText(msg);
        builder.startChooser();
    }

    //////////////////////////////////
    //
    // network check
    //
    //////////////////////////////////
    public static Boolean isNetworkAvailable(Context context) {

        // Returns true only if the active network reports a Wi-Fi, cellular, Ethernet or Bluetooth
        // transport. This checks the transport, not whether the internet is reachable. A null
        // context, no active network, missing capabilities or any exception such as a permission
        // error all give false.
        if(context != null) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities nw = connectivityManager.getNetworkCapabilities(network);
                    if (nw != null) {
                        return nw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || nw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || nw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                || nw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    //////////////////////////////////
    //
    // preference method
    // if(context == null) then. use "getApplicationContext"
    //
    //////////////////////////////////
    public static void setBooleanPref(Context context, final String key, boolean value) {
        // A null context resolves to the current activity's application context. If there is no
        // activity either, the write is skipped silently.
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity == null) return;
            context = activity.getApplicationContext();
        }
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(key, value);
            // apply() updates the in-memory value at once and writes to disk in the background, so
            // an immediate read sees the new value.
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    public static boolean getBooleanPref(Context context, final String key, boolean def) {
        // If no context can be found this returns false, not def.
        boolean bResult = false;
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity == null) return bResult;
            context = activity.getApplicationContext();
        }
        try {
            // A key stored as another type throws ClassCastException, which is caught, so the
            // result is false rather than def.
            bResult = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
        } catch (Exception ignored) {
        }
        return bResult;
    }

    /**
     * Integer version of setBooleanPref, with the same null-context fallback and silent skip.
     */
    public static void setIntPref(Context context, final String key, int value) {
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity == null) return;
            context = activity.getApplicationContext();
        }
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    public static int getIntPref(Context context, final String key, int def) {
        // Without a context, or when the stored value is not an int, the result is 0 instead of
        // def.
        int nResult = 0;
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity == null) return nResult;
            context = activity.getApplicationContext();
        }
        try {
            nResult = PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
        } catch (Exception ignored) {
        }
        return nResult;
    }

    /**
     * Long version of setBooleanPref, with the same null-context fallback.
     */
    public static void setLongPref(Context context, final String key, long value) {
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity == null) return;
            context = activity.getApplicationContext();
        }
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putLong(key, value);
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    public static long getLongPref(Context context, final String key, long def) {
        // Without a context, or on a type mismatch, the result is 0 instead of def.
        long lResult = 0;
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity == null) return lResult;
            context = activity.getApplicationContext();
        }
        try {
            lResult = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, def);
        } catch (Exception ignored) {
        }
        return lResult;
    }

    public static float getFloatPref(Context context, final String key, float def) {
        // Without a context, or on a type mismatch, the result is 0.0f instead of def.
        float fResult = 0.0f;
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity == null) return fResult;
            context = activity.getApplicationContext();
        }
        try {
            fResult = PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, def);
        } catch (Exception ignored) {
        }
        return fResult;
    }

    /**
     * Float version of setBooleanPref, with the same null-context fallback.
     */
    public static void setFloatPref(Context context, final String key, float value) {
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity == null) return;
            context = activity.getApplicationContext();
        }
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putFloat(key, value);
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * String version of setBooleanPref. A null value passed to putString removes the key.
     */
    public static void setStringPref(Context context, final String key, String value) {
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity == null) return;
            context = activity.getApplicationContext();
        }
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    public static String getStringPref(Context context, final String key, String def) {
        // Without a context, or on a type mismatch, the result is "" instead of def. A null def
        // can still give null when the key is absent.
        String strResult = "";
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity == null) return strResult;
            context = activity.getApplicationContext();
        }
        try {
            strResult = PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
        } catch (Exception ignored) {
        }
        return strResult;
    }

    //////////////////////////////////////////////////////////////////
    //
    // bundle method
    //
    //////////////////////////////////////////////////////////////////
    public static String getBundleString(final Bundle bundle, final String key) {
        // A null bundle gives the same "" as a missing key or a null value.
        if(bundle == null) return "";
        return bundle.getString(key,"");
    }

    /**
     * A null bundle or a missing key gives false.
     */
    public static Boolean getBundleBoolean(final Bundle bundle, final String key) {
        if(bundle == null) return false;
        return bundle.getBoolean(key,false);
    }

    /**
     * A null bundle or a missing key gives 0, so a stored 0 cannot be told apart from absence.
     */
    public static int getBundleInt(final Bundle bundle, final String key) {
        if(bundle == null) return 0;
        return bundle.getInt(key,0);
    }

    //////////////////////////////////////////////////////////////////
    //
    // string method
    //
    //////////////////////////////////////////////////////////////////
    public static boolean getLanguageKo() {
        // Compares only the language code and ignores the region, so both ko and ko_KR match.
        return Locale.getDefault().getLanguage().compareToIgnoreCase("ko") == 0;
    }

    //////////////////////////////////////////////////////////////////
    //
    // Context method
    //
    //////////////////////////////////////////////////////////////////
    public static String getStringResId(int resid) {
        // Gives "" when there is no foreground activity to resolve the resource.
        ParentActivity activity = AppApplication.getCurrentActivity();
        return activity != null ? activity.getString(resid) : "";
    }

    //////////////////////////////////////////////////////////////////
    //
    // Url check for WebTV urls
    //
    //////////////////////////////////////////////////////////////////
    public static boolean checkUrlValid(String url) {
        // An empty or null url fails silently. A value without the "://" scheme separator fails
        // with a long toast. No other part of the url is checked.
        if(TextUtils.isEmpty(url)) return false;
        if(!url.contains("://")) {
            Utils.ShowToast("Invalid url format.", Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////
    //
    // Base64(String)
    //
    //////////////////////////////////////////////////////////////////
    public static String base64Encoding(String text) {
        if(!TextUtils.isEmpty(text)) {
            try {
                // getBytes uses the platform default charset. NO_WRAP keeps the output on one line
                // with no trailing newline.
                return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
            }catch(Exception ignored){}
        }
        return "";
    }

    public static String base64Decode(String text) {
        if(!TextUtils.isEmpty(text)) {
            try {
                // Decodes with the same flag and default charset. Malformed Base64 throws
                // IllegalArgumentException, which is caught and gives "".
                return new String(Base64.decode(text, Base64.NO_WRAP));
            }catch(Exception ignored){}
        }
        return "";
    }

    /**
     * A null, empty, non-numeric or out-of-int-range value gives 0, the same as a real "0".
     */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isWebHost(String path) {
        boolean b = false;
        if(path.startsWith("http://") || path.startsWith("https://")
                || path.startsWith("rtsp://") || path.startsWith("rtmp://")) b = true;
        return b;
    }

    /**
     * Clears the selected state and moves the spinner back to position 0 with animation.
     */
    public static void SpinnerAvoidSelectedItem(Spinner v) {
        if(v != null) {
            v.setSelected(false);
            v.setSelection(0, true);
        }
    }

    public static String replaceAll(String s) {
        // Removes every whitespace run, so " a b\t" becomes "ab". Empty or null input gives "".
        if(!TextUtils.isEmpty(s)) return s.replaceAll("\\s+", "");
        return "";
    }

    /**
     * Does nothing when the view or the foreground activity is null.
     */
    public static void ShowKeyboard(EditText v) {
        if(v == null) return;
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) imm.showSoftInput(v, 0);
        }
    }

    /**
     * Hides the keyboard bound to the view's window token. clearFocus runs even when no activity
     * is available.
     */
    public static void HideKeyboard(View v) {
        if(v == null) return;
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        v.clearFocus();
    }

    public static int viewChildCount(ViewGroup group) {
        return group != null ? group.getChildCount() : 0;
    }

    public static void viewTouchEnabled(final View v) {
        // Returning true consumes every touch event, which bypasses the view's own touch handling.
        // A click fires on each ACTION_UP, even if the finger slid off the view.
        v.setOnTouchListener((view, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP) view.performClick();
            return true;
        });
    }

    /**
     * The authority is the package name plus ".provider" and must match the provider declared for
     * the app. getUriForFile throws for paths outside its configured roots.
     */
    public static Uri getUriFromFile(final Context context, final String path) {
        return FileProvider.getUriForFile(context
                , String.format("%s.provider", context.getPackageName())
                , new File(path));
    }

    /**
     * Uses 1024-based steps: 1536 gives 1536 / 1024 = 1.5, shown as "1.5KB". 5000000 gives 4.768
     * MB, rounded to "4.77MB".
     */
    public static String getFileSize(long dwFileSize) {

        // A default DecimalFormat follows the default locale, so values may contain grouping
        // separators such as "1,000Bytes".
        final NumberFormat filenumFormat = new DecimalFormat();
        filenumFormat.setMaximumFractionDigits(2);
        double dFileSize = dwFileSize;

        try {
            if (dFileSize < 0x400L) {
                return String.format("%sBytes", filenumFormat.format(dwFileSize));
            } else if (dFileSize < 0x100000L) {
                return String.format("%sKB", filenumFormat.format(dFileSize/0x400L));
            } else if (dFileSize < 0x40000000L) {
                return String.format("%sMB", filenumFormat.format(dFileSize/0x100000L));
            } else if (dFileSize < 0x10000000000L) {
                return String.format("%sGB", filenumFormat.format(dFileSize/0x40000000L));
            }
            return String.format("%sTB", filenumFormat.format(dFileSize/0x10000000000L));
        }catch (Exception e) {
            // The fallback prints the raw byte count without locale formatting.
            return String.format("%sBytes", dwFileSize);
        }
    }

    /**
     * A missing or unknown extension gives "" rather than null.
     */
    public static String getMimeType(String url) {
        String strMime = "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            final String _mime = mime.getMimeTypeFromExtension(extension);
            if(_mime != null) strMime = _mime;
        }
        return strMime;
    }

    public static String getFileExtension(String strFileName) {
        // Empty or null input returns the literal text "null".
        if(TextUtils.isEmpty(strFileName)) return "null";
        // Takes the text after the last dot: "clip.mp4" gives "mp4", ".hidden" gives "hidden". A
        // name with no dot, or one that ends in a dot, is returned whole.
        return strFileName.contains(".") && !strFileName.endsWith(".")
                ? strFileName.substring(strFileName.lastIndexOf(".") + 1)
                : strFileName;
    }

    public static String getFileName(String strFileName) {
        // Empty or null input returns the literal text "null".
        if(TextUtils.isEmpty(strFileName)) return "null";
        // Drops from the last dot onward: "movie.part.mp4" gives "movie.part", and ".hidden" gives
        // "". A name with no dot, or one that ends in a dot, is returned whole.
        return strFileName.contains(".") && !strFileName.endsWith(".")
                ? strFileName.substring(0, strFileName.lastIndexOf("."))
                : strFileName;
    }

    /**
     * Any SIM state except ABSENT counts as supported, including unknown and locked states.
     */
    public static boolean isSimSupport(Context context) {
        boolean b = false;
        if(context != null) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(manager != null && manager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) b = true;
        }
        return b;
    }

    /**
     * types is an insets type mask. The swipe behavior lets bars that are hidden later reappear
     * briefly when swiped.
     */
    public static void showSystemBars(final Window w, final int types) {
        if(w != null) {
            try {
                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(w, w.getDecorView());
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.show(types);
            }catch(Exception ignored){}
        }
    }

    /**
     * Hides the given bar types. A swipe brings them back only temporarily, and the call is
     * skipped quietly on a null window or an exception.
     */
    public static void hideSystemBars(final Window w, final int types) {
        if(w != null) {
            try {
                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(w, w.getDecorView());
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(types);
            }catch(Exception ignored){}
        }
    }

    /**
     * Opens the url in a custom tab with sharing off, no title, and a url bar that hides on
     * scroll. Nothing happens without a foreground activity.
     */
    public static void execCustomTabsIntent(final String url) {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity == null) return;
        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setShowTitle(false)
                .setUrlBarHidingEnabled(true)
                .build();
        // The fallback runs when no custom-tabs provider is available. It opens the uri with a
        // plain ACTION_VIEW intent, and any failure there is silent.
        CustomTabsActivityHelper.openCustomTab(activity, intent, Uri.parse(url),
                (fallbackActivity, uri) -> {

                    // There is no CustomTabs app or No Chrome or Not support.
                    try {
                        Intent _intent = new Intent(Intent.ACTION_VIEW, uri);
                        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fallbackActivity.startActivity(_intent);
                    }catch(Exception ignored){
                    }
                });
    }

    public static void startNewActivity(final Context context, final String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packageName));
            }
            // NEW_TASK is needed because context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch(Exception e) {
            // A failure such as having no app for the store uri is reported by a snackbar, not
            // thrown.
            Utils.ShowSnackbar(e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Opens HomepageMedia with the url under "media_url" and a fixed "youtube" value of 1. A
     * failure is shown as a snackbar.
     */
    public static void exec_homepage_media(final String url) {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity == null) return;
        try {
            Intent intent = new Intent(activity.getApplicationContext(), HomepageMedia.class);
            Bundle bundle = new Bundle();
            bundle.putString("media_url", url);
            bundle.putInt("youtube", 1);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }catch(Exception e) {
            Utils.ShowSnackbar(e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
        }
    }

}
