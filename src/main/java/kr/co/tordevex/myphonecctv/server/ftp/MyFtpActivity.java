/*
 * Runs a two-pane file manager that starts or stops a foreground FTP server service and connects
 * or disconnects an FTP client, with a local pane and a remote pane. onCreate loads the server
 * config, shows the connection URL and wires every button to MyFtpControl, LocalExplorer or
 * RemoteExplorer. Server state arrives through onReceiveResult and client state through
 * rxHandleMessage, and both flip the start/stop button labels. Picker, QR-scan and permission
 * results are forwarded to the local explorer or the connect dialog. closeFtp tears everything
 * down and nulls the helpers, after which the null-guarded handlers do nothing.
 */
package kr.co.tordevex.myphonecctv.server.ftp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.tordevex.myphonecctv.BackPressCloseHandler;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.ServerUtils;
import kr.co.tordevex.myphonecctv.server.SeverMuxingResultReceiver;
import kr.co.tordevex.myphonecctv.server.ftp.local.AppInfoListAdapter;
import kr.co.tordevex.myphonecctv.server.ftp.local.FtpConnectSettings;
import kr.co.tordevex.myphonecctv.server.ftp.local.LocalExplorer;
import kr.co.tordevex.myphonecctv.server.ftp.remote.RemoteExplorer;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Serves as the result sink for the server service, through the SeverMuxingResultReceiver.Receiver
 * callback onReceiveResult, and overrides rxHandleMessage for client connection events.
 */
public class MyFtpActivity extends ParentActivity implements SeverMuxingResultReceiver.Receiver {

    /**
     * Created in onCreate and used only by onKeyDown; the back key never reaches the default
     * handler while this is non-null.
     */
    private BackPressCloseHandler m_backPressCloseHandler = null;
    /**
     * Root layout whose keep-screen-on flag is set in onCreate and flipped by the keep-screen
     * toggle.
     */
    private ConstraintLayout rl_server_main = null;
    /**
     * Shows MyFtpUtils.getFtpServerConfig().local_ftp; rewritten by setLocalFtpUrl at startup and
     * on each Wi-Fi connectivity broadcast, and passed to MyFtpSettings.
     */
    private TextView m_tv_ftp_url = null;

    private Button m_btn_server = null; // 서버 버튼
    private Button m_btn_ftp = null; // ftp 버튼

    /**
     * Set true only when the service reports result code 100. Set false on codes 101 and -100, and
     * right after the server button stops the service.
     */
    private boolean m_is_server = false; // 서버 시작 여부
    /**
     * Set true only on message 200 and false on 201, -200 and when the client button disconnects;
     * closeFtp reads it to decide whether to close the control.
     */
    private boolean m_is_ftp = false;//Ftp 접속 상태

    /**
     * Passed to the service in the start intent under "RECEIVER" so the service can report back to
     * onReceiveResult.
     */
    private SeverMuxingResultReceiver resultReceiver = null;

    /**
     * The three helpers are built with the activity and shared by all button handlers; closeFtp
     * nulls them, so every use below is null-guarded.
     */
    private MyFtpControl mMyFtpControl = new MyFtpControl();
    private LocalExplorer mLocalExplorer = new LocalExplorer();
    private RemoteExplorer mRemoteExplorer = new RemoteExplorer();
    /**
     * Selection bar for multi-delete and upload; it is hidden in onCreate and by
     * requestSelectReset, and it is shown only through the public setVisibilityLocalDelete
     * methods.
     */
    private LinearLayout m_ll_local_del_select = null;
    /**
     * Looked up lazily by refreshStorageSize, which may run before or after onCreate's own call.
     */
    private TextView m_tv_storage_size = null;//남은 용량 표시, 사용과 미사용 설정 가능

    /**
     * Kept as a field so the QR scan result in startActivityResultFtpConnect can reach the dialog
     * that started the scan; the client button replaces it each time it is pressed.
     */
    private FtpConnectSettings m_ftpConnectSettings = null;
//----------------------------------------------------------------------------------------------------------------------------------//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup below depends on the content view, so findViewById calls must follow
        // setContentView.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_ftp_main);

        // 백버튼 관련 클래스 생성
        m_backPressCloseHandler = new BackPressCloseHandler(this, R.string.backbutton_close);

        //서비스 결과 수신
        resultReceiver = new SeverMuxingResultReceiver(new Handler());
        // Registers this activity as the callback before the receiver is handed to the service in
        // the server button handler.
        resultReceiver.setReceiver(this);

        //환경설정 읽기
        MyFtpUtils.readServerConfig(getApplicationContext());
        //FTP 접속 url 얻기
        MyFtpUtils.getNetworkURL(getApplicationContext());
        //네트웨크 상태
        ServerUtils.setBroadcastReceiver(getApplicationContext(), mBroadcastReceiver, true);

        //FTP 서버 접속 경로
        m_tv_ftp_url = findViewById(R.id.tv_ftp_url);
        // Works only after m_tv_ftp_url is looked up on the line above; otherwise the null check
        // skips it and the label stays empty.
        setLocalFtpUrl();

        rl_server_main = findViewById(R.id.rl_server_main);
        if (rl_server_main != null) {
            // Matches the toggle below, which starts checked, so the toggle state and the window
            // flag agree at startup.
            rl_server_main.setKeepScreenOn(true);//화면 꺼지기 방지
        }

