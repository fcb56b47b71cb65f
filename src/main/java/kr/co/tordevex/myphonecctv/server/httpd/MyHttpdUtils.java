/*
 * Holds one shared HTTP server configuration in a static field and builds the storage layout and
 * network addresses around it. readServerConfig picks the app files folder, points the config at
 * it, then swaps in the saved JSON settings. makeHttpdDirectory creates the httpd, upload and www
 * folders under that root and seeds default pages. getNetworkURL and getNetworkInfo write the
 * Wi-Fi address into the config and rebuild its local and public URLs from the port, and
 * saveServerConfig writes the persisted fields back. The remaining methods are small helpers for
 * QR dialogs, bundles, content URIs, storage size and time.
 */
package kr.co.tordevex.myphonecctv.server.httpd;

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
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.R;

public class MyHttpdUtils {

    /**
     * Every method here reads and writes this field. readServerConfig replaces it with a freshly
     * decoded instance, so any reference taken earlier through getHttpdServerConfig keeps pointing
     * at the old object.
     */
    public static classMyHttpdConfig    server_config = new classMyHttpdConfig();

    /**
     * Recreates a default config if the field has become null, so callers never get null back.
     */
    public static classMyHttpdConfig getHttpdServerConfig() {
        if(server_config == null)
            server_config = new classMyHttpdConfig();
        return server_config;
    }

    /**
     * Creates rootPath if it is absent, then records it and derives the settings file as
     * rootPath/Documents/httpd_server.dat. A failed mkdirs is ignored, and the two fields are
     * still set.
     */
    public static void makeServerPath(String rootPath) {
        try{
            File serverFile = new File( rootPath );
            if( !serverFile.exists() ) {
                serverFile.mkdirs();
            }
        }catch (Exception e) {}

        server_config.file_root = rootPath;
        server_config.file_path = String.format("%s/%s/%s",
                rootPath, Environment.DIRECTORY_DOCUMENTS , "httpd_server.dat");
    }

    /**
     * Example: file_root "/data/x/files" gives "/data/x/files/httpd". An empty file_root falls
     * back to the current activity's server path plus "/httpd".
     */
    public static String getRootPath() {
        final String rootPath = server_config.file_root;

        return TextUtils.isEmpty(rootPath)
                ?  String.format("%s/httpd", getServerPath(AppApplication.getCurrentActivity()))
                :  String.format("%s/httpd", rootPath);
    }

    /**
     * Builds httpd, httpd/upload and httpd/www under getRootPath(), then seeds www with default
     * pages. The first exception silently stops all remaining steps.
     */
    public static void makeHttpdDirectory()  {
        final String rootPath = getRootPath();

        try{
            File serverFile = new File( rootPath );
            if( !serverFile.exists() ) {
                serverFile.mkdirs();
            }

            File serverBaseFile = new File( String.format("%s/upload", rootPath) );
            if( !serverBaseFile.exists() ) {
                serverBaseFile.mkdirs();
            }

            File serverWWWFile = new File( String.format("%s/www", rootPath) );
            if( !serverWWWFile.exists() ) {
                serverWWWFile.mkdirs();
            }

            createIndexHtml(serverWWWFile.getPath());
            createIndexPhp(serverWWWFile.getPath());
            createPhpInfo(serverWWWFile.getPath());
        }catch (Exception e) {}
    }

    /**
     * Uses the app-specific external files folder when shared storage is mounted, and the internal
     * files folder otherwise. A null context throws inside the try and yields "". A null directory
     * becomes the text "null" through String.valueOf.
     */
    public static String getServerPath(Context context) {

        try{
            return isExternalMemoryAvailable()
                    ? String.valueOf(context.getExternalFilesDir(null))
                    : String.valueOf(context.getFilesDir());
        } catch (Exception e) {
        }

        return "";
    }

