/*
 * Stand-in for the phone's Wi-Fi hardware where Robolectric's device has none: the local-only
 * hotspot. startLocalOnlyHotspot brings one up with a fresh SSID and WPA2 passphrase, as the
 * framework does, and hands its reservation to the callback on the given handler; closing the
 * reservation stops it. Everything else is Robolectric's ShadowWifiManager.
 * Use with @Config(shadows = ShadowHotspotWifiManager.class).
 */
package kr.co.tordevex.myphonecctv;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
    @RealObject private WifiManager m_realWifiManager;
    private SoftApConfiguration m_activeHotspot = null;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        SecureRandom random = new SecureRandom();
        StringBuilder passphrase = new StringBuilder();
        for (int i = 0; i < 10; i++) passphrase.append(Integer.toHexString(random.nextInt(16)));
        SoftApConfiguration config = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + (1000 + random.nextInt(9000)))
                .setPassphrase(passphrase.toString(), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        m_activeHotspot = config;
        WifiManager.LocalOnlyHotspotReservation reservation = m_realWifiManager.new LocalOnlyHotspotReservation(config);
        new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(() -> callback.onStarted(reservation));
    }

    @Implementation
    protected void stopLocalOnlyHotspot() {
        m_activeHotspot = null;
    }

    /** The running hotspot's configuration, null when none runs. */
    public SoftApConfiguration getActiveHotspot() {
        return m_activeHotspot;
    }
}