        // The root path comes from the optional "ftp_root_path" extra and is null when the extra
        // or the intent is absent; init also gets the two path TextViews to update.
        if (mMyFtpControl != null) {
            String ftp_root_path = null;
            Intent intent = getIntent();
            if (intent != null) {
                ftp_root_path = intent.getStringExtra("ftp_root_path");
            }
            mMyFtpControl.init(findViewById(R.id.tv_local_path), findViewById(R.id.tv_remote_path), ftp_root_path);
        }
        // Each explorer is given the other's result receiver, which lets a local action notify the
        // remote pane and the reverse, so both must be initialised together.
        if (mLocalExplorer != null && mRemoteExplorer != null) {//로컬탐색기
            mLocalExplorer.init(findViewById(R.id.local_folder), mMyFtpControl, mRemoteExplorer.getResultReceiver());//로컬탐색기, 원격탐색기에 메시지 등록
            mRemoteExplorer.init(findViewById(R.id.remote_folder), mMyFtpControl, mLocalExplorer.getResultReceiver());//원격탐색기, 로컬탐색기에 메시지 등록
        }
        //확인(종료)
        ImageButton btn = findViewById(R.id.btn_ftp_finish);
        if (btn != null) {
            // Click listeners already run on the main thread, so runOnUiThread executes at once.
            // closeFtp runs before finish, and onDestroy calls it again, which then finds the
            // helpers already null and only repeats stopServer.
            btn.setOnClickListener(view -> runOnUiThread(() -> {
                closeFtp();
                finish();
            }));
        }
        //화면 잠금 on/off
        ToggleButton toggleButton = findViewById(R.id.btn_keepscreen);
        if (toggleButton != null) {
            // Starts checked to mirror setKeepScreenOn(true) above; each click applies the new
            // checked state to the root layout and shows a snackbar.
            toggleButton.setChecked(true);
            toggleButton.setOnClickListener(view -> {
                if (rl_server_main != null) {
                    String str_msg = "";
                    if (toggleButton.isChecked()) {
                        rl_server_main.setKeepScreenOn(true);//화면 꺼지기 방지
                        str_msg = getString(R.string.str_keepscreen_on);
                    } else {
                        rl_server_main.setKeepScreenOn(false);//화면 꺼지기 방지
                        str_msg = getString(R.string.str_keepscreen_off);
                    }
                    Utils.ShowSnackbar(str_msg, Toast.LENGTH_LONG);
                }
            });
        }
        //바코드 보기
        Button barcode_btn = findViewById(R.id.btn_qrcode);
        if (barcode_btn != null) {
            // The QR dialog receives the current local_ftp string each time, so it reflects any
            // address refreshed by the Wi-Fi receiver.
            barcode_btn.setOnClickListener(view -> runOnUiThread(() -> MyFtpUtils.showBarcodeAlertDialog(MyFtpActivity.this, MyFtpUtils.getFtpServerConfig().local_ftp)));
        }
        //파일 탐색기 실행
        Button file_browser_btn = findViewById(R.id.btn_file_browser);
        if (file_browser_btn != null) {
            file_browser_btn.setOnClickListener(view -> runOnUiThread(() -> {
                try {
                    // Stays false unless the manufacturer-specific file manager was actually
                    // launched; then the generic downloads viewer is opened instead.
                    boolean samsung_myfiles_intent = false;
                    String manufacturer = android.os.Build.MANUFACTURER; //제조사
                    // Build.MANUFACTURER is compared case-insensitively; for this manufacturer the
                    // app's own file manager is opened at the public Downloads directory through
                    // its launch intent.
                    if (manufacturer != null && manufacturer.equalsIgnoreCase("samsung")) {//삼성폰일 경우 다운로드 폴더 열기
                        PackageManager manager = getPackageManager();
                        Intent i = manager.getLaunchIntentForPackage("com.sec.android.app.myfiles");
                        // getLaunchIntentForPackage returns null when that package is not
                        // installed, which leaves the flag false and falls through to the
                        // downloads viewer.
                        if (i != null) {
                            i.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
                            i.putExtra("samsung.myfiles.intent.extra.START_PATH", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
                            startActivity(i);
                            samsung_myfiles_intent = true;
                        }
                    }
                    if (!samsung_myfiles_intent) {
                        Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    // Any launch failure, such as no activity handling the downloads intent, is
                    // shown as a snackbar instead of crashing.
                    Utils.ShowSnackbar(ex.toString(), Toast.LENGTH_SHORT);
                }
            }));
        }

        //설정
        Button server_settings_btn = findViewById(R.id.btn_settings);
        if (server_settings_btn != null) {
            server_settings_btn.setOnClickListener(view -> runOnUiThread(() -> {
                // m_is_server is read at click time, so the settings dialog sees whether the
                // server was running when it opened.
                new MyFtpSettings(this, m_tv_ftp_url, m_is_server).show();
            }));
        }

        //로컬 폴더 home 버튼
        ImageButton local_home_btn = findViewById(R.id.button_local_home);
        if (local_home_btn != null) {
            local_home_btn.setOnClickListener(view -> runOnUiThread(() -> {
                // Clearing the selection first keeps the selection bar from pointing at entries of
                // the directory that is about to be replaced.
                requestSelectReset();
                if (mMyFtpControl != null) {
                    mMyFtpControl.removeLocalPath();
                    if (mLocalExplorer != null) {
                        mLocalExplorer.requestListFiles();
                    }
                }
                // The info dialog shows the local home path after the reset. It keeps appearing
                // until the user picks the "don't show" button, which stores "local_home_gone" as
                // true.
                if (!Utils.getBooleanPref(getApplicationContext(), "local_home_gone", false)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MyFtpActivity.this);
                    if (mMyFtpControl != null) {
                        builder.setMessage(mMyFtpControl.getLocalPath());
                    } else {
                        builder.setMessage(MyFtpUtils.getServerPath(getApplicationContext()));
                    }
                    builder.setNegativeButton(R.string.str_ftp_popup_dontshow, (dialog, which) -> {
                        Utils.setBooleanPref(getApplicationContext(), "local_home_gone", true);
                        dialog.dismiss();
                    });
                    builder.setPositiveButton(R.string.str_popup_ok, (dialog, which) -> {
                        dialog.dismiss();
                    });
                    builder.setTitle(R.string.str_ftp_local_home);
                    builder.show();
                }
            }));
        }
        //로컬 폴더 새폴더 만들기 버튼
        ImageButton local_btn_newfolder = findViewById(R.id.btn_local_newfolder);
        if (local_btn_newfolder != null) {
            local_btn_newfolder.setOnClickListener(view -> runOnUiThread(() -> {
                //로컬 파일 삭제 선택해지
                requestSelectReset();
                if (mLocalExplorer != null) {
                    mLocalExplorer.requestCreateNewFolder();
                }
            }));
        }
        //로컬 폴더 새파일 만들기 버튼
        ImageButton local_btn_newfile = findViewById(R.id.btn_local_newfile);
        if (local_btn_newfile != null) {
            local_btn_newfile.setOnClickListener(view -> runOnUiThread(() -> {
                //로컬 파일 삭제 선택해지
                requestSelectReset();
                if (mLocalExplorer != null) {
                    mLocalExplorer.requestCreateNewFile();
                }
            }));
        }
        //로컬 폴더 상위폴더 버튼
        ImageButton local_btn_upfolder = findViewById(R.id.btn_local_upfolder);
        if (local_btn_upfolder != null) {
            // Unlike the other local buttons, going up a folder does not clear the current
            // selection first.
            local_btn_upfolder.setOnClickListener(view -> runOnUiThread(() -> {
                if (mLocalExplorer != null) {
                    mLocalExplorer.requestUpFolder();
                }
            }));
        }
        //로컬 폴더 새로고침
        ImageButton local_btn_refresh = findViewById(R.id.btn_local_refresh);
        if (local_btn_refresh != null) {
            local_btn_refresh.setOnClickListener(view -> runOnUiThread(() -> {
                requestSelectReset();
                if (mLocalExplorer != null) {
                    mLocalExplorer.requestListFiles();
                }
            }));
        }
        //로컬 폴더 정렬
        ImageButton local_btn_sort = findViewById(R.id.btn_local_sort);
        if (local_btn_sort != null) {
            local_btn_sort.setOnClickListener(view -> runOnUiThread(() -> {
                requestSelectReset();
                if (mLocalExplorer != null) {
                    // requestSort returns the new order: true sets the up-arrow icon and false the
                    // down-arrow icon, so the icon always follows the explorer's state.
                    if (mLocalExplorer.requestSort()) {
                        local_btn_sort.setImageResource(R.drawable.vector_ftp_sort_up);
                    } else {
                        local_btn_sort.setImageResource(R.drawable.vector_ftp_sort_dn);
                    }
                }
            }));
        }
        //로컬 선택 복사, 업로드, 다운로드 관련된 각각의 기능 구별
        ImageButton local_btn_select = findViewById(R.id.btn_local_select);
        if (local_btn_select != null) {
            local_btn_select.setOnClickListener(view -> runOnUiThread(() -> {
                // Any pending multi-selection is cleared before the copy/upload chooser opens.
                requestSelectReset();

                // 체크박스의 상태를 저장하기 위한 변수
                final AtomicReference<Boolean> atomic_use_folder = new AtomicReference<>(Utils.getBooleanPref(getApplicationContext(), "ftp_use_folder", false));
                try {
                    // 커스텀 레이아웃을 생성
                    View customView = getLayoutInflater().inflate(R.layout.ftp_upload_dialog, null, false);
                    // 체크박스 설정
                    CheckBox cb_use_folder = customView.findViewById(R.id.cb_use_folder);
                    cb_use_folder.setChecked(atomic_use_folder.get()); // 기본값 설정

                    // 체크박스의 상태 변화를 리스너로 감지
                    cb_use_folder.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // The state is written both to the holder, read by the dialog buttons, and
                        // to the preference, so the next dialog opens with the same choice.
                        atomic_use_folder.set(isChecked);
                        Utils.setBooleanPref(getApplicationContext(), "ftp_use_folder", isChecked);
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.str_ftp_select_upload_message);
                    //취소 버튼
                    builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
                    //업로드할 폴더 또는 파일 선택
                    builder.setPositiveButton(R.string.str_popup_select, (dialog, which) -> {
                        dialog.dismiss();
                        // Both buttons branch on the latest checkbox value, so toggling the box
                        // and then pressing a button uses the toggled mode.
                        if (atomic_use_folder.get()) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            // Folder and file results go to different launchers because a tree
                            // pick returns a single URI while a file pick may return ClipData.
                            startActivityResultLocalFolderUpload.launch(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intent.setType("*/*");
                            startActivityResultLocalFileUpload.launch(intent);
                        }
                    });
                    //로컬로 복사할 폴더 또는 파일 선택
                    builder.setNeutralButton(R.string.str_btn_ftp_getfile, (dialog, which) -> {
                        dialog.dismiss();
                        if (atomic_use_folder.get()) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            startActivityResultLocalFolderCopy.launch(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intent.setType("*/*");
                            startActivityResultLocalFileCopy.launch(intent);
                        }
                    });
                    builder.setTitle(R.string.str_btn_ftp_upload);
                    builder.setView(customView);
                    builder.show();
                } catch (Exception ex) {
                }
            }));
        }
        //원격 폴더 백업할 apk 설치 목록
        ImageButton remote_btn_apk = findViewById(R.id.button_remote_apk);
        if (remote_btn_apk != null) {
            // The button is hidden, so its listener can fire only if the view is made visible
            // elsewhere.
            remote_btn_apk.setVisibility(View.GONE);
            remote_btn_apk.setOnClickListener(view -> runOnUiThread(this::AlertApkList));
        }
        //원격 폴더 home 버튼
        ImageButton remote_btn_home = findViewById(R.id.button_remote_home);
        if (remote_btn_home != null) {
            remote_btn_home.setOnClickListener(view -> runOnUiThread(() -> {
                requestSelectReset();
                if (mMyFtpControl != null) {
                    // The remote path is reset even when no client is connected; a listing is
                    // requested only when isFTPClient() reports a live client.
                    mMyFtpControl.removeRemotePath();
                    if (mMyFtpControl.isFTPClient()) {
                        if (mRemoteExplorer != null) {
                            mRemoteExplorer.requestListFiles();
                        }
                    }
                }

                // Same "don't show again" pattern as the local home button, keyed on
                // "remote_home_gone"; the message is always the fixed root "/".
                if (!Utils.getBooleanPref(getApplicationContext(), "remote_home_gone", false)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MyFtpActivity.this);
                    builder.setMessage("/");
                    builder.setNegativeButton(R.string.str_ftp_popup_dontshow, (dialog, which) -> {
                        Utils.setBooleanPref(getApplicationContext(), "remote_home_gone", true);
                        dialog.dismiss();
                    });
                    builder.setPositiveButton(R.string.str_popup_ok, (dialog, which) -> {
                        dialog.dismiss();
                    });
                    builder.setTitle(R.string.str_ftp_remote_home);
                    builder.show();
                }
            }));
        }
        //원격 폴더 새 폴더
        ImageButton remote_btn_newfolder = findViewById(R.id.btn_remote_newfolder);
        if (remote_btn_newfolder != null) {
            remote_btn_newfolder.setOnClickListener(view -> runOnUiThread(() -> {
                requestSelectReset();
                if (mRemoteExplorer != null) {
                    mRemoteExplorer.requestCreateNewFolder();
                }
            }));
        }
        //원격 폴더 새 파일
        ImageButton remote_btn_newfile = findViewById(R.id.btn_remote_newfile);
        if (remote_btn_newfile != null) {
            remote_btn_newfile.setOnClickListener(view -> runOnUiThread(() -> {
                requestSelectReset();
                if (mRemoteExplorer != null) {
                    mRemoteExplorer.requestCreateNewFile();
                }
            }));
        }
        //원격 폴더 상위폴더 버튼
        ImageButton remote_btn_upfolder = findViewById(R.id.btn_remote_upfolder);
        if (remote_btn_upfolder != null) {
            remote_btn_upfolder.setOnClickListener(view -> runOnUiThread(() -> {
                // As on the local side, going up a remote folder keeps the current selection.
                if (mRemoteExplorer != null) {
                    mRemoteExplorer.requestUpFolder();
                }
            }));
        }
        //원격 폴더 새로고침
        ImageButton remote_btn_refresh = findViewById(R.id.btn_remote_refresh);
        if (remote_btn_refresh != null) {
            remote_btn_refresh.setOnClickListener(view -> runOnUiThread(() -> {
                requestSelectReset();
                if (mRemoteExplorer != null) {
                    mRemoteExplorer.requestListFiles();
                }
            }));
        }
        //원격 폴더 정렬 버튼
        ImageButton remote_btn_sort = findViewById(R.id.btn_remote_sort);
        if (remote_btn_sort != null) {
            remote_btn_sort.setOnClickListener(view -> runOnUiThread(() -> {
                requestSelectReset();
                if (mRemoteExplorer != null) {
                    // The icon tracks requestSort's return value; setTextButtonClient resets it to
                    // the down arrow on each connect or disconnect.
                    if (mRemoteExplorer.requestSort()) {
                        remote_btn_sort.setImageResource(R.drawable.vector_ftp_sort_up);
                    } else {
                        remote_btn_sort.setImageResource(R.drawable.vector_ftp_sort_dn);
                    }
                }
            }));
        }

        //서비스 시작 - 서버
        m_btn_server = findViewById(R.id.btn_server);
        if (m_btn_server != null) {
            m_btn_server.setOnClickListener(view -> {
                // Stopping clears m_is_server at once, while starting leaves it false until the
                // service reports code 100, so a second click before that sends another start
                // request.
                if (m_is_server) {
                    stopServer();//서버 종료
                    m_is_server = false;
                } else {
                    // The start intent carries this activity's result receiver plus the request
                    // name, control word and code read by MyFtpServerService.
                    Intent i = new Intent(getApplicationContext(), MyFtpServerService.class);
                    i.putExtra("RECEIVER", resultReceiver);
                    i.putExtra("REQ_NAME", "FTP SERVER");
                    i.putExtra("REQ_CONTROL", "SERVER_START");
                    i.putExtra("REQ_CODE", 1);
                    // Started as a foreground service through ContextCompat, which picks
                    // startForegroundService or startService depending on the platform level.
                    startServerMuxingService(i);
                }
            });
        }
        //서비스 시작 - 클라이언트
        m_btn_ftp = findViewById(R.id.btn_ftp);
        if (m_btn_ftp != null) {
            m_btn_ftp.setOnClickListener(view -> {
                // When connected, the click disconnects and clears the flag at once; otherwise it
                // opens a fresh connect dialog.
                if (m_is_ftp) {//ftp로 원격 폴더 접속중
                    stopFtp();
                    m_is_ftp = false;
                } else {
                    // Any previous dialog is dismissed and dropped first, so at most one connect
                    // dialog is open and the field always points at the newest one.
                    if (m_ftpConnectSettings != null) {
                        if (m_ftpConnectSettings.isShowing()) {
                            m_ftpConnectSettings.dismiss();
                        }
                        m_ftpConnectSettings = null;
                    }
                    m_ftpConnectSettings = new FtpConnectSettings(this, mMyFtpControl);
                    m_ftpConnectSettings.show();
                }
            });
        }

        //선택삭제
        m_ll_local_del_select = findViewById(R.id.ll_local_del_select);
        // The selection bar starts hidden and reappears only when setVisibilityLocalDelete is
        // called with true or toggled.
        setVisibilityLocalDelete(false);
        //선택 삭제와 관련된 창
        Button btn_del_select_cancel = findViewById(R.id.btn_del_select_cancel);
        if (btn_del_select_cancel != null) {
            // Cancel hides the bar and clears the local selection in one step.
            btn_del_select_cancel.setOnClickListener(view -> runOnUiThread(() -> requestSelectReset()));
        }
        Button btn_del_select_all = findViewById(R.id.btn_del_select_all);
        if (btn_del_select_all != null) {
            btn_del_select_all.setOnClickListener(view -> runOnUiThread(() -> {
                if (mLocalExplorer != null) {
                    mLocalExplorer.requestSelectCheckAll();
                }
            }));
        }
        Button btn_del_select_del = findViewById(R.id.btn_del_select_del);
        if (btn_del_select_del != null) {
            btn_del_select_del.setOnClickListener(view -> runOnUiThread(() -> {
                if (mLocalExplorer != null) {
                    // With more than one entry from listFileSize, deletion needs a selection and a
                    // confirmation. Otherwise the delete request goes straight to the explorer
                    // without either check.
                    if (mLocalExplorer.listFileSize() > 1) {
                        if (mLocalExplorer.isSelectFiles()) {
                            alertSelectDelete();
                        } else {
                            Utils.ShowSnackbar(R.string.str_ftp_delete_not_select, Toast.LENGTH_SHORT);
                        }
                    } else {
                        mLocalExplorer.requestSelectDelete();
                    }
                }
            }));
        }
        Button btn_del_select_up = findViewById(R.id.btn_del_select_up);
        if (btn_del_select_up != null) {
            btn_del_select_up.setOnClickListener(view -> runOnUiThread(() -> {
                if (mLocalExplorer != null) {
                    // Same rule as delete: more than one entry from listFileSize needs a selection
                    // and a confirmation dialog, otherwise the upload is requested directly.
                    if (mLocalExplorer.listFileSize() > 1) {
                        if (mLocalExplorer.isSelectFiles()) {
                            alertSelectUpload();
                        } else {
                            Utils.ShowSnackbar(R.string.str_ftp_upload_not_select, Toast.LENGTH_SHORT);
                        }
                    } else {
                        mLocalExplorer.requestSelectUpload();
                    }
                }
            }));
        }
        //남은 용량 표시, 환경설정에서 상태 설정
        refreshStorageSize();
    }
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    //선택 삭제
    private void alertSelectDelete() {
        // Cancel only dismisses; the positive button dismisses and then asks the local explorer to
        // delete its current selection, if the explorer still exists.
        final AlertDialog.Builder builder = new AlertDialog.Builder(MyFtpActivity.this);
        builder.setTitle(R.string.str_ftp_delete_select_title);
        builder.setMessage(getString(R.string.str_title_ftp_delete_contents));
        builder.setNegativeButton(R.string.str_popup_cancel2, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(R.string.str_btn_ftp_delete, (dialog, which) -> {
            dialog.dismiss();
            if (mLocalExplorer != null) {
                mLocalExplorer.requestSelectDelete();
            }
        });
        builder.show();
    }
//----------------------------------------------------------------------------------------------------------------------------------//


//----------------------------------------------------------------------------------------------------------------------------------//
    //선택 업로드
    private void alertSelectUpload() {
        // Same two-button shape as alertSelectDelete, but the positive button triggers the
        // selected-files upload.
        final AlertDialog.Builder builder = new AlertDialog.Builder(MyFtpActivity.this);
        builder.setTitle(R.string.str_ftp_upload_select_title);
        builder.setMessage(getString(R.string.str_title_ftp_upload_contents));
        builder.setNegativeButton(R.string.str_popup_cancel2, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(R.string.str_btn_ftp_upload, (dialog, which) -> {
            dialog.dismiss();
            if (mLocalExplorer != null) {
                mLocalExplorer.requestSelectUpload();
            }
        });
        builder.show();
    }
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    private void AlertApkList() {
        // Any failure while querying packages or building the dialog is shown as a snackbar
        // instead of crashing.
        try {
            //런처 앱 리스트 가져오기
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = getPackageManager();
            // Queries activities that match MAIN plus LAUNCHER, the set shown in a home-screen app
            // drawer, and takes each one's owning ApplicationInfo.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

            // 위에서 얻어온 정보를 packageInfolist에 담아줌.
            List<ApplicationInfo> packageInfolist = new ArrayList<>();
            for (ResolveInfo info : resInfo) {
                ActivityInfo activityInfo = info.activityInfo;
                ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                packageInfolist.add(applicationInfo);
            }
            resInfo.clear();
            // packageInfolist를 앱 이름에 따라 정렬
            packageInfolist.sort((info1, info2) -> {
                String appName1 = info1.loadLabel(pm).toString();
                String appName2 = info2.loadLabel(pm).toString();
                return String.CASE_INSENSITIVE_ORDER.compare(appName1, appName2);
            });
            final AlertDialog.Builder builder = new AlertDialog.Builder(MyFtpActivity.this);
            LayoutInflater mInflater = getLayoutInflater();
            View view = null;
            if (mInflater != null) {
                view = mInflater.inflate(R.layout.applist_ftp_dialog, null);
            }
            if (view != null) {
                RecyclerView listView = view.findViewById(R.id.listview);
                if (listView != null) {
                    listView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));//세로로 설정, 아무것도 설정하지 않으면 세로방향
                    // Each row gets the local explorer's result receiver, or null after closeFtp,
                    // so an item click can message the local pane.
                    listView.setAdapter(new AppInfoListAdapter(packageInfolist, (mLocalExplorer != null) ? mLocalExplorer.getResultReceiver() : null));
                }
                builder.setView(view);
                builder.setPositiveButton(R.string.str_popup_cancel, (dialog, which) -> {
                    packageInfolist.clear();
                    dialog.dismiss();
                });
            }
            // Not cancelable by back or outside touch, so the button, which also clears the list,
            // is the way out when the custom view inflated.
            builder.setCancelable(false);
            builder.setTitle(R.string.str_ftp_backup_title);
            builder.show();
        } catch (Exception ex) {
            Utils.ShowSnackbar(ex.toString(), Toast.LENGTH_SHORT);
        }
    }
