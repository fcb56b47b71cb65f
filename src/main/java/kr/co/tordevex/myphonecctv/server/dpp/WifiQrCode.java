package kr.co.tordevex.myphonecctv.server.dpp;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses the Wi-Fi QR text that ZXing and the phones' camera apps use:
 * WIFI:T:WPA;S:Home;P:abc12345;H:false;;
 * Fields come in any order and end at an unescaped ';'. Inside a value a backslash makes the next
 * character plain, so WIFI:S:My\;Net; names the SSID My;Net. T is the security (WPA, WEP, or
 * nopass / absent for an open network), S the SSID, P the key, H the hidden flag.
 * Any other text, or a code without an SSID or, on a secured network, without a key, throws
 * IllegalArgumentException.
 */
public class WifiQrCode
{
	private static final String PREFIX_ZXING_WIFI_NETWORK_CONFIG = "WIFI:";
	private static final String SECURITY_NO_PASSWORD = "nopass";

	private final WifiNetworkConfig m_wifiNetworkConfig;

	public WifiQrCode(String qrCode) throws IllegalArgumentException
	{
		if (qrCode == null || !qrCode.startsWith(PREFIX_ZXING_WIFI_NETWORK_CONFIG))
		{
			throw new IllegalArgumentException("Not a Wi-Fi QR code");
		}
		Map<String, String> fields = parseFields(qrCode.substring(PREFIX_ZXING_WIFI_NETWORK_CONFIG.length()));

		String security = fields.getOrDefault("T", "");
		String ssid = fields.getOrDefault("S", "");
		String password = fields.getOrDefault("P", "");
		if (ssid.isEmpty())
		{
			throw new IllegalArgumentException("Wi-Fi QR code without SSID");
		}
		if (security.isEmpty() || SECURITY_NO_PASSWORD.equalsIgnoreCase(security))
		{
			// An open network has no key, whatever P says.
			password = "";
		}
		else if (password.isEmpty())
		{
			throw new IllegalArgumentException("Wi-Fi QR code without password");
		}
		m_wifiNetworkConfig = new WifiNetworkConfig(ssid, password);
	}

	public WifiNetworkConfig getWifiNetworkConfig()
	{
		return m_wifiNetworkConfig;
	}

	/**
	 * Splits "K:value;K:value;;" at the unescaped ';' into key and unescaped value. The first
	 * occurrence of a key wins; empty fields are skipped.
	 */
	private static Map<String, String> parseFields(String body)
	{
		Map<String, String> fields = new HashMap<>();
		StringBuilder field = new StringBuilder();
		int keyEnd = -1;
		for (int i = 0; i < body.length(); i++)
		{
			char c = body.charAt(i);
			if (c == '\\' && i + 1 < body.length())
			{
				field.append(body.charAt(++i));
			}
			else if (c == ';')
			{
				putField(fields, field, keyEnd);
				field.setLength(0);
				keyEnd = -1;
			}
			else
			{
				if (c == ':' && keyEnd < 0) keyEnd = field.length();
				field.append(c);
			}
		}
		putField(fields, field, keyEnd);
		return fields;
	}

	private static void putField(Map<String, String> fields, StringBuilder field, int keyEnd)
	{
		if (keyEnd <= 0) return;
		fields.putIfAbsent(field.substring(0, keyEnd), field.substring(keyEnd + 1));
	}
}
