package kr.co.tordevex.myphonecctv.server.ftp;

import android.app.Dialog;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The FTP client (commons-net FTPClient) and the path state both explorers share: the local home
 * with the folders entered below it, and the remote folders entered from the server's root.
 * Connection state goes to the current activity through Utils.SendMessage: 200 connected,
 * 201 closed, -200 failed (arg1 -2).
 */
public class MyFtpControl {
    private FTPClient m_ftpClient = null;
    private TextView m_tv_local_path = null;
    private TextView m_tv_remote_path = null;
    private String m_sz_local_path = "";
    private String m_sz_remote_address = "";
    private final List<String> m_list_local_path = new ArrayList<>();
    private final List<String> m_list_remote_path = new ArrayList<>();
    private Dialog mProgress;

    /**
     * Bounds the connect, every control reply and every data transfer read, so a silent server
     * ends in a failure message instead of a hang.
     */
    private final int m_nTimeOut = 20000;
    /**
     * Used when a connection entry gives no buffer size. RemoteExplorer reads with
     * new byte[getBufferSize()], so the size must never stay 0.
     */
    private final int m_nDefaultBuffer = 1024 * 64;

    public MyFtpControl() {
    }

    /**
     * The local home is the app's files folder, or its ftp_root_path sub folder (e.g. "httpd/www"
     * when opened from the web server screen).
     */
    public void init(TextView tvLocalPath, TextView tvRemotePath, @Nullable String ftp_root_path) {
        m_tv_local_path = tvLocalPath;
        m_tv_remote_path = tvRemotePath;
        m_sz_local_path = MyFtpUtils.getRootPath();
        if (!TextUtils.isEmpty(ftp_root_path)) {
            m_sz_local_path = String.format("%s/%s", m_sz_local_path, ftp_root_path);
        }
        setTextLocalPath();
        setTextRemotePath();
    }

