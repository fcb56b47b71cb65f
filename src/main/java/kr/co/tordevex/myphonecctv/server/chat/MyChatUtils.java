/*
 * Keeps one process-wide chat config and stores it as JSON in the Documents folder under the app's
 * storage root; the device's user info is kept base64-encoded directly under that root.
 * readServerConfig and saveServerConfig each resolve the root with getServerPath and then create
 * the folders with makeServerPath. A missing, empty or unreadable settings file makes
 * readServerConfig call getNetworkURL, which fills in the addresses and rebuilds the chat URLs
 * through setLocal and setPublic. The QR dialog draws a URL with setBarcodeBitmap and frees that
 * bitmap with recycleBarcodeBitmap when it closes.
 */
package kr.co.tordevex.myphonecctv.server.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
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
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Chat counterpart of MyFtpUtils: the shared chat config, its settings file, the chat:<ip>:<port>
 * URLs and QR dialog, and the user info (uuid, nick) this device got from a chat server.
 */
public class MyChatUtils {
    /**
     * This file sits under <root>/Documents, while USERINFO_FILE sits directly under the root.
     */
    private static final String SETTINGS_FILE = "chat_server_settings.dat";
    private static final String USERINFO_FILE = "chat_client_userinfo.dat";
    /**
     * The 62 characters that getRandomString draws from.
     */
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Shared by the whole app. readServerConfig replaces it with whatever Gson returns, so the
     * getter re-creates it if that left it null.
     */
    private static clsMyChatConfig server_config = new clsMyChatConfig();

    /**
     * readServerConfig swaps in a new object, so a reference taken before that call still points
     * at the old config; fetch it through here each time.
     */
    public static clsMyChatConfig getChatServerConfig() {
        if (server_config == null) {
            server_config = new clsMyChatConfig();
        }
        return server_config;
    }

    /**
     * Creates the root and its Documents folder, where the settings file lives.
     */
    public static void makeServerPath(String path) {
        try {
            File dir = new File(path, Environment.DIRECTORY_DOCUMENTS);
            if (!dir.exists()) {
                // mkdirs also creates a missing root. A failure is ignored, so file_path is set
                // anyway and a later write ends in saveServerConfig's catch.
                dir.mkdirs();
            }
        } catch (Exception e) {
            // ignore.
        }
        // The getter makes sure server_config is not null, so the next line can use the field
        // directly.
        getChatServerConfig().file_root = path;
        // For a root R this gives R/Documents/chat_server_settings.dat, the same path that
        // readServerConfig and saveServerConfig open.
        server_config.file_path = String.format("%s/%s/%s", path, Environment.DIRECTORY_DOCUMENTS, SETTINGS_FILE);
    }

