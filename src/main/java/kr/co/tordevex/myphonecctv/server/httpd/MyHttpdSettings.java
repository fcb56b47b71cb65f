/*
 * Dialog that edits the HTTP server settings held in MyHttpdUtils' shared config object and probes
 * how the server can be reached. onCreate loads the stored config, recomputes the URLs and then
 * binds each widget to one field of that config, so edits change memory at once while dismiss()
 * writes them out, updates the caller's URL text view and notifies a running MyHttpdActivity. Two
 * worker classes run off the UI thread: AsyncTaskPublicAddress fetches the public IP and reports
 * back through a dialog message that rxHandleMessage handles, and AsyncTaskConnectServer tries a
 * TCP connection to that IP and HTTP port and shows the outcome in an alert.
 */
package kr.co.tordevex.myphonecctv.server.httpd;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.ParentDialog;
import kr.co.tordevex.myphonecctv.ParentThread;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.ServerUtils;
import kr.co.tordevex.myphonecctv.utilsmy.HttpURLConnectionUtil;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/*********************************************************************************
 * HTTPD SETTINGS
 *********************************************************************************/
public class MyHttpdSettings extends ParentDialog {
    /**
     * The caller's URL view, overwritten with the local URL on dismiss; may be null.
     */
    private final TextView m_tv_http_url;
    /**
     * Whether the server was running when the dialog was built; fixed for the dialog's life and
     * checked before the public-port test.
     */
    private final boolean m_is_server;
    private TextView m_tv_local_http;
    private TextView m_tv_public_http;

    public MyHttpdSettings(Context context, final TextView tv_http_url, final boolean is_server) {
        super(context);
        createHandler(this);
        m_tv_http_url = tv_http_url;
        m_is_server = is_server;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewAttr(R.layout.server_httpd_settings);

        Button btn_public_ip = findViewById(R.id.btn_public_ip);
        if (btn_public_ip != null) {
            btn_public_ip.setOnClickListener(view -> {
                // With no network the button does nothing.
                if (!ServerUtils.getNetworkState())
                    return;
                new AsyncTaskPublicAddress().execute();
            });
        }
        Button btn_default = findViewById(R.id.btn_default);
        if (btn_default != null) {
            btn_default.setOnClickListener(view -> {
                // The shared config is reset before the URL is recomputed, and dismiss() below
                // then saves those reset values.
                MyHttpdUtils.getHttpdServerConfig().reset();
                MyHttpdUtils.getNetworkURL(getContext());
                if (Utils.getLanguageKo()) {
                    Utils.ShowSnackbar("설정값이 초기화 되었습니다.", Toast.LENGTH_LONG);
                } else {
                    Utils.ShowSnackbar("The settings have been reset.", Toast.LENGTH_LONG);
                }
                dismiss();
            });
        }
        Button btn_close = findViewById(R.id.btn_close);
        if (btn_close != null) {
            btn_close.setOnClickListener(view -> {
                dismiss();
            });
        }
        // Load first, then compute URLs, then build the UI, so the widgets show the stored values
        // rather than stale ones.
        MyHttpdUtils.readServerConfig(getContext());
        MyHttpdUtils.getNetworkURL(getContext());
        setSettingUI();
    }

    @Override
    public void dismiss() {
        // Rebuilds the local URL from the current port before it is copied to the caller's view.
        MyHttpdUtils.setLocal();
        if (m_tv_http_url != null) {
            m_tv_http_url.setText(MyHttpdUtils.getHttpdServerConfig().local_http);
        }
        MyHttpdUtils.saveServerConfig(getContext());
        super.dismiss();
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        // Runs only when the foreground activity is MyHttpdActivity, after the dialog itself is
        // gone; instanceof already rules out null.
        if (parentActivity != null && parentActivity instanceof MyHttpdActivity) {
            ((MyHttpdActivity) parentActivity).stopServer_settings();
        }
    }

    /*********************************************************************************
     * SET HTTP-LOCAL
     ********************************************************************************/
    private void setText_Http_Local() {
        // Recomputed right before display so the text matches the latest port.
        MyHttpdUtils.setLocal();
        if (m_tv_local_http != null) {
            m_tv_local_http.setText(MyHttpdUtils.getHttpdServerConfig().local_http);
        }
    }

    /*********************************************************************************
     * SET HTTP-PUBLIC
     ********************************************************************************/
    private void setText_Http_Public() {
        MyHttpdUtils.setPublic();
        if (m_tv_public_http != null) {
            m_tv_public_http.setText(MyHttpdUtils.getHttpdServerConfig().public_http);
        }
    }