    private void setText(final TextView tv, final String text) {
        if (tv == null) return;
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> tv.setText(text));
        }
    }

    private void setTextLocalPath() {
        String szPath = getAddLocalPath();
        setText(m_tv_local_path, szPath.isEmpty() ? "/" : szPath);
    }

    private void setTextRemotePath() {
        String szPath = getCurrentRemotePath();
        setText(m_tv_remote_path, szPath.isEmpty() ? "/" : szPath);
    }

    // ---------------------------------------------------------------------------------------
    // local path
    public String getLocalPath() {
        return m_sz_local_path;
    }

    public synchronized String getAddLocalPath() {
        StringBuilder szPath = new StringBuilder();
        for (String path : m_list_local_path) {
            szPath.append("/").append(path);
        }
        return szPath.toString();
    }

    public String getCurrentLocalPath() {
        return String.format("%s%s", m_sz_local_path, getAddLocalPath());
    }

    /**
     * "" keeps the folder (refresh), ".." leaves one folder (false at home), a name enters it.
     */
    public boolean addLocalPath(String name) {
        boolean ret = addPath(m_list_local_path, name);
        setTextLocalPath();
        return ret;
    }

    public void removeLocalPathLast() {
        removePathLast(m_list_local_path);
        setTextLocalPath();
    }

    public void removeLocalPath() {
        synchronized (this) {
            m_list_local_path.clear();
        }
        setTextLocalPath();
    }

    // ---------------------------------------------------------------------------------------
    // remote path
    public synchronized String getCurrentRemotePath() {
        StringBuilder szPath = new StringBuilder();
        for (String path : m_list_remote_path) {
            szPath.append("/").append(path);
        }
        return szPath.toString();
    }

    public boolean addRemotePath(String name) {
        boolean ret = addPath(m_list_remote_path, name);
        setTextRemotePath();
        return ret;
    }

    public void removeRemotePathLast() {
        removePathLast(m_list_remote_path);
        setTextRemotePath();
    }

    public void removeRemotePath() {
        synchronized (this) {
            m_list_remote_path.clear();
        }
        setTextRemotePath();
    }

    private synchronized boolean addPath(List<String> list, String name) {
        if (TextUtils.isEmpty(name)) return true;
        if (name.equals("..")) {
            if (list.isEmpty()) return false;
            list.remove(list.size() - 1);
        } else {
            list.add(name);
        }
        return true;
    }

    private synchronized void removePathLast(List<String> list) {
        if (!list.isEmpty()) list.remove(list.size() - 1);
    }

    // ---------------------------------------------------------------------------------------
    // connection
    public boolean isFTPClient() {
        FTPClient ftpClient = m_ftpClient;
        return ftpClient != null && ftpClient.isConnected();
    }

    @Nullable
    public FTPClient getFTPClient() {
        return isFTPClient() ? m_ftpClient : null;
    }

    public String getLocalAddress() {
        String ip = MyFtpUtils.getFtpServerConfig().local_ip;
        return ip != null ? ip : "";
    }

    public String getRemoteAddress() {
        return m_sz_remote_address;
    }

    /**
     * Connects in the background with a loading dialog. Encoding is set before connect; after the
     * login (or the anonymous one) the client goes to passive mode, binary type and the buffer size.
     */
    public void connect(final classFtpConnect ftpConnect) {
        if (ftpConnect == null || isFTPClient()) return;

        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> mProgress = Utils.ShowAlertLoading(true, activity.getString(R.string.str_ftp_connect_message)));
        }

        Single.fromCallable(() -> {
            boolean result = false;
            FTPClient ftpClient = new FTPClient();
            try {
                ftpClient.setControlEncoding(TextUtils.isEmpty(ftpConnect.encode) ? "UTF-8" : ftpConnect.encode);
                ftpClient.setConnectTimeout(m_nTimeOut);
                ftpClient.setDefaultTimeout(m_nTimeOut);
                ftpClient.setDataTimeout(Duration.ofMillis(m_nTimeOut));
                ftpClient.connect(ftpConnect.host, Utils.parseInt(ftpConnect.port));
                if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    boolean login;
                    if (ftpConnect.isAnonymous)
                        login = ftpClient.login("anonymous", "anonymous");
                    else
                        login = ftpClient.login(ftpConnect.user, ftpConnect.pw);
                    if (login) {
                        ftpClient.enterLocalPassiveMode();
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                        int buffer = Utils.parseInt(ftpConnect.buffer);
                        ftpClient.setBufferSize(buffer > 0 ? buffer : m_nDefaultBuffer);
                        synchronized (this) {
                            m_list_remote_path.clear();
                        }
                        m_sz_remote_address = ftpConnect.host;
                        m_ftpClient = ftpClient;
                        result = true;
                    }
                }
            } catch (Exception ignored) {}

            dismissDialog();
            if (result) {
                setTextRemotePath();
                Utils.SendMessage(200, 0, 0, "");
            } else {
                disconnect(ftpClient);
                Utils.SendMessage(-200, -2, 0, "");
            }
            return result;
        }).subscribeOn(Schedulers.io()).subscribe((r, e) -> {});
    }

    /**
     * The 201 goes out at once; logout and disconnect run on an io thread, since the caller is the
     * UI thread.
     */
    public void close() {
        final FTPClient ftpClient = m_ftpClient;
        m_ftpClient = null;
        m_sz_remote_address = "";
        removeRemotePath();
        dismissDialog();
        Utils.SendMessage(201, 0, 0, "");
        if (ftpClient != null) {
            Single.fromCallable(() -> {
                disconnect(ftpClient);
                return true;
            }).subscribeOn(Schedulers.io()).subscribe((r, e) -> {});
        }
    }

    private static void disconnect(FTPClient ftpClient) {
        try {
            if (ftpClient.isConnected()) {
                ftpClient.logout();
            }
        } catch (Exception ignored) {}
        try {
            if (ftpClient.isConnected()) {
                ftpClient.disconnect();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Posted to the UI thread, after the runnable that showed the dialog, so a fast failure still
     * finds and closes it.
     */
    private void dismissDialog() {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (mProgress != null) {
                    mProgress.dismiss();
                    mProgress = null;
                }
            });
        }
    }
}
