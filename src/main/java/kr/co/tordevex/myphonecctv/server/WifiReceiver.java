/*
 * On each broadcast, reads the NetworkInfo extra and passes it to ServerUtils.getNetworkInfo,
 * which recomputes the shared addresses and URLs; a missing extra resets them to loopback.
 */
package kr.co.tordevex.myphonecctv.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		ServerUtils.getNetworkInfo(context, networkInfo);
	}
}
