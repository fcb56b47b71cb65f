/*
 * Lets the user pick or enter an FTP server and hands the choice to the shared MyFtpControl.
 * onCreate loads the saved history into m_ftpHistory, fills the fields from this device's own
 * server settings and wires the buttons. The connect button and a history row's message 1 both
 * stamp a date, close the dialog, then call connect. Rows added, edited or deleted while the
 * dialog is open live only in the list until dismiss writes it out and releases it. Entries are
 * matched by url, which setUrl builds from host, port and the anonymous flag.
 */
package kr.co.tordevex.myphonecctv.server.ftp.local;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.ParentDialog;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpActivity;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpControl;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpUtils;
import kr.co.tordevex.myphonecctv.server.ftp.classFtpConnect;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Dialog for choosing an FTP server: host, port, user, password, anonymous and encoding, with a
 * history of servers kept in a base64-encoded JSON file. The history rows send 1 connect,
 * 2 delete and 3 modify through Utils.SendMessageDialog. Edits reach the file in dismiss.
 */
public class FtpConnectSettings extends ParentDialog {

    /**
     * connect is called on it after dismiss; when it is null the dialog only saves.
     */
    private final MyFtpControl m_ftpControl;
    private FtpConnectSettingsListAdapter m_ftpConnectSettingsListAdapter = null;
    /**
     * Null before onCreate and again after dismiss, so late callbacks do nothing.
     */
    private List<classFtpConnect> m_ftpHistory = null;
    /**
     * Lives in the folder that MyFtpUtils.getServerPath gives for this context.
     */
    private final String m_sz_fileName = "ftp_client_history.dat";

