/*
 * A settings dialog for an FTP server. On create it reads the stored config through MyFtpUtils,
 * then binds edit fields and checkboxes that write straight into the shared object from
 * MyFtpUtils.getFtpServerConfig(); the view-all-files flag goes into the httpd config instead.
 * After each change it redraws the local and public URL labels. Closing through dismiss recomputes
 * the local URL, copies it into the caller's label, saves the config and notifies a running
 * MyFtpActivity. A port-check button starts AsyncTaskConnectServer, which tries a TCP connect to
 * the public IP and port on its own thread and shows the outcome in an alert.
 */
package kr.co.tordevex.myphonecctv.server.ftp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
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
import kr.co.tordevex.myphonecctv.server.httpd.MyHttpdUtils;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Keeps the caller's URL label and the server-running flag, both fixed when the dialog is built.
 */
public class MyFtpSettings extends ParentDialog {

    /**
     * The caller's label, which may be null. Only dismiss writes to it, giving it the recomputed
     * local URL.
     */
    private final TextView m_tv_ftp_url;
    /**
     * A snapshot taken at construction. If the server starts while the dialog is open, this stays
     * false and the port check still refuses to run.
     */
    private final boolean m_is_server;

    /**
     * Null until setSettingUI runs in onCreate, which is why both setText_ helpers check for null.
     */
    private TextView m_tv_local_ftp;
    private TextView m_tv_public_ftp;

    public MyFtpSettings(Context context, TextView tv_url, boolean is_server_running) {
        super(context);
        // create handler
        createHandler(this);

        m_tv_ftp_url = tv_url;
        m_is_server = is_server_running;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored config is read and the network URL computed after the layout is set and
        // before setSettingUI. That order lets the fields and URL labels start from saved values
        // rather than whatever the shared config held.
        setContentViewAttr(R.layout.server_ftp_settings);

        // READ PUBLIC IP
        Button btn_public_ip = findViewById(R.id.btn_public_ip);
        // Each button is looked up and null-checked, so a layout without one of them just skips
        // that listener.
        if (btn_public_ip != null)
            btn_public_ip.setOnClickListener(view -> {
                // With no network the click does nothing and shows no message.
                if (!ServerUtils.getNetworkState()) return;
                ServerUtils.checkPublicIP(MyFtpUtils.getFtpServerConfig());
            });

        // DEFAULT SETTING
        Button btn_default_setting = findViewById(R.id.btn_default);
        if (btn_default_setting != null)
            btn_default_setting.setOnClickListener(view -> {
                // Reset only changes the shared config, so getNetworkURL then recomputes the URLs
                // from the defaults. The httpd view-all flag lives in a separate config and is
                // cleared on its own.
                MyFtpUtils.getFtpServerConfig().reset();
                MyFtpUtils.getNetworkURL(getContext());
                MyHttpdUtils.getHttpdServerConfig().is_viewallfiles = false;
                if (Utils.getLanguageKo())
                    Utils.ShowSnackbar("설정값이 초기화 되었습니다.", Toast.LENGTH_LONG);
                else
                    Utils.ShowSnackbar("The settings have been reset.", Toast.LENGTH_LONG);
                // The reset values are persisted because dismiss saves the config. Resetting
                // without dismissing would leave them unsaved.
                dismiss();
            });

        // CLOSE BUTTON
        Button btn_close = findViewById(R.id.btn_close);
        if (btn_close != null)
            btn_close.setOnClickListener(v -> {
                dismiss();
            });

        // read config
        MyFtpUtils.readServerConfig(getContext());
        // set network URL
        MyFtpUtils.getNetworkURL(getContext());
        // set setting mode
        setSettingUI();
    }

