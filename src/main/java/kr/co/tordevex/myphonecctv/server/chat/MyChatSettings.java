/*
 * A settings dialog for the chat server. It loads the stored chat config and user info, fills edit
 * fields, a key-length spinner, URL labels and buttons from them, and writes each edit straight
 * into the object returned by MyChatUtils.getChatServerConfig(). onCreate must read the saved
 * state before setSettingUI copies it into the views. dismiss saves the config, copies a changed
 * nickname into the saved user info, and calls stopServer_settings on a current MyChatActivity.
 * The nested AsyncTaskConnectServer tries a TCP connect to the public IP and port on a worker
 * thread, with a 20-second limit and a cancel path, and shows the result in an alert.
 */
package kr.co.tordevex.myphonecctv.server.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.ParentDialog;
import kr.co.tordevex.myphonecctv.ParentThread;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.ServerUtils;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class MyChatSettings extends ParentDialog {

    private final TextView m_tv_chat_url;
    /**
     * Decides whether the public-port test may run: when false, that button shows a not-running
     * alert and stops.
     */
    private final boolean m_is_server;
    /**
     * Labels for the local and public chat URLs, looked up in setSettingUI; they stay null until
     * that runs, so the setters below check them.
     */
    private TextView m_tv_local_chat, m_tv_public_chat;

    public MyChatSettings(Context context, TextView tv_chat_url, boolean is_server) {
        super(context);
        // Done before onCreate so the dialog already has a handler by the time a message reaches
        // rxHandleMessage.
        createHandler(this);
        // Optional label owned by the caller; dismiss writes the local chat URL into it so the
        // caller's screen shows the final value.
        m_tv_chat_url = tv_chat_url;
        m_is_server = is_server;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewAttr(R.layout.server_chat_settings);

        Button bt;
        bt = findViewById(R.id.btn_public_ip);
        if (bt != null) {
            bt.setOnClickListener(view -> {
                if (!ServerUtils.getNetworkState()) return;
                // Skipped when there is no network; any answer comes back later through
                // rxHandleMessage, not as a return value.
                ServerUtils.checkPublicIP(MyChatUtils.getChatServerConfig());
            });
        }

        bt = findViewById(R.id.btn_default);
        if (bt != null) {
            bt.setOnClickListener(view -> {
                // Deletes the saved user info and resets the config to its defaults. These
                // defaults reach storage because dismiss, called at the end, runs
                // saveServerConfig.
                MyChatUtils.delete_chat_userinfo(getContext());

                MyChatUtils.getChatServerConfig().reset();
                MyChatUtils.getNetworkURL(getContext());

                if (Utils.getLanguageKo())
                    Utils.ShowSnackbar("설정값이 초기화 되었습니다.", Toast.LENGTH_LONG);
                else
                    Utils.ShowSnackbar("The settings have been reset.", Toast.LENGTH_LONG);
                dismiss();
            });
        }

        bt = findViewById(R.id.btn_close);
        if (bt != null) bt.setOnClickListener(view -> dismiss());

        // Order matters: the saved config is read first, then the stored nickname overrides
        // chat_nick, then URLs are rebuilt, and only then does setSettingUI copy values into the
        // views.
        MyChatUtils.readServerConfig(getContext());

        final clsChatUserInfo userinfo = MyChatUtils.read_chat_userinfo(getContext());
        // An empty stored nickname leaves the config's own chat_nick, which is "guest" after a
        // reset.
        if (!TextUtils.isEmpty(userinfo.getNick()))
            MyChatUtils.getChatServerConfig().chat_nick = userinfo.getNick();

        MyChatUtils.getNetworkURL(getContext());

        setSettingUI();
    }

    @Override
    public void dismiss() {
        // Frees the profile bitmap before the views are torn down; recycleBitmap does nothing if
        // the view is missing.
        recycleBitmap(findViewById(R.id.iv_chat_profile));

        if (m_tv_chat_url != null)
            m_tv_chat_url.setText(MyChatUtils.getChatServerConfig().local_chat);

        MyChatUtils.setLocal();
        MyChatUtils.saveServerConfig(getContext());

        final clsChatUserInfo userinfo = MyChatUtils.read_chat_userinfo(getContext());
        // The nickname is copied only if a saved nickname already exists and differs from the
        // edited one, so dismiss never creates user info that was not there before.
        if (!TextUtils.isEmpty(userinfo.getNick()) && !MyChatUtils.getChatServerConfig().chat_nick.equals(userinfo.getNick())){
            userinfo.setNick(MyChatUtils.getChatServerConfig().chat_nick);
            MyChatUtils.save_chat_userinfo(getContext(), userinfo);
        }

        // The dialog closes before MyChatActivity is notified, so the notification comes after the
        // settings are saved.
        super.dismiss();

        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null && activity instanceof MyChatActivity){
            ((MyChatActivity) activity).stopServer_settings();
        }
    }

    private void setText_Chat_Local(){
        // Rebuilds the local URL in the config before it is shown, so the label always matches the
        // current port.
        MyChatUtils.setLocal();
        if (m_tv_local_chat != null)
            m_tv_local_chat.setText(MyChatUtils.getChatServerConfig().local_chat);
    }

    private void setText_Chat_Public(){
        MyChatUtils.setPublic();
        if (m_tv_public_chat != null)
            m_tv_public_chat.setText(MyChatUtils.getChatServerConfig().public_chat);
    }

    private void setSettingUI() {
        m_tv_local_chat = findViewById(R.id.tv_local_chat);
        m_tv_public_chat = findViewById(R.id.tv_public_chat);

        EditText et;
        et = findViewById(R.id.et_chat_port);
        if (et != null) {
            // Each watcher below writes to the config on every keystroke, so nothing needs copying
            // back when the dialog closes.
            et.setText(MyChatUtils.getChatServerConfig().chat_port);
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable str) {
                    String text = str.toString();

                    if (!text.isEmpty()) {
                        MyChatUtils.getChatServerConfig().chat_port = text;
                    } else {
                        // An emptied field stores the default port "10000" rather than an empty
                        // string, so the URLs never end in a blank port.
                        MyChatUtils.getChatServerConfig().chat_port = "10000";
                    }

                    MyChatUtils.setLocal();
                    MyChatUtils.setPublic();

                    // Recomputes and redisplays both URLs with the new port; typing 8080 makes
                    // both labels end in that port at once.
                    setText_Chat_Local();
                    setText_Chat_Public();
                }
            });
        }
        et = findViewById(R.id.et_chat_nickname);
        if (et != null){
            et.setText(MyChatUtils.getChatServerConfig().chat_nick);
            et.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable str) {
                    String text = str.toString();
                    if (!text.isEmpty())
                        MyChatUtils.getChatServerConfig().chat_nick = text;
                    else MyChatUtils.getChatServerConfig().chat_nick = "guest";
                }
            });
        }

        final Spinner spinner_chat_crypto = findViewById(R.id.spinner_chat_crypto);
        if (spinner_chat_crypto != null){
            final List<Integer> spinner_list_chat_crypto = new ArrayList<>();
            // Offers key lengths 10 to 25 inclusive, 16 entries; 10 matches the config default.
            for (int nn = 10; nn < 26; nn++){
                spinner_list_chat_crypto.add(nn);
            }
            final ArrayAdapter<Integer> adspin_chat_crypto = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, spinner_list_chat_crypto);
            adspin_chat_crypto.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_chat_crypto.setAdapter(adspin_chat_crypto);

            int chat_crypto_length = MyChatUtils.getChatServerConfig().chat_crypto_length;
            // Selects the entry equal to the stored length: a length of 14 selects index 4. A
            // stored length outside 10–25 matches nothing, and setSelection is not called.
            for (int nn = 0; nn < spinner_list_chat_crypto.size(); nn++){
                if (chat_crypto_length == spinner_list_chat_crypto.get(nn)){
                    spinner_chat_crypto.setSelection(nn);
                    break;
                }
            }

            spinner_chat_crypto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    final Integer nSelect = adspin_chat_crypto.getItem(position);
                    if (nSelect != null) {
                        // Stores the chosen length only. The current key keeps its length until
                        // the change button makes a new one.
                        MyChatUtils.getChatServerConfig().chat_crypto_length = nSelect;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) { }
            });
        }

        final TextView tv_chat_crypto = findViewById(R.id.tv_chat_crypto);
        if (tv_chat_crypto != null){
            // Shows the existing key, or a new random one if none is stored yet; make_chat_crypto
            // also saves that key in the config.
            tv_chat_crypto.setText(make_chat_crypto(false));
        }

        Button bt_chat_crypto_change = findViewById(R.id.btn_chat_crypto_change);
        if (bt_chat_crypto_change != null) bt_chat_crypto_change.setOnClickListener(view -> {
            if (tv_chat_crypto != null){
                // Always makes a new random key of the currently selected length and replaces the
                // stored one.
                tv_chat_crypto.setText(make_chat_crypto(true));
            }
        });

        final TextView tv_full_path = findViewById(R.id.tv_full_path);
        if (tv_full_path != null) {
            tv_full_path.setText(MyChatUtils.getChatServerConfig().file_path);
        }

        setText_Chat_Local();
        Button bt = findViewById(R.id.btn_local_chat_barcode);
        if (bt != null) bt.setOnClickListener(view -> {
            MyChatUtils.showBarcodeAlertDialog(getContext(), MyChatUtils.getChatServerConfig().local_chat);
        });

        setText_Chat_Public();
        bt = findViewById(R.id.btn_public_chat_barcode);
        if (bt != null) bt.setOnClickListener(view -> {
            MyChatUtils.showBarcodeAlertDialog(getContext(), MyChatUtils.getChatServerConfig().public_chat);
        });

        bt = findViewById(R.id.btn_public_chat_port);
        if (bt != null) bt.setOnClickListener(view -> {
            String err;
            // The check needs only the m_is_server flag given to the constructor, so the dialog
            // does not see the server start or stop while it is open.
            if (!m_is_server){
                err = "서버가 실행되고 있지 않습니다.\n[ 서버 시작 ] 버튼을 눌러 주세요.";
                if (!Utils.getLanguageKo()) err = "The server is not running.\nPress the [ START SERVER ] button.";
                Utils.ShowAlertOk(err);
                return;
            }

            if (MyChatUtils.getChatServerConfig().public_ip.equals("127.0.0.1")){
                err = "[ 외부 IP ] 버튼을 눌러주세요.";
                if (!Utils.getLanguageKo()) err = "Press [ PUBLIC IP ] button.";
                Utils.ShowAlertOk(err);
                return;
            }

            // IP and port go in as strings; run() parses the port on the worker thread.
            new AsyncTaskConnectServer().execute(MyChatUtils.getChatServerConfig().public_ip,
                                                MyChatUtils.getChatServerConfig().chat_port);
        });

        // Passing null shows the profile already stored in the config without replacing it.
        chatChangeProfile(null);
        bt = findViewById(R.id.btn_chat_profile_change);
        if (bt != null) bt.setOnClickListener(view -> {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity != null && activity instanceof MyChatActivity){
                ((MyChatActivity) activity).getDownloadFolderImages();
            }
        });
    }

    private void recycleBitmap(ImageView iv){
        if (iv != null){
            MyChatUtils.recycleBarcodeBitmap(iv);
        }
    }

    /**
     * With isReset false a non-empty stored key is kept as is; otherwise a random string is made,
     * with chat_crypto_length as its argument. Either way the result is written back into
     * config.chat_crypto and returned.
     */
    private String make_chat_crypto(boolean isReset){
        final clsMyChatConfig config = MyChatUtils.getChatServerConfig();

        String chat_crypto;

        if (isReset) {
            chat_crypto = MyChatUtils.getRandomString(config.chat_crypto_length);
        } else {
            if (!TextUtils.isEmpty(config.chat_crypto))
                chat_crypto = config.chat_crypto;
            else
                chat_crypto = MyChatUtils.getRandomString(config.chat_crypto_length);
        }
        config.chat_crypto = chat_crypto;

        return chat_crypto;
    }

    /**
     * A non-null argument replaces the stored profile with a copy of the bytes; null redisplays
     * the stored one. Each time an image is shown the config is saved. Any exception, such as a
     * missing view, is ignored and leaves the current image.
     */
    public void chatChangeProfile(byte[] profile){
        try {
            if (profile != null){
                MyChatUtils.getChatServerConfig().chat_profile = profile.clone();
            } else {
                profile = MyChatUtils.getChatServerConfig().chat_profile;
            }

            if (profile != null){
                ImageView iv = findViewById(R.id.iv_chat_profile);
                // The old bitmap is freed before a new one is set, so repeated changes do not pile
                // up bitmaps.
                recycleBitmap(iv);

                if (iv != null){
                    // For bytes that are not a decodable image, decodeByteArray returns null, and
                    // the view is cleared.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(profile, 0, profile.length);
                    iv.setImageBitmap(bitmap);

                    MyChatUtils.saveServerConfig(getContext());
                }
            }
        } catch (Exception ignored){}
    }

    @Override
    public void rxHandleMessage(Message msg) {
        // Message 1 refreshes the public URL label and confirms the IP; any other value only shows
        // a short prompt to check it.
        if (msg.what == 1) {
            setText_Chat_Public();

            String err = "외부 IP 확인되었습니다.";
            if (!Utils.getLanguageKo()) err = "The public IP has been verified.";
            Utils.ShowToast(err, Toast.LENGTH_SHORT);
        } else {
            String err = "Check public IP.";
            Utils.ShowToast(err, Toast.LENGTH_SHORT);
        }
    }

    public static class AsyncTaskConnectServer extends ParentThread implements Runnable, DialogInterface.OnCancelListener {

        /**
         * The same 20000 ms sets both the wait timer and the socket connect timeout.
         */
        private final int m_nTimeOut = 20000;
        /**
         * Volatile because the worker thread writes it and the UI thread's onCancel reads it to
         * close a connect that is blocking.
         */
        private volatile Socket m_socket;

        public AsyncTaskConnectServer() {}
        @Override
        public void execute(String... args) {
            super.execute(args);

            String wait_message = "[외부 IP, PORT]에서 서버로의 접속을 시도중입니다.";
            if (!Utils.getLanguageKo()) wait_message = "Attempting to connect to server from [PUBLIC IP, PORT].";

            createTimer(m_nTimeOut);
            // This object is the dialog's cancel listener, so cancelling the dialog goes to
            // onCancel below.
            showDialog(this, wait_message);
            start();
        }
        @Override
        public void run() {
            final String ip = m_args[0];
            // m_args comes from execute: index 0 is the IP and index 1 is the port string.
            final int port = Utils.parseInt(m_args[1]);

            String results = "";

            try {
                startTimer_wait();

                m_socket = new Socket();
                // A cancel that came before the socket existed closes it here, so connect fails
                // at once instead of waiting out the timeout.
                if (isCancelled())
                    m_socket.close();
                SocketAddress sockAddr = new InetSocketAddress(ip,port);
                // Blocks until connected, refused, timed out after 20 s, or the socket is closed
                // by onCancel.
                m_socket.connect(sockAddr, m_nTimeOut);

                // On success with port 10000 the text is "IP=>…, PORT=>10000" followed by a line
                // "MESSAGE=>OK".
                results = String.format("IP=>%s, PORT=>%s\nMESSAGE=>%s", ip, port, "OK");

            } catch (Exception e) {
                // A connect that fails after a user cancel is reported as a cancel, not as a
                // port-forwarding problem.
                if (isCancelled()) {
                    results = String.format("Cancelled by user.\n%s", e.toString());
                } else {
                    String err_message = "공유기 포트포워드 설정이 필요합니다.";
                    if (!Utils.getLanguageKo()) err_message = "Router port forward setting is required.";
                    results = String.format("IP=>%s, PORT=>%s\nMESSAGE=>%s\nERROR MESSAGE=>%s", ip, port, err_message, e.toString());
                }
            } finally {
                try {
                    // Closes the socket on every path, including success, because the test only
                    // checks that the port can be reached.
                    if (m_socket != null && !m_socket.isClosed()) {
                        m_socket.close();
                    }
                    m_socket = null;
                } catch (IOException e) {
                }
            }
            // Hands the message text to ParentThread; onResult then shows it through
            // m_result_string.
            callResult(results);
        }
        @Override
        public void onResult(boolean isResult, Object resultObj) {
            super.onResult(isResult, resultObj);
            Utils.ShowAlertOk(m_result_string);
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            // The flag is set first so that, if the failure comes from the close below, run()
            // reports it as a cancel.
            setCancelled(true);

            // Read once: the worker thread clears the field when it ends.
            Socket socket = m_socket;
            if (socket != null) {
                try {
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                } catch (IOException ignored) {}
            }
        }
    }
}
