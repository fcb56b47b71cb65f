/*
 * Keeps one shared classServerConfig and the helpers around it. The helpers load and save its
 * settings as JSON under the app's storage folder, work out the Wi-Fi address, and build the HTTP
 * and RTSP URLs from it; there are also storage-size, QR-dialog and connectivity tools. The
 * address and URL fields stay empty until getNetworkURL, getNetworkInfo, resetIp or checkPublicIP
 * have run, because setLocal and setPublic only read what those methods stored. checkPublicIP
 * fetches the outside address off the main thread, writes it into the config object it was given,
 * and then rebuilds that config's public URLs.
 */
package kr.co.tordevex.myphonecctv.server;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.chat.MyChatUtils;
import kr.co.tordevex.myphonecctv.server.chat.clsMyChatConfig;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpUtils;
import kr.co.tordevex.myphonecctv.server.ftp.classMyFtpConfig;
import kr.co.tordevex.myphonecctv.utilsmy.HttpURLConnectionUtil;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class ServerUtils
{
	/**
	 * The one config that every method here reads and writes; readServerConfig may swap in a new
	 * instance, so a reference taken earlier from getServerConfig no longer sees later changes.
	 */
	private static classServerConfig server_config = new classServerConfig();

	public static boolean is_only_stream = false;

	public static classServerConfig getServerConfig()
	{
		// Rebuilds a default config if the field was ever left null, for example when the saved
		// JSON text is just null and Gson returns null for it.
		if ( null == server_config )
		{
			server_config = new classServerConfig();
		}
		return server_config;
	}

	public static void makeServerPath(String root_path)
	{
		// Only file_path of the instance held right now changes, set to the root followed by
		// media_server_camera.dat.
		server_config.file_path = String.format("%s/%s", root_path, "media_server_camera.dat");
	}

	public static String getRecordPath()
	{
		// Also stores the folder in file_root, so the next saveServerConfig persists it; the
		// current activity supplies the context.
		server_config.file_root = getServerPath(AppApplication.getCurrentActivity(), "Record");
		return server_config.file_root;
	}

	public static String getServerPath(Context context, String sPath)
	{
		String path = "";
		// An empty name falls back to the standard Documents folder name, which is how
		// readServerConfig and saveServerConfig pick their common root.
		if ( TextUtils.isEmpty(sPath) ) sPath = Environment.DIRECTORY_DOCUMENTS;
		try
		{
			// App-specific external storage is used when mounted, otherwise internal app storage;
			// if building the path throws, as with a null context, the result stays an empty
			// string.
			if ( isExternalMemoryAvailable() )
			{
				path = String.format("%s/%s", context.getExternalFilesDir(null), sPath);
			}
			else
			{
				path = String.format("%s/%s", context.getFilesDir(), sPath);
			}
		}
		catch ( Exception e)
		{
		}
		try
		{
			File file = new File(path);
			// Creates the folder and any missing parents so callers can write into it straight
			// away; failures are ignored and the path is still returned.
			if ( !file.exists() ) file.mkdirs();
		}
		catch ( Exception e)
		{
		}
		return path;
	}

	public static void readServerConfig(Context context)
	{
		String root_dir = getServerPath(context, "");
		// Sets file_path on the instance held before parsing; a successfully parsed config instead
		// carries whatever file_path was saved.
		makeServerPath(root_dir);

		File file = new File(String.format("%s/%s", root_dir, "media_server_settings.dat"));
		try
		{
			// A missing file reports length 0, so a first run skips parsing and only fills in the
			// addresses.
			int size = (int) file.length();
			if ( size > 0 )
			{
				byte[] buffer = new byte[size];
				FileInputStream fIn = new FileInputStream(file);
				fIn.read(buffer);
				fIn.close();

				String sJson = new String(buffer);
				if ( !TextUtils.isEmpty(sJson) )
				{
					Gson gson;
					GsonBuilder gsonBuilder = new GsonBuilder();
					// Only @Expose settings are read, so the address and URL fields of a parsed
					// config keep their constructor values and a successful load does not refresh
					// them.
					gsonBuilder.excludeFieldsWithoutExposeAnnotation();

					gson = gsonBuilder.create();
					server_config = gson.fromJson(sJson, new TypeToken<classServerConfig>(){}.getType());
				}
			}
			else getNetworkURL(context); // local ip public ip 를 가져 온다.
		}
		catch ( IOException | JsonParseException ex )
		{
			// An unreadable, cut-short or broken file keeps the current config and only refreshes
			// the addresses.
			getNetworkURL(context);
		}
	}

	public static void saveServerConfig(Context context)
	{
		Gson gson;
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Mirrors the read side: only @Expose settings are written, never the addresses or URLs.
		gsonBuilder.excludeFieldsWithoutExposeAnnotation();
		gson = gsonBuilder.create();
		String sJson = gson.toJson(server_config);

		String root_dir = getServerPath(context, "");
		makeServerPath(root_dir);

		File file = new File(String.format("%s/%s", root_dir, "media_server_settings.dat"));
		// Overwrites the whole file; try-with-resources closes the stream even if writing fails,
		// and write errors are dropped.
		try ( FileOutputStream fOut = new FileOutputStream(file) )
		{
			fOut.write(sJson.getBytes());
			fOut.flush();
		}
		catch ( IOException ignore )
		{
		}
	}

	public static void getNetworkURL(Context context)
	{
		// Every branch ends with both local_ip and public_ip set before the URLs are rebuilt; with
		// no context both become loopback.
		if ( null == context ) {
			server_config.local_ip = "127.0.0.1";
			server_config.public_ip = "127.0.0.1";
		} else {
			ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if ( null == conman ) {
				server_config.local_ip = "127.0.0.1";
				server_config.public_ip = "127.0.0.1";
			} else {
				NetworkInfo activeNetworkInfo = conman.getActiveNetworkInfo();
				// With an available active network the Wi-Fi address is used whatever the network
				// type, and public_ip stays loopback until checkPublicIP fills it.
				if ( null != activeNetworkInfo && activeNetworkInfo.isAvailable() ) {
					WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if ( null == wifiManager ) {
						server_config.local_ip = "127.0.0.1";
						server_config.public_ip = "127.0.0.1";
					} else {
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						if ( null == wifiInfo ) {
							server_config.local_ip = "127.0.0.1";
						} else {
							int ip = wifiInfo.getIpAddress();
							if ( 0 == ip ) server_config.local_ip = "127.0.0.1";
							else
							{
								server_config.local_ip = String.format(Locale.ROOT, "%d.%d.%d.%d",
										(ip & 0xff), (ip >> 8 & 0xff),
										(ip >> 16 & 0xff), (ip >> 24 & 0xff));
							}
						}
						server_config.public_ip = "127.0.0.1";
					}
				} else {
					// Without an active network, the first network the system lists is inspected
					// instead; getNetworkInfo rebuilds the URLs too, so on this path they are
					// built twice with the same values.
					Network[] network = conman.getAllNetworks();
					if ( null != network && network.length > 0 && null != network[0] ) {
						getNetworkInfo(context, conman.getNetworkInfo(network[0]));
					} else {
						server_config.local_ip = "127.0.0.1";
						server_config.public_ip = "127.0.0.1";
					}
				}
			}
		}
		setLocal();
		setPublic();
	}

	public static void getNetworkInfo(Context context, NetworkInfo networkInfo)
	{
		// WifiReceiver also calls this, passing null when a broadcast has no network info; that
		// case falls to loopback for both addresses.
		if ( null == networkInfo || !networkInfo.isAvailable() )
		{
			server_config.local_ip = "127.0.0.1";
			server_config.public_ip = "127.0.0.1";
		}
		else
		{
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if ( null == wifiManager )
			{
				server_config.local_ip = "127.0.0.1";
				server_config.public_ip = "127.0.0.1";
			}
			else
			{
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if ( null == wifiInfo )
				{
					server_config.local_ip = "127.0.0.1";
				}
				else
				{
					int ip = wifiInfo.getIpAddress();
					if ( 0 == ip ) server_config.local_ip = "127.0.0.1"; // 공유기가 없을때 0.0.0.0 처리
					else
					{
						server_config.local_ip = String.format(Locale.ROOT, "%d.%d.%d.%d",
								(ip & 0xff), (ip >> 8 & 0xff),
								(ip >> 16 & 0xff), (ip >> 24 & 0xff));
					}
				}
				server_config.public_ip = "127.0.0.1";
			}
		}
		setLocal();
		setPublic();
	}

	public static void setLocal()
	{
		server_config.local_http = String.format("http://%s:%s/%s",
				server_config.local_ip, server_config.http_port, "server");
		server_config.local_rtsp = String.format("rtsp://%s:%s/%s",
				server_config.local_ip, server_config.rtsp_port, server_config.rtsp_channel);
	}

	public static void setPublic()
	{
		// Same layout as setLocal but built from public_ip; checkPublicIP calls it after storing a
		// fetched address.
		server_config.public_http = String.format("http://%s:%s/%s",
				server_config.public_ip, server_config.http_port, "server");
		server_config.public_rtsp = String.format("rtsp://%s:%s/%s",
				server_config.public_ip, server_config.rtsp_port, server_config.rtsp_channel);
	}

	public static void resetIp()
	{
		server_config.local_ip = "127.0.0.1";
		server_config.public_ip = "127.0.0.1";
		setLocal();
		setPublic();
	}

	public static boolean isExternalMemoryAvailable() {
		// Only the fully mounted state counts; a read-only mount reports external storage as
		// unavailable.
		return Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED);
	}

	public static long checkInternalStorageAllMemory()
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Total bytes are block size times block count, e.g. 4096 × 1,000,000 = 4,096,000,000; the
		// long product avoids int overflow on large volumes.
		return stat.getBlockSizeLong() * stat.getBlockCountLong();
	}

	public static long checkInternalAvailableMemory()
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Same product, but with the blocks free for the app instead of all blocks.
		return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
	}

	public static long checkExternalStorageAllMemory()
	{
		long bytesTotal = 0;
		// Stays 0 when external storage is not mounted, so 0 means either no storage or no space.
		if ( isExternalMemoryAvailable() )
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			bytesTotal = stat.getBlockSizeLong() * stat.getBlockCountLong();
		}
		return bytesTotal;
	}

	public static long checkExternalAvailableMemory()
	{
		long bytesAvailable = 0;
		if ( isExternalMemoryAvailable() )
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		}
		return bytesAvailable;
	}

	public static long getDateTime()
	{
		return (new Date()).getTime();
	}

	public static void showBarcodeAlertDialog(Context context, final String serverIP)
	{
		// Any failure while building or showing the dialog is swallowed, and then no dialog
		// appears.
		if ( null == context ) return;
		try
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if ( null != inflater )
			{
				View alertLayout = inflater.inflate(R.layout.dialog_barcode, null);
				if ( null != alertLayout )
				{
					final ImageView iv_barcode = alertLayout.findViewById(R.id.iv_barcode);
					if ( null != iv_barcode )
					{
						// A 600 by 600 pixel QR image of the address; if encoding fails the null
						// bitmap leaves the image empty.
						iv_barcode.setImageBitmap(setBarcodeBitmap(serverIP, 600));
					}

					TextView textMessage = alertLayout.findViewById(R.id.tv_message);
					if ( null != textMessage )
					{
						textMessage.setText(serverIP);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(context)
							.setTitle(R.string.str_setting_barcode)
							.setView(alertLayout);
					// Cancelling and the close button both recycle the QR bitmap, so it is freed
					// however the dialog is closed.
					builder.setOnCancelListener(dialog -> recycleBarcodeBitmap(iv_barcode));

					// The close button is wired only after show because its handler needs the
					// created dialog to dismiss.
					final AlertDialog alertDialog = builder.show();
					Button btnClose = alertLayout.findViewById(R.id.btn_close);
					if ( null != btnClose )
					{
						btnClose.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								recycleBarcodeBitmap(iv_barcode);
								alertDialog.dismiss();
							}
						});
					}
				}
			}
		}
		catch ( Exception ignore ) {}
	}

	public static void recycleBarcodeBitmap(ImageView iv_barcode)
	{
		if ( null == iv_barcode ) return;
		try
		{
			Drawable drawable = iv_barcode.getDrawable();
			if ( null != drawable )
			{
				// Only a bitmap inside a BitmapDrawable is recycled, and only if not already
				// recycled; clearing the callback drops the drawable's link back to the view.
				if ( drawable instanceof BitmapDrawable )
				{
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					if ( null != bitmap && !bitmap.isRecycled() )
					{
						bitmap.recycle();
					}
				}
				drawable.setCallback(null);
			}
		}
		catch ( Exception ignore ) {}
	}

	public static Bitmap setBarcodeBitmap(String message, int imageSize)
	{
		Bitmap bitmap = null;
		try
		{
			BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
			// Any encoder exception is swallowed, so callers get null instead of an error.
			bitmap = barcodeEncoder.encodeBitmap(message, BarcodeFormat.QR_CODE, imageSize, imageSize);
		}
		catch ( Exception ignore ) {}
		return bitmap;
	}

	public static void setBroadcastReceiver(Context context, BroadcastReceiver broadcastReceiver, boolean reg)
	{
		try
		{
			// true listens for connectivity-change broadcasts and false unregisters; unregistering
			// a receiver that was never registered throws, which is swallowed here.
			if ( reg )
			{
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
				context.registerReceiver(broadcastReceiver, filter);
			}
			else context.unregisterReceiver(broadcastReceiver);
		}
		catch ( Exception ignore ) {}
	}

	public static Boolean getNetworkState()
	{
		ParentActivity activity = AppApplication.getCurrentActivity();
		// Returns false silently when no activity is current, and with a network error toast when
		// the network check fails.
		if ( null != activity )
		{
			if ( Utils.isNetworkAvailable(activity.getApplicationContext()) )
			{
				return true;
			}
			Utils.ShowToast(R.string.str_network_error, Toast.LENGTH_SHORT);
		}
		return false;
	}

	public static void checkPublicIP(Object sender)
	{
		// Signals the start to the dialog helper; the matching call with 1 follows only on a
		// non-empty reply, so an empty reply or an error sends no second signal.
		Utils.SendMessageDialog(0, 0, 0, 0);
		// The HTTP request runs on the computation scheduler and the reply is handled on the main
		// thread; any request failure becomes an empty string.
		Single.fromCallable(() -> {
					String strUrl = "http://publicip.example/mobile/publicinet.php";
					String strResult = "";
					try
					{
						HttpURLConnectionUtil httpConn = new HttpURLConnectionUtil(strUrl);
						strResult = httpConn.execute("");
					}
					catch ( Exception ignored )
					{
					}
					return strResult;
				})
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new DisposableSingleObserver<String>() {
					@Override
					public void onSuccess(String ip_address)
					{
						if ( !TextUtils.isEmpty(ip_address) )
						{
							// A reply over 16 characters cannot be a dotted IPv4 address plus one
							// line break (at most 15 + 1), so it becomes loopback; whitespace is
							// stripped only after this check.
							if ( ip_address.length() > 16 ) ip_address = "127.0.0.1";
							// The address goes into the object passed in and the matching
							// utility's setPublic runs; any other sender type only gets the
							// completion signal.
							if ( sender instanceof classServerConfig )
							{
								((classServerConfig)sender).public_ip = ip_address.replaceAll("\\s+", "");
								setPublic();
							}
							else if ( sender instanceof clsMyChatConfig )
							{
								((clsMyChatConfig)sender).public_ip = ip_address.replaceAll("\\s+", "");
								MyChatUtils.setPublic();
							}
							else if ( sender instanceof classMyFtpConfig )
							{
								((classMyFtpConfig)sender).public_ip = ip_address.replaceAll("\\s+", "");
								MyFtpUtils.setPublic();
							}
							Utils.SendMessageDialog(1, 0, 0, 0);
						}
					}
					@Override
					public void onError(Throwable e) {}
				});
	}
}