//----------------------------------------------------------------------------------------------------------------------------------//
private void stopFtp() {
        if (mMyFtpControl != null) {
            // Only closes the client connection; the caller clears m_is_ftp itself and does not
            // wait for a 201 message.
            mMyFtpControl.close();
        }
    }
//----------------------------------------------------------------------------------------------------------------------------------//
    //로컬에 ftp 접속 주소 설정
    public void setLocalFtpUrl() {
        // Public so other code can refresh the label; it reads local_ftp from the shared config
        // each time and does nothing before the view is found.
        if (m_tv_ftp_url != null) {
            m_tv_ftp_url.setText(MyFtpUtils.getFtpServerConfig().local_ftp);
        }
    }
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    //로컬 파일 삭제, 보이기 기능
    public void setVisibilityLocalDelete() {
        // Flips the bar between VISIBLE and GONE; a bar that is INVISIBLE counts as not visible
        // and becomes VISIBLE.
        if (m_ll_local_del_select != null) {
            if (m_ll_local_del_select.getVisibility() == View.VISIBLE) {
                m_ll_local_del_select.setVisibility(View.GONE);
            } else {
                m_ll_local_del_select.setVisibility(View.VISIBLE);
            }
        }
    }
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    public void setVisibilityLocalDelete(boolean visible) {
        if (m_ll_local_del_select != null) {
            // Explicit form used by onCreate and requestSelectReset; true shows the bar, false
            // removes it from the layout.
            m_ll_local_del_select.setVisibility((visible) ? View.VISIBLE : View.GONE);
        }
    }
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    //선택 삭제 해제
    public void requestSelectReset() {
        // Hides the bar first, then clears the explorer's selection, so both agree that nothing is
        // selected.
        setVisibilityLocalDelete(false);
        if (mLocalExplorer != null) {
            mLocalExplorer.requestSelectEmpty();
        }
    }
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    //서비스 시작
    private void startServerMuxingService(Intent intent) {
        // The intent names MyFtpServerService and carries the extras set in the server button
        // handler.
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }
//----------------------------------------------------------------------------------------------------------------------------------//


