/*
 * Manages a hotspot the app hosts and a Wi-Fi network it joins from scanned QR text, through one
 * shared instance created by getApManager. turnOnHotspot checks the OS level and permissions. On
 * Android O and later it asks the system for a local-only hotspot. On older versions it enables
 * the access point by reflection with a random SSID and password. Both paths store the host IP,
 * SSID and password in fields that setHotspotText renders, including a Wi-Fi QR image.
 * ConnectToNetworkWPA registers the static networkCallback when it requests a Wi-Fi network;
 * disableWifiAp clears the fields, releases the hotspot and unregisters that callback.
 */
package kr.co.tordevex.myphonecctv.server;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Random;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.dpp.WifiNetworkConfig;
import kr.co.tordevex.myphonecctv.server.dpp.WifiQrCode;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class APManager
{
	/**
	 * One static callback serves every request from ConnectToNetworkWPA and the unregister in
	 * disableWifiAp. Its handlers look up the current activity on each event instead of holding
	 * one, and refresh the RTSP URL only when that activity is a ServerMuxingActivity.
	 */
	static final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
	{
		@Override
		public void onAvailable(@NonNull Network network)
		{
			super.onAvailable(network);
			Utils.ShowToast("Wi-Fi connection successful.", Toast.LENGTH_SHORT);
			ParentActivity parentActivity = AppApplication.getCurrentActivity();
			if (parentActivity != null)
			{
				ConnectivityManager connectivityManager = (ConnectivityManager)parentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null)
				{
					// ServerUtils.getNetworkInfo runs before setLocalRtspUrl, so the URL is
					// rebuilt only after the new network's info has been passed on.
					ServerUtils.getNetworkInfo(parentActivity, connectivityManager.getNetworkInfo(network));
					if (parentActivity instanceof ServerMuxingActivity)
					{
						((ServerMuxingActivity)parentActivity).setLocalRtspUrl();
					}
				}
			}
		}

		@Override
		public void onLost(@NonNull Network network)
		{
			super.onLost(network);
			// The stored IP is reset before the RTSP URL is refreshed, so the refresh runs after
			// the reset.
			ServerUtils.resetIp();
			Utils.ShowToast("Lost Wi-Fi connection. !!", Toast.LENGTH_SHORT);
			ParentActivity parentActivity = AppApplication.getCurrentActivity();
			if (parentActivity != null && parentActivity instanceof ServerMuxingActivity)
			{
				((ServerMuxingActivity)parentActivity).setLocalRtspUrl();
			}
		}

		@Override
		public void onUnavailable()
		{
			super.onUnavailable();
			boolean result = false;
			ParentActivity parentActivity = AppApplication.getCurrentActivity();
			if (parentActivity == null)
			{
				Utils.ShowToast("Wi-Fi connection failed. !!", Toast.LENGTH_SHORT);
				return;
			}
			else
			{
				ConnectivityManager connectivityManager = (ConnectivityManager)parentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager == null)
				{
					Utils.ShowToast("Wi-Fi connection failed. !!", Toast.LENGTH_SHORT);
					return;
				}
				result = connectivityManager.getActiveNetworkInfo() != null;
			}
			// result is true only when some network is active. With none active, Wi-Fi is taken to
			// be off and the user is sent to the Wi-Fi settings; otherwise the request itself is
			// reported as failed.
			if (result == false)
			{
				Utils.ShowToast("Turn on the Wi-Fi.", Toast.LENGTH_LONG);
				// Android Q and later open the Wi-Fi settings panel; older versions open the full
				// Wi-Fi settings screen.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					Utils.StartActivity(Settings.Panel.ACTION_WIFI);
				}
				else
				{
					Utils.StartActivity(Settings.ACTION_WIFI_SETTINGS);
				}
			}
			else
			{
				Utils.ShowToast("Wi-Fi connection failed. !!", Toast.LENGTH_SHORT);
			}
		}
	};

	private final WifiManager       m_wifiManager;
	private final ConnectivityManager m_connectivityManager;
	private final LocationManager   m_locationManager;
	/**
	 * Set in onStarted and kept until disableWifiAp or onFailed closes it, since closing the
	 * reservation is what stops the local-only hotspot; null when none is held.
	 */
	private WifiManager.LocalOnlyHotspotReservation m_hotspotReservation;
	/**
	 * Hotspot address, name and key shown by setHotspotText; empty strings mean no hotspot, and
	 * turnOnHotspot clears all three before each attempt.
	 */
	private String m_sz_hostip;
	private String m_sz_ssid;
	private String m_sz_password;

	/**
	 * Created on the first getApManager call and reused afterwards.
	 */
	private static APManager m_apManager;

	/**
	 * Builds the instance on the first call using that call's context, so system services are
	 * fetched once; the context passed on later calls is ignored.
	 */
	public static APManager getApManager(@NonNull Context context)
	{
		if (m_apManager == null)
		{
			m_apManager = new APManager(context);
		}
		return m_apManager;
	}

	/**
	 * True when both SSID and password are non-empty, which happens only after a hotspot start has
	 * filled them; the IP is not checked.
	 */
	public boolean isHotspotState() { return !TextUtils.isEmpty(m_sz_ssid) && !TextUtils.isEmpty(m_sz_password); }

	private APManager(Context context)
	{
		this.m_locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// The Wi-Fi service is taken from the application context, while location and connectivity
		// use the given context as is.
		this.m_wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		this.m_connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Shows the progress bar on view until a result is shown or disableHotspot resets the switch.
	 * Android 13 and later need the nearby-devices permission; Android O to 12 need fine location
	 * with GPS on. Both then call startLocalOnlyHotspot, whose result arrives later through a
	 * callback. Older versions need fine location and write-settings permission and set up the AP
	 * at once by reflection. Paths that cannot start call disableHotspot, except when
	 * write-settings is missing and there is no current activity.
	 */
	@SuppressLint({"MissingPermission", "SoonBlockedPrivateApi"})
	public void turnOnHotspot(Activity activity, View view)
	{
		Context context = activity.getApplicationContext();

		setProgressBar(view, View.VISIBLE);
		// Clearing first means a failed attempt leaves isHotspotState false and setHotspotText
		// showing nothing.
		m_sz_hostip = "";
		m_sz_ssid = "";
		m_sz_password = "";
		// Wi-Fi is switched off here only below Android Q while it is on; from Q to 12 the outer
		// check passes but the inner one does nothing, and from 13 on the check is skipped.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) && m_wifiManager.isWifiEnabled())
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			{
				m_wifiManager.setWifiEnabled(false);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				if (checkNearbyPermission(context))
				{
					startLocalOnlyHotspot(view);
				}
				else
				{
					// When the system says a rationale should be shown, a dialog points the user
					// to the app's settings page; otherwise the permission is requested directly.
					// Either way the switch is reset, because no hotspot starts in this call.
					if (activity.shouldShowRequestPermissionRationale("android.permission.NEARBY_WIFI_DEVICES"))
					{
						// 설정으로 이동해서 수동으로 근처 기기 권한을 설정한다.
						final String message = Utils.getLanguageKo()
								? "권한(근처 기기)이 거부되었습니다.\nWi-Fi를 통해 근처 기기에 연결하려면 액세스할 수 있어야합니다.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다."
								: "Permission(Nearby devices) is denied.\nTo connect to a nearby device over Wi-Fi, you must have access.\nIf you want to use it, you need to manually grant the permission in the settings.";

						AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
						dlg.setTitle(R.string.str_popup_title);
						dlg.setMessage(message);
						dlg.setNeutralButton(R.string.str_setting_popup, (dialog, which) ->
						{
							try
							{
								// Opens this app's details page in settings as a new task that
								// stays out of history and recents.
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.setData(Uri.parse("package:" + activity.getPackageName()));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								activity.startActivity(intent);
							}
							catch (ActivityNotFoundException e)
							{
								Utils.ShowToast(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
							}
						});
						dlg.setNegativeButton(R.string.str_popup_cancel, (dialog, which) ->
						{
							// nothing
						});
						dlg.show();
					}
					else
					{
						Utils.RequestPermissions("android.permission.NEARBY_WIFI_DEVICES", 120);
					}
					disableHotspot(view);
				}
			}
			else
			{
				// GPS state is read first so the else branch can tell a disabled provider from a
				// missing permission; a disabled GPS wins even when permission is also missing.
				boolean gpsState = m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (checkLocationPermission(context) && gpsState)
				{
					startLocalOnlyHotspot(view);
				}
				else
				{
					if (gpsState == false)
					{
						Utils.StartActivity(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						disableHotspot(view);
						Utils.ShowToast("Turn on GPS", Toast.LENGTH_LONG);
					}
					else
					{
						Utils.RequestPermissions("android.permission.ACCESS_FINE_LOCATION", 12);
						disableHotspot(view);
					}
				}
			}
		}
		else
		{
			if (checkLocationPermission(context) == false)
			{
				Utils.RequestPermissions("android.permission.ACCESS_FINE_LOCATION", 12);
				disableHotspot(view);
				return;
			}
			// Without write-settings permission, the user is sent to the manage-write-settings
			// screen for this package and the attempt ends.
			if (Settings.System.canWrite(context) == false)
			{
				Utils.ShowToast("Allow write system settings permission", Toast.LENGTH_LONG);
				ParentActivity parentActivity = AppApplication.getCurrentActivity();
				if (parentActivity == null)
				{
					return;
				}
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + parentActivity.getPackageName()));
				parentActivity.startActivity(intent);
				disableHotspot(view);
				return;
			}
			// The SSID suffix is 0 to 9999, e.g. 4821 gives AndroidShare_4821.
			try
			{
				// 랜덤 AP 이름
				m_sz_ssid = "AndroidShare_" + new Random().nextInt(10000);
				try
				{
					// 패스워드 랜덤 생성
					MessageDigest messageDigest = MessageDigest.getInstance("MD5");
					// Ten random bytes are hashed to a 16-byte digest, which is read as a
					// non-negative BigInteger.
					byte[] bytes = new byte[10];
					SecureRandom random = new SecureRandom();
					random.nextBytes(bytes);

					byte[] digestBytes = messageDigest.digest(bytes);
					BigInteger bigInteger = new BigInteger(1, digestBytes);

					// The password is the first 10 hex digits of that number, e.g. a digest
					// starting 3fa9c01b7d... gives 3fa9c01b7d. toString(16) drops leading zeros,
					// so the password starts at the first non-zero digit.
					m_sz_password = bigInteger.toString(16).substring(0, 10);
				}
				catch (NoSuchAlgorithmException e)
				{
					// Fixed fallback, used only if MD5 is unavailable.
					m_sz_password = "asdf5678@#";
				}

				// Builds the reflective AP configuration from the generated SSID and password,
				// allowing both RSN and WPA with PSK key management.
				WifiConfiguration wifiConfiguration = new WifiConfiguration();
				wifiConfiguration.SSID = m_sz_ssid;
				wifiConfiguration.preSharedKey = m_sz_password;
				wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

				// Wi-Fi is switched off before the AP is enabled. setWifiApEnabled throws if the
				// reflective lookup or call fails, which lands in the catch below.
				m_wifiManager.setWifiEnabled(false);
				setWifiApEnabled(wifiConfiguration, true);

				// 핫스팟 IP
				m_sz_hostip = getHostIpAddress();
				// The IP is read right after enabling, and is empty if no matching 192.168 address
				// exists yet; setHotspotText then hides the IP row.
				setHotspotText(view);
				setProgressBar(view, View.GONE);
			}
			catch (Exception e)
			{
				// The hotspot did not start, so isHotspotState() must not see the names filled above.
				m_sz_ssid = "";
				m_sz_password = "";
				// Besides clearing the names, the failure path asks for fine location again and
				// resets the switch.
				Utils.RequestPermissions("android.permission.ACCESS_FINE_LOCATION", 12);
				disableHotspot(view);
			}
		}
	}

	/**
	 * Asks WifiManager for a local-only hotspot with callbacks on the main looper, so the view
	 * updates in onStarted and onFailed run on the UI thread. The SSID and key come from the
	 * reservation's configuration, not from this class. A synchronous exception from the request
	 * shows a toast and resets the switch.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	private void startLocalOnlyHotspot(View p_view)
	{
		try
		{
			m_wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback()
			{
				@Override
				public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation)
				{
					super.onStarted(reservation);

					// Kept so disableWifiAp can close it later; the hotspot stays up until then.
					m_hotspotReservation = reservation;
					WifiConfiguration wifiConfiguration = m_hotspotReservation.getWifiConfiguration();
					// If reading the IP or configuration throws, the view is still refreshed
					// below, and any field not yet set stays empty from the clearing in
					// turnOnHotspot.
					try
					{
						// 핫스팟 IP
						m_sz_hostip = getHostIpAddress();

						m_sz_ssid = wifiConfiguration.SSID;     // 핫스팟 SSID
						m_sz_password = wifiConfiguration.preSharedKey; // 핫스팟 패스워드
					}
					catch (Exception e)
					{
						Utils.ShowToast(e.toString(), Toast.LENGTH_LONG);
					}
					setHotspotText(p_view);
					setProgressBar(p_view, View.GONE);
				}

				@Override
				public void onFailed(int reason)
				{
					super.onFailed(reason);

					// Any held reservation is closed and dropped, so a failed start leaves none
					// held.
					if (m_hotspotReservation != null)
					{
						m_hotspotReservation.close();
						m_hotspotReservation = null;
					}
					setHotspotText(p_view);
					setProgressBar(p_view, View.GONE);

					// Incompatible-mode and tethering-disallowed failures open the system
					// tethering settings screen; other reasons only show the numeric code.
					if (reason == WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE || reason == WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED)
					{
						Utils.ShowToast("Disables the hotspot", Toast.LENGTH_LONG);
						Intent intent = new Intent();
						intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
						Utils.StartActivity(intent);
					}
					else
					{
						Utils.ShowToast(String.format("error_unknown : startLocalOnlyHotspot(%d)", reason), Toast.LENGTH_LONG);
					}
				}
			}, new Handler(Looper.getMainLooper()));
		}
		catch (Exception e)
		{
			Utils.ShowToast(e.toString(), Toast.LENGTH_LONG);
			disableHotspot(p_view);
		}
	}

	/**
	 * Sets the visibility of the pb_circle bar inside view; a null view or a missing bar is
	 * ignored.
	 */
	private void setProgressBar(View view, int visibility)
	{
		if (view != null)
		{
			ProgressBar progressBar = view.findViewById(R.id.pb_circle);
			if (progressBar != null)
			{
				progressBar.setVisibility(visibility);
			}
		}
	}

	/**
	 * Clears the hotspot fields and refreshes the view first, then stops the hotspot. O and later
	 * close the held reservation; older versions call the reflective method with a null
	 * configuration. Last, it unregisters the shared networkCallback, which also releases a
	 * connection request from ConnectToNetworkWPA. Each step swallows its exceptions, so it can be
	 * called when nothing is running.
	 */
	@SuppressLint("MissingPermission")
	public void disableWifiAp(View view)
	{
		m_sz_hostip = "";
		m_sz_ssid = "";
		m_sz_password = "";
		setHotspotText(view);
		setProgressBar(view, View.GONE);
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				if (m_hotspotReservation != null)
				{
					m_hotspotReservation.close();
					m_hotspotReservation = null;
				}
			}
			else
			{
				setWifiApEnabled(null, false);
			}
		}
		catch (Exception ignore)
		{
		}
		try
		{
			if (m_connectivityManager != null)
			{
				m_connectivityManager.unregisterNetworkCallback(networkCallback);
			}
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * Resets the UI after an attempt that did not start: hides the progress bar, then unchecks and
	 * re-enables the hotspot switch. Fields and the reservation are left untouched.
	 */
	public void disableHotspot(View view)
	{
		setProgressBar(view, View.GONE);
		if (view == null)
		{
			return;
		}
		try
		{
			SwitchCompat switch_hotspot = view.findViewById(R.id.switch_hotspot);
			if (switch_hotspot != null)
			{
				switch_hotspot.setChecked(false);
				switch_hotspot.setEnabled(true);
			}
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * Renders the stored IP, SSID and password into view, and hides the IP row when the IP is
	 * empty. With an SSID it draws a Wi-Fi QR code at size 512; without one it recycles and clears
	 * the old bitmap. It ends by re-enabling the switch. Any exception, such as a missing
	 * ll_hostip layout, stops the update part way without notice.
	 */
	public void setHotspotText(View view)
	{
		if (view == null)
		{
			return;
		}
		try
		{
			LinearLayout ll_hostip = view.findViewById(R.id.ll_hostip);
			if (TextUtils.isEmpty(m_sz_hostip))
			{
				ll_hostip.setVisibility(View.GONE);
			}
			else
			{
				ll_hostip.setVisibility(View.VISIBLE);
			}
			TextView tv_hostip = view.findViewById(R.id.tv_hostip);
			if (tv_hostip != null)
			{
				tv_hostip.setText(m_sz_hostip);
			}
			TextView tv_ssid = view.findViewById(R.id.tv_ssid);
			if (tv_ssid != null)
			{
				tv_ssid.setText(m_sz_ssid);
			}
			TextView tv_passwd = view.findViewById(R.id.tv_passwd);
			if (tv_passwd != null)
			{
				tv_passwd.setText(m_sz_password);
			}
			ImageView iv_hotspot_barcode = view.findViewById(R.id.iv_hotspot_barcode);
			if (iv_hotspot_barcode != null)
			{
				if (TextUtils.isEmpty(m_sz_ssid))
				{
					ServerUtils.recycleBarcodeBitmap(iv_hotspot_barcode);
					iv_hotspot_barcode.setImageBitmap(null);
				}
				else
				{
					// e.g. SSID AndroidShare_4821 and password 3fa9c01b7d give
					// WIFI:T:WPA;S:AndroidShare_4821;P:3fa9c01b7d;H:false;
					final String contents = String.format("WIFI:T:WPA;S:%s;P:%s;H:false;", m_sz_ssid, m_sz_password);

					iv_hotspot_barcode.setImageBitmap(ServerUtils.setBarcodeBitmap(contents, 512));
				}
			}
			SwitchCompat switch_hotspot = view.findViewById(R.id.switch_hotspot);
			if (switch_hotspot != null)
			{
				switch_hotspot.setEnabled(true);
			}
		}
		catch (Exception ignore)
		{
		}
	}

	private String getWifiConfigurationSecurity(WifiConfiguration wifiConfig)
	{
		if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
		{
			if (!wifiConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP)
					&& (wifiConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40) || wifiConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104)))
			{
				return "WEP";
			}
			return "Open";
		}
		if (wifiConfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
			return "WPA2";
		// 키 관리 비트 4
		if (wifiConfig.allowedKeyManagement.get(4))
			return "WPA3";
		if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
			return "WPA-EAP";
		if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
			return "IEEE8021X";
		if (wifiConfig.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
			return "WPA";

		return "Open";
	}

	/**
	 * Joins the network described by scanned Wi-Fi QR text; text that WifiQrCode rejects is shown
	 * in a toast and ignored. Before Android Q it adds and enables a WifiConfiguration, then
	 * requests a Wi-Fi network with networkCallback to receive connection events. From Q on it
	 * asks for that exact SSID with a WPA2 passphrase through a network specifier.
	 */
	@SuppressLint("MissingPermission")
	public void ConnectToNetworkWPA(@NonNull String barcode)
	{
		WifiQrCode wifiQrCode = null;
		try
		{
			wifiQrCode = new WifiQrCode(barcode);
		}
		catch (Exception e)
		{
			Utils.ShowToast(e.toString(), Toast.LENGTH_LONG);
			return;
		}
		WifiNetworkConfig config = wifiQrCode.getWifiNetworkConfig();
		String ssid = config.getSsid();
		String password = config.getPreSharedKey();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			try
			{
				WifiConfiguration conf = new WifiConfiguration();
				// Quotes are added only if missing, so an SSID or key given in either form is
				// accepted. An empty password leaves preSharedKey unset and makes an open network.
				conf.SSID = config.addQuotationIfNeeded(ssid);
				if (!TextUtils.isEmpty(password))
				{
					conf.preSharedKey = config.addQuotationIfNeeded(password);
				}
				conf.status = WifiConfiguration.Status.ENABLED;

				conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				// Key management is NONE for an empty password and WPA-PSK otherwise; protocols
				// and ciphers allow TKIP and CCMP either way.
				conf.allowedKeyManagement.set(TextUtils.isEmpty(password) ? WifiConfiguration.KeyMgmt.NONE : WifiConfiguration.KeyMgmt.WPA_PSK);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

				if (m_wifiManager.isWifiEnabled() == false)
				{
					m_wifiManager.setWifiEnabled(true);
				}
				// addNetwork returns -1 on failure. On success the device disconnects, enables
				// only the new network (attemptConnect true disables the others) and reconnects.
				int id = m_wifiManager.addNetwork(conf);
				if (id > -1)
				{
					m_wifiManager.disconnect();

					m_wifiManager.enableNetwork(id, true);
					m_wifiManager.reconnect();

					// This request names only the Wi-Fi transport, not the SSID; it serves to
					// deliver availability and loss events to networkCallback.
					NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
					if (m_connectivityManager != null)
					{
						m_connectivityManager.requestNetwork(request, networkCallback);
					}
				}
				else
				{
					Utils.ShowToast("Wi-Fi connection failed. !!", Toast.LENGTH_SHORT);
				}
			}
			catch (Exception e)
			{
				Utils.ShowToast(e.toString(), Toast.LENGTH_SHORT);
			}
		}
		else
		{
			// From Q on, the SSID and password are passed as parsed, without the quotes the older
			// path adds.
			WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
					.setSsid(ssid)
					.setWpa2Passphrase(password)
					.build();

			NetworkRequest request = new NetworkRequest.Builder()
					.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
					.setNetworkSpecifier(wifiNetworkSpecifier)
					.build();
			if (m_connectivityManager != null)
			{
				m_connectivityManager.requestNetwork(request, networkCallback);
			}
		}
	}

	/**
	 * Calls WifiManager's setWifiApEnabled by reflection. Lookup or invocation failures reach the
	 * caller as exceptions, and disabling passes a null configuration.
	 */
	private void setWifiApEnabled(WifiConfiguration configuration, boolean enabled) throws Exception
	{
		m_wifiManager.getClass()
				.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
				.invoke(m_wifiManager, configuration, enabled);
	}

	public void close()
	{
	}

	/**
	 * Fine location gates both the local-only hotspot up to Android 12 and the reflective AP path.
	 */
	private boolean checkLocationPermission(Context context)
	{
		return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checked only on Android 13 and later by turnOnHotspot.
	 */
	private boolean checkNearbyPermission(Context context)
	{
		return ActivityCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
	}

	private String getHostIpAddress()
	{
		String local_ip = null;
		try
		{
			local_ip = ServerUtils.getServerConfig().local_ip;
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements())
			{
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements())
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
					{
						String ipAddress = inetAddress.getHostAddress();
						if (ipAddress != null && ipAddress.contains("192.168."))
						{
							if (!ipAddress.equals(local_ip))
							{
								return ipAddress;
							}
						}
					}
				}
			}
		}
		catch (Exception ignore)
		{
		}
		return "";
	}
}
