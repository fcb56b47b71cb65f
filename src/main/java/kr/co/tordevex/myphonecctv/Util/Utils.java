/*
 * Static helpers, most of which look up the current ParentActivity through
 * AppApplication.getCurrentActivity() and quietly return, or give false, 0 or "", when none is
 * set. They convert dp to pixels, turn compact date and time strings into Korean-labelled text,
 * and show dialogs and toasts. They also start activities, request permissions, share files and
 * text, check connectivity, read and write the default SharedPreferences, handle Base64, control
 * the soft keyboard and format file sizes. SendMessage and SendMessageDialog pass a Message to the
 * current activity or dialog on the Android main thread through RxJava. Most methods catch
 * exceptions and return a fallback value instead of throwing.
 */
package kr.co.tordevex.myphonecctv.Util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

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
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.ParentDialog;
import kr.co.tordevex.myphonecctv.R;

public class Utils {

    /**
     * Uses the system display metrics rather than an activity's and truncates toward zero; for
     * example, 10 dp at density 2.0 gives 20 pixels, and any failure gives 0.
     */
    public static int getDpToPixel(int Dp) {
        int Pixel;
        try {
            Pixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Dp, Resources.getSystem().getDisplayMetrics());
        } catch (Exception ee) {
            Pixel = 0;
        }
        return Pixel;
    }

    /**
     * Expects a 14-digit yyyyMMddHHmmss string and rewrites it with Korean year, month, day, hour,
     * minute and second labels. Null or empty input returns "". Input that fails to parse comes
     * back unchanged, because the exception is caught before Time is reassigned.
     */
    public static String getDateTimeFormat(String Time) {
        final String DATE_FORMAT    = "yyyy년 MM월 dd일 HH시 mm분 ss초";
        final String INP_FORMAT_STR = "yyyyMMddHHmmss";

        if (TextUtils.isEmpty(Time)) {
            return "";
        }

        try {
            SimpleDateFormat forma1  = new SimpleDateFormat(INP_FORMAT_STR, Locale.KOREA);
            SimpleDateFormat forma2  = new SimpleDateFormat(DATE_FORMAT, Locale.KOREA);
            // SimpleDateFormat is lenient by default, so an out-of-range field such as minute 75
            // rolls over into the next hour instead of failing.
            Date date_time = forma1.parse(Time);

            if (date_time != null) {
                Time = forma2.format(date_time);
            }
        }
        catch (Exception ee) { }
        return Time;
    }

    /**
     * Same flow as getDateTimeFormat, but the input is 12 digits without seconds and the output
     * drops the seconds label.
     */
    public static String getDateTimeFormatNoSecound(String Time) {
        final String DATE_FORMAT    = "yyyy년 MM월 dd일 HH시 mm분";
        final String INP_FORMAT_STR = "yyyyMMddHHmm";

        if (TextUtils.isEmpty(Time)) {
            return "";
        }

        try {
            SimpleDateFormat forma1  = new SimpleDateFormat(INP_FORMAT_STR, Locale.KOREA);
            SimpleDateFormat forma2  = new SimpleDateFormat(DATE_FORMAT, Locale.KOREA);
            Date date_time = forma1.parse(Time);

            if (date_time != null) {
                Time = forma2.format(date_time);
            }
        }
        catch (Exception ee) { }
        return Time;
    }

    /**
     * Turns a four-digit "HHmm" string into Korean hour and minute text, for example "0930"
     * becomes "09시 30분". Only the time fields are formatted, so the default date that parse fills
     * in never shows.
     */
    public static String getTimeFormat(String Time) {
        final String DATE_FORMAT    = "HH시 mm분";
        final String INP_FORMAT_STR = "HHmm";

        if (TextUtils.isEmpty(Time)) {
            return "";
        }

        try {
            SimpleDateFormat forma1  = new SimpleDateFormat(INP_FORMAT_STR, Locale.KOREA);
            SimpleDateFormat forma2  = new SimpleDateFormat(DATE_FORMAT, Locale.KOREA);
            Date date_time = forma1.parse(Time);

            if (date_time != null) {
                Time = forma2.format(date_time);
            }
        }
        catch (Exception ee) { }
        return Time;
    }

    /**
     * Same as getTimeFormat but reads a colon-separated "HH:mm", so "09:30" becomes "09시 30분".
     * Input without the colon fails to parse and is returned as given.
     */
    public static String getTimeFormat3(String Time) {
        final String DATE_FORMAT    = "HH시 mm분";
        final String INP_FORMAT_STR = "HH:mm";

        if (TextUtils.isEmpty(Time)) {
            return "";
        }

        try {
            SimpleDateFormat forma1  = new SimpleDateFormat(INP_FORMAT_STR, Locale.KOREA);
            SimpleDateFormat forma2  = new SimpleDateFormat(DATE_FORMAT, Locale.KOREA);
            Date date_time = forma1.parse(Time);

            if (date_time != null) {
                Time = forma2.format(date_time);
            }
        }
        catch (Exception ee) { }
        return Time;
    }

    /**
     * Shows an alert with only an OK button on the current activity, using resource strings for
     * the title and button; nothing appears if no activity is current.
     */
    public static void ShowAlertOk(String Message) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setPositiveButton(R.string.str_popup_ok, (dialog, which) -> dialog.dismiss());
        builder.setTitle(R.string.str_popup_title);
        builder.setMessage(Message);
        builder.show();
    }

    public static void ShowToast(String Message, int duration) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;
        // Uses the application context, so the toast does not hold a reference to the activity.
        Toast.makeText(_activity.getApplicationContext(), Message, duration).show();
    }

    /**
     * Builds an implicit intent from the action string with no resolution check, so an action that
     * no app handles makes startActivity throw ActivityNotFoundException.
     */
    public static void StartActivity(String ActionName) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;
        Intent _intent = new Intent(ActionName);
        _activity.startActivity(_intent);
    }

    public static void StartActivity(Intent _intent) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;
        _activity.startActivity(_intent);
    }

    /**
     * Asks for a single permission; the result arrives in the activity's
     * onRequestPermissionsResult with the same PermissionCode.
     */
    public static void RequestPermissions(String Permision, int PermissionCode) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;
        ActivityCompat.requestPermissions(_activity, new String[] {Permision}, PermissionCode);
    }

    /**
     * Packs the four values into a Message with no target Handler and delivers it to the
     * activity's rxHandleMessage. The activity is captured when the call is made, so the message
     * reaches that activity even if another becomes current before delivery. Errors are ignored.
     */
    public static void SendMessage(int what, int arg1, int arg2, Object obj) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;

        // observeOn(mainThread) makes rxHandleMessage run on the UI thread, and delivery is
        // asynchronous even when SendMessage is called from the main thread.
        Single.just(Message.obtain(null, what, arg1, arg2, obj))
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DisposableSingleObserver<Message>() {
            @Override
            public void onSuccess(@io.reactivex.rxjava3.annotations.NonNull Message message) {
                _activity.rxHandleMessage(message);
            }

            @Override
            public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) { }
        });
    }

    /**
     * Same pattern as SendMessage, but it targets the current ParentDialog and sends nothing when
     * no dialog is current.
     */
    public static void SendMessageDialog(int what, int arg1, int arg2, Object obj) {
        ParentDialog _dialog = AppApplication.getCurrentDialog();
        if (_dialog == null) return;

        Single.just(Message.obtain(null, what, arg1, arg2, obj))
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DisposableSingleObserver<Message>() {
            @Override
            public void onSuccess(@io.reactivex.rxjava3.annotations.NonNull Message message) {
                _dialog.rxHandleMessage(message);
            }

            @Override
            public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) { }
        });
    }

    /**
     * Offers the video file through a chooser, with Time as the subject. On API 24 and above,
     * FileName must lie under a path configured for the "<package>.provider" FileProvider, or
     * getUriFromFile throws.
     */
    public static void AppShareMovie(String Time, String FileName) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;

        ShareCompat.IntentBuilder.from(_activity)
                .setType("video/*")
                .setChooserTitle("MOVIE SHARE")
                .setSubject(Time)
                .setStream(getUriFromFile(_activity.getApplicationContext(), FileName))
                .startChooser();
    }

    /**
     * Opens a chooser that shares ShareUri as plain text, with a fixed Korean chooser title and
     * subject.
     */
    public static void AppShareText(String ShareUri) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;
        ShareCompat.IntentBuilder.from(_activity)
                .setType("text/plain")
                .setChooserTitle("다음을 통해 주소 공유하기")
                .setSubject("> 주소공유 <")
                .setText(ShareUri)
                .startChooser();
    }

    /**
     * Returns true only when an active network exists and reports that it is connected. The
     * network-error toast appears only when the ConnectivityManager was obtained but no connection
     * was found, not when no activity is current.
     */
    public static Boolean getNetworkState() {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return false;

        boolean network_ok = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo mobile  = connectivityManager.getActiveNetworkInfo();
            network_ok = mobile != null && mobile.isConnected();

            if (!network_ok) {
                ShowToast(_activity.getString(R.string.str_network_error), Toast.LENGTH_SHORT);
            }
        }

        return network_ok;
    }

    /**
     * apply() saves asynchronously: later reads in this process see the value at once, but it may
     * not be on disk yet.
     */
    public static void setBooleanPref(String key, boolean value) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
        catch (Exception ee) { }
    }

    /**
     * Returns false, not def_value, when no activity is current or when the read throws, for
     * example a ClassCastException because the key holds a non-boolean value.
     */
    public static boolean getBooleanPref(String key, boolean def_value) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return false;
        boolean result_value = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
            result_value = prefs.getBoolean(key, def_value);
        }
        catch (Exception ee) { }
        return result_value;
    }

    /**
     * Same apply() behaviour as setBooleanPref.
     */
    public static void setIntPref(String key, int value) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }
        catch (Exception ee) { }
    }

    /**
     * Returns 0 instead of def_value when no activity is current or when the stored value is not
     * an int.
     */
    public static int getIntPref(String key, int def_value) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return 0;
        int result_value = 0;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
            result_value = prefs.getInt(key, def_value);
        }
        catch (Exception ee) { }
        return result_value;
    }

    public static void setLongPref(String key, long value) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.apply();
        }
        catch (Exception ee) { }
    }

    /**
     * Like getIntPref, the fallback is 0 rather than def_value when there is no activity or the
     * read fails.
     */
    public static long getLongPref(String key, long def_value) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return 0;
        long result_value = 0;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
            result_value = prefs.getLong(key, def_value);
        }
        catch (Exception ee) { }
        return result_value;
    }

    public static void setFloatPref(String key, float value) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(key, value);
            editor.apply();
        }
        catch (Exception ee) { }
    }

    /**
     * Returns 0 on no activity or on a type mismatch, whatever def_value is.
     */
    public static float getFloatPref(String key, float def_value) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return 0;
        float result_value = 0;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
            result_value = prefs.getFloat(key, def_value);
        }
        catch (Exception ee) { }
        return result_value;
    }

    public static void setStringPref(String key, String value) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        }
        catch (Exception ee) { }
    }

    /**
     * Returns "" with no current activity or when the read fails; if the key is missing and
     * def_value is null, the result is null.
     */
    public static String getStringPref(String key, String def_value) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return "";
        String result_value = "";
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
            result_value = prefs.getString(key, def_value);
        }
        catch (Exception ee) { }
        return result_value;
    }

    /**
     * True when the default locale's language code equals "ko", compared without regard to case.
     */
    public static boolean getLanguageKo() {
        return Locale.getDefault().getLanguage().compareToIgnoreCase("ko") == 0;
    }

    /**
     * Resolves a string resource through the current activity, or returns "" when there is none.
     */
    public static String getStringResId(int resId) {
        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return "";
        return _activity.getString(resId);
    }

    /**
     * Only checks for a "://" separator. Empty input returns false silently, while any other
     * string without the separator also shows a toast.
     */
    public static boolean checkUrlValid(String url) {
        if (TextUtils.isEmpty(url)) return false;
        if (!url.contains("://")) {
            ShowToast("Invalid url format.", Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    /**
     * getBytes uses the platform default charset, and NO_WRAP keeps the result on one line with no
     * trailing newline; null or empty input gives "".
     */
    public static String base64Encoding(String encode_str) {
        String result_str = "";
        if (!TextUtils.isEmpty(encode_str)) {
            try {
                byte[] str2Byte = encode_str.getBytes();
                result_str = Base64.encodeToString(str2Byte, Base64.NO_WRAP);
            }
            catch (Exception ee) {
            }
        }

        return result_str;
    }

    /**
     * Decodes using the platform default charset to match base64Encoding; malformed Base64 is
     * caught and yields "".
     */
    public static String base64Decode(String decode_str) {
        String result_str = "";
        if (!TextUtils.isEmpty(decode_str)) {
            try {
                byte[] decode_data = Base64.decode(decode_str, Base64.NO_WRAP);
                result_str = new String(decode_data);
            }
            catch (Exception ee) { }
        }

        return result_str;
    }

    /**
     * Any failure gives 0: null, non-numeric text such as "12a", or overflow such as "2147483648".
     */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception ee) {
            return 0;
        }
    }

    public static boolean isWebHost(String URI) {
        return URI.startsWith("http://") || URI.startsWith("https://") ||
               URI.startsWith("rtsp://")  || URI.startsWith("rtmp://");
    }

    /**
     * Moves the spinner back to position 0 with animation; the spinner needs at least one item.
     */
    public static void SpinnerAvoidSelectedItem(Spinner sp) {
        if (sp == null) return;
        sp.setSelected(false);
        sp.setSelection(0, true);
    }

    /**
     * Passes flags 0 to showSoftInput; the keyboard normally appears only if the widget already
     * has focus.
     */
    public static void ShowKeyboard(EditText _focused_widget) {
        if (_focused_widget == null) return;

        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity == null) return;

        InputMethodManager _input = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (_input == null) return;
        _input.showSoftInput(_focused_widget, 0);
    }

    /**
     * Hides the keyboard through the view's window token, then always clears focus, even when no
     * activity or input service was available.
     */
    public static void HideKeyboard(View _focused_widget) {
        if (_focused_widget == null) return;

        ParentActivity _activity = AppApplication.getCurrentActivity();
        if (_activity != null) {
            InputMethodManager _input = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (_input != null) {
                _input.hideSoftInputFromWindow(_focused_widget.getWindowToken(), 0);
            }
        }
        _focused_widget.clearFocus();
    }

    /**
     * Null-safe child count: a null parent counts as 0.
     */
    public static int viewChildCount(ViewGroup _parent) {
        if (_parent != null) {
            return _parent.getChildCount();
        }
        return 0;
    }

    /**
     * Replaces any existing touch listener with one that consumes every event and calls
     * performClick only on ACTION_UP. The view's own touch handling, such as pressed state or
     * long-click, stops, while click listeners still fire.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void viewTouchEnabled(View v) {
        v.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
            }
            return true;
        });
    }

    /**
     * On API 24 and above, returns a content URI from the FileProvider whose authority is the
     * package name plus ".provider", because passing file URIs in intents there throws
     * FileUriExposedException. Older versions get a plain file URI.
     */
    public static Uri getUriFromFile(Context context, String filePath) {
        Uri _uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            _uri = FileProvider.getUriForFile(context, String.format("%s.provider", context.getPackageName()), new File(filePath));
        } else {
            _uri = Uri.fromFile(new File(filePath));
        }
        return _uri;
    }

    /**
     * Picks the largest 1024-based unit the size reaches and formats it with up to two fraction
     * digits. For example, 1536 gives "1.5KB" and 5000000 gives "4.77MB" (5000000 / 1048576 ≈
     * 4.768). Negative sizes fall into the Bytes branch, and grouping and decimal separators
     * follow the default locale.
     */
    public static String getFileSize(long _size) {
        long kb = 1024;
        long mb = (kb * 1024);
        long gb = (mb * 1024);
        long tb = (gb * 1024);

        NumberFormat mFormat = new DecimalFormat();
        mFormat.setMaximumFractionDigits(2);

        try {
            if (_size < kb) {
                return String.format("%sBytes", mFormat.format(_size));
            }
            else if (_size < mb) {
                return String.format("%sKB", mFormat.format((double) _size / kb));
            }
            else if (_size < gb) {
                return String.format("%sMB", mFormat.format((double) _size / mb));
            }
            else if (_size < tb) {
                return String.format("%sGB", mFormat.format((double) _size / gb));
            }
            return String.format("%sTB", mFormat.format((double) _size / tb));
        } catch (Exception ee) {
            return String.format("%sBytes", _size);
        }
    }

    /**
     * Treats every SIM state except SIM_STATE_ABSENT as present, including unknown or locked
     * states; a null context or missing telephony service gives false.
     */
    public static boolean isSimSupport(Context context) {
        boolean issimexist = false;
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                int simState = telephonyManager.getSimState();
                if (simState != TelephonyManager.SIM_STATE_ABSENT) {
                    issimexist = true;
                }
            }
        }

        return issimexist;
    }
}