    public FtpConnectSettings(Context context, MyFtpControl ftpControl) {
        super(context);
        createHandler(this);

        m_ftpControl = ftpControl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewAttr(R.layout.server_ftp_connect_dialog);

        // Created before reading, because readServerConfig_ftp returns without loading anything
        // while the list is null.
        m_ftpHistory = new ArrayList<>();
        readServerConfig_ftp();

        // The fields start with this device's own server, as its settings give it.
        EditText tf_host = findViewById(R.id.et_ftp_host);
        // local_ip, ftp_port and the login come from the settings of the server on this device.
        if (tf_host != null) tf_host.setText(MyFtpUtils.getFtpServerConfig().local_ip);
        EditText tf_port = findViewById(R.id.et_ftp_port);
        if (tf_port != null) tf_port.setText(MyFtpUtils.getFtpServerConfig().ftp_port);
        EditText tf_user = findViewById(R.id.et_ftp_user);
        if (tf_user != null) tf_user.setText(MyFtpUtils.getFtpServerConfig().ftp_user);
        EditText tf_password = findViewById(R.id.et_ftp_password);
        if (tf_password != null) tf_password.setText(MyFtpUtils.getFtpServerConfig().ftp_password);
        EditText tf_encode = findViewById(R.id.et_ftp_encode);
        // Matches the encoding MyFtpControl uses when an entry has none.
        if (tf_encode != null) tf_encode.setText("UTF-8");
        CheckBox ck_anonymous = findViewById(R.id.ck_ftp_anonymous);
        if (ck_anonymous != null) {
            ck_anonymous.setChecked(MyFtpUtils.getFtpServerConfig().is_anonymous);
            // Applied once before the listener is set, so the loaded checkbox state already greys
            // out the login fields.
            setEnabledLogin(ck_anonymous.isChecked(), tf_user, tf_password);
            ck_anonymous.setOnCheckedChangeListener((buttonView, isChecked) -> setEnabledLogin(isChecked, tf_user, tf_password));
        }

        // The adapter gets this same list instance, so adds, removes and renumbering show in it.
        m_ftpConnectSettingsListAdapter = new FtpConnectSettingsListAdapter(m_ftpHistory);
        RecyclerView listView = findViewById(R.id.listview);
        if (listView != null) {
            listView.setLayoutManager(new LinearLayoutManager(getContext()));
            listView.setAdapter(m_ftpConnectSettingsListAdapter);
        }

        Button btn_close = findViewById(R.id.btn_ftp_close);
        if (btn_close != null) {
            btn_close.setOnClickListener(v -> dismiss());
        }

        Button btn_qrcode = findViewById(R.id.btn_ftp_qrcode);
        if (btn_qrcode != null) {
            btn_qrcode.setOnClickListener(v -> {
                ParentActivity parentActivity = AppApplication.getCurrentActivity();
                // Outside MyFtpActivity the QR button does nothing.
                if (parentActivity instanceof MyFtpActivity) {
                    ((MyFtpActivity) parentActivity).checkPermission_barcode();
                }
            });
        }

        Button btn_connect = findViewById(R.id.btn_ftp_connect);
        if (btn_connect != null) {
            btn_connect.setOnClickListener(v -> {
                classFtpConnect ftpConnect = new classFtpConnect();
                ftpConnect.host = getText(tf_host);
                ftpConnect.port = getText(tf_port);
                ftpConnect.user = getText(tf_user);
                ftpConnect.pw = getText(tf_password);
                ftpConnect.encode = getText(tf_encode);
                // Read as unchecked when the layout has no checkbox.
                ftpConnect.isAnonymous = ck_anonymous != null && ck_anonymous.isChecked();

                // Only host and port are required; user, password and encoding may be empty.
                if (TextUtils.isEmpty(ftpConnect.host)) {
                    Utils.ShowSnackbar("Please enter host", Toast.LENGTH_SHORT);
                    return;
                }
                if (TextUtils.isEmpty(ftpConnect.port)) {
                    Utils.ShowSnackbar("Please enter port", Toast.LENGTH_SHORT);
                    return;
                }
                setUrl(ftpConnect);
                // This stamp is what readServerConfig_ftp sorts by, so the entry opens at the top
                // next time.
                ftpConnect.date = MyFtpUtils.getDateTime();

                if (m_ftpHistory != null) {
                    // A server already in the list keeps its row and takes the new login.
                    classFtpConnect oldHistory = null;
                    for (classFtpConnect item : m_ftpHistory) {
                        // Every url in the list is non-null, since setUrl runs on each entry as it
                        // is read or added.
                        if (item.url.equals(ftpConnect.url)) {
                            oldHistory = item;
                            break;
                        }
                    }
                    if (oldHistory == null) {
                        // A new entry goes at the end and the whole list is renumbered 1 to n in
                        // list order; the next open sorts by date and numbers downward instead.
                        m_ftpHistory.add(ftpConnect);
                        int number = 0;
                        for (classFtpConnect item : m_ftpHistory) {
                            item.nNo = ++number;
                        }
                    } else {
                        // Host, port and the anonymous flag are already equal through the url
                        // match, so only the login, encoding and date are copied.
                        oldHistory.user = ftpConnect.user;
                        oldHistory.pw = ftpConnect.pw;
                        oldHistory.encode = ftpConnect.encode;
                        oldHistory.date = ftpConnect.date;
                    }
                }

                // dismiss saves the history; the connection starts once the dialog is closed.
                dismiss();
                if (m_ftpControl != null) {
                    // The object passed here is always the new one, even when an existing row was
                    // updated.
                    m_ftpControl.connect(ftpConnect);
                }
            });
        }
    }

    private static String getText(EditText et) {
        // Trimmed, so spaces alone count as empty.
        return et != null ? et.getText().toString().trim() : "";
    }

    private static void setEnabledLogin(boolean is_anonymous, EditText tf_user, EditText tf_password) {
        if (tf_user != null) tf_user.setEnabled(!is_anonymous);
        if (tf_password != null) tf_password.setEnabled(!is_anonymous);
    }

    /**
     * Same form as the server's QR code: ftp:host:port, with ":a" for anonymous.
     */
    private static void setUrl(classFtpConnect ftpConnect) {
        if (ftpConnect.isAnonymous)
            ftpConnect.url = String.format("ftp:%s:%s:a", ftpConnect.host, ftpConnect.port);
        else
            ftpConnect.url = String.format("ftp:%s:%s", ftpConnect.host, ftpConnect.port);
    }