    /**
     * App-specific external storage when it is mounted, otherwise internal storage; "" on error.
     */
    public static String getServerPath(Context context) {
        String path = "";

        try {
            // Only MEDIA_MOUNTED counts, so a read-only card falls back to internal storage.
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

    public static boolean isExternalMemoryAvailable() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static void readServerConfig(Context context) {
        String root = getServerPath(context);
        makeServerPath(root);
        File file = new File(String.format("%s/%s/%s", root, Environment.DIRECTORY_DOCUMENTS, SETTINGS_FILE));
        try {
            // length() is 0 for a file that does not exist, so a missing file and an empty one
            // both go to getNetworkURL.
            int size = (int)file.length();
            if (size > 0) {
                byte[] buffer = new byte[size];

                FileInputStream fis = new FileInputStream(file);
                fis.read(buffer);
                fis.close();

                // Decoded with the platform default charset, which matches the plain getBytes in
                // saveServerConfig.
                String json = new String(buffer);
                if (!TextUtils.isEmpty(json)) {
                    // Only the @Expose fields are read; the addresses come back empty.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    // A JSON null leaves server_config null until getChatServerConfig re-creates
                    // it.
                    server_config = gson.fromJson(json, new TypeToken<clsMyChatConfig>() {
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
        // The same Gson settings as when reading, so only @Expose fields are saved and read back.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(getChatServerConfig());

        String root = getServerPath(context);
        // Creates the Documents folder before the stream opens, and also resets file_root and
        // file_path on the current config.
        makeServerPath(root);
        File file = new File(String.format("%s/%s/%s", root, Environment.DIRECTORY_DOCUMENTS, SETTINGS_FILE));
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(json.getBytes());
                fos.flush();
            } finally {
                // The stream is closed even when write throws; that exception then goes to the
                // outer catch.
                fos.close();
            }
        } catch (IOException e) {
            // ignore.
        }
    }

    public static void getNetworkURL(Context context) {
        clsMyChatConfig config = getChatServerConfig();
        // Starts from loopback so every path leaves valid addresses; public_ip is not given any
        // other value here.
        config.local_ip = "127.0.0.1";
        config.public_ip = "127.0.0.1";
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    // Any available active network takes the Wi-Fi address, even if it is not
                    // Wi-Fi; getWifiIp then gives loopback when Wi-Fi reports none.
                    config.local_ip = getWifiIp(context);
                }
                else {
                    // With no active network, the first network from getAllNetworks is used.
                    Network[] networks = manager.getAllNetworks();
                    if (networks != null && networks.length > 0 && networks[0] != null) {
                        // getNetworkInfo resets the addresses and builds both URLs itself, so
                        // return skips the calls below.
                        getNetworkInfo(context, manager.getNetworkInfo(networks[0]));
                        return;
                    }
                }
            }
        }

        // Reached with no context, no manager, an available active network, or no usable network
        // in the list.
        setLocal();
        setPublic();
    }

    /**
     * Same address rules as getNetworkURL, applied to a given NetworkInfo. A null or unavailable
     * info falls back to loopback.
     */
    public static void getNetworkInfo(Context context, NetworkInfo info) {
        clsMyChatConfig config = getChatServerConfig();
        config.local_ip = "127.0.0.1";
        config.public_ip = "127.0.0.1";
        if (info != null && info.isAvailable()) {
            config.local_ip = getWifiIp(context);
        }
        setLocal();
        setPublic();
    }

    /**
     * The Wi-Fi IPv4 address as dotted text; "127.0.0.1" when Wi-Fi reports none.
     */
    private static String getWifiIp(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int ip = wifiInfo.getIpAddress();
                if (ip != 0) {
                    // The int holds the lowest octet first. For example, 0x0100A8C0 gives
                    // 192.168.0.1. A value of 0 means Wi-Fi has no address.
                    return String.format(Locale.ROOT, "%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                }
            }
        }
        return "127.0.0.1";
    }

    /**
     * chat:<ip>:<port>, the form MyChatConnectSettings.ConnectQrcode reads back.
     */
    public static void setLocal() {
        clsMyChatConfig config = getChatServerConfig();
        config.local_chat = String.format("chat:%s:%s", config.local_ip, config.chat_port);
    }

    public static void setPublic() {
        clsMyChatConfig config = getChatServerConfig();
        config.public_chat = String.format("chat:%s:%s", config.public_ip, config.chat_port);
    }

    public static long getDateTime() {
        Date date = new Date();

        // Milliseconds since the epoch.
        return date.getTime();
    }

    /**
     * The chat key: length letters and digits from a SecureRandom.
     */
    public static String getRandomString(int length) {
        SecureRandom random = new SecureRandom();
        // The capacity is clamped because a negative capacity throws; a length of 0 or less
        // returns an empty string.
        StringBuilder sb = new StringBuilder(Math.max(0, length));
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks each character uniformly from RANDOM_CHARS.
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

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
                    // Back or an outside touch cancels the dialog and frees the bitmap here. A
                    // button dismiss does not fire this listener, so the close button frees the
                    // bitmap itself.
                    builder.setOnCancelListener(dialog -> recycleBarcodeBitmap(ivBarcode));
                    AlertDialog alertDialog = builder.show();

                    // Wired after show because the click handler needs the AlertDialog that show
                    // returns. Any exception above is swallowed, so the dialog may simply not
                    // appear.
                    Button btnClose = inflated.findViewById(R.id.btn_close);
                    if (btnClose != null)
                        btnClose.setOnClickListener(v -> {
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
                // Only bitmap drawables are recycled; the isRecycled check makes a second call
                // harmless.
                if (d instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                }
                // Detaches the drawable from the ImageView.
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

    private static File getUserInfoFile(Context context) {
        // Kept at the storage root, not in the Documents folder used by the settings file.
        return new File(String.format("%s/%s", getServerPath(context), USERINFO_FILE));
    }

    /**
     * The user info stored for this device (uuid, nick); never null: missing or bad storage gives
     * an empty one, so the server registers this device as a new user.
     */
    public static clsChatUserInfo read_chat_userinfo(Context context) {
        clsChatUserInfo userinfo = null;
        try {
            File file = getUserInfoFile(context);
            int size = (int)file.length();
            if (size > 0) {
                byte[] buffer = new byte[size];

                FileInputStream fis = new FileInputStream(file);
                fis.read(buffer);
                fis.close();

                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                // The file holds base64 text of the JSON, so it is decoded first and then parsed
                // with the @Expose fields only.
                userinfo = gson.fromJson(Utils.base64Decode(new String(buffer)), clsChatUserInfo.class);
            }
        } catch (Exception e) {
            // ignore.
        }
        // A record missing its uuid or nick counts as no record at all.
        if (userinfo == null || userinfo.getUuid() == null || userinfo.getNick() == null) {
            userinfo = new clsChatUserInfo();
        }
        return userinfo;
    }

    /**
     * Only the @Expose fields (uuid, nick) are stored, base64-encoded like the connect history.
     */
    public static void save_chat_userinfo(Context context, clsChatUserInfo userinfo) {
        if (userinfo == null)
            return ;

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // The whole file is overwritten with the new encoded JSON.
        String json = Utils.base64Encoding(gson.toJson(userinfo));
        try {
            FileOutputStream fos = new FileOutputStream(getUserInfoFile(context));
            fos.write(json.getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            // ignore.
        }
    }

    public static void delete_chat_userinfo(Context context) {
        try {
            File file = getUserInfoFile(context);
            // After this, read_chat_userinfo returns a fresh empty user info.
            if (file.exists())
                file.delete();
        } catch (Exception e) {
            // ignore.
        }
    }
}
