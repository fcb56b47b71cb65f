/*
 * Keeps one shared, static server configuration and the helpers around it: it loads and saves a
 * Gson settings file under the app's files directory, fills in IP and connection strings from the
 * Wi-Fi connection, and offers storage, bundle, QR-dialog and file-copy helpers. readServerConfig
 * and saveServerConfig both resolve the storage root through getServerPath and call makeServerPath
 * first, which creates the Documents folder and records the root and file path on the current
 * config. getNetworkURL and getNetworkInfo write local_ip and public_ip, then call setLocal and
 * setPublic, which derive local_ftp and public_ftp from those IPs, ftp_port and is_anonymous. A
 * change to the port or the anonymous flag shows up in those strings only after the setters run
 * again. Every method reads or mutates the same server_config object, which readServerConfig may
 * replace wholesale.
 */
package kr.co.tordevex.myphonecctv.server.ftp;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class MyFtpUtils {
    /**
     * Extensions are stored lowercase and without a leading dot, so any comparison against them
     * has to strip the dot and match case itself.
     */
    public static final String[] MIME_ARCHIVE = new String[] {"7z", "arj", "bz2", "gz", "rar", "tar", "tgz", "zip", "xz", "bzip2", "gzip", "wim", "iso", "apk", "001", "z01", "z001"};

    /**
     * Shared by every method here; readServerConfig can swap it for a freshly parsed instance, so
     * a reference fetched earlier from getFtpServerConfig can go stale.
     */
    private static classMyFtpConfig server_config = new classMyFtpConfig();

    public static boolean is_only_anonymous = false;
    public static classMyFtpConfig getFtpServerConfig() {
        // Gson returns null when the file holds a JSON null literal, so the field can become null
        // after readServerConfig; in that case a fresh default config is created here.
        if (server_config == null) {
            server_config = new classMyFtpConfig();
        }
        return server_config;
    }

    public static void makeServerPath(String path) {
        try {
            File dir = new File(path, Environment.DIRECTORY_DOCUMENTS); // the settings file lives in Documents
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            // ignore.
        }
        // Both fields are set even when creating the folder threw, so the root and file path are
        // recorded whether or not the directory exists.
        server_config.file_root = path;
        // Example: root /x gives /x/Documents/ftp_server_settings.dat, the same path that
        // readServerConfig and saveServerConfig each build on their own.
        server_config.file_path = String.format("%s/%s/%s", path, Environment.DIRECTORY_DOCUMENTS, "ftp_server_settings.dat");
    }

    public static String getRootPath() {
        String path = server_config.file_root;
        // This fallback covers the case where makeServerPath has not run yet or the loaded config
        // has an empty root, and its result is not stored. With no current activity, getServerPath
        // gets a null context and throws inside its try, so the result is an empty string.
        if (TextUtils.isEmpty(path)) {
            ParentActivity act = AppApplication.getCurrentActivity();
            path = getServerPath(act);
        }
        return path;
    }

    public static String getServerPath(Context context) {
        String path = "";

        try {
            // Uses the app-specific external directory whenever shared storage is mounted and the
            // internal files directory otherwise; any exception leaves the empty string.
            if (isExternalMemoryAvailable()) {
                File dir = context.getExternalFilesDir(null);
                path = String.valueOf(dir);
            }
            else {
                File dir = context.getFilesDir();
                path = String.valueOf(dir);
            }
        } catch (Exception e) {
            // ignore.
        }
        return path;
    }

    public static void readServerConfig(Context context) {
        // makeServerPath runs first, so the Documents folder exists and the current config records
        // the root before the parsed one may replace it.
        String root = getServerPath(context);
        makeServerPath(root);
        File file = new File(String.format("%s/%s/%s", root, Environment.DIRECTORY_DOCUMENTS, "ftp_server_settings.dat"));
        try {
            // A length of 0 covers both a missing file and an empty one, since File.length returns
            // 0 for a file that does not exist; that path skips parsing and only refreshes the
            // IPs.
            int size = (int)file.length();
            if (size > 0) {
                byte[] buffer = new byte[size];

                FileInputStream fis = new FileInputStream(file);
                fis.read(buffer);
                fis.close();

                String json = new String(buffer);
                if (!TextUtils.isEmpty(json)) {
                    // Only @Expose fields are read. Gson builds the object with classMyFtpConfig's
                    // no-argument constructor, so reset() supplies defaults for any field absent
                    // from the JSON. A successful load does not call getNetworkURL, so the IP and
                    // ftp-string fields stay empty until it or resetIp runs.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    // After this, file_root and file_path come from the saved JSON, not from the
                    // makeServerPath call above.
                    server_config = gson.fromJson(json, new TypeToken<classMyFtpConfig>() {
                    }.getType());
                }
            }
            else {
                getNetworkURL(context);
            }
        } catch (IOException | JsonParseException e) {
            // A cut-short or broken file keeps the current config, as an unreadable one does.
            getNetworkURL(context);
        }
    }

    public static void saveServerConfig(Context context) {
        // Only @Expose fields are written, so the IPs, the ftp strings and www_folder are never
        // persisted and must be rebuilt after each load.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(server_config);

        String root = getServerPath(context);
        makeServerPath(root);
        // The file is truncated and rewritten whole on each save; getBytes here and the String
        // constructor in readServerConfig both use the platform default charset, so the two sides
        // match.
        File file = new File(String.format("%s/%s/%s", root, Environment.DIRECTORY_DOCUMENTS, "ftp_server_settings.dat"));
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(json.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            // ignore.
        }
    }

    /**
     * With an active network, local_ip comes from the Wi-Fi connection; otherwise the first
     * network from getAllNetworks goes through getNetworkInfo, and every remaining branch falls
     * back to loopback. public_ip is set to loopback on every path, so public_ftp always carries
     * it.
     */
    public static void getNetworkURL(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            // getIpAddress packs the first octet into the lowest byte, so each
                            // shift by 8 pulls the next octet and the four bytes print from lowest
                            // to highest. A value of 0 means Wi-Fi reports no address, and
                            // loopback is used instead.
                            int ip = wifiInfo.getIpAddress();
                            if (ip == 0)
                                MyFtpUtils.server_config.local_ip = "127.0.0.1";
                            else {
                                MyFtpUtils.server_config.local_ip = String.format(Locale.ROOT, "%d.%d.%d.%d",
                                        (ip & 0xff),
                                        (ip >> 8 & 0xff),
                                        (ip >> 16 & 0xff),
                                        (ip >> 24 & 0xff));
                            }
                        }
                        else {
                            MyFtpUtils.server_config.local_ip = "127.0.0.1";
                        }
                        // --------------------------------------------
                        // 외부 인터넷망에서 ip address를 찾아야 하는데,
                        // 방법을 모르겠다.
                        // --------------------------------------------
                        MyFtpUtils.server_config.public_ip = "127.0.0.1";
                    }
                    else {
                        MyFtpUtils.server_config.local_ip = "127.0.0.1";
                        MyFtpUtils.server_config.public_ip = "127.0.0.1";
                    }
                }
                else {
                    // With no active network, the first network the manager knows is tried,
                    // whatever its transport; getNetworkInfo uses it only as an availability check
                    // before reading Wi-Fi.
                    Network[] networks = manager.getAllNetworks();
                    if (networks != null) {
                        if (networks.length > 0) {
                            Network network = networks[0];
                            if (network != null) {
                                NetworkInfo networkInfo = manager.getNetworkInfo(network);
                                getNetworkInfo(context, networkInfo);
                            }
                            else {
                                MyFtpUtils.server_config.local_ip = "127.0.0.1";
                                MyFtpUtils.server_config.public_ip = "127.0.0.1";
                            }
                        }
                        else {
                            MyFtpUtils.server_config.local_ip = "127.0.0.1";
                            MyFtpUtils.server_config.public_ip = "127.0.0.1";
                        }
                    }
                    else {
                        MyFtpUtils.server_config.local_ip = "127.0.0.1";
                        MyFtpUtils.server_config.public_ip = "127.0.0.1";
                    }
                }
            }
            else {
                MyFtpUtils.server_config.local_ip = "127.0.0.1";
                MyFtpUtils.server_config.public_ip = "127.0.0.1";
            }
        }
        else {
            MyFtpUtils.server_config.local_ip = "127.0.0.1";
            MyFtpUtils.server_config.public_ip = "127.0.0.1";
        }

        // Runs on every branch, so the ftp strings always match the IPs just written.
        setLocal();
        setPublic();
    }

    /**
     * Does the same Wi-Fi lookup as the active-network branch of getNetworkURL, gated on the given
     * NetworkInfo; a null or unavailable info gives loopback for both IPs. context must be
     * non-null whenever info is available, because getApplicationContext is called on it
     * unchecked.
     */
    public static void getNetworkInfo(Context context, NetworkInfo info) {
        if (info != null && info.isAvailable()) {
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    int ip = wifiInfo.getIpAddress();
                    if (ip == 0)
                        MyFtpUtils.server_config.local_ip = "127.0.0.1";
                    else {
                        MyFtpUtils.server_config.local_ip = String.format(Locale.ROOT, "%d.%d.%d.%d",
                                (ip & 0xff),
                                (ip >> 8 & 0xff),
                                (ip >> 16 & 0xff),
                                (ip >> 24 & 0xff));
                    }
                }
                else {
                    MyFtpUtils.server_config.local_ip = "127.0.0.1";
                }
                // --------------------------------------------
                // 외부 인터넷망에서 ip address를 찾아야 하는데,
                // 방법을 모르겠다.
                // --------------------------------------------
                MyFtpUtils.server_config.public_ip = "127.0.0.1";
            }
            else {
                MyFtpUtils.server_config.local_ip = "127.0.0.1";
                MyFtpUtils.server_config.public_ip = "127.0.0.1";
            }
        }
        else {
            MyFtpUtils.server_config.local_ip = "127.0.0.1";
            MyFtpUtils.server_config.public_ip = "127.0.0.1";
        }
        setLocal();
        setPublic();
    }

    /**
     * Example: IP x, port 2221 and anonymous on give ftp:x:2221:a, and with anonymous off the :a
     * suffix is dropped. It uses whatever ftp_port and is_anonymous hold now, so it must run again
     * after either changes.
     */
    public static void setLocal() {
        if (MyFtpUtils.server_config.is_anonymous)
            MyFtpUtils.server_config.local_ftp = String.format("ftp:%s:%s:a", MyFtpUtils.server_config.local_ip, MyFtpUtils.server_config.ftp_port);
        else
            MyFtpUtils.server_config.local_ftp = String.format("ftp:%s:%s", MyFtpUtils.server_config.local_ip, MyFtpUtils.server_config.ftp_port);
    }

    /**
     * Same format as setLocal, built from public_ip.
     */
    public static void setPublic() {
        if (MyFtpUtils.server_config.is_anonymous)
            MyFtpUtils.server_config.public_ftp = String.format("ftp:%s:%s:a", MyFtpUtils.server_config.public_ip, MyFtpUtils.server_config.ftp_port);
        else
            MyFtpUtils.server_config.public_ftp = String.format("ftp:%s:%s", MyFtpUtils.server_config.public_ip, MyFtpUtils.server_config.ftp_port);
    }

    /**
     * Sets both IPs to loopback without querying the network, then rebuilds both ftp strings.
     */
    public static void resetIp() {
        MyFtpUtils.server_config.local_ip = "127.0.0.1";
        MyFtpUtils.server_config.public_ip = "127.0.0.1";

        setLocal();
        setPublic();
    }

    public static boolean isExternalMemoryAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static long checkInternalAvailableMemory() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());

        // Gives the free bytes on the data partition; for example, 4096-byte blocks × 250,000 free
        // blocks = 1,024,000,000 bytes.
        return (statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong());
    }

    public static long checkExternalAvailableMemory() {
        long lSize = 0;

        // Returns 0 when shared storage is not mounted, so a result of 0 cannot tell an unmounted
        // volume from a full one.
        if (isExternalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());
            long blockSize = statFs.getBlockSizeLong();
            long availableBlocks = statFs.getAvailableBlocksLong();

            lSize = (blockSize * availableBlocks);
        }
        return lSize;
    }

    public static long getDateTime() {
        Date date = new Date();

        // Milliseconds since the Unix epoch, the same value System.currentTimeMillis gives.
        return date.getTime();
    }

    public static String getLongToString(long value) {
        String ret = "";
        // Zero and negative values give an empty string, so an unset 0 displays as blank.
        if (value > 0)
            ret = String.valueOf(value);

        return ret;
    }

    public static String getDateTimeToString(long value) {
        String ret = "";
        // As in getLongToString, 0 or below is treated as unset and Utils is not called.
        if (value > 0) {
            ret = Utils.getDateTimeFormat(value);
        }
        return ret;
    }

    /**
     * Shows the url as a 600×600 QR image with the text beneath it, and both ways of closing free
     * the bitmap. A null context returns at once; any exception while building the dialog is
     * swallowed, so no dialog appears.
     */
    public static void showBarcodeAlertDialog(Context context, final String url) {
        if (context == null)
            return ;

        try {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View inflated = inflater.inflate(R.layout.dialog_barcode, null);
                if (inflated != null) {
                    ImageView ivBarcode = inflated.findViewById(R.id.iv_barcode);
                    if (ivBarcode != null)
                        ivBarcode.setImageBitmap(setBarcodeBitmap(url, 600));

                    TextView textView = inflated.findViewById(R.id.tv_message);
                    if (textView != null)
                        textView.setText(url);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setTitle(R.string.str_setting_barcode)
                            .setView(inflated);
                    // A cancel by the back key or a touch outside does not pass through the close
                    // button, so the bitmap is recycled here too.
                    builder.setOnCancelListener(dialog -> {
                        // ----------------------------
                        // bitmap recycle.
                        // ----------------------------
                        recycleBarcodeBitmap(ivBarcode);
                    });
                    AlertDialog alertDialog = builder.show();

                    // The listener is attached after show() because it needs the returned dialog;
                    // dismiss() does not fire the cancel listener, so recycling happens in both
                    // places.
                    Button btnClose = inflated.findViewById(R.id.btn_close);
                    if (btnClose != null)
                        btnClose.setOnClickListener(v -> {
                            // ----------------------------
                            // bitmap recycle.
                            // ----------------------------
                            recycleBarcodeBitmap(ivBarcode);

                            alertDialog.dismiss();
                        });
                }
            }
        } catch (Exception e) {
            // ignore.
        }
    }

    public static void recycleBarcodeBitmap(ImageView iv) {
        if (iv == null)
            return ;

        try {
            Drawable d = iv.getDrawable();
            if (d != null) {
                if (d instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable)d;
                    Bitmap bitmap = bd.getBitmap();
                    if (bitmap != null) {
                        // The guard leaves an already recycled bitmap alone when this is called
                        // again.
                        if (!bitmap.isRecycled())
                            bitmap.recycle();
                    }
                }
                // Detaches the drawable from its callback; this is done for any drawable, not only
                // bitmap ones.
                d.setCallback(null);
            }
        } catch (Exception e) {
            // ignore.
        }
    }

    /**
     * imageSize is used as both width and height in pixels. Returns null if encoding throws.
     */
    public static Bitmap setBarcodeBitmap(final String text, int imageSize) {
        Bitmap bitmap = null;
        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.encodeBitmap(text, BarcodeFormat.QR_CODE, imageSize, imageSize);
        } catch (Exception e) {
            // ignore.
        }
        return bitmap;
    }

    public static String getBundleString(Bundle b, final String name) {
        String ret = "";
        if (b != null) {
            // The default makes a missing key or a null value return an empty string instead of
            // null; a null bundle gives the same.
            ret = b.getString(name, "");
        }
        return ret;
    }

    public static boolean getBundleBoolean(Bundle b, final String name) {
        boolean ret = false;
        if (b != null) {
            ret = b.getBoolean(name, false);
        }
        return ret;
    }

    public static ArrayList<Parcelable> getBundleArrayParcelable(Bundle b, final String name) {
        ArrayList<Parcelable> ret = null;
        if (b != null) {
            try {
                // The result is null, not an empty list, when the bundle is null, the key is
                // missing or the read throws, so callers must check it.
                ret = b.getParcelableArrayList(name);
            } catch (Exception e) {
                // ignore.
            }
        }
        return ret;
    }

    public static String getDisplayNameFromUri(Context context, final Uri uri) {
        String result = "";
        Cursor c = null;
        try {
            if (context != null) {
                c = context.getContentResolver().query(uri, null, null, null, null);
                if (c != null) {
                    // An empty cursor makes moveToFirst return false and getString then throws, as
                    // it does for a missing DISPLAY_NAME column (index -1); both are caught and
                    // leave an empty string.
                    c.moveToFirst();
                    result = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        } catch (Exception e) {
            // ignore.
        }
        finally {
            // The cursor is closed on every path, including after an exception.
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * Copies srcPath into <server path>/Appsbackup and reports through a snackbar; ret becomes
     * true only after the whole copy is written. With no current activity, nothing happens and
     * false is returned.
     */
    public static boolean backupApk(final String app_name, final String srcPath) {
        boolean ret = false;
        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity != null) {
            try {
                String file_name;
                if (TextUtils.isEmpty(app_name))
                    file_name = new File(srcPath).getName();
                else {
                    // Spaces are stripped, so "My App" becomes MyApp.apk; a null or empty name
                    // falls back to the source file's own name.
                    file_name = String.format("%s.apk", app_name.replace(" ", ""));
                }
                String root_path = String.format("%s/%s",
                        MyFtpUtils.getServerPath(mActivity.getApplicationContext()),
                        "Appsbackup");
                File dir = new File(root_path);
                if (!dir.exists())
                    dir.mkdirs();

                File file = new File(String.format("%s/%s", dir.getPath(), file_name));
                // An existing file is kept and then overwritten, since FileOutputStream truncates
                // it; if createNewFile fails, the method returns false.
                if (!file.exists()) {
                    if (!file.createNewFile())
                        return ret;
                }

                FileInputStream fis = new FileInputStream(srcPath);
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buff = new byte[4096];

                int len_read;
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                while((len_read = fis.read(buff)) > 0)
                    fos.write(buff, 0, len_read);
                fos.flush();
                fos.close();
                fis.close();
                ret = true;
                String message = String.format(mActivity.getString(R.string.str_ftp_app_backup_completion),
                        "Appsbackup",
                        file_name);
                Utils.ShowSnackbar(message, Toast.LENGTH_SHORT);
            } catch (Exception e) {
                String message = e.toString();
                Utils.ShowSnackbar(message, Toast.LENGTH_SHORT);
            }
        }
        return ret;
    }

    public static String getSplitSecondString(String text, final String split) {
        String ret = "";
        if (!TextUtils.isEmpty(text)) {
            // split takes a regular expression, so separators such as . or | need escaping.
            // Example: a:b:c split on : gives b, and text without the separator yields one piece
            // and an empty result.
            String[] str = text.split(split);
            if (str.length > 1) {
                ret = str[1];
            }
        }
        return ret;
    }
}
