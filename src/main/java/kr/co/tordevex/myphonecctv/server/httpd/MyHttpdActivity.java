/*
 * Hosts a local web-server control screen: its buttons start and stop FFPhpcgiService and
 * FFHttpdService as foreground services, and the services report back through a
 * SeverMuxingResultReceiver into onReceiveResult, which keeps the m_is_server_php and
 * m_is_server_httpd flags and the button labels. Beside the controls, a WebView shows the served
 * home page at MyHttpdUtils.getHttpdServerConfig().local_http, and a LocalHttpdExplorer lists
 * local files. Several ActivityResultLaunchers take files picked in system pickers and send them
 * either to the page's file input or to the explorer's copy requests. onCreate calls
 * MyHttpdUtils.readServerConfig and getNetworkURL before any view reads local_http, and a Wi-Fi
 * connectivity broadcast later refreshes the shown URL. closeHttpd, run from the finish button and
 * from onDestroy, stops both services, closes the explorer and destroys the WebView.
 */
package kr.co.tordevex.myphonecctv.server.httpd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.tordevex.myphonecctv.BackPressCloseHandler;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.ServerUtils;
import kr.co.tordevex.myphonecctv.server.SeverMuxingResultReceiver;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpActivity;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpUtils;
import kr.co.tordevex.myphonecctv.server.httpd.local.LocalHttpdExplorer;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Registers itself as the receiver for service results (onReceiveResult) and as the
 * pull-to-refresh listener (onRefresh), so both paths come back into this instance.
 */
public class MyHttpdActivity extends ParentActivity implements SeverMuxingResultReceiver.Receiver, SwipeRefreshLayout.OnRefreshListener {
    private Button btn_server_php;
    private Button m_btn_server_httpd;
    private EditText m_et_homepage_url;
    private BackPressCloseHandler m_backPressCloseHandler = null;
    private RelativeLayout rl_server_main;
    private LinearLayout m_ll_local_del_select;
    public TextView m_tv_httpd_url;
    /**
     * Flipped by the size button; when true the homepage pane's layout weight is 0 and the
     * explorer pane keeps weight 1.
     */
    private boolean m_is_changesize = false;
    /**
     * Set to true only when a service reports a start code (100 or 200) and set back to false on a
     * stop tap or on an error or end code. The start/stop buttons branch on these flags, so until
     * a service reports, another tap sends another start intent.
     */
    private boolean m_is_server_php, m_is_server_httpd;
    private ProgressBar m_progressBar;
    private WebView m_wv_hompage;
    private SwipeRefreshLayout m_swipeRefreshLayout = null;
    private SeverMuxingResultReceiver resultReceiver;

    /**
     * Holds the WebView file-chooser callback that is waiting for an answer. onShowFileChooser
     * stores it, and startActivityResultFileChooser answers it and then clears it, so at most one
     * is held at a time.
     */
    private ValueCallback<Uri[]> m_uploadMessage  = null;
    /**
     * closeHttpd sets this to null, which is why every use below checks it first.
     */
    private LocalHttpdExplorer mLocalExplorer = new LocalHttpdExplorer();

