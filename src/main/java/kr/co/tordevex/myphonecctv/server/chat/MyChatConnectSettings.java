/*
 * Dialog that lets the user pick a chat server: it edits the host, port, nickname and profile
 * picture held in the shared MyChatUtils server config, and keeps a history of past connections.
 * The history is read from a base64-encoded JSON file when the dialog is created, and written back
 * when Connect is pressed and again in dismiss. MyChatConnectSettingsListAdapter is built over the
 * same history list, and its row buttons pass what codes 1, 2 and 3 to Utils.SendMessageDialog;
 * rxHandleMessage handles those codes as connect, delete and modify. The Connect button dismisses
 * before connecting, while a row connect connects and then dismisses, so either way dismiss saves
 * the history. After dismiss the history field is null, so later saves and reads do nothing.
 */
package kr.co.tordevex.myphonecctv.server.chat;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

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
import kr.co.tordevex.myphonecctv.server.chat.socket.SocketChannelClient;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;
import kr.co.tordevex.myphonecctv.utilsmy.UtilsJson;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyChatConnectSettings extends ParentDialog {

    /**
     * The client is supplied by the caller and may be null, in which case both connect paths skip
     * the connect call but still dismiss.
     */
    private final SocketChannelClient m_chatClient;
    private MyChatConnectSettingsListAdapter m_chatConnectSettingsListAdapter = null;
    /**
     * This is null before onCreate and after dismiss, and save, read and the handlers all check
     * for null before use.
     */
    private List<clsChatConnect> m_chatHistory = null;
    /**
     * This name is joined to MyChatUtils.getServerPath as "path/name" for both reading and
     * writing.
     */
    private final String m_sz_fileName = "chat_client_history.dat";



    public MyChatConnectSettings(ParentActivity activity, SocketChannelClient chatClient){
        super(activity);
        // Registers this dialog through createHandler before any view exists; rxHandleMessage
        // below is the handler callback for this dialog.
        this.createHandler(this);

        this.m_chatClient = chatClient;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentViewAttr(R.layout.server_check_chat_dialog);

        // The list must exist before readServerConfig_chat runs, because that method returns early
        // when the list is null.
        this.m_chatHistory = new ArrayList<>();
        this.readServerConfig_chat();

        // A stored nickname replaces the config nickname only when it is non-empty, and this
        // happens before the nickname field is filled from the config.
        clsChatUserInfo chatUserInfo = MyChatUtils.read_chat_userinfo(this.getContext());
        if(TextUtils.isEmpty(chatUserInfo.getNick()) == false) {
            MyChatUtils.getChatServerConfig().chat_nick = chatUserInfo.getNick();
        }

        EditText tf_host = this.findViewById(R.id.et_chat_host);
        if(tf_host != null) {
            tf_host.setText(MyChatUtils.getChatServerConfig().local_ip);
            tf_host.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The actions DONE, UNSPECIFIED, PREVIOUS and NEXT all hide the keyboard and are
            // consumed; any other action returns false and is passed on.
            tf_host.setOnEditorActionListener((view, actionId, event) -> {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                        || actionId == EditorInfo.IME_ACTION_PREVIOUS
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    Utils.HideKeyboard(view);
                    handled = true;
                }
                return handled;
            });
        }

        EditText tf_port = this.findViewById(R.id.et_chat_port);
        if(tf_port != null) {
            tf_port.setText(MyChatUtils.getChatServerConfig().chat_port);
            tf_port.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    String str = s.toString();
                    if(str.isEmpty() == false) {
                        MyChatUtils.getChatServerConfig().chat_port = str;
                    }
                    else{
                        // Clearing the field stores "10000" in the config while the field itself
                        // stays empty, so the Connect button still rejects the empty port.
                        MyChatUtils.getChatServerConfig().chat_port = "10000";
                    }
                    // These are re-run after each port change so they see the new chat_port.
                    MyChatUtils.setLocal();
                    MyChatUtils.setPublic();
                }
            });
        }

        EditText tf_nick = this.findViewById(R.id.et_chat_nickname);
        if(tf_nick != null) {
            tf_nick.setText(MyChatUtils.getChatServerConfig().chat_nick);
            tf_nick.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    String str = s.toString();
                    if(str.isEmpty() == false) {
                        MyChatUtils.getChatServerConfig().chat_nick = str;
                    }
                    else{
                        // An empty nickname field falls back to "guest" in the config.
                        MyChatUtils.getChatServerConfig().chat_nick = "guest";
                    }
                }
            });
        }

        // Passing null shows the profile bytes already stored in the config, if there are any,
        // without replacing them.
        this.chatChangeProfile(null);
        Button btn_chat_profile_change = this.findViewById(R.id.btn_chat_profile_change);
        if(btn_chat_profile_change != null) {
            btn_chat_profile_change.setOnClickListener(v -> {
                ParentActivity parentActivity = AppApplication.getCurrentActivity();
                // The profile change only runs when the current activity is a MyChatActivity;
                // otherwise the click does nothing.
                if(parentActivity != null && parentActivity instanceof MyChatActivity){
                    ((MyChatActivity) parentActivity).getDownloadFolderImages();
                }
            });
        }

        // The adapter is given the same m_chatHistory object that the delete and modify handlers
        // change before they call notifyDataSetChanged.
        this.m_chatConnectSettingsListAdapter = new MyChatConnectSettingsListAdapter(this.m_chatHistory);

        RecyclerView listView = this.findViewById(R.id.listview);
        if(listView != null) {
            listView.setLayoutManager(new LinearLayoutManager(this.getContext()));
            listView.setAdapter(this.m_chatConnectSettingsListAdapter);
        }

        Button btn_close = this.findViewById(R.id.btn_chat_close);
        if(btn_close != null) {
            btn_close.setOnClickListener(v -> this.dismiss());
        }

        Button btn_qrcode = this.findViewById(R.id.btn_chat_qrcode);
        if(btn_qrcode != null){
            btn_qrcode.setOnClickListener(v -> {
                ParentActivity parentActivity = AppApplication.getCurrentActivity();
                if(parentActivity != null){
                    ((MyChatActivity) parentActivity).checkPermission_barcode();
                }
            });
        }

        Button btn_connect = this.findViewById(R.id.btn_chat_connect);
        if(btn_connect != null){
            btn_connect.setOnClickListener(v -> {
                // Host and port are read from the fields, not from the config, so an empty port
                // field blocks the connect even though the config has fallen back to 10000.
                String str_host = "";
                String str_port = "";

                try{
                    if(tf_host != null){
                        str_host = tf_host.getText().toString();
                    }
                    if(tf_port != null){
                        str_port = tf_port.getText().toString();
                    }

                    if(TextUtils.isEmpty(str_host)){
                        Utils.ShowSnackbar("Please enter host", Toast.LENGTH_SHORT);
                        return;
                    }

                    if(TextUtils.isEmpty(str_port)){
                        Utils.ShowSnackbar("Please enter port", Toast.LENGTH_SHORT);
                        return;
                    }

                    if(this.m_chatHistory != null) {
                        clsChatConnect chatConnect = new clsChatConnect();
                        chatConnect.nNo = 1;
                        chatConnect.host = str_host;
                        chatConnect.port = str_port;
                        chatConnect.url = String.format("chat:%s:%s", chatConnect.host, chatConnect.port);
                        chatConnect.date = MyChatUtils.getDateTime();

                        clsChatConnect sameHistory = null;

                        // Duplicates are matched by url only; a matching entry is left unchanged,
                        // keeping its old date and number.
                        for(clsChatConnect item : this.m_chatHistory){
                            if(item.url.equals(chatConnect.url)){
                                sameHistory = item;
                                break;
                            }
                        }

                        if(sameHistory == null) {
                            this.m_chatHistory.add(chatConnect);

                            // The new entry is appended at the end and then every entry is
                            // renumbered 1..n in list order. For example, a list read as 3,2,1
                            // plus a new entry becomes 1,2,3,4.
                            int number = 0;
                            for(clsChatConnect item : this.m_chatHistory){
                                number++;
                                item.nNo = number;
                            }
                        }

                        // The history is saved here and then saved again by dismiss on the next
                        // line.
                        this.saveServerConfig_chat();
                    }

                    // Dismiss runs before connect, so the history is written and the dialog
                    // released before the client starts connecting; any exception in this handler
                    // is swallowed.
                    this.dismiss();

                    if(this.m_chatClient != null){
                        this.m_chatClient.connect(str_host, str_port, 25000L);
                    }
                }catch (Exception ignored){}
            });
        }
    }

    private void recycleBitmap(ImageView imgView){
        if(imgView != null) {
            MyChatUtils.recycleBarcodeBitmap(imgView);
        }
    }

    /**
     * Non-null bytes are stored in the config as a copy, and null falls back to the bytes already
     * stored. If neither exists, nothing happens. Otherwise the old bitmap is recycled, the new
     * one is decoded and shown, and the config is saved. Bytes that BitmapFactory cannot decode
     * yield a null bitmap, which clears the image.
     */
    public void chatChangeProfile(byte[] arr_profile){
        try {
            if(arr_profile != null){
                MyChatUtils.getChatServerConfig().chat_profile = arr_profile.clone();
            }
            else{
                arr_profile = MyChatUtils.getChatServerConfig().chat_profile;
            }

            if(arr_profile != null) {
                ImageView iv_profile = this.findViewById(R.id.iv_chat_profile);
                this.recycleBitmap(iv_profile);

                if (iv_profile != null) {
                    iv_profile.setImageBitmap(BitmapFactory.decodeByteArray(arr_profile,0,arr_profile.length));
                    // The config is saved even on the null path from onCreate, which rewrites
                    // values that have not changed.
                    MyChatUtils.saveServerConfig(this.getContext());
                }
            }
        }catch (Exception ignore){}
    }

    public void ConnectQrcode(String szData){
        try {
            if(TextUtils.isEmpty(szData) == false && szData.startsWith("chat:")){
                String[] parts = szData.split(":");
                if(parts != null){
                    String str_host = parts[1];
                    String str_port = parts[2];
                    EditText edt_host = this.findViewById(R.id.et_chat_host);
                    if(edt_host != null){
                        edt_host.setText(str_host);
                    }
                    EditText edt_port = this.findViewById(R.id.et_chat_port);
                    if(edt_port != null){
                        edt_port.setText(str_port);
                    }

                    // Chooses the Korean or the English prompt according to Utils.getLanguageKo.
                    if(Utils.getLanguageKo()) {
                        Utils.ShowToast("접속하기 버튼을 눌러주세요.", Toast.LENGTH_LONG);
                    }
                    else{
                        Utils.ShowToast("Please press the connect button.", Toast.LENGTH_LONG);
                    }
                }
            }
        }catch (Exception ignore){}
    }

    @Override
    public void dismiss() {
        ImageView iv_profile = this.findViewById(R.id.iv_chat_profile);
        // The profile bitmap is recycled before the dialog's views are torn down.
        this.recycleBitmap(iv_profile);

        // Saving must come before the clear below, otherwise an empty list would be written and
        // then further saves would be skipped.
        this.saveServerConfig_chat();

        if(this.m_chatHistory != null){
            this.m_chatHistory.clear();
            this.m_chatHistory = null;
        }

        super.dismiss();

        // After the dialog is gone, a current MyChatActivity is told to drop its reference to this
        // dialog.
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if(parentActivity != null && parentActivity instanceof MyChatActivity){
            ((MyChatActivity) parentActivity).releaseMyChatConnectSettings();
        }
    }

    /**
     * 서버 정보가 저장되어있는 dat 파일을 저장한다.
     */
    private void saveServerConfig_chat() {
        if(this.m_chatHistory == null) return;

        // Gson serializes each history entry, and the JSON is base64-encoded, so the file does not
        // hold plain JSON.
        String json = new Gson().toJson(this.m_chatHistory);
        json = Utils.base64Encoding(json);

        FileWriter fw = null;
        // The file is overwritten in full on each save, and any write error is silently ignored.
        try {String path = MyChatUtils.getServerPath(this.getContext());
            File file = new File(String.format("%s/%s", path, this.m_sz_fileName));
            fw = new FileWriter(file);
            fw.write(json);
            fw.flush();
            fw.close();
        } catch(Exception e) {}
    }

    /**
     * 서버 정보가 저장되어있는 dat 파일을 불러온다.
     */
    private void readServerConfig_chat() {
        if(this.m_chatHistory == null) return;

        FileInputStream fis = null;

        try {
            File file = new File(String.format("%s/%s", MyChatUtils.getServerPath(this.getContext()), this.m_sz_fileName));
            fis = new FileInputStream(file);

            // available() is taken as the file length. An empty file skips parsing, but the sort
            // and numbering below still run on the list.
            int nLength = fis.available();
            if (nLength > 0) {
                byte[] b = new byte[nLength];
                fis.read(b);
                String json = new String(b);
                if(TextUtils.isEmpty(json) == false) {
                    JSONArray arr = UtilsJson.getJSONArray(Utils.base64Decode(json));
                    if (arr != null) {
                        int nCount = arr.length();
                        for (int i = 0; i < nCount; i++) {
                            JSONObject job = arr.getJSONObject(i);
                            clsChatConnect chatConnect = new clsChatConnect();
                            chatConnect.nNo = UtilsJson.getInt(job, "nNo");
                            chatConnect.host = UtilsJson.getString(job, "host");
                            chatConnect.port = UtilsJson.getString(job, "port");
                            // The url is rebuilt from host and port rather than read from the
                            // file, so it always matches the "chat:host:port" form.
                            chatConnect.url = String.format("chat:%s:%s", chatConnect.host, chatConnect.port);
                            chatConnect.date = UtilsJson.getLong(job, "date");
                            this.m_chatHistory.add(chatConnect);
                        }
                    }
                }
            }

            // Entries are sorted newest first and then numbered downward. For example, three
            // entries with dates t3 > t2 > t1 get nNo 3, 2 and 1, so the newest has the highest
            // number.
            this.m_chatHistory.sort((o1, o2) -> Long.compare(o2.date, o1.date));

            int count = this.m_chatHistory.size();
            for(clsChatConnect item : this.m_chatHistory){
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
        // Code 1 is the row connect. The object's date is set to now, and if that object is in the
        // history, the dismiss below saves the new date and the next read sorts it first.
        if(msg.what == 1){
            clsChatConnect chatServer = (clsChatConnect) msg.obj;
            if(chatServer != null) {
                chatServer.date = MyChatUtils.getDateTime();

                if(this.m_chatClient != null){
                    this.m_chatClient.connect(chatServer.host, chatServer.port, 25000L);
                }
            }
            // Dismiss runs even when the message carries no object.
            this.dismiss();
        }
        else if(msg.what == 2){
            clsChatConnect chatServer = (clsChatConnect) msg.obj;
            if(chatServer != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                // The positive button is labelled cancel and the negative button is labelled
                // delete.
                builder.setPositiveButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
                builder.setNegativeButton(R.string.str_popup_delete, (dialog, which) -> {
                    dialog.dismiss();

                    if(this.m_chatHistory != null) {
                        // Removal uses equals, and the remaining entries are renumbered 1..n. The
                        // change is only written to disk by the next save, which happens in
                        // dismiss or on Connect.
                        this.m_chatHistory.remove(chatServer);
                        int number = 0;
                        for(clsChatConnect item : this.m_chatHistory){
                            item.nNo = ++number;
                        }

                        if(this.m_chatConnectSettingsListAdapter != null){
                            this.m_chatConnectSettingsListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                builder.setTitle(R.string.str_popup_title);
                builder.setMessage(String.format("%s\n%s", this.getContext().getString(R.string.str_popup_delete_message), chatServer.url));
                builder.show();
            }
        }
        else if(msg.what == 3) {
            clsChatConnect chatServer = (clsChatConnect) msg.obj;
            if (chatServer != null) {

                LayoutInflater inflater = LayoutInflater.from(this.getContext());
                if (inflater != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                    // This inflates a separate layout whose ids match the main dialog's, so the
                    // fields are looked up in this view and not in the dialog.
                    View view = inflater.inflate(R.layout.server_chat_modify_dialog, null);
                    if (view != null) {

                        EditText tf_host = view.findViewById(R.id.et_chat_host);
                        if(tf_host != null) {
                            tf_host.setText(chatServer.host);
                            tf_host.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            tf_host.setOnEditorActionListener((_view, actionId, event) -> {
                                boolean handled = false;
                                if (actionId == EditorInfo.IME_ACTION_DONE
                                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                                        || actionId == EditorInfo.IME_ACTION_PREVIOUS
                                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                                    Utils.HideKeyboard(_view);
                                    handled = true;
                                }
                                return handled;
                            });
                        }

                        EditText tf_port = view.findViewById(R.id.et_chat_port);
                        if(tf_port != null) {
                            tf_port.setText(chatServer.port);
                            tf_port.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            tf_port.setOnEditorActionListener((_view, actionId, event) -> {
                                boolean handled = false;
                                if (actionId == EditorInfo.IME_ACTION_DONE
                                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                                        || actionId == EditorInfo.IME_ACTION_PREVIOUS
                                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                                    Utils.HideKeyboard(_view);
                                    handled = true;
                                }
                                return handled;
                            });
                        }

                        builder.setView(view);
                        builder.setPositiveButton(R.string.str_popup_cancel, (dialog, which) -> {
                            Utils.HideKeyboard(view);
                            dialog.dismiss();
                        });
                        builder.setNegativeButton(R.string.str_popup_modify, (dialog, which) -> {

                            if(this.m_chatHistory != null) {
                                try{
                                    for(clsChatConnect item : this.m_chatHistory){
                                        // The entry is matched with equals. On success its host,
                                        // port and url are replaced and its date is set to now, so
                                        // it sorts first after the next save and read.
                                        if(item.equals(chatServer)){
                                            String str_host = "";
                                            String str_port = "";
                                            if(tf_host != null){
                                                str_host = tf_host.getText().toString();
                                            }
                                            if(tf_port != null){
                                                str_port = tf_port.getText().toString();
                                            }

                                            // An empty host or port shows a snackbar and returns
                                            // from the click handler, which skips the explicit
                                            // dismiss below and leaves the entry unchanged.
                                            if(TextUtils.isEmpty(str_host)){
                                                Utils.ShowSnackbar("Please enter host", Toast.LENGTH_SHORT);
                                                return;
                                            }

                                            if(TextUtils.isEmpty(str_port)){
                                                Utils.ShowSnackbar("Please enter port", Toast.LENGTH_SHORT);
                                                return;
                                            }

                                            item.host = str_host;
                                            item.port = str_port;
                                            item.url = String.format("chat:%s:%s", item.host, item.port);
                                            item.date = MyChatUtils.getDateTime();

                                            if(this.m_chatConnectSettingsListAdapter != null){
                                                this.m_chatConnectSettingsListAdapter.notifyDataSetChanged();
                                            }

                                            break;
                                        }
                                    }
                                }catch (Exception ignore){}
                            }
                            dialog.dismiss();
                        });
                    }

                    builder.setTitle(R.string.str_popup_modify_message);
                    builder.show();
                }
            }
        }
    }
}