    public static void readServerConfig( Context context ) {

        final String root = MyHttpdUtils.getServerPath(context);
        MyHttpdUtils.makeServerPath(root);

        final File serverUfile = new File(String.format("%s/%s/%s",
                root, Environment.DIRECTORY_DOCUMENTS, "httpd_server.dat"));

        try {
            // A missing file reports length 0, so it takes the same branch as an empty one.
            int length = (int) serverUfile.length();
            if(length > 0) {
                byte[]  bytes = new byte[length];

                FileInputStream in = new FileInputStream(serverUfile);
                in.read(bytes);
                in.close();

                final String json = new String(bytes);

                if(!TextUtils.isEmpty(json)) {
                    // JSON keys for fields without @Expose are ignored, and the file_root and
                    // file_path in the file replace those makeServerPath just set.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    server_config = gson.fromJson(json, new TypeToken<classMyHttpdConfig>(){}.getType());
                }
            } else
                getNetworkURL(context);

        } catch (IOException | JsonParseException e) {
            // A file cut short or garbled is read as no file, keeping the settings held so far.
            getNetworkURL(context);
        }
    }

    public static void saveServerConfig( Context context ) {

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        final String json = gson.toJson(server_config);

        final String root = MyHttpdUtils.getServerPath(context);

        // The JSON was already built above, so a file_root or file_path changed here reaches the
        // file only on the next save.
        MyHttpdUtils.makeServerPath(root);

        final File serverUfile = new File(String.format("%s/%s/%s",
                root, Environment.DIRECTORY_DOCUMENTS, "httpd_server.dat"));
        try {
            // makeServerPath does not make the Documents folder.
            serverUfile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream( serverUfile );
            // Uses the platform default charset, the same one new String(bytes) uses when
            // readServerConfig reads the file back.
            byte[] data = json.getBytes();

            try {
                out.write(data);
                out.flush();
            } finally {
                // Closing in finally releases the stream even when write throws.
                out.close();
            }

        } catch (IOException e) {}
    }

    public static void getNetworkURL(Context context) {
        if (context != null) {
            final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {

                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                // With no usable active network, it falls back to the first entry of
                // getAllNetworks and lets getNetworkInfo decide. That helper also rebuilds the
                // URLs, so they are rebuilt twice on this path.
                if ((netInfo == null) || (!netInfo.isAvailable())) {
                    Network[] networks = cm.getAllNetworks();
                    if (networks != null) {
                        if (networks.length > 0) {
                            Network network = networks[0];
                            if (network != null) {
                                getNetworkInfo(context, cm.getNetworkInfo(network));
                            } else {
                                server_config.local_ip = "127.0.0.1";
                                server_config.public_ip = "127.0.0.1";
                            }

                        } else {
                            server_config.local_ip = "127.0.0.1";
                            server_config.public_ip = "127.0.0.1";
                        }

                    } else {
                        server_config.local_ip = "127.0.0.1";
                        server_config.public_ip = "127.0.0.1";
                    }

                } else {

                    WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wm != null) {

                        WifiInfo wi = wm.getConnectionInfo();
                        if (wi != null) {
                            int ipAddress = wi.getIpAddress();
                            // An address of 0 means Wi-Fi has no address, so loopback is used
                            // instead.
                            if (ipAddress == 0) {
                                server_config.local_ip = "127.0.0.1";

                            } else {
                                server_config.local_ip = String.format(Locale.ROOT, "%d.%d.%d.%d",
                                        (ipAddress & 0xff),
                                        (ipAddress >> 8 & 0xff),
                                        (ipAddress >> 16 & 0xff),
                                        (ipAddress >> 24 & 0xff));
                            }

                        } else {
                            server_config.local_ip = "127.0.0.1";
                        }

                        // No public address is looked up anywhere here, so it stays loopback.
                        server_config.public_ip = "127.0.0.1";

                    } else {
                        server_config.local_ip = "127.0.0.1";
                        server_config.public_ip = "127.0.0.1";
                    }
                }

            } else {
                server_config.local_ip = "127.0.0.1";
                server_config.public_ip = "127.0.0.1";
            }

        } else {
            server_config.local_ip = "127.0.0.1";
            server_config.public_ip = "127.0.0.1";
        }

