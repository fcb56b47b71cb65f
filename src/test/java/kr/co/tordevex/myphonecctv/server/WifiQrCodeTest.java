/*
 * Checks how WifiQrCode reads Wi-Fi QR text into a WifiNetworkConfig. Fields may come in any
 * order, and backslash escapes become part of the values. An open network has an empty key. Text
 * without a WIFI: prefix is refused, as is a code that lacks S, or a WPA code with no P field.
 */
package kr.co.tordevex.myphonecctv.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import kr.co.tordevex.myphonecctv.server.dpp.WifiNetworkConfig;
import kr.co.tordevex.myphonecctv.server.dpp.WifiQrCode;

/** The Wi-Fi QR text that APManager.ConnectToNetworkWPA joins. */
public class WifiQrCodeTest {

    @Test
    public void plainCodeInAnyFieldOrder() {
        // H:false comes before T here, so the parse cannot depend on field order.
        WifiNetworkConfig config = new WifiQrCode("WIFI:S:Home;H:false;T:WPA;P:abc12345;;").getWifiNetworkConfig();
        assertEquals("Home", config.getSsid());
        assertEquals("abc12345", config.getPreSharedKey());
        // addQuotationIfNeeded wraps a bare SSID in double quotes and leaves an already quoted one
        // unchanged, so applying it twice gives the same result.
        assertEquals("\"Home\"", config.addQuotationIfNeeded(config.getSsid()));
        assertEquals("\"Home\"", config.addQuotationIfNeeded("\"Home\""));
    }

    @Test
    public void escapedCharactersArePartOfTheValues() {
        // After Java unescaping, the QR text holds \; \: \\ \, and \". Each pair yields only the
        // character after the backslash, as the expected values show.
        WifiNetworkConfig config = new WifiQrCode("WIFI:T:WPA;S:Caf\\;e\\:1;P:pa\\\\ss\\,\\\"w;;").getWifiNetworkConfig();
        assertEquals("Caf;e:1", config.getSsid());
        assertEquals("pa\\ss,\"w", config.getPreSharedKey());
    }

    @Test
    public void openNetworkHasNoKey() {
        WifiNetworkConfig config = new WifiQrCode("WIFI:T:nopass;S:Guest;P:;;").getWifiNetworkConfig();
        assertEquals("Guest", config.getSsid());
        assertEquals("", config.getPreSharedKey());
        // With neither a T nor a P field, the code is still accepted and the key defaults to
        // empty.
        assertEquals("", new WifiQrCode("WIFI:S:Guest;;").getWifiNetworkConfig().getPreSharedKey());
    }

    @Test
    public void textThatIsNoWifiCodeIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new WifiQrCode("hello"));
        assertThrows(IllegalArgumentException.class, () -> new WifiQrCode("rtsp://127.0.0.1:9000/cam1"));
        assertThrows(IllegalArgumentException.class, () -> new WifiQrCode("WIFI:T:WPA;P:abc12345;;"));
        // A WPA code with an SSID but no P field is refused, unlike the untyped code above.
        assertThrows(IllegalArgumentException.class, () -> new WifiQrCode("WIFI:T:WPA;S:Home;;"));
    }
}