//----------------------------------------------------------------------------------------------------------------------------------//
    //서비스 중지
    private void stopServer() {
        // stopService on a service that is not running simply returns false, which is why closeFtp
        // and the result handler can call this freely.
        Intent service = new Intent(getApplicationContext(), MyFtpServerService.class);
        stopService(service);
    }
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    public void stopServer_settings() {
        // Refreshes the free-space label first, since the storage setting may have changed, then
        // stops a running server with a bilingual snackbar; m_is_server is not changed here.
        refreshStorageSize();
        if (m_is_server) {//서버 실행중
            stopServer();
            if (Utils.getLanguageKo()) {
                Utils.ShowSnackbar("설정이 변경되어 서버실행을 종료합니다.", Toast.LENGTH_SHORT);
            } else {
                Utils.ShowSnackbar("The setting has been changed and the server execution ends.", Toast.LENGTH_SHORT);
            }
        }
    }
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Only forwards to the parent; the layout is kept as is when the configuration changes.
        super.onConfigurationChanged(newConfig);
    }//화면 회전시 설정
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and handed to BackPressCloseHandler; every other key goes to
        // the default handling.
        switch (keyCode) {
           case KeyEvent.KEYCODE_BACK://백버튼
                if (m_backPressCloseHandler != null) {
                    m_backPressCloseHandler.onBackPressed();
                }
               return true;
        }
        return super.onKeyDown(keyCode, event);
    }//백버튼 이벤트 처리
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onDestroy() {
        // Unregisters the connectivity receiver before teardown so no broadcast reaches helpers
        // that closeFtp is about to null.
        ServerUtils.setBroadcastReceiver(getApplicationContext(), mBroadcastReceiver, false);
        closeFtp();
        super.onDestroy();
    }
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    //서버 중지 및 탐색기, 컨트롤 변수 초기화
    synchronized private void closeFtp() {
        // Shares the this-monitor with onReceiveResult, so a service result cannot interleave with
        // teardown; the service is stopped before the explorers close.
        stopServer();
        // An exception in any step skips the remaining steps inside this block and is ignored, so
        // the method always returns normally.
        try {
            if (mLocalExplorer != null) {
                mLocalExplorer.requestClose();
                mLocalExplorer = null;
            }
            if (mRemoteExplorer != null) {
                mRemoteExplorer.requestClose();
                mRemoteExplorer = null;
            }
            if (mMyFtpControl != null) {
                // The control is closed only while a client session is flagged as connected; it is
                // nulled either way.
                if (m_is_ftp) {
                    mMyFtpControl.close();
                }
                mMyFtpControl = null;
            }
        } catch (Exception e) {
        }
    }
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    //버튼 상태 변환
    private void setTextButtonServer(int resId) {
        // Posting through runOnUiThread lets result handlers call this from any thread and still
        // touch the button safely.
        runOnUiThread(() -> {
            if (m_btn_server != null) {
                m_btn_server.setText(getString(resId));
            }
        });
    }
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    //버튼 상태 변환
    private void setTextButtonClient(int resId) {
        // Besides relabelling the client button, it resets the remote sort icon to the down arrow,
        // since a new or closed session starts with a fresh listing.
        runOnUiThread(() -> {
            if (m_btn_ftp != null) {
                m_btn_ftp.setText(getString(resId));
            }
            //원격 정렬 아이콘 초기화
            ImageButton remote_btn_sort = findViewById(R.id.btn_remote_sort);
            if (remote_btn_sort != null) {
                remote_btn_sort.setImageResource(R.drawable.vector_ftp_sort_dn);
            }
        });
    }

