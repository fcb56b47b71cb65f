/*
 * Drives the app's launch path under Robolectric and checks the main screen's buttons and dialogs
 * end to end. Each test first calls openMainScreen, which registers a back camera with a flash,
 * lets SplashActivity's timer fire, and builds ServerMuxingActivity from the intent the splash
 * started; m_controller and m_main then hold that activity for the rest of the test. Clicks go
 * through click, which idles the main looper so posted work and dialogs settle before anything is
 * asserted. Results are read back from shadows (started intents, toasts, permissions, torch mode,
 * stopped services) and from the views, with snackbars found by walking the decor view and QR
 * images decoded with zxing.
 */
package kr.co.tordevex.myphonecctv.server;

import static kr.co.tordevex.myphonecctv.TestRun.forgetSnackbars;
import static kr.co.tordevex.myphonecctv.TestRun.joinWifi;
import static kr.co.tordevex.myphonecctv.TestRun.setWifiAddress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.ShadowHotspotWifiManager;
import kr.co.tordevex.myphonecctv.SplashActivity;
import kr.co.tordevex.myphonecctv.TestDevice;
import kr.co.tordevex.myphonecctv.homepage.HomepageMedia;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * The main screen's own jobs (issue 9), each run from the start: SplashActivity, its timer, the
 * main screen it opens, on a phone with a back camera and a flash.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The page the about dialog must open, compared with the intent's data string both without and
     * with a Custom Tabs browser.
     */
    private static final String PRIVACY_URL = "http://www.app.example/mobile/policy/privacy.html";
    /**
     * Set by openMainScreen and kept so backTwiceClosesApp can drive the activity through pause,
     * stop and destroy.
     */
    private ActivityController<ServerMuxingActivity> m_controller;
    /**
     * Null until openMainScreen runs, which is why every test calls it before touching a view.
     */
    private ServerMuxingActivity m_main;

    /**
     * Runs before each test; without these resets, static state from an earlier test would change
     * this test's outcome.
     */
    @Before
    public void setUp() {
        // The singleton keeps the system services of the test that made it first.
        ReflectionHelpers.setStaticField(APManager.class, "m_apManager", null);
        // The busy flag of the server and camera buttons is static too: a test that leaves a dialog open keeps it set.
        ServerMuxingActivity.setProcessFinish(false);
    }

    /**
     * The text under the player, the dialog's message and the decoded QR image must all equal the
     * local RTSP URL from the server config.
     */
    @Test
    public void qrCodeShowsLocalRtspUrl() throws Exception {
        openMainScreen();
        String url = ServerUtils.getServerConfig().local_rtsp;
        assertEquals(url, text(m_main.findViewById(R.id.tv_player_url)));
        click(R.id.btn_qrcode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(url, text(dialog.findViewById(R.id.tv_message)));
        // decodeQr reads the drawn bitmap back, so this checks the image itself and not only the
        // text beside it.
        assertEquals(url, decodeQr(dialog.findViewById(R.id.iv_barcode)));
        dialog.findViewById(R.id.btn_close).performClick();
        idle();
        // The looper is idled first so any posted dismissal has run before the dialog's state is
        // read.
        assertFalse(dialog.isShowing());
    }

    /**
     * Keep-screen starts on and turns off with a snackbar, the flash button toggles the back
     * camera's torch, and negative mode refuses while no camera runs.
     */
    @Test
    public void keepScreenTorchAndNegative() throws Exception {
        openMainScreen();
        View screen = m_main.findViewById(R.id.rl_server_main);
        assertTrue(((ToggleButton) m_main.findViewById(R.id.btn_keepscreen)).isChecked());
        assertTrue(screen.getKeepScreenOn());
        // Called right before the click whose snackbar is then checked, so earlier snackbars don't
        // decide the assertion.
        forgetSnackbars();
        click(R.id.btn_keepscreen);
        assertFalse(screen.getKeepScreenOn());
        assertSnackbar(m_main.getString(R.string.str_keepscreen_off));

        View light = m_main.findViewById(R.id.btn_light);
        assertEquals(View.VISIBLE, light.getVisibility());
        CameraManager cameraManager = m_main.getSystemService(CameraManager.class);
        click(R.id.btn_light);
        // The torch state is read from the CameraManager shadow for the camera id TestDevice
        // registered; the first click turns it on, the second off.
        assertTrue(shadowOf(cameraManager).getTorchMode(TestDevice.BACK_CAMERA_ID));
        click(R.id.btn_light);
        assertFalse(shadowOf(cameraManager).getTorchMode(TestDevice.BACK_CAMERA_ID));

        forgetSnackbars();
        click(R.id.btn_negative);
        // The toggle must fall back to unchecked, because the camera is not running in this test.
        assertFalse(((ToggleButton) m_main.findViewById(R.id.btn_negative)).isChecked());
        assertSnackbar("Negative mode works when the camera is running");
    }

    /**
     * Covers both ways of joining a network from the Wi-Fi dialog: typed SSID and passphrase, then
     * scanned QR codes, one invalid and one valid.
     */
    @Test
    public void joinWifiTypedOrScanned() throws Exception {
        openMainScreen();
        ConnectivityManager connectivity = m_main.getSystemService(ConnectivityManager.class);
        click(R.id.btn_wifi_scan);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dlg_wifi_act_ssid_input)).setText("Home");
        ((EditText) dialog.findViewById(R.id.dlg_wifi_act_passphrase_input)).setText("abc12345");
        dialog.findViewById(R.id.btn_hotspot_connect).performClick();
        idle();
        // Connecting registers APManager's static network callback; the test then calls
        // onAvailable itself with a network id of 7, playing the system's part.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(APManager.networkCallback));
        APManager.networkCallback.onAvailable(ShadowNetwork.newInstance(7));
        idle();
        assertEquals("Wi-Fi connection successful.", ShadowToast.getTextOfLatestToast());
        // Unregistered here so the later assertFalse on the callback list reflects only what the
        // invalid scan did.
        connectivity.unregisterNetworkCallback(APManager.networkCallback);

        // A scanned code: the camera permission is asked first, then zxing's scanner runs.
        dialog.findViewById(R.id.btn_hotspot_qrcode).performClick();
        idle();
        // 15 is the request code the app uses for the camera; the grant is both recorded in the
        // shadow and delivered to onRequestPermissionsResult, as the system would do.
        assertEquals(15, shadowOf(m_main).getLastRequestedPermission().requestCode);
        shadowOf(m_main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        m_main.onRequestPermissionsResult(15, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        scanResult("hello");
        // A scan that is not a Wi-Fi code surfaces the exception text as a toast and starts no
        // connection.
        assertEquals("java.lang.IllegalArgumentException: Not a Wi-Fi QR code", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().contains(APManager.networkCallback));

        dialog.findViewById(R.id.btn_hotspot_qrcode).performClick();
        // A well-formed WIFI: payload with type, SSID and password leads to a connection attempt,
        // seen as the callback being registered again.
        scanResult("WIFI:T:WPA;S:Cafe;P:secret99;;");
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(APManager.networkCallback));
    }

    /**
     * ShadowHotspotWifiManager replaces the WifiManager shadow so the test can read back the
     * hotspot the app starts.
     */
    @Test
    @Config(shadows = ShadowHotspotWifiManager.class)
    public void localHotspotOnAndOff() throws Exception {
        openMainScreen();
        click(R.id.btn_local_hotspot);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SwitchCompat hotspot = dialog.findViewById(R.id.switch_hotspot);
        hotspot.performClick();
        idle();
        // The first switch click only asks for NEARBY_WIFI_DEVICES under request code 120 and
        // leaves the switch off until the grant arrives.
        assertEquals(120, shadowOf(m_main).getLastRequestedPermission().requestCode);
        assertFalse(hotspot.isChecked());
        shadowOf(m_main.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        m_main.onRequestPermissionsResult(120, new String[] {Manifest.permission.NEARBY_WIFI_DEVICES}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();

        // After the grant, the same click really starts the hotspot.
        hotspot.performClick();
        idle();
        ShadowHotspotWifiManager wifi = Shadow.extract(m_main.getApplication().getSystemService(WifiManager.class));
        SoftApConfiguration running = wifi.getActiveHotspot();
        assertNotNull(running);
        String ssid = text(dialog.findViewById(R.id.tv_ssid));
        String password = text(dialog.findViewById(R.id.tv_passwd));
        // Quotes are dropped on both sides because WifiSsid's toString can wrap the name in them.
        assertEquals(running.getWifiSsid().toString().replace("\"", ""), ssid.replace("\"", ""));
        assertEquals(running.getPassphrase(), password);
        // The payload is built from the shown SSID and password with H:false; for SSID A and
        // password B it would read WIFI:T:WPA;S:A;P:B;H:false;.
        assertEquals(String.format("WIFI:T:WPA;S:%s;P:%s;H:false;", ssid, password),
                decodeQr(dialog.findViewById(R.id.iv_hotspot_barcode)));
        assertTrue(hotspot.isChecked() && hotspot.isEnabled());

        // A third click stops the hotspot and must clear the SSID text.
        hotspot.performClick();
        idle();
        assertNull(wifi.getActiveHotspot());
        assertEquals("", text(dialog.findViewById(R.id.tv_ssid)));
    }

    /**
     * Every button of the about dialog must start the right intent: the privacy page, location
     * settings, app details, notification settings and a how-to video.
     */
    @Test
    public void aboutDialogOpensPolicyVideosAndSettings() throws Exception {
        openMainScreen();
        click(R.id.btn_app_info);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No Custom Tabs browser: the page goes to whatever views it.
        dialog.findViewById(R.id.btn_about_privacy).performClick();
        idle();
        // getNextStartedActivity removes the intent it returns, so each check reads the one its
        // own click started.
        Intent page = shadowOf(m_main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(PRIVACY_URL, page.getDataString());
        // With no Custom Tabs browser installed the intent has no package, so any viewer can take
        // it.
        assertNull(page.getPackage());
        // A default browser with the Custom Tabs service opens it in a tab.
        installCustomTabsBrowser("org.example.browser");
        dialog.findViewById(R.id.btn_about_privacy).performClick();
        idle();
        page = shadowOf(m_main).getNextStartedActivity();
        assertEquals(PRIVACY_URL, page.getDataString());
        // Now the intent is pinned to the browser package that offers the Custom Tabs service.
        assertEquals("org.example.browser", page.getPackage());

        dialog.findViewById(R.id.btn_about_location).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(m_main).getNextStartedActivity().getAction());
        dialog.findViewById(R.id.btn_about_settings).performClick();
        Intent details = shadowOf(m_main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is aimed at this app through a package: URI built from its package
        // name.
        assertEquals("package:" + m_main.getPackageName(), details.getDataString());
        View notification = dialog.findViewById(R.id.btn_popup_settings_noti);
        assertEquals(View.VISIBLE, notification.getVisibility());
        notification.performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(m_main).getNextStartedActivity().getAction());

        dialog.findViewById(R.id.btn_about_howto1).performClick();
        idle();
        Intent howto = shadowOf(m_main).getNextStartedActivity();
        // The how-to intent is fed into a real HomepageMedia so the test can see the URL its
        // WebView loads: the embed address built from the media_url extra with autoplay on.
        HomepageMedia media = Robolectric.buildActivity(HomepageMedia.class, howto).setup().get();
        WebView webView = media.findViewById(R.id.wv_media);
        assertEquals("https://www.youtube.com/embed/" + howto.getStringExtra("media_url") + "?autoplay=1", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void gameDialogOpensVideosAndGames() throws Exception {
        // The phones this app is for are ARM ones; the button is hidden on x86.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        openMainScreen();
        assertEquals(View.VISIBLE, m_main.findViewById(R.id.btn_gamemame).getVisibility());
        click(R.id.btn_gamemame);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btn_game_mypsp_howto).performClick();
        idle();
        Intent video = shadowOf(m_main).getNextStartedActivity();
        assertEquals(HomepageMedia.class.getName(), video.getComponent().getClassName());
        // The how-to video opens HomepageMedia with a youtube extra of 1 and a non-empty
        // media_url.
        assertEquals(1, video.getIntExtra("youtube", 0));
        assertFalse(video.getStringExtra("media_url").isEmpty());

        // not installed: its store page; installed: the game itself
        dialog.findViewById(R.id.btn_game_myps2).performClick();
        // With the game not installed the click opens a market: URI; its id parameter names the
        // package the test then installs.
        Uri store = shadowOf(m_main).getNextStartedActivity().getData();
        assertEquals("market", store.getScheme());
        String pkg = store.getQueryParameter("id");
        ComponentName game = new ComponentName(pkg, pkg + ".MainActivity");
        ShadowPackageManager pm = shadowOf(m_main.getPackageManager());
        // An activity with a MAIN and LAUNCHER filter makes the package launchable, so the second
        // click starts the game instead of the store.
        pm.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, launcher);
        dialog.findViewById(R.id.btn_game_myps2).performClick();
        assertEquals(game, shadowOf(m_main).getNextStartedActivity().getComponent());
    }

    @Test
    public void publicAddressCheckFillsPublicUrls() throws Exception {
        openMainScreen();
        click(R.id.btn_settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        // The check finishes asynchronously in real time, so the loop idles the looper and sleeps
        // 20 ms between polls, for at most 30 seconds, until the success toast appears.
        settings.findViewById(R.id.btn_public_ip).performClick();
        // The stand-in of the address service answers on 127.0.0.7 (stubs/test/hosts).
        String verified = "The public IP has been verified.";
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && !verified.equals(ShadowToast.getTextOfLatestToast()); Thread.sleep(20)) {
            idle();
        }
        assertEquals(verified, ShadowToast.getTextOfLatestToast());
        // The answered address is stored as public_ip in the server config and becomes the host of
        // the public RTSP URL shown in the settings dialog.
        assertEquals("127.0.0.7", ServerUtils.getServerConfig().public_ip);
        String publicRtsp = text(settings.findViewById(R.id.tv_public_rtsp));
        assertTrue(publicRtsp, publicRtsp.startsWith("rtsp://127.0.0.7:"));
    }

    @Test
    public void wifiChangeRefreshesAddresses() throws Exception {
        openMainScreen();
        Application app = m_main.getApplication();
        forgetSnackbars();
        // joinWifi puts the device on Wi-Fi with a host part ending in 23; the player URL must
        // follow it and a snackbar about the Wi-Fi state must appear.
        NetworkInfo wifiInfo = joinWifi(app, 23);
        idle();
        assertTrue(text(m_main.findViewById(R.id.tv_player_url)).startsWith("rtsp://127.0.0.23:"));
        assertSnackbar(m_main.getString(R.string.str_check_wifi_state));

        // WifiReceiver, declared in the manifest for android.net.wifi.STATE_CHANGE.
        setWifiAddress(app, 24);
        // The broadcast carries the NetworkInfo from joinWifi; after the address moves to a host
        // ending in 24, local_rtsp must be recomputed from it.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiInfo));
        idle();
        assertTrue(ServerUtils.getServerConfig().local_rtsp.startsWith("rtsp://127.0.0.24:"));
    }

    @Test
    public void backTwiceClosesApp() throws Exception {
        openMainScreen();
        forgetSnackbars();
        // The first back press only shows a snackbar and keeps the activity; the second press
        // finishes it.
        m_main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(m_main.isFinishing());
        assertSnackbar(m_main.getString(R.string.backbutton_close));
        m_main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(m_main.isFinishing());

        // Destroying the activity must stop both the server and the camera service; all
        // stopped-service intents are drained into a list so a failure message shows them.
        m_controller.pause().stop().destroy();
        List<String> stopped = new ArrayList<>();
        for (Intent service; (service = shadowOf(m_main.getApplication()).getNextStoppedService()) != null; )
            stopped.add(service.getComponent().getClassName());
        assertTrue(stopped.toString(), stopped.contains(FFServerService.class.getName()));
        assertTrue(stopped.toString(), stopped.contains(FFCamera2OpenglService.class.getName()));
    }

    @Test
    public void urlDialogShowsFreeSpaceOfMountedStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes total, free and available block counts; with the test's block size
        // of 4096, the external storage has 250 × 4096 = 1,024,000 bytes free, which the dialog
        // formats with Utils.getFileSize.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
        // The data directory gets a different count, 900 blocks, so the assertion shows which
        // directory the dialog reads.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 900, 900);
        openMainScreen();
        click(R.id.btn_camera);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage remaining capacity: " + Utils.getFileSize(250L * 4096),
                text(dialog.findViewById(R.id.tv_storage_size)));
    }

    @Test
    public void cameraPermissionNoticeClosedByBack_buttonsStillWork() throws Exception {
        openMainScreen();
        // With the rationale forced on, the URL dialog's positive button leads to a separate
        // notice dialog.
        shadowOf(m_main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        click(R.id.btn_camera);
        AlertDialog urlDialog = ShadowAlertDialog.getLatestAlertDialog();
        urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(urlDialog, notice);
        // Back is sent as a down then up pair, as a real key press would arrive; the notice must
        // then be gone.
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(notice.isShowing());

        // The camera button must still open a fresh dialog after the notice was closed by back;
        // its negative button then closes it so no dialog stays open.
        click(R.id.btn_camera);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(notice, again);
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The start as the launcher runs it: the splash's timer opens the main screen. */
    private void openMainScreen() throws Exception {
        // The camera is added before the splash runs so the main screen finds a back camera with a
        // flash and shows the light button.
        TestDevice.addBackCameraWithFlash();
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Advancing looper time by five seconds lets the splash's timer fire and start the next
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // setup takes the activity through create, start and resume, using the intent the splash
        // produced.
        m_controller = Robolectric.buildActivity(ServerMuxingActivity.class, next).setup();
        m_main = m_controller.get();
        idle();
    }

    /**
     * Pops the scanner intent the app started for a result, checks it targets zxing's
     * CaptureActivity, and hands back RESULT_OK with the contents in the Intents.Scan.RESULT
     * extra, idling before and after.
     */
    private void scanResult(String contents) {
        idle();
        Intent scan = shadowOf(m_main).getNextStartedActivityForResult().intent;
        assertEquals(com.journeyapps.barcodescanner.CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(m_main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        idle();
    }

    /**
     * Registers an activity that takes http VIEW intents plus a service answering the Custom Tabs
     * action, which together make the package count as a Custom Tabs browser.
     */
    private void installCustomTabsBrowser(String pkg) {
        ShadowPackageManager pm = shadowOf(m_main.getPackageManager());
        ComponentName browser = new ComponentName(pkg, pkg + ".Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        pm.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName(pkg, pkg + ".Tabs");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /**
     * Looks the view up on the main activity, so ids inside dialogs need their own findViewById.
     */
    private void click(int id) {
        m_main.findViewById(id).performClick();
        idle();
    }

    /**
     * Runs every task due now on the main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Snackbars follow one another; waits (in looper time) for the one with this text. */
    private void assertSnackbar(String expected) {
        // Polls at most 40 times, each advancing 100 ms, so up to 4 seconds of looper time; every
        // snackbar seen on the way is kept, so one that has already left still counts.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 40 && !shown.contains(expected); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            collectSnackbars(m_main.getWindow().getDecorView(), shown);
        }
        assertTrue(expected + " not in " + shown, shown.contains(expected));
    }

    /**
     * Depth-first walk that adds the text of each view carrying the material snackbar text id.
     */
    private static void collectSnackbars(View view, List<String> shown) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) shown.add(text(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectSnackbars(((ViewGroup) view).getChildAt(i), shown);
    }

    /**
     * Copies the ARGB pixels, turns them into luminance, binarizes them with HybridBinarizer and
     * lets MultiFormatReader decode; a bitmap without a readable code makes decode throw
     * NotFoundException.
     */
    private static String decodeQr(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }
}