    @Override
    public void dismiss() {
        // The local URL is recomputed first, so the caller's label and the saved config both match
        // the final port, user and password.
        MyFtpUtils.setLocal();
        if (m_tv_ftp_url != null)
            m_tv_ftp_url.setText(MyFtpUtils.getFtpServerConfig().local_ftp);
        MyFtpUtils.saveServerConfig(getContext());
        super.dismiss();
        // The running server's stop-for-settings hook is called only when the current activity is
        // a MyFtpActivity. Any other activity, or none, gets nothing.
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null)
            if (activity instanceof MyFtpActivity)
            {
                ((MyFtpActivity) activity).stopServer_settings();
            }
    }

    @SuppressLint("SetTextI18n")
    private void setText_Ftp_Local() {
        // Recomputes local_ftp before showing it, so callers need not call setLocal first.
        MyFtpUtils.setLocal();
        if (m_tv_local_ftp != null)
            m_tv_local_ftp.setText(MyFtpUtils.getFtpServerConfig().local_ftp);
    }

    @SuppressLint("SetTextI18n")
    private void setText_Ftp_Public() {
        MyFtpUtils.setPublic();
        if (m_tv_public_ftp != null)
            m_tv_public_ftp.setText(MyFtpUtils.getFtpServerConfig().public_ftp);
    }

    @SuppressLint("SetTextI18n")
    private void setSettingUI() {
        // These fields must be assigned before the setText_ helpers run, both at the end of this
        // method and from the watchers.
        m_tv_local_ftp = findViewById(R.id.tv_local_ftp);
        m_tv_public_ftp = findViewById(R.id.tv_public_ftp);

        // PORT
        EditText et_port = findViewById(R.id.et_ftp_port);
        if (et_port != null) {
            // The text is set before the watcher is added, so filling in the stored value does not
            // run the fallback logic.
            et_port.setText(MyFtpUtils.getFtpServerConfig().ftp_port);
            et_port.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    String port = s.toString();
                    // An empty field stores "2221" in the config while the field itself stays
                    // blank. For example, clearing the port makes both URL labels show port 2221.
                    // The port is kept as a string and never checked as a number here.
                    if (!port.isEmpty())
                        MyFtpUtils.getFtpServerConfig().ftp_port = port;
                    else
                        MyFtpUtils.getFtpServerConfig().ftp_port = "2221";
                    MyFtpUtils.setLocal();
                    MyFtpUtils.setPublic();

                    setText_Ftp_Local();
                    setText_Ftp_Public();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        // USER
        final EditText et_user = findViewById(R.id.et_ftp_user);
        if (et_user != null) {
            et_user.setText(MyFtpUtils.getFtpServerConfig().ftp_user);
            et_user.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    String user = s.toString();
                    // Clearing the user field stores "admin" in the config and leaves the field
                    // blank.
                    if (!user.isEmpty())
                        MyFtpUtils.getFtpServerConfig().ftp_user = user;
                    else
                        MyFtpUtils.getFtpServerConfig().ftp_user = "admin";
                    MyFtpUtils.setLocal();
                    MyFtpUtils.setPublic();

                    setText_Ftp_Local();
                    setText_Ftp_Public();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        // PASSWORD
        final EditText et_password = findViewById(R.id.et_ftp_password);
        if (et_password != null) {
            et_password.setText(MyFtpUtils.getFtpServerConfig().ftp_password);
            et_password.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    String password = s.toString();
                    // Clearing the password field stores "12345678" in the config and leaves the
                    // field blank.
                    if (!password.isEmpty())
                        MyFtpUtils.getFtpServerConfig().ftp_password = password;
                    else
                        MyFtpUtils.getFtpServerConfig().ftp_password = "12345678";
                    MyFtpUtils.setLocal();
                    MyFtpUtils.setPublic();

                    setText_Ftp_Local();
                    setText_Ftp_Public();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        // anonymous
        CheckBox ck_onoff = findViewById(R.id.ck_anonymous_onoff);
        if (ck_onoff != null) {
            ck_onoff.setChecked( MyFtpUtils.getFtpServerConfig().is_anonymous );
            // The opening state mirrors the stored flag: anonymous mode disables the user and
            // password fields, so they cannot be edited while anonymous.
            if ( MyFtpUtils.getFtpServerConfig().is_anonymous )
            {
                ck_onoff.setText("ON");
                if (et_user != null)
                    et_user.setEnabled( false );
                if (et_password != null)
                    et_password.setEnabled( false );
            }
            else
            {
                ck_onoff.setText("OFF");
                if (et_user != null)
                    et_user.setEnabled( true );
                if (et_password != null)
                    et_password.setEnabled( true );
            }
            // The click listener runs after the checkbox has toggled, so isChecked gives the new
            // state. The URL labels are redrawn once the flag is stored.
            ck_onoff.setOnClickListener(view -> {
                CheckBox ck_temp = (CheckBox) view;
                // store the new checkbox state
                MyFtpUtils.getFtpServerConfig().is_anonymous = ck_temp.isChecked();
                if ( MyFtpUtils.getFtpServerConfig().is_anonymous )
                {
                    ck_temp.setText("ON");
                    if (et_user != null)
                        et_user.setEnabled( false );
                    if (et_password != null)
                        et_password.setEnabled( false );
                }
                else
                {
                    ck_temp.setText("OFF");
                    if (et_user != null)
                        et_user.setEnabled( true );
                    if (et_password != null)
                        et_password.setEnabled( true );
                }
                setText_Ftp_Local();
                setText_Ftp_Public();
            });
        }

        // view all files
        CheckBox ck_viewall = findViewById(R.id.ck_viewallfiles_onoff);
        if (ck_viewall != null) {
            // This flag belongs to the httpd server config even though it is edited here. It is
            // also the one flag the default button clears separately.
            ck_viewall.setChecked( MyHttpdUtils.getHttpdServerConfig().is_viewallfiles );
            if ( MyHttpdUtils.getHttpdServerConfig().is_viewallfiles )
            {
                ck_viewall.setText("ON");
            }
            else
            {
                ck_viewall.setText("OFF");
            }
            ck_viewall.setOnClickListener(view -> {
                CheckBox ck_temp = (CheckBox) view;
                // store the new checkbox state
                MyHttpdUtils.getHttpdServerConfig().is_viewallfiles = ck_temp.isChecked();
                if ( MyHttpdUtils.getHttpdServerConfig().is_viewallfiles )
                {
                    ck_temp.setText("ON");
                }
                else
                {
                    ck_temp.setText("OFF");
                }
            });
        }

        // show storage capacity
        CheckBox ck_capacity = findViewById(R.id.ck_show_storage_capacity);
        if (ck_capacity != null) {
            // Storage-capacity display is only stored in the config here. Nothing in this dialog
            // reads it back except for the checkbox label.
            ck_capacity.setChecked( MyFtpUtils.getFtpServerConfig().is_storage_capacity );
            if ( MyFtpUtils.getFtpServerConfig().is_storage_capacity )
            {
                ck_capacity.setText("ON");
            }
            else
            {
                ck_capacity.setText("OFF");
            }
            ck_capacity.setOnClickListener(view -> {
                CheckBox ck_temp = (CheckBox) view;
                // store the new checkbox state
                MyFtpUtils.getFtpServerConfig().is_storage_capacity = ck_temp.isChecked();
                if ( MyFtpUtils.getFtpServerConfig().is_storage_capacity )
                {
                    ck_temp.setText("ON");
                }
                else
                {
                    ck_temp.setText("OFF");
                }
            });
        }

        // full path
        TextView tv_full_path = findViewById(R.id.tv_full_path);
        // The storage path is shown read-only. This dialog has no control that changes file_path.
        if (tv_full_path != null)
            tv_full_path.setText(MyFtpUtils.getFtpServerConfig().file_path);

        // FTP Local URL
        setText_Ftp_Local();
        // BARCODE
        Button btn_local_ftp_barcode = findViewById(R.id.btn_local_ftp_barcode);
        // The barcode is built from local_ftp at click time, so it reflects any edits made since
        // the dialog opened.
        if (btn_local_ftp_barcode != null)
            btn_local_ftp_barcode.setOnClickListener(view -> {
                // BARCODE
                MyFtpUtils.showBarcodeAlertDialog(getContext(), MyFtpUtils.getFtpServerConfig().local_ftp);
            });

        // FTP Public URL
        setText_Ftp_Public();
        // BARCODE
        Button btn_public_ftp_barcode = findViewById(R.id.btn_public_ftp_barcode);
        if (btn_public_ftp_barcode != null)
            btn_public_ftp_barcode.setOnClickListener(view -> {
                // BARCODE
                MyFtpUtils.showBarcodeAlertDialog(getContext(), MyFtpUtils.getFtpServerConfig().public_ftp);
            });

        // CHECK PORT
        Button btn_public_ftp_port = findViewById(R.id.btn_public_ftp_port);
        if (btn_public_ftp_port != null)
            btn_public_ftp_port.setOnClickListener(view -> {
                // Uses the construction-time flag. Two guards must pass before the connect test
                // starts: the server must be running and a public IP must have been fetched.
                if (!m_is_server) {
                    String msg;
                    if (Utils.getLanguageKo())
                        msg = "서버가 실행되고 있지 않습니다.\n[ 서버 시작 ] 버튼을 눌러 주세요.";
                    else
                        msg = "The server is not running.\nPress the [ START SERVER ] button.";
                    Utils.ShowAlertOk(msg);
                    return;
                }
                if (MyFtpUtils.getFtpServerConfig().public_ip.equals("127.0.0.1")) {
                    String msg;
                    if (Utils.getLanguageKo())
                        msg = "[ 외부 IP ] 버튼을 눌러주세요.";
                    else
                        msg = "Press [ PUBLIC IP ] button.";
                    Utils.ShowAlertOk(msg);
                    return;
                }

                // 서버 체크
                (new AsyncTaskConnectServer()).execute(
                        MyFtpUtils.getFtpServerConfig().public_ip,
                        MyFtpUtils.getFtpServerConfig().ftp_port);
            });
    }

    @Override
    public void rxHandleMessage(Message msg) {
        // Code 1 means the public IP was confirmed and triggers a redraw of the public URL. Any
        // other code shows an English-only toast.
        if (msg.what == 1) {
            setText_Ftp_Public();
            if (Utils.getLanguageKo())
                Utils.ShowToast("외부 IP 확인되었습니다.", Toast.LENGTH_SHORT);
            else
                Utils.ShowToast("The public IP has been verified.", Toast.LENGTH_SHORT);

        } else {
            Utils.ShowToast("Check public IP.", Toast.LENGTH_SHORT);
        }
    }

    // checks whether the server is reachable from the public IP and port
    public static class AsyncTaskConnectServer extends ParentThread implements Runnable, DialogInterface.OnCancelListener {

        /**
         * Written on the worker thread and read by onCancel on the UI thread, hence volatile.
         */
        private volatile Socket m_socket;
        /**
         * Twenty seconds, used both for the result timer and as the socket connect timeout.
         */
        private final int m_nTimeOut = 20000;

        public AsyncTaskConnectServer() {
        }

        @Override
        public void execute(String... args) {
            // run later reads the host and port back from m_args, index 0 and index 1, in that
            // order.
            super.execute(args);
            String title;
            if (Utils.getLanguageKo())
                title = "[외부 IP, PORT]에서 서버로의 접속을 시도중입니다.";
            else
                title = "Attempting to connect to server from [PUBLIC IP, PORT].";
            // create result timer
            createTimer(m_nTimeOut);
            // create progress dialog
            showDialog(this, title);
            // Started only after the progress dialog is shown with this object as its cancel
            // listener, so a cancel during the connect reaches onCancel.
            start();
        }

        @Override
        public void run() {
            // Every path below overwrites this before callResult, so the empty string is never
            // shown.
            String result = "";

            String host = m_args[0];
            int port = Utils.parseInt(m_args[1]);

            try {
                startTimer_wait();
                // create socket
                m_socket = new Socket();
                // A cancel that came before the socket existed closes it here, so connect fails
                // at once instead of waiting out the timeout.
                if (isCancelled())
                    m_socket.close();
                // connect to host
                SocketAddress sockaddr = new InetSocketAddress(host, port);
                // Blocks for up to 20000 ms. A close from onCancel makes it throw at once, which
                // lands in the catch.
                m_socket.connect(sockaddr, m_nTimeOut);
                // On success with port 2221, the result reads "IP=>" plus the host, then ",
                // PORT=>2221", a newline and "MESSAGE=>OK".
                result = String.format("IP=>%s, PORT=>%s\nMESSAGE=>%s", host, port, "OK");
            } catch (Exception ex) {
                // The cancel flag separates a user cancel from a real failure. Only a real failure
                // suggests setting up router port forwarding.
                if (isCancelled()) {
                    result = String.format("Cancelled by user.\n%s", ex.toString());
                } else {
                    String result_msg;
                    if (Utils.getLanguageKo())
                        result_msg = "공유기 포트포워드 설정이 필요합니다.";
                    else
                        result_msg = "Router port forward setting is required.";

                    result = String.format("IP=>%s, PORT=>%s\nMESSAGE=>%s\nERROR MESSAGE=>%s", host, port, result_msg, ex.toString());
                }
            } finally {
                // Closes any socket still open and clears the field, so a later onCancel finds
                // null and does nothing.
                if (m_socket != null)
                    try {
                        if (!m_socket.isClosed())
                            m_socket.close();
                        m_socket = null;
                    } catch (IOException ignored) {
                    }
            }
            // Runs after the finally block, so the socket is already closed when the result is
            // delivered.
            callResult(result);
        }

        @Override
        public void onResult(boolean is_ok, Object result) {
            super.onResult(is_ok, result);

            // Shows the alert whatever is_ok is. m_result_string is read after super.onResult has
            // handled the result.
            Utils.ShowAlertOk(m_result_string);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // The cancel flag is set before the socket is closed, so run's catch block sees the
            // cancel and reports it as a user cancel.
            setCancelled(true);
            // CLOSE SOCKET
            // Read once, because run's finally may clear the field at the same time.
            Socket socket = m_socket;
            if (socket != null)
                try {
                    if (!socket.isClosed())
                        socket.close();
                } catch (IOException ignored) {
                }
        }
    }
}