    /*
     * 다운로드 요청은 외부 앱에서 연다.
     */
    private final DownloadListener myDownloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
        // Hands the download URL to any app that handles ACTION_VIEW. If no app can open it,
        // startActivity throws, and the empty catch means the download does nothing.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception ignored) {

        }
    };

    /*
     * 파일 업로드 동작을 수행한다.
     */
    private final ActivityResultLauncher<Intent> startActivityResultFileChooser = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

        // Answers the WebView file-chooser callback stored by onShowFileChooser. On any result
        // other than RESULT_OK it is answered with null, as no file chosen, since the WebView
        // offers no further chooser while one is pending.
        if (result.getResultCode() == Activity.RESULT_OK) {
            // A null callback here means onShowFileChooser never stored one, or it was already
            // answered, so the result is dropped.
            if (m_uploadMessage != null) {
                Uri[] results = null;
                try {
                    Intent data = result.getData();
                    if (data != null) {
                        // A single pick arrives as the data string. Several picks, which
                        // EXTRA_ALLOW_MULTIPLE in onShowFileChooser allows, arrive as ClipData
                        // with no data string; for example, three picked files give a
                        // three-element array.
                        if (data.getDataString() != null) {
                            results = new Uri[]{Uri.parse(data.getDataString())};
                        } else {
                            ClipData clipData = data.getClipData();
                            if(clipData != null) {
                                // The array is sized to the item count, and any item whose getUri
                                // is null stays null in it, unlike the local file copy below,
                                // which filters nulls out.
                                int itemCount = clipData.getItemCount();
                                results = new Uri[itemCount];
                                for(int index=0; index < itemCount; index++) {
                                    ClipData.Item item = clipData.getItemAt(index);
                                    results[index] = item.getUri();
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                // Whatever results holds is delivered, even if parsing threw part way: null, or a
                // partly filled array. Clearing the field afterwards stops onShowFileChooser from
                // answering the same callback a second time with null.
                m_uploadMessage.onReceiveValue(results);
                m_uploadMessage = null;
            }
        } else if (m_uploadMessage != null) {
            // A cancelled or failed pick answers the callback with null, meaning no file chosen.
            m_uploadMessage.onReceiveValue(null);
            m_uploadMessage = null;
        }
    });

    /*
     *  로컬의 디렉토리를 선택한다.
     */
    public final ActivityResultLauncher<Intent> startActivityResultLocalFolderCopy = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {

                // Result of the ACTION_OPEN_DOCUMENT_TREE picker launched from the select dialog.
                // The tree URI string goes to the explorer unchanged; results other than RESULT_OK
                // do nothing.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent data = result.getData();
                        if (data != null) {
                            String dataString = data.getDataString();
                            // Null or empty strings are skipped, and so is a result that arrives
                            // after closeHttpd has nulled the explorer.
                            if (!TextUtils.isEmpty(dataString) && mLocalExplorer != null) {
                                // 디렉토리내에 복사
                                mLocalExplorer.requestLocalCopySelectFolder(dataString);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

    /*
     *  로컬의 파일을 선택한다.
     */
    public final ActivityResultLauncher<Intent> startActivityResultLocalFileCopy = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {

                // Result of the ACTION_GET_CONTENT picker with multiple selection allowed. Several
                // picks come as ClipData; when there is no ClipData, the single pick is read from
                // the data URI in the else branch.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent data = result.getData();
                        if (data != null) {
                            ClipData clipData = data.getClipData();
                            if (clipData != null) {
                                ArrayList<Uri> uris = new ArrayList<>();
                                int itemCount = clipData.getItemCount();
                                for (int index = 0; index < itemCount; index++) {
                                    ClipData.Item item = clipData.getItemAt(index);
                                    Uri uri = item.getUri();
                                    // Null item URIs are dropped; for example, three items with
                                    // one null URI give a two-file copy, and if every URI is null
                                    // no copy is requested.
                                    if(uri != null)
                                        uris.add(uri);
                                }

                                if(uris.size() > 0 && mLocalExplorer != null) {
                                    // 파일 멀티 카피
                                    mLocalExplorer.requestLocalCopySelectFileMulti(uris);
                                }
                            } else {
                                // For a single file the explorer also needs a display name, which
                                // MyFtpUtils looks up from data.getData().
                                String dataString = data.getDataString();
                                if (!TextUtils.isEmpty(dataString) && mLocalExplorer != null) {
                                    mLocalExplorer.requestLocalCopySelectFile(dataString, MyFtpUtils.getDisplayNameFromUri(getApplicationContext(), data.getData()));
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

    /*
     *  에디터에서 돌아오면 리스트를 리프레쉬
     */
    public final ActivityResultLauncher<Intent> startActivityResultMyEditor = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Refreshes the listing whatever the result code, so returning from the editor by
                // cancelling also reloads the file list.
                if(mLocalExplorer != null) {
                    mLocalExplorer.requestListFiles();
                }
            });

    // 네트웍이 변경되었을 때 처리한다.
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the legacy CONNECTIVITY_ACTION broadcast is handled, and only for Wi-Fi. A
            // missing EXTRA_NETWORK_TYPE reads as -1, which never equals TYPE_WIFI, so such
            // broadcasts are ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // The network info goes to MyHttpdUtils first, and setLocalHttpdUrl then
                    // re-reads local_http, so the label shows whatever that call recorded.
                    MyHttpdUtils.getNetworkInfo(context, networkInfo);
                    setLocalHttpdUrl();

                    Utils.ShowSnackbar(getString(R.string.str_check_wifi_state), Toast.LENGTH_SHORT);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_httpd_main);

        // 뒤로버튼 처리
        m_backPressCloseHandler = new BackPressCloseHandler(this, R.string.backbutton_close);

        // 서비스 결과 수신
        resultReceiver = new SeverMuxingResultReceiver(new Handler());
        // The Handler is created on the thread running onCreate, and setReceiver routes the
        // services' results to onReceiveResult on this activity.
        resultReceiver.setReceiver(this);

        // 설정을 읽어온다.
        MyHttpdUtils.readServerConfig(getApplicationContext());
        // local ip를 구한다.
        MyHttpdUtils.getNetworkURL(getApplicationContext());

        // 네트워크 변경사항 등록
        ServerUtils.setBroadcastReceiver(getApplicationContext(), mBroadcastReceiver, true);

        // 디렉토리를 만든다.
        MyHttpdUtils.makeHttpdDirectory();

        m_tv_httpd_url = findViewById(R.id.tv_httpd_url);
        // The label is filled right away from the config read just above.
        setLocalHttpdUrl();

        // 화면 꺼짐 방지
        rl_server_main = findViewById(R.id.rl_server_main);
        // The screen stays on by default, which matches the keep-screen toggle being set checked
        // below.
        if(rl_server_main != null)
            rl_server_main.setKeepScreenOn(true);

        // Binds the explorer to its list view and path label before any button asks it to list,
        // copy or delete.
        if(mLocalExplorer != null)
            mLocalExplorer.init(findViewById(R.id.local_folder), findViewById(R.id.tv_local_path));

        /*
         * 홈페이지 전체 화면으로 표시
         */
        Button btn_homepage_full = findViewById(R.id.btn_homepage_full);
        if (btn_homepage_full != null) {
            // Click listeners already run on the UI thread, so runOnUiThread here runs the body at
            // once.
            btn_homepage_full.setOnClickListener(view -> runOnUiThread(() -> {
                if(m_et_homepage_url != null) {
                    String url = m_et_homepage_url.getText().toString();
                    // The dialog gets the text currently in the URL field, which can differ from
                    // the page the WebView is showing.
                    Intent intent = new Intent(getApplicationContext(), HomepageDialog.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            }));
        }

        /*
         * 서버 및 화면 종료
         */
        ImageButton btn_httpd_finish = findViewById(R.id.btn_httpd_finish);
        if (btn_httpd_finish != null) {
            btn_httpd_finish.setOnClickListener(view -> runOnUiThread(() -> {
                // Closes before finishing; onDestroy calls closeHttpd again, and that second pass
                // finds mLocalExplorer null and skips the explorer step.
                closeHttpd();
                finish();
            }));
        }

        /*
         * 화면 켜짐 유지 토글
         */
        ToggleButton ckb_keepscreen = findViewById(R.id.btn_keepscreen);
        if (ckb_keepscreen != null) {
            ckb_keepscreen.setChecked(true);
            ckb_keepscreen.setOnClickListener(v -> {
                if (rl_server_main != null) {
                    String message;
                    // The toggle's checked state is read after the click, so it already holds the
                    // new value the screen setting should follow.
                    if (ckb_keepscreen.isChecked()) {
                        rl_server_main.setKeepScreenOn(true);
                        message = getString(R.string.str_keepscreen_on);
                    } else {
                        rl_server_main.setKeepScreenOn(false);
                        message = getString(R.string.str_keepscreen_off);
                    }
                    Utils.ShowSnackbar(message, Toast.LENGTH_LONG);
                }
            });
        }

        /*
         * 설정창
         */
        Button btn_settings = findViewById(R.id.btn_settings);
        if (btn_settings != null) {
            btn_settings.setOnClickListener(view -> runOnUiThread(() -> {
                // The settings dialog gets the URL label and a copy of m_is_server_httpd taken at
                // click time, so a later change to the flag does not reach an open dialog.
                MyHttpdSettings myHttpdSettings = new MyHttpdSettings(this, m_tv_httpd_url, m_is_server_httpd);
                myHttpdSettings.show();
            }));
        }

        /*
         * Home을 표시
         */
        ImageButton button_local_home = findViewById(R.id.button_local_home);
        if (button_local_home != null) {
            button_local_home.setOnClickListener(view -> runOnUiThread(() -> {
                // Clears any selection, then drops the explorer's added path so the listing
                // returns to the root.
                requestSelectReset();
                if(mLocalExplorer != null) {
                    mLocalExplorer.removeLocalPath();
                    mLocalExplorer.requestListFiles();
                }

                // The root-path dialog appears on every home tap until the user picks the
                // don't-show button, which stores true under "httpd_home_gone".
                if(!Utils.getBooleanPref(getApplicationContext(), "httpd_home_gone", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(MyHttpdUtils.getRootPath());
                    builder.setNegativeButton(R.string.str_ftp_popup_dontshow, (dialog, whichButton) -> {
                        Utils.setBooleanPref(getApplicationContext(), "httpd_home_gone", true);
                        dialog.dismiss();
                    });
                    builder.setPositiveButton(R.string.str_popup_ok, (dialog, whichButton) -> dialog.dismiss());
                    builder.setTitle(R.string.str_ftp_local_home);
                    builder.show();
                }
            }));
        }

        /*
         * 새로운 폴더
         */
        ImageButton button_local_newfolder = findViewById(R.id.btn_local_newfolder);
        if (button_local_newfolder != null) {
            button_local_newfolder.setOnClickListener(view -> runOnUiThread(() -> {
                // The selection is reset before creating a folder so checked items from the old
                // listing do not carry over.
                requestSelectReset();

                if(mLocalExplorer != null)
                    mLocalExplorer.requestCreateNewFolder();
            }));
        }

        /*
         * 새로운 파일
         */
        ImageButton button_local_newfile = findViewById(R.id.btn_local_newfile);
        if (button_local_newfile != null) {
            button_local_newfile.setOnClickListener(view -> runOnUiThread(() -> {
                requestSelectReset();

                if(mLocalExplorer != null)
                    mLocalExplorer.requestCreateNewFile();
            }));
        }

        /*
         * 상위 폴더 이동
         */
        ImageButton button_local_upfolder = findViewById(R.id.btn_local_upfolder);
        if (button_local_upfolder != null) {
            button_local_upfolder.setOnClickListener(view -> runOnUiThread(() -> {
                // Unlike the other toolbar actions, moving up a folder does not reset the
                // selection first.
                if(mLocalExplorer != null)
                    mLocalExplorer.requestUpFolder();
            }));
        }

        /*
         * 새로고침
         */
        ImageButton button_local_refresh = findViewById(R.id.btn_local_refresh);
        if (button_local_refresh != null) {
            button_local_refresh.setOnClickListener(view -> runOnUiThread(() -> {
                requestSelectReset();

                if(mLocalExplorer != null)
                    mLocalExplorer.requestListFiles();
            }));
        }
        /*
         * 정렬
         */
        ImageButton button_local_sort = findViewById(R.id.btn_local_sort);
        if (button_local_sort != null) {
            button_local_sort.setOnClickListener(view -> runOnUiThread(() -> {
                requestSelectReset();
                if(mLocalExplorer != null) {
                    // requestSort returns the new sort direction: true shows the up-arrow icon and
                    // false the down-arrow icon.
                    if(mLocalExplorer.requestSort())
                        button_local_sort.setImageResource(R.drawable.vector_ftp_sort_up);
                    else
                        button_local_sort.setImageResource(R.drawable.vector_ftp_sort_dn);
                }
            }));
        }
        /*
         * 선택된 파일 복사 dialog...
         */
        ImageButton button_local_select = findViewById(R.id.btn_local_select);
        if (button_local_select != null) {
            button_local_select.setOnClickListener(view -> runOnUiThread(() -> {
                requestSelectReset();

                // The AtomicReference lets the checkbox and positive-button lambdas share one
                // mutable flag. It starts from the "php_use_folder" preference, and each checkbox
                // change writes the preference too, so the choice persists for the next dialog.
                AtomicReference<Boolean> is_sub_dir = new AtomicReference<>(Utils.getBooleanPref(getApplicationContext(), "php_use_folder", false));
                try {
                    View dialogView = getLayoutInflater().inflate(R.layout.ftp_upload_dialog, null, false);
                    CheckBox cb_use_folder = dialogView.findViewById(R.id.cb_use_folder);
                    cb_use_folder.setChecked(is_sub_dir.get());
                    cb_use_folder.setOnCheckedChangeListener((buttonView, checked) -> {
                        is_sub_dir.set(checked);
                        Utils.setBooleanPref(getApplicationContext(), "php_use_folder", checked);
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.str_ftp_select_upload_message);
                    builder.setNegativeButton(R.string.str_popup_cancel, (dialog, whichButton) -> dialog.dismiss());
                    builder.setPositiveButton(R.string.str_popup_select, (dialog, whichButton) -> {
                        dialog.dismiss();
                        // Checked opens the folder-tree picker with read, write, persistable and
                        // prefix grants; unchecked opens a multi-select file picker of any type.
                        // Each picker has its own result launcher above.
                        if (is_sub_dir.get()) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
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

                    builder.setTitle(R.string.str_btn_httpd_getfile);
                    builder.setView(dialogView);
                    builder.show();
                } catch (Exception ignored) {
                }
            }));
        }

        /*
         * 홈페이지 영역 크기 변경
         */
        ImageButton button_httpd_size = findViewById(R.id.button_httpd_size);
        if (button_httpd_size != null) {
            button_httpd_size.setOnClickListener(view -> runOnUiThread(() -> {
                if(m_et_homepage_url != null)
                    m_et_homepage_url.clearFocus();

                try {
                    LinearLayout ll_content_ftp = findViewById(R.id.ll_content_ftp);
                    LinearLayout ll_content_homepage = findViewById(R.id.ll_content_homepage);
                    if(ll_content_ftp != null && ll_content_homepage != null) {
                        // Both branches give the explorer pane weight 1 and differ only in the
                        // homepage pane's weight: 0 when m_is_changesize is true and 1 when it is
                        // false.
                        m_is_changesize = !m_is_changesize;

                        if (m_is_changesize) {
                            LinearLayout.LayoutParams explorerViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            explorerViewParams.weight = 1.0f;
                            ll_content_ftp.setLayoutParams(explorerViewParams);

                            LinearLayout.LayoutParams homepageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            homepageViewParams.weight = 0.0f;
                            ll_content_homepage.setLayoutParams(homepageViewParams);
                        } else {
                            LinearLayout.LayoutParams explorerViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            explorerViewParams.weight = 1.0f;
                            ll_content_ftp.setLayoutParams(explorerViewParams);

                            LinearLayout.LayoutParams homepageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            homepageViewParams.weight = 1.0f;
                            ll_content_homepage.setLayoutParams(homepageViewParams);
                        }
                    }
                } catch (Exception ignored) {
                }
            }));
        }

        /*
         * FTP 화면을 시작한다.
         */
        ImageButton button_httpd_ftp = findViewById(R.id.button_httpd_ftp);
        if (button_httpd_ftp != null) {
            button_httpd_ftp.setOnClickListener(view -> runOnUiThread(() -> {
                if(m_et_homepage_url != null)
                    m_et_homepage_url.clearFocus();

                Intent intent = new Intent(getApplicationContext(), MyFtpActivity.class);
                // The FTP screen gets the relative root "httpd/www" as an extra, so it opens on
                // the served web folder.
                intent.putExtra("ftp_root_path", "httpd/www");
                startActivity(intent);
            }));
        }

        /*
         * 홈페이지 progressbar
         */
        m_progressBar = findViewById(R.id.pb_loading);
        // Starts at 0; the chrome client's onProgressChanged moves it, and the web view client
        // shows and hides it around each page load.
        if(m_progressBar != null)
            m_progressBar.setProgress(0);

        /*
         * refresh를 수행한다.
         */
        m_swipeRefreshLayout = findViewById(R.id.swiperefresh_httpd);
        // Swipe refresh is switched on and off per touch in dispatchTouchEvent.
        if (m_swipeRefreshLayout != null)
            m_swipeRefreshLayout.setOnRefreshListener(this);

        /*
         * 홈페이지 생성
         */
        m_wv_hompage = findViewById(R.id.wv_hompage);
        if (m_wv_hompage != null) {
            WebSettings websettings = m_wv_hompage.getSettings();
            if (websettings != null) {
                websettings.setSupportZoom(true);
                websettings.setBuiltInZoomControls(true);   //휴대폰 상에서 확대 축소 가능토록
                websettings.setDisplayZoomControls(false);   //휴대폰 상에서 확대 버튼은 안나오게 처리
                websettings.setUseWideViewPort(true);
                websettings.setLoadWithOverviewMode(true);
                websettings.setJavaScriptEnabled(true);
                websettings.setSupportMultipleWindows(true);
                websettings.setJavaScriptCanOpenWindowsAutomatically(true);
                websettings.setDomStorageEnabled(true);
                websettings.setDatabaseEnabled(true);

                websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

                websettings.setAllowFileAccessFromFileURLs(false);
                websettings.setAllowUniversalAccessFromFileURLs(false);

                websettings.setGeolocationEnabled(true);
                websettings.setMediaPlaybackRequiresUserGesture(false);
                // With LOAD_NO_CACHE, every load asks the local server instead of using cached
                // copies, so edited files show on reload.
                websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }

            m_wv_hompage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Both clients hold the activity through WeakReferences and check for null on each
            // callback.
            m_wv_hompage.setWebViewClient(new MyWebViewClient(this));

            MyFullscreenableChromeClient webViewClient = new MyFullscreenableChromeClient(this);
            m_wv_hompage.setWebChromeClient(webViewClient);

            // Below API O the chrome client is also kept as the view's tag; removeWebView clears
            // that tag before destroying the view.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                m_wv_hompage.setTag(webViewClient);

            // 첫페이지를 불러들입니다.
            m_wv_hompage.loadUrl(MyHttpdUtils.getHttpdServerConfig().local_http);
            m_wv_hompage.setDownloadListener(myDownloadListener);
        }

        /*
         * url edittext (homepage)
         */
        m_et_homepage_url = findViewById(R.id.et_homepage_url);
        if (m_et_homepage_url != null) {
            m_et_homepage_url.setText(MyHttpdUtils.getHttpdServerConfig().local_http);
        }

        /*
         * home url button (homepage)
         */
        ImageButton btn_httpd_home = findViewById(R.id.button_httpd_home);
        if (btn_httpd_home != null) {
            btn_httpd_home.setOnClickListener(view -> runOnUiThread(() -> {
                if(m_et_homepage_url != null) {
                    m_et_homepage_url.clearFocus();
                    // The field and the WebView are both reset to local_http, so they agree after
                    // a home tap.
                    m_et_homepage_url.setText(MyHttpdUtils.getHttpdServerConfig().local_http);
                }

                if(m_wv_hompage != null)
                    m_wv_hompage.loadUrl(MyHttpdUtils.getHttpdServerConfig().local_http);
            }));
        }

        /*
         * URL로 이동합니다.
         */
        ImageButton btn_homepage_go = findViewById(R.id.btn_homepage_go);
        if (btn_homepage_go != null) {
            btn_homepage_go.setOnClickListener(view -> runOnUiThread(() -> {
                if(m_et_homepage_url != null) {
                    m_et_homepage_url.clearFocus();
                    // The URL is loaded exactly as typed, with no scheme or trimming added.
                    String url = m_et_homepage_url.getText().toString();
                    if(m_wv_hompage != null)
                        m_wv_hompage.loadUrl(url);
                }
            }));
        }

        /*
         * Back을 누릅니다.
         */
        ImageButton btn_homepage_back = findViewById(R.id.btn_homepage_back);
        if (btn_homepage_back != null) {
            btn_homepage_back.setOnClickListener(view -> runOnUiThread(() -> {
                // Goes back only when the WebView has history; the hardware back key is handled
                // separately in onKeyDown.
                if(m_wv_hompage != null && m_wv_hompage.canGoBack())
                    m_wv_hompage.goBack();
            }));
        }

        /*
         *  PHP Server 버튼 처리
         */
        btn_server_php = findViewById(R.id.btn_server_php);
        if (btn_server_php != null) {
            btn_server_php.setOnClickListener(view -> {
                // A stop tap clears the flag at once, but a start tap only sends the intent; the
                // flag becomes true when the service reports code 100.
                if (m_is_server_php) {
                    stopServer_php();
                    m_is_server_php = false;
                } else {
                    Intent intent = new Intent(getApplicationContext(), FFPhpcgiService.class);
                    // RECEIVER carries resultReceiver so the service can post its result codes
                    // back; the other extras are passed as literal values.
                    intent.putExtra("RECEIVER", resultReceiver);
                    intent.putExtra("REQ_NAME", "PHP SERVER");
                    intent.putExtra("REQ_CONTROL", "SERVER_START");
                    intent.putExtra("REQ_CODE", 1);

                    startServerMuxingService(intent);
                }
            });
        }

        /*
         *  httpd Server 버튼 처리
         */
        m_btn_server_httpd = findViewById(R.id.btn_server_httpd);
        if (m_btn_server_httpd != null) {
            m_btn_server_httpd.setOnClickListener(view -> {
                if (m_is_server_httpd) {
                    stopServer_httpd();
                    m_is_server_httpd = false;
                } else {
                    // 디렉토리를 체크한다.
                    MyHttpdUtils.makeHttpdDirectory();

                    Intent intent = new Intent(getApplicationContext(), FFHttpdService.class);
                    intent.putExtra("RECEIVER", resultReceiver);
                    intent.putExtra("REQ_NAME", "WEB SERVER");
                    intent.putExtra("REQ_CONTROL", "SERVER_START");
                    intent.putExtra("REQ_CODE", 1);

                    // The flag becomes true only when code 200 comes back through onReceiveResult.
                    startServerMuxingService(intent);
                }
            });
        }

        // 파일 선택시 D S A 처리하는 창
        m_ll_local_del_select = findViewById(R.id.ll_local_del_select);
        // The delete/select bar starts hidden and shows only when setVisibilityLocalDelete is
        // called from elsewhere.
        setVisibilityLocalDelete(false);

        // 취소
        Button btn_del_select_cancel = findViewById(R.id.btn_del_select_cancel);
        if(btn_del_select_cancel != null) {
            btn_del_select_cancel.setOnClickListener(view -> runOnUiThread(this::requestSelectReset));
        }
        // 전체
        Button btn_del_select_all = findViewById(R.id.btn_del_select_all);
        if(btn_del_select_all != null) {
            btn_del_select_all.setOnClickListener(view -> runOnUiThread(() -> {
                if(mLocalExplorer != null)
                    mLocalExplorer.requestSelectCheckAll();
            }));
        }
        // 삭제
        Button btn_del_select_del = findViewById(R.id.btn_del_select_del);
        if(btn_del_select_del != null) {
            btn_del_select_del.setOnClickListener(view -> runOnUiThread(() -> {
                if(mLocalExplorer != null) {
                    // With more than one listed entry, a selection is required and confirmed
                    // through alertSelectDelete. With one entry or none, requestSelectDelete runs
                    // straight away with no dialog.
                    if(mLocalExplorer.listFileSize() > 1) {
                        if(mLocalExplorer.isSelectFiles()) {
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
    }

    /**
     * Confirmation dialog: only the positive button asks the explorer to delete, and cancel just
     * dismisses.
     */
    private void alertSelectDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_ftp_delete_select_title);
        builder.setMessage(getString(R.string.str_title_ftp_delete_contents));
        builder.setNegativeButton(R.string.str_popup_cancel2, (dialog, whichButton) -> dialog.dismiss());
        builder.setPositiveButton(R.string.str_btn_ftp_delete, (dialog, whichButton) -> {
            dialog.dismiss();
            if(mLocalExplorer != null)
                mLocalExplorer.requestSelectDelete();
        });

        builder.show();
    }

    /**
     * Reads local_http from the shared config on each call, so it reflects any update made by
     * MyHttpdUtils.
     */
    public void setLocalHttpdUrl() {
        if(m_tv_httpd_url != null)
            m_tv_httpd_url.setText(MyHttpdUtils.getHttpdServerConfig().local_http);
    }

    /**
     * Flips the bar between VISIBLE and GONE; a bar in INVISIBLE state counts as not visible and
     * becomes VISIBLE.
     */
    public void setVisibilityLocalDelete() {
        if(m_ll_local_del_select != null) {
            if(m_ll_local_del_select.getVisibility() == View.VISIBLE)
                m_ll_local_del_select.setVisibility(View.GONE);
            else
                m_ll_local_del_select.setVisibility(View.VISIBLE);
        }
    }

    public void setVisibilityLocalDelete(boolean val) {
        if(m_ll_local_del_select != null) {
            m_ll_local_del_select.setVisibility(val ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the bar and empties the explorer's selection. Most toolbar actions call it first so a
     * stale selection is not acted on.
     */
    public void requestSelectReset() {
        setVisibilityLocalDelete(false);

        if(mLocalExplorer != null)
            mLocalExplorer.requestSelectEmpty();
    }

    /**
     * ContextCompat starts a foreground service on API 26 and later and falls back to startService
     * on older versions.
     */
    private void startServerMuxingService(Intent intent) {
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }

    private void stopServer_php() {
        stopService(new Intent(getApplicationContext(), FFPhpcgiService.class));
    }

    private void stopServer_httpd() {
        stopService(new Intent(getApplicationContext(), FFHttpdService.class));
    }

    /**
     * Stops whichever services are flagged as running and shows a message if either was. The flags
     * are not cleared here; they change only in onReceiveResult or on a button tap. The message
     * language follows Utils.getLanguageKo.
     */
    public void stopServer_settings() {
        if (m_is_server_php) {
            stopServer_php();
        }

        if (m_is_server_httpd) {
            stopServer_httpd();
        }

        if (m_is_server_php || m_is_server_httpd) {
            if(Utils.getLanguageKo())
                Utils.ShowSnackbar("설정이 변경되어 서버실행을 종료합니다.", Toast.LENGTH_SHORT);
            else
                Utils.ShowSnackbar("The setting has been changed and the server execution ends.", Toast.LENGTH_SHORT);
        }
    }

    /*
     * 화면전환시 변경
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
     * 뒤로 버튼 이벤트 처리
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The back key is always consumed and handed to BackPressCloseHandler, so it never
        // navigates WebView history.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:     // 뒤로가기
                if (m_backPressCloseHandler != null)
                    m_backPressCloseHandler.onBackPressed();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /*
     * 화면이 종료되면 실행되는 부분.
     */
    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy. closeHttpd runs after it and stops
        // the services and tears down the WebView.
        ServerUtils.setBroadcastReceiver(getApplicationContext(), mBroadcastReceiver, false);

        super.onDestroy();

        closeHttpd();
    }

    /**
     * Synchronized on the activity, the same lock that onReceiveResult takes, so a result and a
     * close do not interleave. The empty catch means a failure part way skips the remaining steps
     * silently.
     */
    synchronized private void closeHttpd() {
        try {
            stopServer_php();
            stopServer_httpd();

            // Nulling the explorer stops later picker results and a second closeHttpd from using
            // it after requestClose.
            if(mLocalExplorer != null) {
                mLocalExplorer.requestClose();
                mLocalExplorer = null;
            }

            closeFrameLayout();
        } catch (Exception ignored) {
        }
    }

    private void setTextButtonServerPHP(int resId) {
        // The label change is posted to the UI thread, so these helpers can be called from any
        // thread.
        runOnUiThread(() -> {
            if (btn_server_php != null)
                btn_server_php.setText(getString(resId));
        });
    }

    private void setTextButtonServerWEB(int resId) {
        runOnUiThread(() -> {
            if (m_btn_server_httpd != null)
                m_btn_server_httpd.setText(getString(resId));
        });
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        synchronized (this) {
            // PHP codes sit in the 100s and httpd codes in the 200s. For each server, the negative
            // code and the code ending in 01 both stop the service and reset the flag and label;
            // they differ only in the message and in a long versus short snackbar. For example,
            // 200 sets m_is_server_httpd to true and labels the button as stop, so the next tap
            // stops the server. Unknown codes are ignored.
            switch (resultCode) {
                case -100:  // PHP 시작 오류
                    stopServer_php();
                    m_is_server_php = false;
                    setTextButtonServerPHP(R.string.str_btn_server_start_php);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_php_server_error), Toast.LENGTH_LONG);
                    break;
                case 100:   // PHP 시작
                    m_is_server_php = true;
                    setTextButtonServerPHP(R.string.str_btn_server_stop_php);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_php_server_ready), Toast.LENGTH_SHORT);
                    break;
                case 101:   // PHP 종료
                    stopServer_php();
                    m_is_server_php = false;
                    setTextButtonServerPHP(R.string.str_btn_server_start_php);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_php_server_end), Toast.LENGTH_SHORT);
                    break;
                case -200:  // httpd 시작 오류
                    stopServer_httpd();
                    m_is_server_httpd = false;
                    setTextButtonServerWEB(R.string.str_btn_server_start_httpd);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_httpd_server_error), Toast.LENGTH_LONG);
                    break;
                case 200:   // httpd 시작
                    m_is_server_httpd = true;
                    setTextButtonServerWEB(R.string.str_btn_server_stop_httpd);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_httpd_server_ready), Toast.LENGTH_SHORT);
                    break;
                case 201:   // httpd 종료
                    stopServer_httpd();
                    m_is_server_httpd = false;
                    setTextButtonServerWEB(R.string.str_btn_server_start_httpd);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_httpd_server_end), Toast.LENGTH_SHORT);
                    break;
            }
        }
    }

    @Override
    public void rxHandleMessage(Message msg) {
        // Only what 103 is checked, and msg.obj must be a String name. If the explorer's added
        // path starts with "/www", the URL is local_http, then that path with "/www" removed, then
        // "/" and the name. For example, base "BASE", path "/www/img" and name "a.png" give
        // "BASE/img/a.png". The URL only fills the field; it is not loaded.
        switch (msg.what) {
            case 103: {
                // 파일을 선택
                if(msg.obj instanceof String && mLocalExplorer != null) {
                    String exName = mLocalExplorer.getAddLocalPath();
                    if (exName.startsWith("/www")) {
                        exName = String.format("%s%s/%s", MyHttpdUtils.getHttpdServerConfig().local_http, exName.replace("/www", ""), msg.obj);
                        if(m_et_homepage_url != null)
                            m_et_homepage_url.setText(exName);
                    } else {
                        Utils.ShowSnackbar("Not the www folder.", Toast.LENGTH_SHORT);
                    }
                }
            }
            break;
        }
    }

    /**
     * The tag and both clients are detached first so no client callback reaches the activity
     * during teardown; then caches, form data, history and SSL choices are cleared before destroy.
     */
    private void removeWebView(WebView mWebView) {
        if (mWebView != null) {
            mWebView.setTag(null);

            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.clearCache(true);
            mWebView.clearFormData();
            mWebView.clearHistory();
            mWebView.clearSslPreferences();
            mWebView.removeAllViews();
            mWebView.destroy();
        }
    }

    /**
     * Only the first WebView child of the refresh layout is removed and destroyed; the loop stops
     * there.
     */
    private void closeFrameLayout() {
        // 웹뷰를 제거한다.
        if (m_swipeRefreshLayout != null) {
            int childCount = m_swipeRefreshLayout.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View view = m_swipeRefreshLayout.getChildAt(index);
                if (view instanceof WebView) {
                    WebView mWebView = (WebView) view;
                    m_swipeRefreshLayout.removeView(mWebView);
                    removeWebView(mWebView);
                    break;
                }
            }
        }
    }

    /**
     * Holds the activity weakly, so the WebView keeping its client does not keep a finished
     * activity alive. Each callback checks the reference for null.
     */
    protected static class MyWebViewClient extends WebViewClient {
        protected WeakReference<MyHttpdActivity> m_activityRef;

        public MyWebViewClient(MyHttpdActivity activity) {
            this.m_activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress bar is shown at page start and hidden at page finish; onProgressChanged
            // fills it in between.
            MyHttpdActivity activity = m_activityRef.get();
            if (activity != null && activity.m_progressBar != null) {
                activity.m_progressBar.setVisibility(View.VISIBLE);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            MyHttpdActivity activity = m_activityRef.get();
            if (activity != null && activity.m_progressBar != null) {
                activity.m_progressBar.setVisibility(View.GONE);
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL certificate errors go to a dialog where the user chooses proceed or cancel. If
            // the activity is gone, no dialog appears and neither handler method is called.
            MyHttpdActivity activity = m_activityRef.get();
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setPositiveButton(R.string.str_popup_ssl_continue, (dialog, whichButton) -> handler.proceed());
                builder.setNegativeButton(R.string.str_popup_ssl_cancel, (dialog, whichButton) -> handler.cancel());
                builder.show();
            }
        }

        /*
         * Chromium, the engine behind Google Chrome, was originally a single-process application.
         * In recent versions, Chromium has enabled a multi-process architecture by default.
         * It follows that Android WebView renders web content in a separate process than your application.
         * Hence we can now implement an onRenderProcessGone handler in webViewClient.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            // The render process has crashed. If the renderer crashed, detail.didCrash() returns true.
            // If the renderer was killed by the system, detail.didCrash() returns false.

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !detail.didCrash()) {
                // Renderer was killed because the system ran out of memory.
                // The app can recover gracefully by removing the WebView.

                MyHttpdActivity activity = m_activityRef.get();
                // closeFrameLayout takes the WebView out of the refresh layout and destroys it, so
                // no further calls go to a view whose renderer has gone.
                if (activity != null)
                    activity.closeFrameLayout();

                return true; // The app continues executing.
            }

            // Renderer crashed because of an internal error, such as a memory
            // access violation.

            return false; // Not handled here.
        }
    }

    /**
     * Adds progress and file-chooser handling to FullscreenableChromeClient and keeps its own weak
     * reference to the activity.
     */
    protected static class MyFullscreenableChromeClient extends FullscreenableChromeClient {
        protected WeakReference<MyHttpdActivity> m_activityRef;

        public MyFullscreenableChromeClient(MyHttpdActivity activity) {
            super(activity);
            m_activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and is copied straight into the progress bar.
            MyHttpdActivity activity = m_activityRef.get();
            if (activity != null && activity.m_progressBar != null) {
                activity.m_progressBar.setProgress(newProgress);
            }
        }

        /**
         * 파일 업로드 버튼
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {

            MyHttpdActivity activity = m_activityRef.get();
            if (activity != null) {
                // A callback still pending from an earlier chooser is answered with null first, so
                // it is not left waiting when the new one replaces it.
                if (activity.m_uploadMessage != null) {
                    activity.m_uploadMessage.onReceiveValue(null);
                    activity.m_uploadMessage = null;
                }

                // The result is delivered later by startActivityResultFileChooser. Returning true
                // tells the WebView that this code owns the callback.
                activity.m_uploadMessage = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                intent.setType("*/*");  // 모든 파일

                // 멀티 선택
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                // With an empty initial-intents array, the chooser lists only apps that handle the
                // GET_CONTENT intent.
                Intent[] intentArray = {};
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                activity.startActivityResultFileChooser.launch(chooserIntent);
            }

            // Returns true even when the activity is gone; in that case the callback is neither
            // stored nor answered.
            return true;
        }


    }

    @Override
    public void onRefresh() {
        // Reloads the current URL of the first WebView child. After closeFrameLayout has removed
        // the WebView, the loop finds none and nothing reloads.
        if (m_swipeRefreshLayout != null) {
            int childCount = m_swipeRefreshLayout.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View view = m_swipeRefreshLayout.getChildAt(index);
                if (view instanceof WebView) {
                    WebView mWebView = (WebView) view;
                    mWebView.loadUrl(mWebView.getUrl());
                    break;
                }
            }

            // The spinner is stopped at once rather than when the page finishes loading.
            m_swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // The event goes to the superclass first; the ACTION_DOWN check below then decides whether
        // pull-to-refresh is enabled for the rest of that gesture.
        super.dispatchTouchEvent(ev);

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (m_swipeRefreshLayout != null) {
                // A touch starting with raw Y below 500, for example 300, enables pull-to-refresh;
                // one starting at 800 disables it, so dragging lower on the screen scrolls without
                // refreshing.
                if (ev.getRawY() < 500)
                    m_swipeRefreshLayout.setEnabled(true);
                else
                    m_swipeRefreshLayout.setEnabled(false);
            }
        }

        // Returns false whatever the superclass returned.
        return false;
    }
}