        setLocal();
        setPublic();
    }

    /**
     * Applies the same Wi-Fi address logic as the active-network branch of getNetworkURL. netInfo
     * only gates the lookup, and the address itself always comes from WifiManager. A null or
     * unavailable netInfo sets both addresses to 127.0.0.1.
     */
    public static void getNetworkInfo(Context context, NetworkInfo netInfo) {
        if ((netInfo != null) && (netInfo.isAvailable())) {

            WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {

                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null) {
                    int ipAddress = wi.getIpAddress();
                    if (ipAddress == 0) {
                        server_config.local_ip = "127.0.0.1";
                    } else {
                        server_config.local_ip = String.format(Locale.ROOT, "%d.%d.%d.%d",
                                (ipAddress & 0xff),
                                (ipAddress >> 8 & 0xff),
                                (ipAddress >> 16 & 0xff),
                                (ipAddress >> 24 & 0xff));
                    }

                } else {
                    server_config.local_ip = "127.0.0.1";
                }

                server_config.public_ip = "127.0.0.1";
            } else {
                server_config.local_ip = "127.0.0.1";
                server_config.public_ip = "127.0.0.1";
            }

        } else {
            server_config.local_ip = "127.0.0.1";
            server_config.public_ip = "127.0.0.1";
        }

        setLocal();
        setPublic();
    }

    public static void setLocal() {
        server_config.local_http = String.format("http://%s:%s",
                server_config.local_ip, server_config.http_port);
    }

    public static void setPublic() {
        server_config.public_http = String.format("http://%s:%s",
                server_config.public_ip, server_config.http_port);
    }

    /**
     * Sets both addresses back to loopback and rebuilds the URLs, leaving the port unchanged.
     */
    public static void resetIp() {
        server_config.local_ip = "127.0.0.1";
        server_config.public_ip = "127.0.0.1";

        setLocal();
        setPublic();
    }

    public static boolean isExternalMemoryAvailable() {
        // Returns true only for the exact MEDIA_MOUNTED state, so a read-only mount counts as
        // unavailable.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 내부 저장소 확인하는 메소드
     */
    public static long checkInternalStorageAllMemory(){
        // 모바일 디바이스에 장착된 내부 저장소 전체 용량
        StatFs statFs  = new StatFs(Environment.getDataDirectory().getPath());
        // Example: 4096-byte blocks times 1,000,000 blocks is 4,096,000,000 bytes. The long
        // getters keep large volumes from overflowing int.
        long blockSize = statFs.getBlockSizeLong();
        long blockCount = statFs.getBlockCountLong();

        return blockSize * blockCount;
    }

    /**
     * Returns milliseconds since the Unix epoch.
     */
    public static long getDateTime() {
        Date date = new Date();
        return date.getTime();
    }

    /**
     * Shows message as a 600×600 QR code, with the text below it, in a dialog. The bitmap is
     * recycled when the dialog is cancelled or closed with its button. A null context returns at
     * once, and any failure shows nothing.
     */
    public static void showBarcodeAlertDialog(Context context, String message) {
        if (context == null) return;

        try{
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.dialog_barcode, null);
            if(v != null) {
                ImageView ivbarcode = v.findViewById(R.id.iv_barcode);
                if(ivbarcode != null) {
                    // setBarcodeBitmap returns null when encoding fails, which leaves the image
                    // empty.
                    ivbarcode.setImageBitmap( MyHttpdUtils.setBarcodeBitmap(message, 600));
                }

                TextView tvmsg = v.findViewById(R.id.tv_message);
                if(tvmsg != null)
                    tvmsg.setText(message);

                AlertDialog.Builder ab = new AlertDialog.Builder(context)
                        .setTitle(R.string.str_setting_barcode)
                        .setView(v);

                ab.setOnCancelListener(dialog -> {
                    recycleBarcodeBitmap(ivbarcode);
                });

                // The close listener is attached after show() because it needs the AlertDialog
                // instance that show() returns.
                AlertDialog alertDialog = ab.show();

                Button close = v.findViewById(R.id.btn_close);
                if(close != null) {
                    close.setOnClickListener(v1 -> {
                        recycleBarcodeBitmap(ivbarcode);
                        alertDialog.dismiss();
                    });
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Recycles the bitmap only when it is held by a BitmapDrawable and not already recycled, then
     * detaches the drawable's callback. The ImageView must not draw that bitmap afterwards.
     */
    public static void recycleBarcodeBitmap(ImageView iv) {
        if(iv == null) return;

        try{
            Drawable drawable = iv.getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }

                drawable.setCallback(null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Encodes data as a QR_CODE of imageSize by imageSize pixels. It returns null if encoding
     * throws.
     */
    public static Bitmap setBarcodeBitmap(String data, int imageSize) {

        Bitmap    bm = null;
        try{
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bm = barcodeEncoder.encodeBitmap(data, BarcodeFormat.QR_CODE, imageSize, imageSize);
        } catch (Exception e) {
        }

        return  bm;
    }

    /**
     * Returns "" for a null bundle or a missing key.
     */
    public static String getBundleString(Bundle b, String key) {
        if(b != null)
            return b.getString(key, "");
        return "";
    }

    /**
     * Returns false for a null bundle or a missing key.
     */
    public static boolean getBundleBoolean(Bundle b, String key) {
        if(b != null)
            return b.getBoolean(key, false);
        return false;
    }

    /**
     * Returns the DISPLAY_NAME value from the first row for uri. It returns "" for a null context
     * or a null cursor, and also when the query, move or column read throws, as with an empty
     * result. A non-null cursor is closed in finally, including on the early return.
     */
    public static String getDisplayNameFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        String result = "";

        if(context != null) {
            try{
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if(cursor == null)
                    return result;
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                result = cursor.getString(index);
            } catch (Exception e) {
            } finally {
                if(cursor != null)
                    cursor.close();
            }
        }

        return result;
    }

    /**
     * Writes a default welcome page only when index.html is absent, so an existing page is never
     * overwritten. println adds a trailing newline, and an error can leave no page or a partial
     * one.
     */
    private static void createIndexHtml(String path) {
        final File serverIndexFile = new File(String.format("%s/index.html", path));

        if(!serverIndexFile.exists()) {

            try{
                final FileOutputStream foutputStream = new FileOutputStream(serverIndexFile);
                PrintWriter pwriter = new PrintWriter(foutputStream);

                final String strHtml = "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "\n" +
                        "<head>\n" +
                        "  <title>My Hompage</title>\n" +
                        "</head>\n" +
                        "\n" +
                        "<body>\n" +
                        "\n" +
                        "  <h1>Welcome to my Homepage</h1>\n" +
                        "  <h1>index.html</h1>\n" +
                        "\n" +
                        "</body>\n" +
                        "</html>";

                pwriter.println(strHtml);
                pwriter.flush();

                // Closing the PrintWriter also closes the underlying stream, so the second close
                // has no further effect.
                pwriter.close();
                foutputStream.close();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Follows the same create-if-absent rule for index.php, a short-tag script that echoes two
     * headings.
     */
    private static void createIndexPhp(String path) {
        final File serverIndexFile = new File(String.format("%s/index.php", path));

        if(!serverIndexFile.exists()) {

            try{
                final FileOutputStream foutputStream = new FileOutputStream(serverIndexFile);
                PrintWriter pwriter = new PrintWriter(foutputStream);

                final String strPHP = "<?\n" +
                        "   echo \"<h1>Welcome to my Homepage</h1>\";\n" +
                        "   echo \"<h1>index.php</h1>\";\n" +
                        "?>";

                pwriter.println(strPHP);
                pwriter.flush();

                pwriter.close();
                foutputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Follows the same create-if-absent rule for phpinfo.php, a script that makes a single call.
     */
    private static void createPhpInfo(String path) {

        final File serverIndexFile = new File(String.format("%s/phpinfo.php", path));

        if(!serverIndexFile.exists()) {

            try{
                final FileOutputStream foutputStream = new FileOutputStream(serverIndexFile);
                PrintWriter pwriter = new PrintWriter(foutputStream);

                final String strPHP = "<?\n" +
                        "    phpinfo();\n" +
                        "?>";

                pwriter.println(strPHP);
                pwriter.flush();

                pwriter.close();
                foutputStream.close();

            } catch (Exception e) {
            }
        }
    }

}
