/*
 * Runs the media server's main screen. Buttons start and stop two foreground services, an FFmpeg
 * server and a camera streamer, and both report back through the result receiver to
 * onReceiveResult, which sets m_is_server and m_is_camera and updates the buttons. The static
 * m_is_process_finish flag is set when the server or camera button is pressed and cleared when a
 * result arrives or the start is abandoned, so taps in between are ignored. Server URLs the camera
 * has connected to are kept as a history list, stored as base64-encoded JSON. rxHandleMessage
 * opens floating, draggable video boards that play a URL with FFmpegMediaPlayer or the platform
 * MediaPlayer, at most ten at a time, and CloseVideo tears them down.
 */
package kr.co.tordevex.myphonecctv.server;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.BackPressCloseHandler;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.SurfaceViewStretch;
import kr.co.tordevex.myphonecctv.game.JigsawPuzzle.JigsawMainActivity;
import kr.co.tordevex.myphonecctv.server.chat.MyChatActivity;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpActivity;
import kr.co.tordevex.myphonecctv.server.httpd.MyHttpdActivity;
import kr.co.tordevex.myphonecctv.tools.calculator.CalculatorActivity;
import kr.co.tordevex.myphonecctv.tools.compass.MyCompassActivity;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;
import kr.co.tordevex.myphonecctv.utilsmy.UtilsJson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.FFmpegMediaPlayer;
import org.videolan.libvlc.FFmpegServer;

/**
 * Implements the result-receiver callback, so the server and camera services can report start,
 * error and end codes to onReceiveResult.
 */
public class ServerMuxingActivity extends ParentActivity implements SeverMuxingResultReceiver.Receiver {

	/**
	 * Weak reference to the preview FrameLayout, set in allow_init; being weak, the static field
	 * does not keep the view alive after the activity is gone.
	 */
	public static WeakReference<FrameLayout> m_fl_surface = null;
	/**
	 * History file name, resolved under ServerUtils.getServerPath; saveServerConfig_http writes
	 * base64-encoded Gson JSON to it and readServerConfig_http decodes it.
	 */
	private final String										m_sz_fileName			= "media_http_history.dat";
	private BackPressCloseHandler								m_backPressCloseHandler	= null;
	/**
	 * Players waiting to be torn down; CloseVideo fills this queue and drains it in the same call.
	 */
	private Queue<clsRtspPlayer>								m_queue_rtsp_player		= null;
	/**
	 * Boards currently on screen; rxHandleMessage refuses new ones once this holds 10, and
	 * CloseVideo removes each player it tears down.
	 */
	private List<clsRtspPlayer>									m_list_players			= null;
	private RelativeLayout										m_rl_rtsp_player		= null;
	/**
	 * Busy flag shared by the server and camera buttons: while true, both ignore clicks. It is
	 * cleared at the end of onReceiveResult, on the URL dialog's cancel, on an invalid URL, on a
	 * permission refusal, and through setProcessFinish.
	 */
	private static boolean										m_is_process_finish		= false;

	private Button												m_btn_server			= null;
	private Button												m_btn_camera			= null;
	private ToggleButton										m_btn_light				= null;
	private TextView											m_tv_help				= null;
	public TextView												m_tv_player_url			= null;
	public TextView												m_tv_server_count		= null;
	private EditText											m_et_radio_url			= null;
	private SeverMuxingResultReceiver							resultReceiver			= null;
	private List<classRtspData>									m_listHttpData			= null;
	private ConnectServerSettingsListAdapter					m_connectServerSettingsListAdapter	= null;
	/**
	 * Current player-settings dialog; the play button dismisses and replaces it, and the QR scan
	 * result writes a scanned URL into it while it is showing.
	 */
	private RtspPlayerSettings									m_settings				= null;

	/**
	 * Size of the next board. rxHandleMessage overwrites these per request with a floor of
	 * 320x240, and AddMovieBoard uses them for layout and placement.
	 */
	private int													m_screenWidth			= 640;
	private int													m_screenHeight			= 480;
	/**
	 * Sent to the camera service as REQ_URL. It holds either a URL picked in the connect dialog or
	 * "mp4" when the record button is chosen.
	 */
	private String												m_sz_connect_camera_url	= "";

	/**
	 * Set only from onReceiveResult codes and from the stop branches of the server and camera
	 * buttons. stopServer_settings and the light and negative handlers use them to tell whether a
	 * service is running.
	 */
	private boolean												m_is_server				= false;
	private boolean												m_is_camera				= false;
	private boolean												m_is_audio_only			= false;
	private boolean												m_is_negative			= false;