    /*********************************************************************************
     * HTTP-SETTINGS
     ********************************************************************************/
    private void setSettingUI() {
        m_tv_local_http = findViewById(R.id.tv_local_ftp);
        m_tv_public_http = findViewById(R.id.tv_public_ftp);

        EditText et_http_port = findViewById(R.id.et_http_port);
        if (et_http_port != null) {
            et_http_port.setText(MyHttpdUtils.getHttpdServerConfig().http_port);
            et_http_port.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    // Empty text falls back to 8080; any non-empty text is stored as typed. Both
                    // URLs are recomputed and redrawn on every keystroke, so clearing the field
                    // shows URLs built with 8080 while the box itself stays empty.
                    if (!value.isEmpty()) {
                        MyHttpdUtils.getHttpdServerConfig().http_port = value;
                    } else {
                        MyHttpdUtils.getHttpdServerConfig().http_port = "8080";
                    }
                    MyHttpdUtils.setLocal();
                    MyHttpdUtils.setPublic();
                    setText_Http_Local();
                    setText_Http_Public();
                }
            });
        }

        EditText et_php_port = findViewById(R.id.et_php_port);
        if (et_php_port != null) {
            et_php_port.setText(MyHttpdUtils.getHttpdServerConfig().php_port);
            et_php_port.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    // Same handling for the PHP port, whose empty default is 8090.
                    if (!value.isEmpty()) {
                        MyHttpdUtils.getHttpdServerConfig().php_port = value;
                    } else {
                        MyHttpdUtils.getHttpdServerConfig().php_port = "8090";
                    }
                    MyHttpdUtils.setLocal();
                    MyHttpdUtils.setPublic();
                    setText_Http_Local();
                    setText_Http_Public();
                }
            });
        }

        CheckBox ck_userconfig_onoff = findViewById(R.id.ck_userconfig_onoff);
        if (ck_userconfig_onoff != null) {
            ck_userconfig_onoff.setChecked(MyHttpdUtils.getHttpdServerConfig().is_user_config);
            if (MyHttpdUtils.getHttpdServerConfig().is_user_config) {
                ck_userconfig_onoff.setText("ON");
            } else {
                ck_userconfig_onoff.setText("OFF");
            }
            // The flag changes only in memory until dismiss saves it; the label mirrors the
            // checked state.
            ck_userconfig_onoff.setOnClickListener(view -> {
                CheckBox ck = (CheckBox) view;
                MyHttpdUtils.getHttpdServerConfig().is_user_config = ck.isChecked();
                if (MyHttpdUtils.getHttpdServerConfig().is_user_config) {
                    ck.setText("ON");
                } else {
                    ck.setText("OFF");
                }
            });
        }
        CheckBox ck_viewallfiles_onoff = findViewById(R.id.ck_viewallfiles_onoff);
        if (ck_viewallfiles_onoff != null) {
            ck_viewallfiles_onoff.setChecked(MyHttpdUtils.getHttpdServerConfig().is_viewallfiles);
            if (MyHttpdUtils.getHttpdServerConfig().is_viewallfiles) {
                ck_viewallfiles_onoff.setText("ON");
            } else {
                ck_viewallfiles_onoff.setText("OFF");
            }
            // Same ON/OFF pattern for the view-all-files flag.
            ck_viewallfiles_onoff.setOnClickListener(view -> {
                CheckBox ck = (CheckBox) view;
                MyHttpdUtils.getHttpdServerConfig().is_viewallfiles = ck.isChecked();
                if (MyHttpdUtils.getHttpdServerConfig().is_viewallfiles) {
                    ck.setText("ON");
                } else {
                    ck.setText("OFF");
                }
            });
        }

        // The file path is only displayed here; this dialog offers no way to edit it.
        TextView tv_full_path = findViewById(R.id.tv_full_path);
        if (tv_full_path != null) {
            tv_full_path.setText(MyHttpdUtils.getHttpdServerConfig().file_path);
        }
        setText_Http_Local();
        setText_Http_Public();

        Button btn_public_http_port = findViewById(R.id.btn_public_http_port);
        if (btn_public_http_port != null) {
            btn_public_http_port.setOnClickListener(view -> {
                        // m_is_server was captured when the dialog was built, so a server started
                        // afterwards still gets this message until the dialog is reopened.
                        if (!m_is_server) {
                            String strStart = getContext().getString(R.string.str_btn_server_start_httpd);
                            String message = Utils.getLanguageKo() ? String.format("서버가 실행되고 있지 않습니다.\n[ %s ] 버튼을 눌러 주세요.", strStart) : String.format("The server is not running.\nPress the [ %s ] button.", strStart);
                            Utils.ShowAlertOk(message);
                            return;
                        }
                        if (MyHttpdUtils.getHttpdServerConfig().public_ip.equals("127.0.0.1")) {
                            String message = Utils.getLanguageKo() ? "[ 외부 IP ] 버튼을 눌러주세요." : "Press [ PUBLIC IP ] button.";
                            Utils.ShowAlertOk(message);
                            return;
                        }
                        // IP and port go in as strings; run() parses the port.
                        new AsyncTaskConnectServer().execute(MyHttpdUtils.getHttpdServerConfig().public_ip, MyHttpdUtils.getHttpdServerConfig().http_port);
                    }
            );
        }
    }

    /*********************************************************************************
     * handleMessage
     ********************************************************************************/
    @Override
    public void rxHandleMessage(Message msg) {
        // What 1 matches the first argument AsyncTaskPublicAddress.onResult passes to
        // Utils.SendMessageDialog after storing the IP; any other value gets the generic toast.
        if (msg.what == 1) {
            setText_Http_Public();
            String message = Utils.getLanguageKo() ? "외부 IP 확인되었습니다." : "The public IP has been verified.";
            Utils.ShowToast(message, Toast.LENGTH_SHORT);
        } else {
            Utils.ShowToast("Check public IP.", Toast.LENGTH_SHORT);
        }
    }

    /*********************************************************************************
     * 공인 ip
     ********************************************************************************/
    public static class AsyncTaskPublicAddress extends ParentThread implements Runnable {
        @Override
        public void execute() {
            super.execute();
            Utils.SendMessageDialog(0, 0, 0, 0);
            start();
        }

        @Override
        public void run() {
            // Stays empty if the request throws, in which case onResult changes nothing.
            String strResult = "";
            try {
                HttpURLConnectionUtil htu = new HttpURLConnectionUtil("http://www.app-host.example/mobile/publicinet.php");
                strResult = htu.execute("");
            } catch (Exception ignored) {
            }
            callResult(strResult);
        }

        @Override
        public void onResult(boolean isResult, Object objResult) {
            super.onResult(isResult, objResult);
            if (!TextUtils.isEmpty(m_result_string)) {
                if (m_result_string.length() > 16) {
                    m_result_string = "127.0.0.1";
                }
                MyHttpdUtils.getHttpdServerConfig().public_ip = m_result_string.replaceAll("\\s+", "");
                MyHttpdUtils.setPublic();
                // Sent only after public_ip and the public URL are updated, so the handler can
                // redraw them at once.
                Utils.SendMessageDialog(1, 0, 0, 0);
            }
        }
    }

    /*********************************************************************************
     * 서버접속 테스트
     ********************************************************************************/
    public static class AsyncTaskConnectServer extends ParentThread implements Runnable, DialogInterface.OnCancelListener {
        /**
         * Twenty seconds, used both for the timer and as the connect timeout.
         */
        private final int m_nTimeOut = 20 * 1000;
        /**
         * Volatile because onCancel runs on another thread and reads this field while run()
         * creates and later clears it.
         */
        private volatile Socket m_socket;

        @Override
        public void execute(String... args) {
            super.execute(args);
            String message = Utils.getLanguageKo() ? "[외부 IP, PORT]에서 서버로의 접속을 시도중입니다." : "Attempting to connect to server from [PUBLIC IP, PORT].";
            // The timer exists before the thread starts, because run() waits on it before it opens
            // the socket.
            createTimer(m_nTimeOut);
            showDialog(this, message);
            start();
        }

        @Override
        public void run() {
            String ip = m_args[0];
            // Utils.parseInt turns the port string from execute into a number, e.g. "8080" into
            // 8080.
            int port = Utils.parseInt(m_args[1]);
            String result;
            try {
                startTimer_wait();//동기
                m_socket = new Socket();
                // A cancel that came before the socket existed closes it here, so connect fails
                // at once instead of waiting out the timeout.
                if (isCancelled())
                    m_socket.close();
                SocketAddress sockAddr = new InetSocketAddress(ip, port);
                // Blocks for up to m_nTimeOut; a close from onCancel makes it throw, which leads
                // to the cancelled branch.
                m_socket.connect(sockAddr, m_nTimeOut);
                result = String.format("IP=>%s, PORT=>%s\nMESSAGE=>%s", ip, port, "OK");
            } catch (final Exception e) {
                // The cancel flag separates a user abort from a real failure; only the failure
                // text suggests setting up port forwarding on the router.
                if (isCancelled()) {
                    result = String.format("Cancelled by user.\n%s", e.toString());
                } else {
                    String message = Utils.getLanguageKo() ? "공유기 포트포워드 설정이 필요합니다." : "Router port forward setting is required.";
                    result = String.format("IP=>%s, PORT=>%s\nMESSAGE=>%s\nERROR MESSAGE=>%s", ip, port, message, e.toString());
                }
            } finally {
                // Runs after every outcome; nulling the field leaves a later onCancel nothing to
                // close.
                try {
                    if (m_socket != null) {
                        if (!m_socket.isClosed()) {
                            m_socket.close();
                        }
                        m_socket = null;
                    }
                } catch (IOException ignored) {
                }
            }
            // Delivered only after the socket is cleaned up.
            callResult(result);
        }

        @Override
        public void onResult(boolean isResult, Object objResult) {
            super.onResult(isResult, objResult);
            // Shows the success, cancelled or failure text built in run().
            Utils.ShowAlertOk(m_result_string);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The flag is set before the close so that the exception this causes in run() is
            // reported as a user cancel.
            setCancelled(true);
            try {
                // Read once: the worker's finally may set the field to null meanwhile.
                Socket socket = m_socket;
                if (socket != null) {
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                }
            } catch (IOException ignored) {
            }
        }
    }

}