    /**
     * Accepts ftp:HOST:PORT or ftp:HOST:PORT:a and fills the fields; connecting still needs the
     * connect button.
     */
    public void ConnectQrcode(String szData) {
        try {
            if (!TextUtils.isEmpty(szData) && szData.startsWith("ftp:")) {
                String[] arr_tmp = szData.split(":");
                EditText edt_host = findViewById(R.id.et_ftp_host);
                if (edt_host != null) edt_host.setText(arr_tmp[1]);
                EditText edt_port = findViewById(R.id.et_ftp_port);
                if (edt_port != null) edt_port.setText(arr_tmp[2]);
                CheckBox ck_anonymous = findViewById(R.id.ck_ftp_anonymous);
                // Any fourth part other than exactly a leaves the box unchecked.
                if (ck_anonymous != null) ck_anonymous.setChecked(arr_tmp.length > 3 && arr_tmp[3].equals("a"));

                // The toast language follows Utils.getLanguageKo.
                if (Utils.getLanguageKo())
                    Utils.ShowToast("접속하기 버튼을 눌러주세요.", Toast.LENGTH_LONG);
                else
                    Utils.ShowToast("Please press the connect button.", Toast.LENGTH_LONG);
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void dismiss() {
        // Saving comes before the list is cleared and set to null; in the other order the save
        // would find null and write nothing.
        saveServerConfig_ftp();
        if (m_ftpHistory != null) {
            m_ftpHistory.clear();
            m_ftpHistory = null;
        }
        // The parent dismiss runs last, after the history is saved and released.
        super.dismiss();
    }

    /**
     * 접속 정보가 저장되어있는 dat 파일을 저장한다.
     */
    private void saveServerConfig_ftp() {
        // Null after dismiss, so a repeated dismiss leaves the file as the first one wrote it.
        if (m_ftpHistory == null) return;

        // The whole list becomes one Gson JSON string, then one base64 string.
        String json = Utils.base64Encoding(new Gson().toJson(m_ftpHistory));
        try {
            File file = new File(String.format("%s/%s", MyFtpUtils.getServerPath(getContext()), m_sz_fileName));
            // FileWriter replaces the file's old content.
            FileWriter fw = new FileWriter(file);
            fw.write(json);
            fw.flush();
            fw.close();
        } catch (Exception ignore) {}
    }

    /**
     * 접속 정보가 저장되어있는 dat 파일을 불러온다. Newest first, numbered downward.
     */
    private void readServerConfig_ftp() {
        if (m_ftpHistory == null) return;

        FileInputStream fis = null;
        try {
            File file = new File(String.format("%s/%s", MyFtpUtils.getServerPath(getContext()), m_sz_fileName));
            // A missing file throws here; the catch leaves the list empty and skips the sort.
            fis = new FileInputStream(file);
            // For a file stream this is the bytes left in the file, read here in one call.
            int nLength = fis.available();
            if (nLength > 0) {
                byte[] b = new byte[nLength];
                fis.read(b);
                // Decoded back to the JSON that saveServerConfig_ftp wrote.
                String json = Utils.base64Decode(new String(b));
                if (!TextUtils.isEmpty(json)) {
                    List<classFtpConnect> list = new Gson().fromJson(json, new TypeToken<List<classFtpConnect>>() {}.getType());
                    if (list != null) {
                        for (classFtpConnect item : list) {
                            if (item != null) {
                                // The url is rebuilt from the stored fields, so matching uses the
                                // current form.
                                setUrl(item);
                                m_ftpHistory.add(item);
                            }
                        }
                    }
                }
            }

            // Newest first: dates 5, 9 and 7 sort to 9, 7, 5 and are numbered 3, 2, 1.
            m_ftpHistory.sort((o1, o2) -> Long.compare(o2.date, o1.date));
            int count = m_ftpHistory.size();
            for (classFtpConnect item : m_ftpHistory) {
                item.nNo = count--;
            }
        } catch (Exception ignore) {}
        finally {
            if (fis != null) {
                try { fis.close(); } catch (IOException ignore) {}
            }
        }
    }

    @Override
    public void rxHandleMessage(Message msg) {
        // The codes come from the list rows: 1 connects to the entry, 2 asks to delete it, 3 edits
        // it.
        if (msg.what == 1) {
            classFtpConnect ftpConnect = (classFtpConnect) msg.obj;
            if (ftpConnect != null) {
                // When the row passes the list's own object, this new date is what dismiss saves,
                // moving the entry to the top next time.
                ftpConnect.date = MyFtpUtils.getDateTime();
                dismiss();
                if (m_ftpControl != null) {
                    m_ftpControl.connect(ftpConnect);
                }
            }
        }
        else if (msg.what == 2) {
            classFtpConnect ftpConnect = (classFtpConnect) msg.obj;
            if (ftpConnect != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setPositiveButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
                // Delete sits on the negative button and cancel on the positive one.
                builder.setNegativeButton(R.string.str_popup_delete, (dialog, which) -> {
                    dialog.dismiss();
                    if (m_ftpHistory != null) {
                        m_ftpHistory.remove(ftpConnect);
                        // Renumbers the remaining rows 1 to n.
                        int number = 0;
                        for (classFtpConnect item : m_ftpHistory) {
                            item.nNo = ++number;
                        }
                        if (m_ftpConnectSettingsListAdapter != null) {
                            m_ftpConnectSettingsListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                builder.setTitle(R.string.str_popup_title);
                // The message ends with the entry's url.
                builder.setMessage(String.format("%s\n%s", getContext().getString(R.string.str_popup_delete_message), ftpConnect.url));
                builder.show();
            }
        }
        else if (msg.what == 3) {
            classFtpConnect ftpConnect = (classFtpConnect) msg.obj;
            if (ftpConnect != null) {
                // The edit popup uses its own layout with the same field ids as this dialog.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.server_ftp_modify_dialog, null);
                EditText tf_host = view.findViewById(R.id.et_ftp_host);
                EditText tf_port = view.findViewById(R.id.et_ftp_port);
                EditText tf_user = view.findViewById(R.id.et_ftp_user);
                EditText tf_password = view.findViewById(R.id.et_ftp_password);
                EditText tf_encode = view.findViewById(R.id.et_ftp_encode);
                CheckBox ck_anonymous = view.findViewById(R.id.ck_ftp_anonymous);
                tf_host.setText(ftpConnect.host);
                tf_port.setText(ftpConnect.port);
                tf_user.setText(ftpConnect.user);
                tf_password.setText(ftpConnect.pw);
                tf_encode.setText(ftpConnect.encode);
                ck_anonymous.setChecked(ftpConnect.isAnonymous);
                setEnabledLogin(ftpConnect.isAnonymous, tf_user, tf_password);
                ck_anonymous.setOnCheckedChangeListener((buttonView, isChecked) -> setEnabledLogin(isChecked, tf_user, tf_password));

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(view);
                builder.setPositiveButton(R.string.str_popup_cancel, (dialog, which) -> {
                    // Hides the keyboard before closing.
                    Utils.HideKeyboard(view);
                    dialog.dismiss();
                });
                builder.setNegativeButton(R.string.str_popup_modify, (dialog, which) -> {
                    // An empty host or port leaves the entry as it was. The file is written on
                    // dismiss.
                    if (m_ftpHistory != null && m_ftpHistory.contains(ftpConnect)) {
                        if (TextUtils.isEmpty(getText(tf_host))) {
                            Utils.ShowSnackbar("Please enter host", Toast.LENGTH_SHORT);
                            return;
                        }
                        if (TextUtils.isEmpty(getText(tf_port))) {
                            Utils.ShowSnackbar("Please enter port", Toast.LENGTH_SHORT);
                            return;
                        }
                        ftpConnect.host = getText(tf_host);
                        ftpConnect.port = getText(tf_port);
                        ftpConnect.user = getText(tf_user);
                        ftpConnect.pw = getText(tf_password);
                        ftpConnect.encode = getText(tf_encode);
                        ftpConnect.isAnonymous = ck_anonymous.isChecked();
                        // The url is rebuilt so a later connect with the new host and port finds
                        // this row.
                        setUrl(ftpConnect);
                        // Counts as a fresh use, so it sorts to the top.
                        ftpConnect.date = MyFtpUtils.getDateTime();
                        if (m_ftpConnectSettingsListAdapter != null) {
                            m_ftpConnectSettingsListAdapter.notifyDataSetChanged();
                        }
                    }
                    dialog.dismiss();
                });
                builder.setTitle(R.string.str_popup_modify_message);
                builder.show();
            }
        }
    }
}