	/**
	 * Lets other classes reset the shared busy flag, for example after a dialog of theirs ends an
	 * attempt to start.
	 */
	public static void setProcessFinish(boolean is_process_finish) {
		m_is_process_finish = is_process_finish;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed and passed to BackPressCloseHandler, so the activity is
		// not finished by the default back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(m_backPressCloseHandler != null) m_backPressCloseHandler.onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_muxing_main);

		m_backPressCloseHandler = new BackPressCloseHandler(this, R.string.backbutton_close);
		// Starting board size until the first player request replaces it.
		m_screenWidth = 640;
		m_screenHeight = 480;

		// The server's handler is set before allow_init so client-count messages reach m_handler.
		FFmpegServer.m_handler = m_handler;
		allow_init();

		Button btn_info = findViewById(R.id.btn_app_info);
		if(btn_info != null) btn_info.setOnClickListener(v-> showAppInfo());

		Button btn_hotspot = findViewById(R.id.btn_local_hotspot);
		if(btn_hotspot != null) btn_hotspot.setOnClickListener(v -> showLocalHotspot());

		Button btn_wifi = findViewById(R.id.btn_wifi_scan);
		if(btn_wifi != null) btn_wifi.setOnClickListener(v -> showLocalWifi());

		Button btn_calc = findViewById(R.id.btn_mycalc);
		if(btn_calc != null) btn_calc.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), CalculatorActivity.class)));
		Button btn_compass = findViewById(R.id.btn_mycompass);
		if(btn_compass != null) btn_compass.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), MyCompassActivity.class)));

		Button btn_game = findViewById(R.id.btn_local_game);
		if(btn_game != null) btn_game.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), JigsawMainActivity.class)));

		ImageButton btn_gamemame = findViewById(R.id.btn_gamemame);
		if(btn_gamemame != null) {
			// SUPPORTED_ABIS lists the preferred ABI first, so the game button is hidden on
			// devices whose primary ABI is x86 or x86_64.
			if(Build.SUPPORTED_ABIS != null) {
				if(Build.SUPPORTED_ABIS[0].equals("x86") || Build.SUPPORTED_ABIS[0].equals("x86_64")) btn_gamemame.setVisibility(View.GONE);
			}
			btn_gamemame.setOnClickListener(v -> showGameInfo());
		}

		/* Android 13 이상 (Notification) */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Asks for notification permission on API 33 and later. Code 150 has no branch in
			// onRequestPermissionsResult, so the answer only changes the system permission state.
			int REQUEST_CODE = 150;
			String[] perms = { Manifest.permission.POST_NOTIFICATIONS };
			ActivityCompat.requestPermissions(this, perms, REQUEST_CODE);
		}
	}

	/* 게임 */
	private void showGameInfo() {
		// The dialog gets its buttons only if inflation succeeds; otherwise a dialog with only a
		// title is shown. Each game has a how-to video button and a button that launches another
		// app by package name.
		View dialog_body = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		if(inflater != null) dialog_body = inflater.inflate(R.layout.action_dialog_game, null);
		if(dialog_body != null) {
			Button btn_game_mame_howto = dialog_body.findViewById(R.id.btn_game_mame_howto);
			btn_game_mame_howto.setOnClickListener(v -> Utils.exec_homepage_media("wfMRf98mTv4"));
			Button btn_game_mame = dialog_body.findViewById(R.id.btn_game_mame);
			btn_game_mame.setOnClickListener(v -> Utils.startNewActivity(getApplicationContext(), "kr.co.tordevex.mame0245"));

			Button btn_game_mypsp_howto = dialog_body.findViewById(R.id.btn_game_mypsp_howto);
			btn_game_mypsp_howto.setOnClickListener(v -> Utils.exec_homepage_media("bd2XL8RRe2A"));
			Button btn_game_mypsp = dialog_body.findViewById(R.id.btn_game_mypsp);
			btn_game_mypsp.setOnClickListener(v -> Utils.startNewActivity(getApplicationContext(), "kr.co.tordevex.mypsp"));

			Button btn_game_myps2_howto = dialog_body.findViewById(R.id.btn_game_myps2_howto);
			btn_game_myps2_howto.setOnClickListener(v -> Utils.exec_homepage_media("EC25_nqpaDc"));
			Button btn_game_myps2 = dialog_body.findViewById(R.id.btn_game_myps2);
			btn_game_myps2.setOnClickListener(v -> Utils.startNewActivity(getApplicationContext(), "kr.co.tordevex.myps2"));

			builder.setView(dialog_body);
			builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
		}
		builder.setTitle(R.string.str_game_title);
		builder.show();
	}

	/* 앱 정보 */
	private void showAppInfo() {
		// Builds the about dialog. Every settings intent is wrapped in a catch for
		// ActivityNotFoundException, so a device without that screen shows a snackbar instead of
		// crashing.
		View dialog_body = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		if(inflater != null) dialog_body = inflater.inflate(R.layout.action_dialog_about, null);
		if(dialog_body != null) {
			Button btn_privacy = dialog_body.findViewById(R.id.btn_about_privacy);
			btn_privacy.setOnClickListener(v -> Utils.execCustomTabsIntent("http://www.app.example/mobile/policy/privacy.html"));

			Button btn_youtube1 = dialog_body.findViewById(R.id.btn_about_howto1);
			btn_youtube1.setOnClickListener(v -> Utils.exec_homepage_media("irHVLg8h8_I"));
			Button btn_youtube2 = dialog_body.findViewById(R.id.btn_about_howto2);
			btn_youtube2.setOnClickListener(v -> Utils.exec_homepage_media("SgxXnlENb1Y"));

			Button btn_about_location = dialog_body.findViewById(R.id.btn_about_location);
			btn_about_location.setOnClickListener(v -> {
				try {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				} catch(ActivityNotFoundException e) {
					Utils.ShowSnackbar(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
				}
			});
			Button btn_about_settings = dialog_body.findViewById(R.id.btn_about_settings);
			btn_about_settings.setOnClickListener(v -> {
				try {
					Intent intent;
					intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The "package:" URI tells the details screen which app to show, here this
					// one.
					intent.setData(Uri.parse("package:" + getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
				} catch(ActivityNotFoundException e) {
					Utils.ShowSnackbar(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
				}
			});
			// ACTION_APP_NOTIFICATION_SETTINGS exists only from API 26, so the notification button
			// stays hidden below that.
			if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				Button btn_about_settings_notify = dialog_body.findViewById(R.id.btn_popup_settings_noti);
				btn_about_settings_notify.setVisibility(View.VISIBLE);
				btn_about_settings_notify.setOnClickListener(v -> {
					try {
						Intent intent;
						intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						startActivity(intent);
					} catch(ActivityNotFoundException e) {
						Utils.ShowSnackbar(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
					}
				});
			}

			builder.setView(dialog_body);
			builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
		}
		builder.setTitle(R.string.str_about_title);
		builder.show();
	}

	/* Wi-Fi or 핫스팟 */
	private void showLocalWifi() {
		// Offers manual SSID and passphrase entry, a QR scan, or the system Wi-Fi screen. Manual
		// entry and the scan both end in APManager.ConnectToNetworkWPA.
		View dialog_body = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		if(inflater != null) dialog_body = inflater.inflate(R.layout.wifi_action_dialog, null);
		if(dialog_body != null) {
			EditText ev_ssid = dialog_body.findViewById(R.id.dlg_wifi_act_ssid_input);
			EditText ev_passphrase = dialog_body.findViewById(R.id.dlg_wifi_act_passphrase_input);

			Button btn_connect = dialog_body.findViewById(R.id.btn_hotspot_connect);
			btn_connect.setOnClickListener(v -> {
				String ssid = ev_ssid.getText().toString().trim();
				// Both fields are trimmed and must be non-empty. An empty field gets the focus
				// back and a toast, and nothing is sent.
				if(TextUtils.isEmpty(ssid)) {
					ev_ssid.requestFocus();
					Utils.ShowToast("Please enter ssid.", Toast.LENGTH_SHORT);
					return;
				}
				String passphrase = ev_passphrase.getText().toString().trim();
				if(TextUtils.isEmpty(passphrase)) {
					ev_passphrase.requestFocus();
					Utils.ShowToast("Please enter passphrase.", Toast.LENGTH_SHORT);
					return;
				}
				ev_ssid.clearFocus(); ev_passphrase.clearFocus();
				// Builds the same WIFI: string a Wi-Fi QR code carries, so typed credentials take
				// the scanned path. For example, ssid "home" and passphrase "pw12345678" give
				// "WIFI:T:WPA;S:home;P:pw12345678;H:false;".
				String barcode = String.format("WIFI:T:WPA;S:%s;P:%s;H:false;", ssid, passphrase);
				APManager.getApManager(this).ConnectToNetworkWPA(barcode);

			});
			Button btn_qrcode = dialog_body.findViewById(R.id.btn_hotspot_qrcode);
			// Request code 2 makes checkPermission_barcode launch the Wi-Fi scanner,
			// startActivityResultWifi, rather than the URL scanner.
			btn_qrcode.setOnClickListener(v -> checkPermission_barcode(2));

			builder.setView(dialog_body);
			builder.setNeutralButton(R.string.dlg_wifi_settings, (dialog, which) -> {
				// Below API 29 this opens the full Wi-Fi settings screen; from 29 it opens the
				// settings panel.
				if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) Utils.StartActivity(Settings.ACTION_WIFI_SETTINGS);
				else Utils.StartActivity(Settings.Panel.ACTION_WIFI);
			});
			builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
		}
		builder.setTitle(R.string.dlg_wifi_title);
		builder.show();
	}

	/* 핫스팟 */
	private void showLocalHotspot() {
		// The switch starts at the hotspot's current state, and the hotspot details are written
		// into the dialog only when it is already on.
		View dialog_body = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		if(inflater != null) dialog_body = inflater.inflate(R.layout.local_hotspot_dialog, null);
		if(dialog_body != null) {
			final APManager apManager = APManager.getApManager(this);
			SwitchCompat switchBtn = dialog_body.findViewById(R.id.switch_hotspot);
			if(switchBtn != null) {
				boolean hotspotState = apManager.isHotspotState();
				switchBtn.setChecked(hotspotState);

				if(hotspotState) apManager.setHotspotText(dialog_body);

				View finalDialog_body = dialog_body;
				switchBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
					// The switch is disabled before each on or off request is handed to APManager
					// along with the dialog body.
					buttonView.setEnabled(false);
					if(isChecked) {
						apManager.turnOnHotspot(this, finalDialog_body);
					} else {
						apManager.disableWifiAp(finalDialog_body);
					}
				});
			}
			builder.setView(dialog_body);
		}
		builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
		// Not cancelable, so only the cancel button closes it.
		builder.setCancelable(false);
		builder.setTitle("Local Only Hotspot");
		builder.show();
	}

	/* Server Muxing Service */
	private void startServerMuxingService(Intent intent) {
		// Every request to the server and camera services goes through here, including LIGHT and
		// NEGATIVE control intents to a camera service that is already running, which the platform
		// delivers as a new start command.
		ContextCompat.startForegroundService(getApplicationContext(), intent);
	}

	/* Camera Service */
	private Intent getFFCameraIntent() {
		return new Intent(getApplicationContext(), FFCamera2OpenglService.class);
	}

	@SuppressLint("WrongConstant")
	private void startCamera() {
		Intent intent = getFFCameraIntent();
		if(intent == null) return;

		/* 비디오 설정 */
		intent.putExtra("REQ_FACE", ServerUtils.getServerConfig().is_option_face);
		intent.putExtra("REQ_TEXT", ServerUtils.getServerConfig().is_drawtext);
		intent.putExtra("REQ_NEGATIVE", m_is_negative);
		if(m_btn_light != null) intent.putExtra("REQ_LIGHT", m_btn_light.isChecked());

		intent.putExtra("REQ_NAME", "CAMERA");
		intent.putExtra("REQ_TIME", "ON AIR");
		intent.putExtra("REQ_CONTROL", "CAMERA_START");
		intent.putExtra("REQ_CODE", 1);
		// Uses the same condition as case 200 in onReceiveResult, so the audio-only request and
		// the audio-only screen agree.
		if(!ServerUtils.getServerConfig().checkDefaultVideo() && ServerUtils.getServerConfig().is_audio) intent.putExtra("REQ_ONLY_AUDIO", true);

		intent.putExtra("REQ_CAMERA_FACE", ServerUtils.getServerConfig().camera_facing);
		intent.putExtra("REQ_WIDTH", ServerUtils.getServerConfig().video_width);
		intent.putExtra("REQ_HEIGHT", ServerUtils.getServerConfig().video_height);
		intent.putExtra("REQ_BITRATE", ServerUtils.getServerConfig().video_bitrate);
		intent.putExtra("REQ_FPS", ServerUtils.getServerConfig().video_fps);
		intent.putExtra("REQ_CODEC", ServerUtils.getServerConfig().video_codec);
		intent.putExtra("REQ_ENCODER", ServerUtils.getServerConfig().video_encoder);
		intent.putExtra("REQ_URL", m_sz_connect_camera_url);
		intent.putExtra("RECEIVER", resultReceiver);

		startServerMuxingService(intent);
	}

	/**
	 * Besides stopping the service, resets the light and negative toggles, because a new camera
	 * start begins with both off.
	 */
	private void stopCamera() {
		Intent intent = getFFCameraIntent();
		if(intent != null) stopService(intent);
		setLightChecked(false);
		setNagativeChecked(false);
	}

	/* FFmpeg Server Service */
	private void stopServer() {
		Intent intent = new Intent(getApplicationContext(), FFServerService.class);
		stopService(intent);
	}

	/* 설정이 변경되었을때 서버와 Camera를 종료 */
	public void stopServer_settings() {
		// Acts only while the server is running. It stops the server, then the camera, and tells
		// the user why.
		if(m_is_server) {
			stopServer();
			stopCamera();
			if(Utils.getLanguageKo())
				Utils.ShowSnackbar("설정이 변경되어 서버실행을 종료합니다.", Toast.LENGTH_SHORT);
			else
				Utils.ShowSnackbar("The setting has been changed and the server execution ends.", Toast.LENGTH_SHORT);
		}
	}

	private void setNagativeChecked(boolean set_check) {
		ToggleButton btn_negative = findViewById(R.id.btn_negative);
		if(btn_negative != null) btn_negative.setChecked(set_check);
	}
	/* Camera Flash */
	private void setLightChecked(boolean set_check) {
		if(m_btn_light != null) m_btn_light.setChecked(set_check);
	}

	/**
	 * Drives the torch directly, using the first id from getCameraIdList. A CameraAccessException
	 * or IllegalArgumentException unchecks the light toggle so the UI does not show a torch that
	 * is off as on.
	 */
	private void setLightOnOff(boolean is_on) {
		try {
			CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
			if(cameraManager != null) cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], is_on);
		} catch (CameraAccessException | IllegalArgumentException e) {
			setLightChecked(false);
		}
	}

	public void setLocalRtspUrl() {
		// Posted to the UI thread so callers on any thread can refresh the URL text.
		runOnUiThread(() -> {
			if(m_tv_player_url != null) m_tv_player_url.setText(ServerUtils.getServerConfig().local_rtsp);
		});
	}


	/**
	 * Called once from onCreate after FFmpegServer.m_handler is set. It loads the server config
	 * and network URL, registers the connectivity receiver (unregistered in onDestroy), creates
	 * the player list and queue that CloseVideo relies on, and wires every main-screen button.
	 */
	void allow_init() {
		ServerUtils.readServerConfig(getApplicationContext());
		ServerUtils.getNetworkURL(getApplicationContext());

		ServerUtils.setBroadcastReceiver(getApplicationContext(), mBroadcastReceiver, true);

		m_is_audio_only = false;
		m_is_negative = false;

		m_rl_rtsp_player = findViewById(R.id.rl_rtsp_player);

		m_list_players = new ArrayList<>();
		m_queue_rtsp_player = new LinkedList<>();

		// Handler() binds to the looper of the calling thread, here the main thread, so service
		// results are delivered on the main thread.
		resultReceiver = new SeverMuxingResultReceiver(new Handler());
		resultReceiver.setReceiver(this);

		/* SurfaceView 화면처리용 FrameLayout */
		FrameLayout fl = findViewById(R.id.fl_preview);
		if(fl != null) m_fl_surface = new WeakReference<>(fl);

		/* 도움말 */
		m_tv_help = findViewById(R.id.tv_help);
		if(m_tv_help != null) {
			m_tv_help.setMovementMethod(new ScrollingMovementMethod());

			String message;
			if(Utils.getLanguageKo()) {
				message ="   < 실행순서 >\n" +
						"1. [서버 시작] 버튼 누르기\n" +
						"2. [스트리밍 시작] 버튼 누르기\n" +
						"3. 다른 핸드폰에서 재생하기(URL : rtsp://_._._._:____/___)\n\n" +

						"   < 환경설정 >\n" +
						"1. 비디오, 오디오 비트레이트 숫자를 높이면 화질, 음질이 좋아지지만, 네트워크로 전송되는 데이터양도 증가합니다.\n" +
						"2. 192.168로 시작되는 번호는 공유기에서 분배하는 내부 IP입니다.\n" +
						"3. 외부 IP는 톱니바퀴 버튼을 눌러서 확인해 주세요.\n" +
						"4. 외부 IP 사용 시 공유기에서 방화벽이 작동 중이라면 해당 포트(PORT) 번호를 해제(OPEN)하셔야 합니다.\n" +
						"5. 1개의 핸드폰을 서버로만 작동 시에는 공유기-포트 포워드 설정에서 7000(HTTP), 9000(RTSP) 포트 번호를 적용해 주세요.\n" +
						"6. 1개의 핸드폰을 서버, 스트리밍으로 작동 시에는 공유기-포트 포워드 설정에서 9000(RTSP) 포트 번호를 적용해 주세요.\n" +
						"7. 서버로 작동되는 핸드폰이 고정 IP가 아니면 외부에서 스트리밍하는 핸드폰이나 미디어 플레이어에서 서버를 찾을 수 없습니다.";
			} else {
				message ="   < Order of execution >\n" +
						"1. [START SERVER] Button press\n" +
						"2. [START STREAM] Button press\n" +
						"3. Play with a media player on another phone => (URL : rtsp://_._._._:____/___)\n\n" +

						"   < SETTINGS >\n" +
						"1. Increasing the number of video and audio bitrates improves the quality and sound quality, but also increases the amount of data transferred over the network.\n" +
						"2. The numbers beginning with 192.168 are the internal IPs distributed by the router.\n" +
						"3. Check the public IP by pressing the gear button.\n" +
						"4. If you use the public IP and the firewall is running on the router, you have to open the port number.\n" +
						"5. When operating only one phone as a server, apply the port number 7000 (HTTP) and 9000 (RTSP) in the router port forward setting.\n" +
						"6. If you have one phone running on the server and streaming, please use the 9000 (RTSP) port number in the router port forwarding setting.\n" +
						"7. If the phone acting as a server is not a static IP, the media player cannot find the server from the outside.";
			}
			m_tv_help.setText(message);
		}

		m_tv_player_url = findViewById(R.id.tv_player_url);
		setLocalRtspUrl();

		/* 클라이언트 연결이 오면 카운트를 증가시키는 TextView */
		m_tv_server_count = findViewById(R.id.tv_server_count);

		/* 후면 플래시용 버튼 추가 */
		PackageManager pm = getPackageManager();
		// The light button becomes visible only on devices that report a camera flash.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			m_btn_light = findViewById(R.id.btn_light);
			if(m_btn_light != null) {
				m_btn_light.setVisibility(View.VISIBLE);
				m_btn_light.setOnClickListener(v -> {
					boolean is_on = m_btn_light.isChecked();
					// While the camera service is running, the torch request goes to the service
					// as a LIGHT command with code 1 or 0; otherwise setLightOnOff drives the
					// torch here.
					if(m_is_camera) {
						Intent intent = getFFCameraIntent();
						if(intent != null) {
							intent.putExtra("REQ_CONTROL", "LIGHT");
							intent.putExtra("REQ_CODE", is_on ? 1 : 0);
							startServerMuxingService(intent);
						}
					} else {
						setLightOnOff(is_on);
					}
				});
			}
		}

		Button btn_barcode = findViewById(R.id.btn_qrcode);
		if(btn_barcode != null) btn_barcode.setOnClickListener(v -> runOnUiThread(() -> ServerUtils.showBarcodeAlertDialog(ServerMuxingActivity.this, ServerUtils.getServerConfig().local_rtsp)));

		@SuppressLint("WrongConstant")
		ToggleButton btn_negative = findViewById(R.id.btn_negative);
		if(btn_negative != null) btn_negative.setOnClickListener(v -> {
			// Negative mode needs a running camera; without one the toggle is unchecked again and
			// a snackbar explains why.
			m_is_negative = btn_negative.isChecked();
			if(m_is_camera) {
				Intent intent = getFFCameraIntent();
				if(intent != null) {
					intent.putExtra("REQ_CONTROL", "NEGATIVE");
					intent.putExtra("REQ_CODE", m_is_negative ? 1 : 0);
					startServerMuxingService(intent);
				}
			} else {
				btn_negative.setChecked(false);
				Utils.ShowSnackbar(Utils.getLanguageKo() ? "카메라 실행시 네거티브 모드가 작동됩니다" : "Negative mode works when the camera is running", Toast.LENGTH_SHORT);
			}
		});

		/* 화면 켜짐 유지 */
		RelativeLayout rl_main = findViewById(R.id.rl_server_main);
		ToggleButton btn_keepscreen = findViewById(R.id.btn_keepscreen);
		if(btn_keepscreen != null) {
			// The toggle starts checked, and each tap sets keepScreenOn on the root layout to
			// match it.
			btn_keepscreen.setChecked(true);
			btn_keepscreen.setOnClickListener(v -> {
				if(rl_main != null) {
					String message;
					if(btn_keepscreen.isChecked()) {
						rl_main.setKeepScreenOn(true);
						message = getString(R.string.str_keepscreen_on);
					} else {
						rl_main.setKeepScreenOn(false);
						message = getString(R.string.str_keepscreen_off);
					}
					Utils.ShowSnackbar(message, Toast.LENGTH_LONG);
				}
			});
		}

		Button btn_settings = findViewById(R.id.btn_settings);
		if(btn_settings != null) btn_settings.setOnClickListener(v -> runOnUiThread(() -> {
			// The settings dialog is told whether the server is running; stopServer_settings is
			// public so a settings change can end the server.
			ServerSettings settings = new ServerSettings(this, m_tv_player_url, m_is_server);
			settings.show();
		}));

		m_btn_server = findViewById(R.id.btn_server);
		if(m_btn_server != null) m_btn_server.setOnClickListener(v -> {
			// A second tap while a start or stop is pending is ignored.
			if(m_is_process_finish) return;
			m_is_process_finish = true;
			// The stop branch clears both flags at once but leaves the busy flag set; it is reset
			// by the next onReceiveResult call or by setProcessFinish.
			if(m_is_server) {
				stopCamera();
				stopServer();
				m_is_server = m_is_camera = false;
			} else {
				Intent intent = new Intent(getApplicationContext(), FFServerService.class);
				// RECEIVER lets the server service report 100, -100 or 101 back to
				// onReceiveResult.
				intent.putExtra("RECEIVER", resultReceiver);
				intent.putExtra("REQ_NAME", "MEDIA SERVER");
				intent.putExtra("REQ_TIME", "RUNNING");
				intent.putExtra("REQ_CONTROL", "SERVER_START");
				intent.putExtra("REQ_CODE", 1);
				startServerMuxingService(intent);
			}
		});

		m_btn_camera = findViewById(R.id.btn_camera);
		if(m_btn_camera != null) m_btn_camera.setOnClickListener(v -> {
			if(m_is_process_finish) return;
			m_is_process_finish = true;
			if(m_is_camera) {
				stopCamera();
				m_is_camera = false;
			} else {
				// Before streaming, any torch this activity turned on is switched off and
				// unchecked. The URL dialog then leads through checkPermission_connect to
				// startCamera.
				setLightOnOff(false);
				setLightChecked(false);
				serverCheckURL();
			}
		});

		/* Rtsp Player */
		Button btn_rtspplay = findViewById(R.id.btn_rtsp_play);
		if(btn_rtspplay != null) btn_rtspplay.setOnClickListener(v -> runOnUiThread(() -> {
			/* 재생창 부분 */
			if(m_settings != null) {
				if(m_settings.isShowing()) m_settings.dismiss();
				m_settings = null;
			}
			m_settings = new RtspPlayerSettings(this);
			m_settings.show();

			/* 마이크를 사용중인데 미디어 볼륨이 너무 커서 하울링이 발생하면 마이크가 추가될때 경고문 띄움 */
			if(m_is_camera) {
				try {
					AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					if(audioManager != null) {
						int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						maxVolume /= 2;
						int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						if(volume > maxVolume) {
							Utils.ShowAlertOk(
									Utils.getLanguageKo() ? "마이크를 사용중입니다.\n미디어 볼륨이 너무 높아서 하울링이 발생할 수 있으니 미디어 볼륨을 조절해 주세요." :
											"The microphone is in use.\nPlease adjust the media volume as the media volume may be too high causing howling."
							);
						}
					}
				} catch (Exception ignore) {}
			}
		}));

		Button btn_record_player = findViewById(R.id.btn_record_play);
		if(btn_record_player != null) btn_record_player.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), RecordPlayerActivity.class)));

		Button btn_ftp = findViewById(R.id.btn_ftp);
		if(btn_ftp != null) btn_ftp.setOnClickListener(v -> {
			// closeApp(false) stops the server, camera and all boards but keeps the hotspot before
			// switching to the other screen.
			closeApp(false);
			startActivity(new Intent(getApplicationContext(), MyFtpActivity.class));
		});

		Button btn_httpd = findViewById(R.id.btn_httpd);
		if(btn_httpd != null) btn_httpd.setOnClickListener(v -> {
			closeApp(false);
			startActivity(new Intent(getApplicationContext(), MyHttpdActivity.class));
		});

		Button btn_chat = findViewById(R.id.btn_chat);
		if(btn_chat != null) btn_chat.setOnClickListener(v -> {
			closeApp(false);
			startActivity(new Intent(getApplicationContext(), MyChatActivity.class));
		});
	}

	/* 서버에 연결할 URL을 설정(혹은 녹화) */
	private void serverCheckURL() {
		// Reloads the history from the file each time the dialog opens, reusing the list and
		// adapter so the adapter keeps pointing at the same list.
		if(m_listHttpData == null)
			m_listHttpData = new ArrayList<>();
		else
			m_listHttpData.clear();
		readServerConfig_http();

		if(m_connectServerSettingsListAdapter == null)
			m_connectServerSettingsListAdapter = new ConnectServerSettingsListAdapter(m_listHttpData);
		else
			m_connectServerSettingsListAdapter.SetListRtspData(m_listHttpData);

		View dialog_body = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		if(inflater != null) dialog_body = inflater.inflate(R.layout.server_check_url_dialog, null);
		if(dialog_body != null) {
			CheckBox ck_only_stream = dialog_body.findViewById(R.id.ck_streaming);
			if(ck_only_stream != null) {
				// The "onlyst" preference defaults to true, meaning stream only. Unchecking it
				// selects stream-and-record, and each change is saved to the preference and copied
				// to ServerUtils.is_only_stream.
				boolean is_only_stream = Utils.getBooleanPref(getApplicationContext(), "onlyst", true);
				ServerUtils.is_only_stream = is_only_stream;
				ck_only_stream.setChecked(is_only_stream);

				if(is_only_stream) {
					ck_only_stream.setText(R.string.str_setting_streaming);
				} else {
					ck_only_stream.setText(R.string.str_setting_streamingAndRecored);
				}
				ck_only_stream.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if(isChecked) {
						buttonView.setText(R.string.str_setting_streaming);
					} else {
						buttonView.setText(R.string.str_setting_streamingAndRecored);
					}
					ServerUtils.is_only_stream = isChecked;
					Utils.setBooleanPref(getApplicationContext(), "onlyst", isChecked);
				});
			}
			TextView tv_free_size = dialog_body.findViewById(R.id.tv_storage_size);
			if(tv_free_size != null) {
				// Reports free space on external storage when it is available, otherwise on
				// internal storage.
				String free_size_text = Utils.getFileSize(ServerUtils.isExternalMemoryAvailable() ?
						ServerUtils.checkExternalAvailableMemory() : ServerUtils.checkInternalAvailableMemory());
				if(Utils.getLanguageKo())
					tv_free_size.setText(String.format(Locale.KOREA, "저장소 남은 용량: %s", free_size_text));
				else
					tv_free_size.setText(String.format(Locale.KOREA, "Storage remaining capacity: %s", free_size_text));
			}

			m_et_radio_url = dialog_body.findViewById(R.id.et_radio_url);
			if(m_et_radio_url != null) {
				m_et_radio_url.setText(ServerUtils.getServerConfig().local_http);
				/* 소프트 키패드(엔터) 처리 */
				m_et_radio_url.setImeOptions(EditorInfo.IME_ACTION_DONE);
				m_et_radio_url.setOnEditorActionListener((v, actionId, event) -> {
					boolean is_handled = false;
					// Done, IME_NULL (an Enter key), previous and next all just hide the keyboard.
					// The URL is read only when the connect button is pressed.
					if(actionId == EditorInfo.IME_ACTION_DONE ||
							actionId == EditorInfo.IME_NULL ||
							actionId == EditorInfo.IME_ACTION_PREVIOUS ||
							actionId == EditorInfo.IME_ACTION_NEXT
					) {
						Utils.HideKeyboard(v);
						is_handled = true;
					}
					return is_handled;
				});
			}

			/* 연결 기록 목록 */
			RecyclerView listview = dialog_body.findViewById(R.id.listview);
			if(listview != null) {
				listview.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
				listview.setAdapter(m_connectServerSettingsListAdapter);
			}

			builder.setView(dialog_body);
			/* 서버 녹화 */
			builder.setNeutralButton(R.string.str_popup_server_record, (dialog, which) -> {
				dialog.dismiss();
				// "mp4" takes the place of a server URL and asks the camera service to record
				// instead of connecting.
				m_sz_connect_camera_url = "mp4";
				checkPermission_connect();
			});
			/* 취소(닫기) */
			builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> {
				// Cancel ends the attempt, so the busy flag is cleared. It also saves the history,
				// because list deletes and edits made in this dialog are held only in memory until
				// a save.
				m_is_process_finish = false;
				saveServerConfig_http();
				m_et_radio_url = null;
				dialog.dismiss();
			});
			/* 서버 연결 */
			builder.setPositiveButton(R.string.str_popup_server_connect, (dialog, which) -> {
				String set_url;
				// Falls back to the config's local_http if the field is gone. The text is
				// normalized with Utils.replaceAll before it is validated.
				set_url = m_et_radio_url != null ? m_et_radio_url.getText().toString() : ServerUtils.getServerConfig().local_http;
				set_url = Utils.replaceAll(set_url);
				if(Utils.checkUrlValid(set_url)) {
					m_et_radio_url = null;
					dialog.dismiss();
					serverConnectURL(set_url);
				} else
					m_is_process_finish = false;
			});
		}
		builder.setCancelable(false);
		builder.setTitle(R.string.str_popup_server_connect_title);
		AlertDialog alertDialog = builder.show();
		// The adapter receives the dialog only after show() returns it.
		if(m_connectServerSettingsListAdapter != null) m_connectServerSettingsListAdapter.setDialogInterface(alertDialog);
	}

	/* 서버에 연결할 URL을 설정 */
	private void serverConnectURL(String url) {
		// A URL already in the history is not added again, and its entry's date is left unchanged.
		// A new URL is appended and every entry is renumbered from 1, so with two saved entries
		// the new one gets nNo 3. The list is then saved before the camera start continues.
		if(m_listHttpData != null) {
			classRtspData httpData = new classRtspData();
			httpData.nNo = 1;
			httpData.url = url;
			httpData.date = ServerUtils.getDateTime();

			classRtspData findHttpData = null;
			for(classRtspData cData : m_listHttpData) {
				if(cData.url.equals(httpData.url)) {
					findHttpData = cData;
					break;
				}
			}
			if(findHttpData == null) {
				m_listHttpData.add(httpData);
				int nNo = 0;
				for(classRtspData cData : m_listHttpData) cData.nNo = ++nNo;
			}
			saveServerConfig_http();
		}
		m_sz_connect_camera_url = url;
		checkPermission_connect();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes every video board whenever the activity is paused, so no player keeps running in
		// the background.
		CloseVideo(null);
	}

	@Override
	protected void onDestroy() {
		ServerUtils.setBroadcastReceiver(getApplicationContext(), mBroadcastReceiver, false);

		// Stops everything, including the hotspot, before the process is taken down below.
		closeApp(true);

		super.onDestroy();

		int myPid = android.os.Process.myPid();

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if(am != null) {
			try {
				// Kills every listed running process except this one, then this process last, so
				// nothing after these calls runs.
				List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
				for(ActivityManager.RunningAppProcessInfo runningAppProcInfo : runningApps) {
					if(runningAppProcInfo.pid != myPid) android.os.Process.killProcess(runningAppProcInfo.pid);
				}
			} catch (Exception ignore) {}
		}
		AppApplication.onDestory();
		android.os.Process.killProcess(myPid);
	}


	/* 서버, 카메라, 재생을 종료하고 is_all이면 핫스팟도 종료 */
	public void closeApp(boolean is_all) {
		// Stops the server, the camera and all players; is_all also turns the hotspot off and
		// closes APManager.
		stopServer();
		stopCamera();
		CloseVideo(null);
		if (is_all) {
			final APManager apManager = APManager.getApManager(this);
			apManager.disableWifiAp(null);
			apManager.close();
		}
	}


	/* Call Receiver */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {

		// Codes: 100, -100 and 101 are server start, error and end; 200, -200 and 201 are camera
		// start, error and end; -201 only shows a snackbar. State flags change here, and UI work
		// is posted to the UI thread.
		synchronized (this) {
			switch(resultCode) {
				/* MyServerService Start */
				case 100: {
					m_is_server = true;
					runOnUiThread(() -> {
						/* Server Start */
						if(m_btn_server != null) m_btn_server.setText(R.string.str_btn_server_stop);
						Utils.ShowSnackbar(Utils.getStringResId(R.string.str_popup_server_ready_ok), Toast.LENGTH_SHORT);
					});
				}
				break;
				/* MyServerService Error */
				case -100: {
					stopServer();
					m_is_server = false;
					runOnUiThread(() -> {
						/* Server Start */
						if(m_btn_server != null) m_btn_server.setText(R.string.str_btn_server_start);
						Utils.ShowSnackbar(Utils.getStringResId(R.string.str_popup_server_ready_error), Toast.LENGTH_LONG);
					});
				}
				break;
				/* MyServerService End */
				case 101: {
					stopServer();
					m_is_server = false;
					runOnUiThread(() -> {
						if(m_btn_server != null) m_btn_server.setText(R.string.str_btn_server_start);
						Utils.ShowSnackbar(Utils.getStringResId(R.string.str_popup_server_ready_end), Toast.LENGTH_SHORT);
					});
				}
				break;
				/* FFCamera2OpenglService Start */
				case 200: {
					m_is_audio_only = false;
					// Audio-only means the default video check fails while audio is enabled; the
					// help text is then turned into a large centered "audio streaming" banner
					// instead of being hidden.
					if(!ServerUtils.getServerConfig().checkDefaultVideo() && ServerUtils.getServerConfig().is_audio) m_is_audio_only = true;
					m_is_camera = true;
					runOnUiThread(() -> {
						if(m_btn_camera != null) m_btn_camera.setText(R.string.str_btn_camera_stop);
						if(m_is_audio_only) {
							if(m_tv_help != null) {
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
								m_tv_help.setLayoutParams(params);
								m_tv_help.setGravity(Gravity.CENTER);
								m_tv_help.setText(R.string.str_server_audio_streaming);
								m_tv_help.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
								m_tv_help.setTextColor(Color.DKGRAY);
								m_tv_help.setBackgroundColor(Color.WHITE);
								m_tv_help.setVisibility(View.VISIBLE);
							}
						} else {
							if(m_tv_help != null) {
								m_tv_help.setText("");
								m_tv_help.setVisibility(View.GONE);
							}
						}

						// A result bundle with the start code is taken as a recording start, and
						// no bundle as a server connection.
						if(resultData != null)
							Utils.ShowSnackbar(Utils.getStringResId(R.string.str_popup_server_recored_ok), Toast.LENGTH_SHORT);
						else
							Utils.ShowSnackbar(Utils.getStringResId(R.string.str_popup_server_connect_ok), Toast.LENGTH_SHORT);
					});
				}
				break;
				/* FFCamera2OpenglService Error */
				case -200: {
					stopCamera();
					m_is_camera = false;
					runOnUiThread(() -> {
						if(m_tv_help != null) {
							m_tv_help.setText("");
							m_tv_help.setVisibility(View.GONE);
						}
						/* Camera Start */
						if(m_btn_camera != null) m_btn_camera.setText(R.string.str_btn_camera_start);
						// A missing bundle counts as error 0. Codes 10, 11 and 12 get a specific
						// video-codec, audio-codec or server-contact message, and any other code
						// gets the generic connect-error text.
						int nError = resultData != null ? resultData.getInt("error_code") : 0;
						String message;
						if(nError == 10) {
							if(Utils.getLanguageKo())
								message = "비디오 코덱 설정에 실패했습니다.\n비디오 코덱을 변경해 주세요.";
							else
								message = "Video codec setting failed.\nPlease change the video codec.";
						} else if(nError == 11) {
							if(Utils.getLanguageKo())
								message = "오디오 코덱 설정에 실패했습니다.\n오디오 코덱을 변경해 주세요.";
							else
								message = "Audio codec setting failed.\nPlease change the Audio codec.";
						} else if(nError == 12) {
							if(Utils.getLanguageKo())
								message = "서버 접속에 실패했습니다.\n서버가 시작되지 않았거나 다시 실행해 주세요.";
							else
								message = "Failed to contact server.\nThe server did not start or please run again.";
						} else
							message = Utils.getStringResId(R.string.str_popup_server_connect_error);
						Utils.ShowSnackbar(message, Toast.LENGTH_LONG);
					});
				}
				break;
				/* FFCamera2OpenglService End */
				case 201: {
					stopCamera();
					m_is_camera = false;
					runOnUiThread(() -> {
						if(m_tv_help != null) {
							m_tv_help.setText("");
							m_tv_help.setVisibility(View.GONE);
						}
						/* Camera Start */
						if(m_btn_camera != null) {
							m_btn_camera.setText(R.string.str_btn_camera_start);
							Utils.ShowSnackbar(Utils.getStringResId(R.string.str_popup_server_connect_end), Toast.LENGTH_SHORT);
						}
					});
				}
				break;
				/* 연결 종료 알림 */
				case -201: {
					Utils.ShowSnackbar(Utils.getStringResId(R.string.str_popup_server_connect_end), Toast.LENGTH_SHORT);
				}
				break;
			}
		}
		// Cleared after every result, including unknown codes, which re-enables the server and
		// camera buttons.
		m_is_process_finish = false;
	}


	/* 권한 요청 관련 */
	public void checkPermission_barcode(int request_code) {
		/* Check Permissions Now */
		boolean is_permissions;
		// With camera permission, launches the scanner at once. Without it, either shows the
		// settings dialog, when a rationale is due, or requests the permission with code 15 for
		// the Wi-Fi scan (request_code 2) or 14 for the URL scan.
		is_permissions = (checkSelfPermission(Manifest.permission.CAMERA)  == PackageManager.PERMISSION_GRANTED);
		if(!is_permissions) {
			if(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				String message;
				if(Utils.getLanguageKo())
					message ="권한(카메라)이 거부되었습니다.\nQRCODE를 스캔하려면 카메라에 액세스할 수 있어야합니다.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.";
				else
					message ="Permission(Camera) is denied.\nThe camera must be accessible to scan qrcode.\nIf you want to use it, you need to manually grant the permission in the settings.";
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(R.string.str_popup_title);
				alertDialog.setMessage(message);
				alertDialog.setNeutralButton(R.string.str_setting_popup, (dialog, which) -> {
					try {
						Intent intent;
						intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setData(Uri.parse("package:" + getPackageName()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Utils.ShowToast(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
					}
				});
				alertDialog.setNegativeButton(R.string.str_popup_cancel, null);
				alertDialog.show();
			} else {
				if(request_code == 2)
					requestPermissions(new String[]{Manifest.permission.CAMERA}, 15);
				else
					requestPermissions(new String[]{Manifest.permission.CAMERA}, 14);
			}
		} else {
			if(request_code == 2) {
				runOnUiThread(() -> startActivityResultWifi.launch(new ScanOptions().setBeepEnabled(true)));
			} else {
				runOnUiThread(() -> startActivityResultQrcode.launch(new ScanOptions().setBeepEnabled(true)));
			}
		}
	}
	private void checkPermission_connect() {
		/* Check Permissions Now */
		boolean is_permissions;
		// The camera start needs both camera and microphone permission; with both granted,
		// startCamera runs directly.
		is_permissions = (checkSelfPermission(Manifest.permission.CAMERA)  == PackageManager.PERMISSION_GRANTED) &&
				(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
		if(!is_permissions) {
			// A rationale for either permission routes to the settings dialog. Both of its buttons,
			// and closing it with back or a touch outside, clear the busy flag because the camera
			// will not start from here.
			if(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
					shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
			) {
				String message;
				if(Utils.getLanguageKo())
					message ="권한(카메라, 마이크)이 거부되었습니다.\n동영상 스트리밍 및 녹화시 카메라, 마이크에 액세스할 수 있어야합니다.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.";
				else
					message ="Permission(Camera, Microphone) is denied.\nYou must have access to your camera and microphone when streaming and recording videos.\nIf you want to use it, you need to manually grant the permission in the settings.";

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(R.string.str_popup_title);
				alertDialog.setMessage(message);
				alertDialog.setNeutralButton(R.string.str_setting_popup, (dialog, which) -> {
					try {
						Intent intent;
						intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setData(Uri.parse("package:" + getPackageName()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Utils.ShowToast(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
					}
					m_is_process_finish = false;
				});
				alertDialog.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> m_is_process_finish = false);
				alertDialog.setOnCancelListener(dialog -> m_is_process_finish = false);
				alertDialog.show();
			} else {
				// Code 17 is answered in onRequestPermissionsResult, which starts the camera only
				// if both permissions were granted.
				requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 17);
			}
		} else {
			startCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Codes 14 and 15 launch the URL or Wi-Fi scanner once camera permission is granted; an
		// empty result array counts as a refusal.
		if (requestCode == 14) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				runOnUiThread(() -> startActivityResultQrcode.launch(new ScanOptions().setBeepEnabled(true)));
			} else {
				Utils.ShowToast(getString(R.string.str_permission_camera), Toast.LENGTH_LONG);
			}
			return;
		} else if (requestCode == 15) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				runOnUiThread(() -> startActivityResultWifi.launch(new ScanOptions().setBeepEnabled(true)));
			} else {
				Utils.ShowToast(getString(R.string.str_permission_camera), Toast.LENGTH_LONG);
			}
			return;
		} else if (requestCode == 17) {
			// Both results must be present and granted. Any refusal clears the busy flag, because
			// the camera will not start.
			if ((grantResults.length > 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					&& (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
				runOnUiThread(this::startCamera);
			} else {
				m_is_process_finish = false;
				Utils.ShowToast(getString(R.string.str_permission_camera), Toast.LENGTH_LONG);
			}
			return;
		} else if(requestCode == 12) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				Utils.ShowToast("Location permission allowed.\nplease try again.", Toast.LENGTH_LONG);
			} else {
				Utils.ShowToast("Please allow location permission.", Toast.LENGTH_LONG);
			}
			return;
		} else if(requestCode == 120) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				Utils.ShowToast("Nearby_wifi_devices allowed.\nplease try again.", Toast.LENGTH_LONG);
			} else {
				Utils.ShowToast("Please allow nearby_wifi_devices permission.", Toast.LENGTH_LONG);
			}
			return;
		}
	}


	/* 서버 연결 URL 기록 */
	private void saveServerConfig_http() {
		// Overwrites the history file with base64 of the Gson JSON of the whole list. A write
		// failure is ignored, leaving the file as it was or partly written.
		if(m_listHttpData == null) return;
		String json_data = Utils.base64Encoding(new Gson().toJson(m_listHttpData));
		try {
			String file = String.format("%s/%s", ServerUtils.getServerPath(getApplicationContext(), ""), m_sz_fileName);
			try(FileWriter fw = new FileWriter(file)) {
				fw.write(json_data);
				fw.flush();
			}
		} catch(Exception ignore) {}
	}

	/**
	 * Appends the saved entries to m_listHttpData; the caller clears the list first. A missing or
	 * unreadable file throws into the ignored catch, leaving the list empty and unsorted.
	 */
	private void readServerConfig_http() {
		if(m_listHttpData == null) return;
		FileInputStream in = null;
		try {
			File file = new File(String.format("%s/%s", ServerUtils.getServerPath(getApplicationContext(), ""), m_sz_fileName));
			in = new FileInputStream(file);
			// Sizes the buffer from available() and reads once, so the whole small file is
			// expected in one read.
			int nSize = in.available();
			if(nSize > 0){
				byte[] bytes = new byte[nSize];
				in.read(bytes);
				String json_data = new String(bytes);
				if(!TextUtils.isEmpty(json_data)) {
					JSONArray jsonArray = UtilsJson.getJSONArray(Utils.base64Decode(json_data));
					if(jsonArray != null) {
						int nLength = jsonArray.length();
						for(int i = 0; i < nLength; i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							classRtspData httpData = new classRtspData();
							// Fields are read by the names Gson wrote in saveServerConfig_http:
							// nNo, name, url and date.
							httpData.nNo = UtilsJson.getInt(jsonObject, "nNo");
							httpData.name = UtilsJson.getString(jsonObject, "name");
							httpData.url = UtilsJson.getString(jsonObject, "url");
							httpData.date = UtilsJson.getLong(jsonObject, "date");

                            m_listHttpData.add(httpData);
						}
					}
				}
			}
			/* 날짜(long) 내림차순 정렬 */
			m_listHttpData.sort((obj1, obj2) -> {
				// 내림차순
				return Long.compare(obj2.date, obj1.date);
			});
		} catch(Exception ignored) {} finally {
			if(in != null) {
				try {
					in.close();
				} catch(IOException ignore) {}
			}
		}
	}

	/**
	 * Bound to the main looper and given to FFmpegServer in onCreate. Message 1001 carries the
	 * client count in arg1, shown as, for example, "3 : " followed by the count label.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler m_handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1001) {
				if(m_tv_server_count != null) m_tv_server_count.setText(String.format(Locale.KOREA, "%d : %s", msg.arg1, Utils.getStringResId(R.string.str_server_connect_count)));
			}
		}
	};

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only connectivity changes on a Wi-Fi network refresh the network info and the
			// displayed RTSP URL.
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				final int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
				if(type == ConnectivityManager.TYPE_WIFI) {
					ServerUtils.getNetworkInfo(context, intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
					setLocalRtspUrl();
					Utils.ShowSnackbar(getString(R.string.str_check_wifi_state), Toast.LENGTH_SHORT);
				}
			}
		}
	};

	/* QRcode 스캔 결과 처리 */
	public final ActivityResultLauncher<ScanOptions> startActivityResultQrcode =
			registerForActivityResult(new ScanContract(), result -> {
				String message = null;
				// Null contents means the scan was cancelled.
				if(result.getContents() == null) {
					if(Utils.getLanguageKo())
						message = "QRcode 읽어오기 취소되었습니다.";
					else
						message = "QRcode read canceled.";
					Utils.ShowToast(message, Toast.LENGTH_LONG);
				} else {
					String szExtra = result.getContents();
					// A web host URL is copied into the open player settings dialog and the
					// connect dialog's URL field; a WIFI: payload joins that network; anything
					// else is rejected with a toast.
					if(Utils.isWebHost(szExtra)) {
						if(m_settings != null && m_settings.isShowing()) m_settings.setBarcodeUrl(szExtra);
						if(m_et_radio_url != null) m_et_radio_url.setText(szExtra);
						Utils.ShowToast(szExtra, Toast.LENGTH_LONG);
					} else {
						if(szExtra.contains("WIFI:")) {
							APManager.getApManager(this).ConnectToNetworkWPA(szExtra);
						} else {
							message = "It's not a video url.";
							Utils.ShowToast(message, Toast.LENGTH_LONG);
						}
					}
				}
			});

	public final ActivityResultLauncher<ScanOptions> startActivityResultWifi =
			registerForActivityResult(new ScanContract(), result -> {
				String message = null;
				if(result.getContents() == null) {
					if(Utils.getLanguageKo())
						message = "QRcode 읽어오기 취소되었습니다.";
					else
						message = "QRcode read canceled.";
					Utils.ShowToast(message, Toast.LENGTH_LONG);
				} else {
					String szExtra = result.getContents();
					// Any non-web-host content is handed to APManager as Wi-Fi credentials.
					if(!Utils.isWebHost(szExtra)) {
						APManager.getApManager(this).ConnectToNetworkWPA(szExtra);
					} else {
						message = "Not wi-fi or hotspot qrcode.";
						Utils.ShowToast(message, Toast.LENGTH_LONG);
					}
				}
			});

	/* Local 파일 선택 결과 처리 */
	public final ActivityResultLauncher<Intent> startActivityResultLocalFile =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
				if(result.getResultCode() == Activity.RESULT_OK) {
					try {
						Intent data = result.getData();
						if(data != null) {
							String strURL = data.getDataString();
							if(!TextUtils.isEmpty(strURL)) {
								// Wraps the picked content URI as mediaType 2 and sends it as a
								// what 1 message, the shape rxHandleMessage handles by opening an
								// external viewer.
								classRtspPlay rtspPlay = new classRtspPlay();
								rtspPlay.mediaType = 2;
								rtspPlay.videoUrl = strURL;
								Utils.SendMessage(1, 0, 0, rtspPlay);
							}
						}
					} catch(Exception ignore) {}
				}
			});

	@Override
	public void rxHandleMessage(Message msg) {
		String sz_url;
		if(msg.what == 1) {
			if(m_list_players != null) {
				// At ten open boards further play requests are dropped silently.
				if(m_list_players.size() >= 10) return;
			}
			classRtspPlay rtspPlay = (classRtspPlay) msg.obj;
			if(rtspPlay != null) {
				if(rtspPlay.mediaType == 2) {
					try {
						Intent intent;
						if(rtspPlay.videoUrl.startsWith("content://")) {
							intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(Uri.parse(rtspPlay.videoUrl), "*/*");
						} else {
							intent = Intent.parseUri(rtspPlay.videoUrl, Intent.URI_INTENT_SCHEME);
						}
						startActivity(intent);
					} catch (Exception e) {
						Utils.ShowToast(e.getMessage(), Toast.LENGTH_LONG);
					}
				} else {
					/* SurfaceView 개별 처리 */
					m_screenWidth = rtspPlay.video_width;
					// Clamps requested sizes to at least 320x240; a request of 200x100 yields a
					// 320x240 board.
					if(m_screenWidth < 320) m_screenWidth = 320;
					m_screenHeight = rtspPlay.video_height;
					if(m_screenHeight < 240) m_screenHeight = 240;
					AddMovieBoard(rtspPlay);
				}
			}
		} else if(msg.what == 11) {
			sz_url = (String) msg.obj;
			if(!TextUtils.isEmpty(sz_url)) serverConnectURL(sz_url);
		} else if(msg.what == 2) {
			/* Delete Dialog */
			final classRtspData rtspData = (classRtspData) msg.obj;
			if(rtspData != null) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				// The positive slot holds Cancel and the negative slot holds Delete. Deleting
				// renumbers the remaining entries from 1.
				alertDialog.setPositiveButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
				alertDialog.setNegativeButton(R.string.str_popup_delete, (dialog, which) -> {
					dialog.dismiss();
					if(m_listHttpData != null) {
						m_listHttpData.remove(rtspData);
						int nNo = 0;
						for(classRtspData cData : m_listHttpData) cData.nNo = ++nNo;
						if(m_connectServerSettingsListAdapter != null) m_connectServerSettingsListAdapter.notifyDataSetChanged();
					}
				});
				alertDialog.setTitle(R.string.str_popup_title);
				alertDialog.setMessage(R.string.str_popup_delete_message);
				alertDialog.show();
			}
		} else if(msg.what == 3) {
			/* Modify Dialog */
			final classRtspData rtspData = (classRtspData) msg.obj;
			if(rtspData != null) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View dialog_body = inflater.inflate(R.layout.server_rtspplayer_modify_dialog, null);
				if(dialog_body != null) {
					EditText et_modify_title = dialog_body.findViewById(R.id.et_modify_title);
					if(et_modify_title != null) et_modify_title.setText(rtspData.name);
					EditText et_modify_url = dialog_body.findViewById(R.id.et_modify_url);
					if(et_modify_url != null) et_modify_url.setText(rtspData.url);
					alertDialog.setView(dialog_body);
					alertDialog.setPositiveButton(R.string.str_popup_cancel, (dialog, which) -> {
						Utils.HideKeyboard(dialog_body);
						dialog.dismiss();
					});
					alertDialog.setNegativeButton(R.string.str_popup_modify, (dialog, which) -> {
						// The modify button does nothing if the URL is invalid, though the dialog
						// still closes. The matching entry takes the new title only when one is
						// typed, and always takes the normalized URL and a fresh date.
						if(et_modify_url == null) return;
						String url = et_modify_url.getText().toString();
						if(!Utils.checkUrlValid(url)) return;
						if(m_listHttpData != null) {
							for(classRtspData cData : m_listHttpData) {
								if (cData.equals(rtspData)) {
									if (et_modify_title != null) {
										String title = et_modify_title.getText().toString();
										if (!TextUtils.isEmpty(title)) cData.name = title;
										cData.url = Utils.replaceAll(url);
										cData.date = ServerUtils.getDateTime();
										if(m_connectServerSettingsListAdapter != null) m_connectServerSettingsListAdapter.notifyDataSetChanged();
									}
									break;
								}
							}
						}
						dialog.dismiss();
					});
				}
				alertDialog.setTitle(R.string.str_popup_modify_message);
				alertDialog.show();
			}
		}
	}

	private FrameLayout getFrameVideoBoard(View layout_view) {
		FrameLayout fl_video_board = null;
		if(layout_view != null) fl_video_board = layout_view.findViewById(R.id.fl_video_board);
		return fl_video_board;
	}

	/**
	 * videoUrl may be base64 of a JSON object with name and url; when it decodes, those are used,
	 * and otherwise the raw text is the URL. An empty URL adds nothing.
	 */
	private void AddMovieBoard(classRtspPlay p_rtspPlay) {
		String sz_title = "";
		String _sz_url = p_rtspPlay.videoUrl;
		JSONObject jsonObject = UtilsJson.getJSONObject(Utils.base64Decode(_sz_url));
		if(jsonObject != null) {
			sz_title = UtilsJson.getString(jsonObject, "name");
			_sz_url = UtilsJson.getString(jsonObject, "url");
		}
		if(TextUtils.isEmpty(_sz_url))
			return;
		try {
			if(m_rl_rtsp_player != null) {
				final clsRtspPlayer _rtspPlayer = new clsRtspPlayer();
				_rtspPlayer.ll_board = getLayoutInflater().inflate(R.layout.main_video_board, null, false);
				int nLeft, nTop;
				final Random rand = new Random();
				final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(m_screenWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// A board matching the display exactly sits at 0,0. Otherwise the margins are
				// random within the spare space, leaving 90 extra pixels of height. On a 1080x2340
				// display, a 640x480 board gets a left margin in [0,440) and a top margin in
				// [0,1770).
				if((displayMetrics.widthPixels == m_screenWidth) && (displayMetrics.heightPixels == m_screenHeight)) {
					nLeft = 0;
					nTop = 0;
				} else {
					int rangeX = Math.abs(displayMetrics.widthPixels - m_screenWidth);
					int rangeY = Math.abs(displayMetrics.heightPixels - (m_screenHeight + 90));
					nLeft = rangeX > 0 ? rand.nextInt(rangeX) : 0;
					nTop = rangeY > 0 ? rand.nextInt(rangeY) : 0;
				}
				params.leftMargin = nLeft;
				params.topMargin = nTop;
				_rtspPlayer.ll_board.setLayoutParams(params);

				/* Title Text */
				TextView tv_title = _rtspPlayer.ll_board.findViewById(R.id.tv_video_top);
				if(tv_title != null) {
					tv_title.setMaxLines(2);
					tv_title.setGravity(Gravity.START);
					if(TextUtils.isEmpty(sz_title))
						tv_title.setText(_sz_url);
					else
						tv_title.setText(sz_title);
				}
				/* Close Button */
				Button btn_close = _rtspPlayer.ll_board.findViewById(R.id.btn_video_close);
				if(btn_close != null) btn_close.setOnClickListener(v -> CloseVideo(_rtspPlayer));
				/* Mute CheckBox */
				CheckBox chk_mute = _rtspPlayer.ll_board.findViewById(R.id.chk_video_mute);
				if(chk_mute != null) {
					chk_mute.setVisibility(View.VISIBLE);
					// The box starts checked. For the platform player, checked sets the volume to
					// the music stream's share of its maximum (9 of 15 gives 0.6) and unchecked
					// sets it to zero. The FFmpeg player is given the inverted check state.
					chk_mute.setChecked(true);
					chk_mute.setOnCheckedChangeListener((buttonView, isChecked) -> {
						if(_rtspPlayer.media_player != null) {
							if(_rtspPlayer.media_player instanceof FFmpegMediaPlayer) {
								((FFmpegMediaPlayer) _rtspPlayer.media_player).setVolume(!isChecked);
							} else if(_rtspPlayer.media_player instanceof android.media.MediaPlayer) {
								android.media.MediaPlayer mediaPlayer = (android.media.MediaPlayer) _rtspPlayer.media_player;
								if(!isChecked) {
									mediaPlayer.setVolume(0.0f, 0.0f);
								} else {
									AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
									if(audioManager != null) {
										float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
										mediaPlayer.setVolume(volume, volume);
									} else {
										mediaPlayer.setVolume(0.3f, 0.3f);
									}
								}
							}
						} else {
							// Before a player exists the box cannot be unchecked.
							buttonView.setChecked(true);
						}
					});
				}
				SurfaceViewStretch videoView_fmp = null;
				FrameLayout fl_video_board = getFrameVideoBoard(_rtspPlayer.ll_board);
				if(fl_video_board != null) {
					videoView_fmp = new SurfaceViewStretch(getApplicationContext());
					videoView_fmp.setId(R.id.videoView_vlc);
					// Drawn above the window with a translucent format so the loading and play
					// messages painted on the surface show.
					videoView_fmp.setZOrderOnTop(true);
					videoView_fmp.getHolder().setFormat(PixelFormat.TRANSLUCENT);

					FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(m_screenWidth - 2, m_screenHeight);
					videoView_fmp.setLayoutParams(lParams);

					fl_video_board.addView(videoView_fmp);
				}

				m_rl_rtsp_player.addView(_rtspPlayer.ll_board);
				// If the board has no video frame, it is added and then closed at once, so it is
				// never left half built.
				if(videoView_fmp == null) {
					CloseVideo(_rtspPlayer);
					return;
				}

				/* mediaType -> 0:ffmpeg(hw_on), 1:android(hw_on), 2:local, 3:ffmpeg(hw_off) */
				final SurfaceViewStretch final_videoView_fmp = videoView_fmp;
				final String final_sz_url = _sz_url;
				videoView_fmp.getHolder().addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
						final_videoView_fmp.setMessage("Loading..");
						final_videoView_fmp.invalidate();
					}
					@Override
					public void surfaceCreated(@NonNull SurfaceHolder holder) {
						try {
							if(p_rtspPlay.mediaType == 1) {
								createMediaPlayer(_rtspPlayer, p_rtspPlay.mediaAspect, final_sz_url, holder, final_videoView_fmp);
							} else {
								int hardware = p_rtspPlay.mediaType == 3 ? 0 : 1;
								createFFmpegMediaPlayer(_rtspPlayer, p_rtspPlay.mediaAspect, hardware, final_sz_url, holder, final_videoView_fmp);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
					}
				});

				// The board is added to the list before its surface exists, so CloseVideo can
				// remove it even if no player was ever created.
				if(m_list_players != null) m_list_players.add(_rtspPlayer);
			}
		} catch(Exception ignore) {}
	}

	/**
	 * The controller is attached first so it can read mediaControl_time. The player's callbacks
	 * may run off the UI thread, so view and close work is posted with runOnUiThread, and both a
	 * finish and an error close the board.
	 */
	private void createFFmpegMediaPlayer(final clsRtspPlayer p_rtspPlayer, final boolean p_mediaAspect, int hardware, String _sz_url, SurfaceHolder surfaceHolder, final SurfaceViewStretch p_surfaceView) {

		setMediaController_Fmp(p_rtspPlayer);

		FFmpegMediaPlayer mediaPlayer = new FFmpegMediaPlayer();
		mediaPlayer.addCallback(new FFmpegMediaPlayer.CallbackEvent() {
			@Override
			public void onDuration(int nDuration) {
			}
			@Override
			public void onVideoSize(int[] arrInt) {
				if(p_mediaAspect) {
					runOnUiThread(() -> p_surfaceView.setMediaAspectRatio(arrInt[0], arrInt[1]));
				}
			}
			@Override
			public void onLoadingChanged(int delay) {
				// Each loading change restarts the clock that the controller's getCurrentPosition
				// reads.
				p_rtspPlayer.mediaControl_time = System.currentTimeMillis();
			}
			@Override
			public void onPlayAudio(boolean isAudio) {
				runOnUiThread(() -> {
					p_surfaceView.setMessage("PLAY..");
					p_surfaceView.invalidate();
				});
			}
			@Override
			public void onFinish(boolean isFinish) {
				if(isFinish) runOnUiThread(() -> CloseVideo(p_rtspPlayer));
			}
			@Override
			public void onPlayerError() {
				runOnUiThread(() -> CloseVideo(p_rtspPlayer));
			}
		});

		mediaPlayer.setHardware(hardware);
		mediaPlayer.create(_sz_url, "",surfaceHolder);
		// getState returns a Thread.State, so start is called only while the player thread has not
		// been started yet.
		if(mediaPlayer.getState() == Thread.State.NEW) mediaPlayer.start();
		p_rtspPlayer.media_player = mediaPlayer;
	}

	private void createMediaPlayer(final clsRtspPlayer p_rtspPlayer, final boolean p_mediaAspect, String _sz_url, SurfaceHolder surfaceHolder, final SurfaceViewStretch p_surfaceView) throws IOException {
		setMediaController_Fmp(p_rtspPlayer);

		android.media.MediaPlayer mediaPlayer = new android.media.MediaPlayer();
		mediaPlayer.setDataSource(_sz_url);
		mediaPlayer.setDisplay(surfaceHolder);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		if (p_mediaAspect) {
			mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
				if (mp == null || width <= 0 || height <= 0) return;
				p_surfaceView.setMediaAspectRatio(width, height);
			});
		}
		// Playback begins once asynchronous preparation completes, and the start time is taken
		// then for the controller's position.
		mediaPlayer.setOnPreparedListener(mp -> {
			if(mp == null) return;
			p_surfaceView.setMessage("PLAY..");
			p_surfaceView.invalidate();
			try {
				mp.start();
				p_rtspPlayer.mediaControl_time = System.currentTimeMillis();
			} catch(Exception ignored) {}
		});
		mediaPlayer.setOnCompletionListener(mp -> {
			p_rtspPlayer.mediaControl_end = true;
			// Turns the start time into the elapsed play time and freezes it. Started at 1000 ms
			// and completed at 61000 ms, the controller then shows 60000 ms.
			p_rtspPlayer.mediaControl_time = System.currentTimeMillis() - p_rtspPlayer.mediaControl_time;
		});
		mediaPlayer.setOnErrorListener((mp, what, extra) -> {
			CloseVideo(p_rtspPlayer);
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		});
		mediaPlayer.prepareAsync();
		p_rtspPlayer.media_player = mediaPlayer;
	}

	private void CloseVideo(clsRtspPlayer p_rtspPlayer) {
		// Does nothing before allow_init has created the list. A null argument closes every board;
		// otherwise only the given board is closed, after its surface shows a closing message.
		if(m_list_players == null) return;
		if(p_rtspPlayer != null) {
			if(p_rtspPlayer.ll_board != null) {
				FrameLayout fl_video_board = getFrameVideoBoard(p_rtspPlayer.ll_board);
				if(fl_video_board != null) {
					SurfaceViewStretch surfaceView =  fl_video_board.findViewById(R.id.videoView_vlc);
					if(surfaceView != null) {
						surfaceView.setMessage("Close (Wait 25 seconds)");
						surfaceView.invalidate();
					}
				}
			}
			m_queue_rtsp_player.add(p_rtspPlayer);
		} else {
			if(!m_list_players.isEmpty()) m_queue_rtsp_player.addAll(m_list_players);
			// Clearing first means the remove calls in the loop below change nothing when closing
			// everything.
			m_list_players.clear();
		}
		while (m_queue_rtsp_player.peek() != null) {
			clsRtspPlayer _rtspPlayer = m_queue_rtsp_player.poll();
			if(_rtspPlayer != null) {
				if(_rtspPlayer.media_player != null) {
					if(_rtspPlayer.media_player instanceof FFmpegMediaPlayer) {
						((FFmpegMediaPlayer) _rtspPlayer.media_player).close();
					} else if(_rtspPlayer.media_player instanceof android.media.MediaPlayer) {
						android.media.MediaPlayer mediaPlayer = (android.media.MediaPlayer) _rtspPlayer.media_player;
						try {
							// Each release step is guarded on its own, so a player in the wrong
							// state for pause or stop is still released.
							if(mediaPlayer.isPlaying()) mediaPlayer.pause();
						} catch(Exception ignore) {}
						try {
							mediaPlayer.stop();
						} catch(Exception ignore) {}
						try {
							mediaPlayer.release();
						} catch(Exception ignore) {}
					}
					_rtspPlayer.media_player = null;
				}
				if(_rtspPlayer.ll_board != null) {
					FrameLayout fl_video_board = getFrameVideoBoard(_rtspPlayer.ll_board);
					if(Utils.viewChildCount(fl_video_board) > 0) {
						// The MediaController is stored as the frame's tag by
						// setMediaController_Fmp; it is hidden here so it does not stay on screen
						// after its board is removed.
						Object tagView = fl_video_board.getTag();
						if(tagView instanceof MediaController) ((MediaController) tagView).hide();
						fl_video_board.setTag(null);
						fl_video_board.removeAllViews();
					}
					if(m_rl_rtsp_player != null) {
						m_rl_rtsp_player.removeView(_rtspPlayer.ll_board);
						_rtspPlayer.ll_board = null;
					}
				}
				m_list_players.remove(_rtspPlayer);
			}
		}
	}

	/**
	 * Installs a controller that only shows elapsed time: it reports always playing, no pausing or
	 * seeking, and no duration. The position comes from mediaControl_time, live while playing and
	 * frozen once mediaControl_end is set.
	 */
	private void setMediaController_Fmp(final clsRtspPlayer p_rtspPlayer) {
		if(p_rtspPlayer.ll_board == null) return;
		MediaController mediaController = new MediaController(this);
		mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {
			@Override
			public boolean canPause() {
				return false;
			}
			@Override
			public boolean canSeekBackward() {
				return false;
			}
			@Override
			public boolean canSeekForward() {
				return false;
			}
			@Override
			public int getAudioSessionId() {
				return 0;
			}
			@Override
			public int getBufferPercentage() {
				return 0;
			}
			@Override
			public int getCurrentPosition() {
				int nPos = 0;
				if(p_rtspPlayer.mediaControl_time > 0L) {
					long nMilliseconds = p_rtspPlayer.mediaControl_end ? p_rtspPlayer.mediaControl_time : System.currentTimeMillis() - p_rtspPlayer.mediaControl_time;
					nPos = (int) nMilliseconds;
				}
				return nPos;
			}
			@Override
			public int getDuration() {
				return 0;
			}
			@Override
			public boolean isPlaying() {
				return true;
			}
			@Override
			public void pause() {
			}
			@Override
			public void seekTo(int pos) {
			}
			@Override
			public void start() {
			}
		});
		mediaController.setAnchorView(p_rtspPlayer.ll_board);
		FrameLayout fl_video_board = getFrameVideoBoard(p_rtspPlayer.ll_board);
		if(fl_video_board != null) fl_video_board.setTag(mediaController);
		setMediaControllerTouch(p_rtspPlayer.ll_board, mediaController);
	}

	/**
	 * Lets the user drag a board by its margins and shows the controller on release. All events
	 * are consumed. The AtomicIntegers serve only as mutable holders the lambda can capture.
	 */
	private void setMediaControllerTouch(View view, final MediaController mediaController) {
		if(view == null) return;
		final AtomicInteger xDelta = new AtomicInteger();
		final AtomicInteger yDelta = new AtomicInteger();
		view.setOnTouchListener((v, event) -> {
			try {
				final int eventX = (int) event.getRawX();
				final int eventY = (int) event.getRawY();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
					{
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
						if(layoutParams != null) {
							// Stores the finger's offset from the board's margins. With a left
							// margin of 100 and a touch at x 300 the offset is 200, so moving to x
							// 350 sets the margin to 150.
							xDelta.set(eventX - layoutParams.leftMargin);
							yDelta.set(eventY - layoutParams.topMargin);
						}
					}
					break;
					case MotionEvent.ACTION_UP:
					{
						if(mediaController != null) mediaController.show();
					}
					break;
					case MotionEvent.ACTION_POINTER_DOWN:
						break;
					case MotionEvent.ACTION_POINTER_UP:
						break;
					case MotionEvent.ACTION_MOVE:
					{
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
						if(layoutParams != null) {
							layoutParams.leftMargin = eventX - xDelta.get();
							layoutParams.topMargin = eventY - yDelta.get();
							v.setLayoutParams(layoutParams);
						}
					}
					break;
				}
			} catch(Exception ignore) {}
			return true;
		});
	}


	/**
	 * State for one floating board. media_player holds either an FFmpegMediaPlayer or a platform
	 * MediaPlayer, and mediaControl_time holds a start time in milliseconds until completion turns
	 * it into the elapsed time and sets mediaControl_end.
	 */
	static class clsRtspPlayer {
		public View ll_board 					= null;
		public Object media_player 				= null;
		public long mediaControl_time 			= 0L;
		public boolean mediaControl_end 		= false;
	}
}