//----------------------------------------------------------------------------------------------------------------------------------//

    //----------------------------------------------------------------------------------------------------------------------------------//
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Synchronized on this, the same monitor as closeFtp, so state changes here never overlap
        // with teardown.
        synchronized (this) {
            switch (resultCode) {
                case 101://서버 종료
                    // Codes 101 and -100 both stop the service and restore the start label; they
                    // differ only in the message and its duration.
                    stopServer();
                    m_is_server = false;
                    setTextButtonServer(R.string.str_btn_server_start);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_server_end), Toast.LENGTH_SHORT);
                    break;
                case 100://서버 준비
                    // Only this code marks the server as running, which is why the server button's
                    // start branch does not set the flag itself.
                    m_is_server = true;
                    setTextButtonServer(R.string.str_btn_server_stop);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_server_ready), Toast.LENGTH_SHORT);
                    break;
                case -100://서버 에러
                    stopServer();
                    m_is_server = false;
                    setTextButtonServer(R.string.str_btn_server_start);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_server_error), Toast.LENGTH_LONG);
                    break;
            }
        }
    }
//----------------------------------------------------------------------------------------------------------------------------------//

    //----------------------------------------------------------------------------------------------------------------------------------//
    @Override
    public void rxHandleMessage(Message msg) {
        switch (msg.what) {
            case 200://클라이언트 Ready
                // On ready, the remote pane lists its directory at once, before the flag and label
                // change.
                if (mRemoteExplorer != null) {
                    mRemoteExplorer.requestListFiles();
                }
                m_is_ftp = true;
                setTextButtonClient(R.string.str_btn_ftp_stop);
                Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_client_ready), Toast.LENGTH_SHORT);
                break;
            case 201://클라이언트 종료
                // On a normal end the remote explorer is closed; arg1 equal to 1 selects the error
                // wording of the end message.
                if (mRemoteExplorer != null) {
                    mRemoteExplorer.requestClose();
                }
                m_is_ftp = false;
                setTextButtonClient(R.string.str_btn_ftp_start);
                if (msg.arg1 == 1) {
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_client_end_error), Toast.LENGTH_SHORT);
                } else {
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_client_end), Toast.LENGTH_SHORT);
                }
                break;
            case -200://클라이언트 에러
                // Error resets the state and label, but a snackbar appears only when arg1 is -2;
                // other values change state silently.
                m_is_ftp = false;
                setTextButtonClient(R.string.str_btn_ftp_start);
                if (msg.arg1 == -2) {
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_client_error), Toast.LENGTH_SHORT);
                }
                break;
        }
    }
