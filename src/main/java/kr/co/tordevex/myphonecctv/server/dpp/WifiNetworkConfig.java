package kr.co.tordevex.myphonecctv.server.dpp;

/**
 * The network a Wi-Fi QR code names: its SSID and pre-shared key as written in the code,
 * backslash escapes already removed.
 */
public class WifiNetworkConfig
{
	private final String m_ssid;
	private final String m_preSharedKey;

	WifiNetworkConfig(String ssid, String preSharedKey)
	{
		m_ssid = ssid;
		m_preSharedKey = preSharedKey;
	}

	public String getSsid()
	{
		return m_ssid;
	}

	/**
	 * Empty for an open network.
	 */
	public String getPreSharedKey()
	{
		return m_preSharedKey;
	}

	/**
	 * WifiConfiguration wants SSID and key in double quotes: "Home" for Home. A text already
	 * quoted is kept as it is, and an empty one stays empty.
	 */
	public String addQuotationIfNeeded(String input)
	{
		if (input == null || input.isEmpty())
		{
			return "";
		}
		if (input.length() >= 2 && input.startsWith("\"") && input.endsWith("\""))
		{
			return input;
		}
		return "\"" + input + "\"";
	}
}
