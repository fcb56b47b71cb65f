package kr.co.tordevex.myphonecctv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Waits on the main looper, snackbars, loopback ports, port checks and Wi-Fi, shared by the screen tests. */
public final class TestRun {
    private TestRun() {}

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    public static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, 15000, done);
    }

    public static void waitFor(String what, long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { fail("interrupted"); }
        }
    }

    /**
     * Makes Material's SnackbarManager forget the snackbars it holds (one left from an earlier
     * test or step), so that the next one shows at once. A snackbar that waits behind another is
     * held only weakly and would be lost if the garbage collector ran meanwhile.
     */
    public static void forgetSnackbars() {
        Object manager = ReflectionHelpers.callStaticMethod(TestRun.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager", "getInstance");
        ReflectionHelpers.setField(manager, "currentSnackbar", null);
        ReflectionHelpers.setField(manager, "nextSnackbar", null);
    }

    /** Clicks a settings dialog's public port check and returns the answer that its alert shows. */
    public static String portCheckAnswer(View check) {
        check.performClick();
        waitFor("port check answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("MESSAGE=>"));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static boolean portOpen(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Gives the phone the Wi-Fi address 127.0.0.last (another loopback address on the host). */
    public static void setWifiAddress(Context app, int last) throws IOException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, (byte) last}));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** The phone joins Wi-Fi at 127.0.0.last: the connectivity broadcast the screens listen for is sent. */
    public static NetworkInfo joinWifi(Context app, int last) throws IOException {
        setWifiAddress(app, last);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        return wifi;
    }
}