//----------------------------------------------------------------------------------------------------------------------------------//


    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connectivity broadcasts for the Wi-Fi network type are handled; a missing type
            // extra defaults to -1 and is ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1) == ConnectivityManager.TYPE_WIFI) {// Wifi 네트워크일 때 동작
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // Recomputes the address from the broadcast's NetworkInfo and then rewrites
                    // the URL label, so the label follows the new IP.
                    MyFtpUtils.getNetworkInfo(context, networkInfo);//아이피 구하기
                    setLocalFtpUrl();//새로운 ip로 변경
                    Utils.ShowSnackbar(getString(R.string.str_check_wifi_state), Toast.LENGTH_SHORT);
                }

            }
        }
    };


//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    //로컬 폴더로 부터 복사 폴더 결과값 설정
    public final ActivityResultLauncher<Intent> startActivityResultLocalFolderCopy = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Field-initialized launchers are registered before the activity starts, as
                // registerForActivityResult requires; cancelled picks and parse errors are
                // ignored.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent intent = result.getData();
                        if (intent != null) {
                            // The document-tree picker returns one tree URI as the data string; an
                            // empty or null value is dropped.
                            String folder_uri = intent.getDataString();
                            if (!TextUtils.isEmpty(folder_uri)) {
                                if (mLocalExplorer != null) {
                                    mLocalExplorer.requestLocalCopySelectFolder(folder_uri);
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            });
//----------------------------------------------------------------------------------------------------------------------------------//

    //----------------------------------------------------------------------------------------------------------------------------------//



    public final ActivityResultLauncher<Intent> startActivityResultLocalFileCopy = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Cancelled picks return nothing to the explorer; any exception while reading the
                // result is ignored.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent intent = result.getData();
                        if (intent != null) {
                            // Multi-select pickers put their picks in ClipData; when it is absent,
                            // the single pick comes through the intent data instead.
                            ClipData clip = intent.getClipData();
                            if (clip != null) {//한개 이상
                                ArrayList<Uri> uris = new ArrayList<>();
                                int count = clip.getItemCount();
                                for (int i = 0; i < count; i++) {
                                    Uri uri = clip.getItemAt(i).getUri();
                                    // Items without a URI are skipped, and if none remain the
                                    // explorer is not called at all.
                                    if (uri != null) {
                                        uris.add(uri);
                                    }
                                }
                                if (uris.size() > 0) {
                                    if (mLocalExplorer != null) {
                                        mLocalExplorer.requestLocalCopySelectFileMulti(uris);
                                    }
                                }
                            } else {//한개
                                String file_path = intent.getDataString();
                                if (!TextUtils.isEmpty(file_path)) {
                                    if (mLocalExplorer != null) {
                                        // The single-file path passes both the URI string and a
                                        // display name looked up from the same URI.
                                        mLocalExplorer.requestLocalCopySelectFile(file_path, MyFtpUtils.getDisplayNameFromUri(getApplicationContext(), intent.getData()));
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            });
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    //로컬 폴더로 업로드 폴더로 설정된 값 얻기
    public final ActivityResultLauncher<Intent> startActivityResultLocalFolderUpload = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Mirrors the folder-copy launcher but hands the tree URI to the upload request
                // instead.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent intent = result.getData();
                        if (intent != null) {
                            String folder_uri = intent.getDataString();
                            if (!TextUtils.isEmpty(folder_uri)) {
                                if (mLocalExplorer != null) {
                                    mLocalExplorer.requestUploadSelectFolder(folder_uri);
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            });
//----------------------------------------------------------------------------------------------------------------------------------//



    //----------------------------------------------------------------------------------------------------------------------------------//
    public final ActivityResultLauncher<Intent> startActivityResultLocalFileUpload = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent intent= result.getData();
                        if (intent != null) {
                            // Same ClipData-or-single-URI split as the copy launcher, ending in
                            // the multi or single upload request.
                            ClipData clip = intent.getClipData();
                            if (clip != null) {//한개 이상
                                ArrayList<Uri> uris = new ArrayList<>();
                                int count = clip.getItemCount();
                                for (int i = 0; i < count; i++) {
                                    Uri uri = clip.getItemAt(i).getUri();
                                    if (uri!=null) {
                                        uris.add(uri);
                                    }
                                }
                                if (uris.size()>0) {
                                    if (mLocalExplorer != null) {
                                        mLocalExplorer.requestUploadSelectFileMulti(uris);
                                    }
                                }
                            } else {//한개
                                String file_path = intent.getDataString();
                                if (!TextUtils.isEmpty(file_path)) {
                                    if (mLocalExplorer != null) {
                                        mLocalExplorer.requestUploadSelectFile(file_path, MyFtpUtils.getDisplayNameFromUri(getApplicationContext(), intent.getData()));
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            });
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    public void checkPermission_barcode() {
//-----------------------------------------------------------------------------------------------------------------------
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Rationale is shown only after an earlier denial; on a first request, or once the
            // user chose not to be asked again, it is false and the request branch runs.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                String msg = "";
                if(Utils.getLanguageKo()) {
                    msg = "권한(카메라)이 거부되었습니다.\nQRCODE를 스캔하려면 카메라에 액세스할 수 있어야 합니다.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.";
                }
                else {
                    msg = "Permission(Camera) is denied.\nThe camera must be accessible to scan qrcode.\nIf you want to use it, you need to manually grant the permission in the settings.";
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.str_popup_title);
                builder.setMessage(msg);
                builder.setNeutralButton(R.string.str_setting_popup, (dialog, which) -> {
                    try {
                        // Opens this app's details page in system settings so the camera
                        // permission can be granted by hand; a missing settings activity shows a
                        // toast.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }catch (ActivityNotFoundException e) {
                        Utils.ShowToast(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                    }
                });
                builder.setNegativeButton(R.string.str_popup_cancel, null);
                builder.show();
            } else {
                // Request code 14 is matched in onRequestPermissionsResult, which starts the scan
                // if the camera is granted.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 14);
            }
        } else {
            // Permission already granted, so the scan starts directly with the beep enabled.
            runOnUiThread(() -> startActivityResultFtpConnect.launch(new ScanOptions().setBeepEnabled(true)));//소리 재생 여부
        }
//-----------------------------------------------------------------------------------------------------------------------
    }
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    public final ActivityResultLauncher<ScanOptions> startActivityResultFtpConnect = registerForActivityResult(
            new ScanContract(),
            result -> {
                // A null content means the scan was cancelled, and a bilingual toast is shown.
                if(result.getContents() == null) {
                    if(Utils.getLanguageKo()) {
                        Utils.ShowToast("QRcode 읽어오기 취소되었습니다.", Toast.LENGTH_LONG);
                    }
                    else {
                        Utils.ShowToast("QRcode read canceled.", Toast.LENGTH_LONG);
                    }
                } else {
                    // The scanned text goes to the connect dialog that is current at the time; if
                    // none exists, the result is dropped.
                    if(m_ftpConnectSettings != null) {
                        m_ftpConnectSettings.ConnectQrcode(result.getContents());
                    }
                }
            });
//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//

//----------------------------------------------------------------------------------------------------------------------------------//
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 14) {//카메라 권한 바코드
            // An empty grantResults array, from an interrupted request, counts as a denial and
            // shows the camera-permission toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(() -> startActivityResultFtpConnect.launch(new ScanOptions().setBeepEnabled(true)));//소리 재생 여부
            } else {
                Utils.ShowToast(getString(R.string.str_permission_camera), Toast.LENGTH_LONG);
            }
        }
        else if (requestCode == 24) {//외부 스토리지 접근 권한
            // Code 24 only reports the outcome with a toast; nothing is retried here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.ShowToast(getString(R.string.str_permission_storage_ok), Toast.LENGTH_LONG);
            } else {
                Utils.ShowToast(getString(R.string.str_permission_storage), Toast.LENGTH_LONG);
            }
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------//
    //남은 용량 설정
    public void refreshStorageSize() {
        //남은 용량
        try {
            // The view is cached after the first successful lookup; before setContentView it is
            // not found and the method does nothing.
            if (m_tv_storage_size == null) {
                m_tv_storage_size = findViewById(R.id.tv_sdcard_size);
            }
            if (m_tv_storage_size != null) {
                if (MyFtpUtils.getFtpServerConfig().is_storage_capacity) {
                    m_tv_storage_size.setVisibility(View.VISIBLE);
                    String str_free;
                    // External storage is preferred when available; otherwise internal free space
                    // is shown, formatted by Utils.getFileSize into the resource template.
                    if (MyFtpUtils.isExternalMemoryAvailable()) {
                        str_free = Utils.getFileSize(MyFtpUtils.checkExternalAvailableMemory());
                    } else {
                        str_free = Utils.getFileSize(MyFtpUtils.checkInternalAvailableMemory());
                    }
                    String mount = String.format(getString(R.string.str_ftp_storage_remaining_capacity), str_free);
                    m_tv_storage_size.setText(mount);
                } else {
                    // When the capacity option is off the label is removed from the layout; any
                    // exception leaves the label as it was.
                    m_tv_storage_size.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
        }
    }
//----------------------------------------------------------------------------------------------------------------------------------//
}
