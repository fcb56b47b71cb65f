/*
 * Runs a local chat screen that can host a chat server through a foreground service, join a server
 * as a client over a socket, and show the conversation in a list. Server status comes back as
 * result codes through SeverMuxingResultReceiver into onReceiveResult, and socket traffic arrives
 * as Message objects in rxHandleMessage. On joining, the client runs a three-step exchange (10000,
 * 10001, 10002) that registers the user before chat messages (20000) flow. Incoming messages are
 * added to the list and also read aloud through the input view. Permission checks and
 * activity-result launchers support QR scanning to connect and choosing a profile image.
 */
package kr.co.tordevex.myphonecctv.server.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kr.co.tordevex.myphonecctv.BackPressCloseHandler;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.ServerUtils;
import kr.co.tordevex.myphonecctv.server.SeverMuxingResultReceiver;
import kr.co.tordevex.myphonecctv.server.chat.socket.SocketChannelClient;
import kr.co.tordevex.myphonecctv.server.chat.socket.SocketUtils;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * The activity both receives service results and handles text submitted from InputMessage, so the
 * input view and the socket client meet only through this class.
 */
public class MyChatActivity extends ParentActivity implements SeverMuxingResultReceiver.Receiver, InputMessage.InputListener {
    private BackPressCloseHandler m_backPressCloseHandler = null;

    /**
     * Held so that stopServer_settings and the image picker result can reach the settings dialog
     * while it is open.
     */
    private MyChatSettings m_myChatSettings=null;
    private SeverMuxingResultReceiver resultReceiver;
    /**
     * Nickname of the last message spoken aloud; addChatMessage uses it to decide whether to speak
     * the nickname again.
     */
    private String m_sz_nick_prev="";

    /**
     * Identity the server returned in step 10001; onSubmit copies its index, uuid, nick and
     * profile into every outgoing chat message.
     */
    private clsChatUserInfo m_chatUserInfo = null;

    /**
     * One client instance for the activity's whole life; the connect dialog receives this same
     * object, so a connection made there is the one this activity sends on and closes.
     */
    private final SocketChannelClient m_socketClient = new SocketChannelClient();
    // 네트워킹 변화를 감지하기 위함! //
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only Wi-Fi changes matter, because the chat URL shown to others is the local Wi-Fi
            // address; other network types leave the URL untouched.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) ) {
                int nNetworkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                if (nNetworkType == ConnectivityManager.TYPE_WIFI){
                    MyChatUtils.getNetworkInfo(context, intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
                    setLocalChatUrl(); // chat server url
                    Utils.ShowSnackbar(R.string.str_check_wifi_state, Toast.LENGTH_SHORT);
                }
            }
        }
    };

    private TextView m_tv_chat_url, m_tv_chat_users_count;
    private Button m_btn_chat_server, m_btn_chat_client;
    private RecyclerView m_rv_chatting;
    private MyChatUserMessageAdapter mMyChatListAdapter;
    private InputMessage m_inputMessage;
    /**
     * The flags drive the two toggle buttons. m_is_server becomes true only when the service
     * reports code 100, and m_is_client only when message 200 arrives; they are not set on the
     * button click itself.
     */
    private boolean m_is_server,m_is_client;
    /**
     * Connect dialog kept so the QR scan result and the profile image result can be passed into
     * it.
     */
    private MyChatConnectSettings m_myChatConnectSettings=null;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_chat_main);

        m_backPressCloseHandler = new BackPressCloseHandler(this, R.string.backbutton_close);

        // A no-argument Handler created in onCreate binds to the main looper, so onReceiveResult
        // runs on the UI thread.
        this.resultReceiver = new SeverMuxingResultReceiver(new Handler());
        this.resultReceiver.setReceiver(this);

        // 서버 설정 읽기
        MyChatUtils.readServerConfig(getApplicationContext());
        // 로컬 주소 가져오기
        MyChatUtils.getNetworkURL(getApplicationContext());

        // Registered here and unregistered in onDestroy with the same receiver object (true to
        // add, false to remove), so the two calls must stay paired.
        ServerUtils.setBroadcastReceiver(getApplicationContext(), mBroadcastReceiver, true);

        // chat url, 접속자 수 (서버) //
        m_tv_chat_url = findViewById(R.id.tv_chat_url);
        m_tv_chat_users_count = findViewById(R.id.tv_chat_users_count);
        setLocalChatUrl(); // chat server url
        // Shows zero users until a join or leave message reports a real count.
        setLocalChatUsers(0);

        // chat server 버튼 (서버) //
        m_btn_chat_server = findViewById(R.id.btn_chat_server);
        if( m_btn_chat_server != null ){
            m_btn_chat_server.setOnClickListener(v -> {
                // Stopping also closes the client, since the local client would lose its server
                // anyway; both flags are cleared at once rather than waiting for a service
                // callback.
                if( m_is_server ){
                    stopClient();
                    stopServer();
                    m_is_server = false;
                    m_is_client = false;
                }
                else{
                    clsMyChatConfig config = MyChatUtils.getChatServerConfig();
                    // When the config has no chat_crypto, a random string of chat_crypto_length
                    // characters is written into it before the service starts.
                    if( TextUtils.isEmpty(config.chat_crypto) ){
                        config.chat_crypto = MyChatUtils.getRandomString(config.chat_crypto_length);
                    }
                    Intent intent = new Intent(getApplicationContext(), MyChatServerService.class);
                    // The service reports back through this receiver; REQ_CONTROL selects the
                    // start action and REQ_CODE tags the request.
                    intent.putExtra("RECEIVER", resultReceiver);
                    intent.putExtra("REQ_NAME", "CHAT SERVER");
                    intent.putExtra("REQ_CONTROL", "SERVER_START");
                    intent.putExtra("REQ_CODE", 1);
                    // A foreground service keeps the server alive while the screen is in the
                    // background.
                    startServerMuxingService(intent);
                }
            });
        }

        // chat client 버튼 (클라이언트) //
        m_btn_chat_client = findViewById(R.id.btn_chat_client);
        if( m_btn_chat_client != null){
            m_btn_chat_client.setOnClickListener(v ->{
                // Stopping a client only closes the socket; m_is_client is cleared here and again
                // when message 201 arrives.
                if( m_is_client ){
                    stopClient();
                    m_is_client = false;
                }
                else{
                    // Any older connect dialog is dismissed first so only one holds the shared
                    // socket client.
                    releaseMyChatConnectSettings();
                    m_myChatConnectSettings = new MyChatConnectSettings(this, m_socketClient);
                    m_myChatConnectSettings.show();
                }
            });
        }

        // 스크롤 이동 버튼 //
        FloatingActionButton btn_chat_scroll_last = findViewById(R.id.btn_chat_scroll_last);
        if( btn_chat_scroll_last != null){
            // The button starts slightly transparent so it does not fully cover messages
            // underneath.
            btn_chat_scroll_last.setAlpha(0.8f);
            btn_chat_scroll_last.setOnClickListener(v -> lastScrollToPosition());
        }

        // recyclerview 설정 //
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        m_rv_chatting = findViewById(R.id.rv_chatting);
        if( m_rv_chatting != null){
            m_rv_chatting.setBackgroundColor(Color.LTGRAY);
            m_rv_chatting.setLayoutManager(linearLayoutManager);
            mMyChatListAdapter = new MyChatUserMessageAdapter();
            m_rv_chatting.setAdapter(mMyChatListAdapter);
            // Auto-scrolls only when the user was already at the bottom, so reading older messages
            // is not interrupted by new arrivals.
            mMyChatListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);

                    int lastVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // 스크롤이 제일 아래에서 새로운 아이템이 추가되었을때 -> 자동으로 아래로 스크롤한다
                    // 스크롤이 사용자 의지로 위로 올라가 있을 경우에는 자동으로 아래로 스크롤X - 사용자가 위에있는 걸 읽는 도중일시
                    if (lastVisiblePosition == -1 || (positionStart >= (itemCount - 1) && lastVisiblePosition == (positionStart - 1))) {
                        // Example: items 0 to 9 exist and item 9 is fully visible; one item is
                        // inserted at 10, so positionStart 10 is at least itemCount - 1 = 0 and 9
                        // equals 10 - 1, so the list scrolls. If only item 5 were fully visible,
                        // nothing moves. A value of -1 means no item is fully visible, such as the
                        // first insert into an empty list.
                        m_rv_chatting.smoothScrollToPosition(positionStart);
                    }
                }
            });
            m_rv_chatting.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Scrolling up reveals the jump-to-bottom button; scrolling down hides it only
                    // once the last item is fully visible. With an empty list the count is 0 and
                    // the index is -1, so -1 equals 0 - 1 and the button hides.
                    if( btn_chat_scroll_last != null ){
                        boolean isShow = btn_chat_scroll_last.isShown();
                        if (dy < 0) { // 위로 올라갈때
                            if (!isShow) btn_chat_scroll_last.show();
                        } else { // 아래로 내려갈때
                            if (isShow) {
                                int count = mMyChatListAdapter != null ? mMyChatListAdapter.getItemCount() : 0;
                                int index = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                                if( index == (count-1)){
                                    btn_chat_scroll_last.hide();
                                }
                            }
                        }
                    }
                }
            });
        }

        // 닫기 //
        ImageButton btn_chat_finish = findViewById(R.id.btn_chat_finish);
        if( btn_chat_finish != null ){
            // closeChat runs here and again in onDestroy, so both the server service and the
            // client are stopped before and during teardown.
            btn_chat_finish.setOnClickListener(v -> {
                closeChat();
                finish();
            });
        }

        // 화면을 OFF 시키지 않는다. (서버) //
        ConstraintLayout constraintLayout = findViewById(R.id.rl_server_main);
        // Keep-screen-on starts enabled, matching the toggle set checked just below, so a running
        // server is not interrupted by the screen timing out.
        if( constraintLayout != null )
            constraintLayout.setKeepScreenOn(true);
        ToggleButton toggleButton = findViewById(R.id.btn_keepscreen);
        if( toggleButton != null ){
            toggleButton.setChecked(true);
            toggleButton.setOnClickListener(v ->{
                if( constraintLayout != null ) {
                    String text;
                    if (toggleButton.isChecked()) {
                        constraintLayout.setKeepScreenOn(true);
                        text = getString(R.string.str_keepscreen_on);
                    } else {
                        constraintLayout.setKeepScreenOn(false);
                        text = getString(R.string.str_keepscreen_off);
                    }
                    Utils.ShowSnackbar(text, Toast.LENGTH_LONG);
                }
            });
        }

        // qrcode 버튼 (서버) //
        Button btn_qrcode = findViewById(R.id.btn_qrcode);
        if( btn_qrcode != null ){
            btn_qrcode.setOnClickListener(v ->{
                // The QR code encodes the same local_chat URL shown in the URL text view.
                clsMyChatConfig config = MyChatUtils.getChatServerConfig();
                MyChatUtils.showBarcodeAlertDialog(this, config.local_chat);
            });
        }

        // 설정 버튼 //
        Button btn_settings = findViewById(R.id.btn_settings);
        if( btn_settings != null )
            btn_settings.setOnClickListener(v -> {
                // The dialog receives the current server flag and the URL view, so it is recreated
                // each time to reflect current state.
                releaseMyChatSettings();
                m_myChatSettings = new MyChatSettings(this, m_tv_chat_url, m_is_server);
                m_myChatSettings.show();
            });

        // 입력 //
        m_inputMessage = findViewById(R.id.et_chat_input);
        if( m_inputMessage != null ){
            // Registering this activity as listener routes submitted text to onSubmit.
            m_inputMessage.setBackgroundColor(Color.parseColor("#f2f2f2"));
            m_inputMessage.setInputListener(this);
        }
    }

    /**
     * Dismisses only if showing, then drops the reference so later results no longer reach a
     * closed dialog.
     */
    private void releaseMyChatSettings(){
        if( m_myChatSettings != null ){
            if( m_myChatSettings.isShowing() ) m_myChatSettings.dismiss();
            m_myChatSettings = null;
        }
    }

    /**
     * Public so the connect dialog can release itself through the activity.
     */
    public void releaseMyChatConnectSettings(){
        if( m_myChatConnectSettings != null ){
            if( m_myChatConnectSettings.isShowing() ) m_myChatConnectSettings.dismiss();
            m_myChatConnectSettings = null;
        }
    }

    /**
     * Math.max keeps the target at 0 when the list is empty, since getItemCount() - 1 would be -1.
     */
    private void lastScrollToPosition(){
        if( m_rv_chatting != null && mMyChatListAdapter != null ){
            m_rv_chatting.scrollToPosition(Math.max(0, mMyChatListAdapter.getItemCount() - 1));
        }
    }

    /**
     * Closes the socket without touching the flags; callers and the 201 message update the UI
     * state.
     */
    private void stopClient(){
        if( m_socketClient != null )
            m_socketClient.close();
    }

    private void requestSendServer(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_popup_title);
        builder.setMessage(R.string.str_chat_send_to_server);
        // The reset button calls SocketUtils.recv_to_server; the wait button just closes the
        // dialog.
        builder.setNeutralButton(R.string.str_popup_reset, (dialog, which) -> SocketUtils.recv_to_server());
        builder.setNegativeButton(R.string.str_popup_wait, null);
        builder.show();
    }

    /**
     * Sends typed text as a 20000 chat packet when connected. Returns false only when a previous
     * packet is still marked as sending, after asking the user to wait or reset; in every other
     * case, including when disconnected, it returns true.
     */
    @Override
    public boolean onSubmit(CharSequence input) {
        if( m_socketClient != null && m_socketClient.isConnected() ){
            clsChatUserInfo item = new clsChatUserInfo();
            item.setIdxUuidNickProfile(m_chatUserInfo);
            item.setMessage(input.toString().trim(), true);

            // While SocketUtils.send_packet is set, a new message is not sent; the dialog offers a
            // reset instead.
            if( SocketUtils.send_packet ) {
                requestSendServer();
                return false;
            }

            // The message is not added locally here; it appears when the server echoes it back as
            // 20000 to rxHandleMessage.
            SocketUtils.send_to_server(m_socketClient, 20000, SocketUtils.toJson(item));
            lastScrollToPosition();
        }
        else{ // disconnected
            Utils.ShowSnackbar(R.string.str_chat_input_submit, Toast.LENGTH_SHORT);
        }
        return true;
    }

    /**
     * Adds the item to the list and queues it for speech. The nickname is spoken only when it
     * differs from the previous message's. Example: Kim sends "hi" then "bye", which are spoken as
     * "Kim hi" then "bye"; a later message from Lee is spoken as "Lee ..." and becomes the new
     * previous nick.
     */
    private void addChatMessage(clsChatUserInfo item){
        if( mMyChatListAdapter != null )
            mMyChatListAdapter.addItem(item);

        if( m_inputMessage != null ){
            String newNick= item.getNick();
            if( m_sz_nick_prev.equals(newNick) ){
                m_inputMessage.speakTtsAdd(item.getMessage());
            }
            else{
                m_inputMessage.speakTtsAdd(String.format("%s %s", newNick, item.getMessage()));
                m_sz_nick_prev = newNick;
            }
        }
    }

    /**
     * Reads local_chat from the current server config, so it reflects whatever getNetworkURL last
     * stored; public so dialogs can refresh it.
     */
    public void setLocalChatUrl() {
        if( m_tv_chat_url != null ){
            clsMyChatConfig config = MyChatUtils.getChatServerConfig();
            m_tv_chat_url.setText(config.local_chat);
        }
    }

    /**
     * Clearing the previous nick on every count update makes the next spoken message include its
     * nickname, which happens after each join, leave or disconnect.
     */
    private void setLocalChatUsers(int users){
        m_sz_nick_prev = "";
        if( m_tv_chat_users_count != null )
            m_tv_chat_users_count.setText(String.valueOf(Math.max(0, users)));
    }

    /**
     * ContextCompat picks startForegroundService on newer platforms and startService on older
     * ones.
     */
    private void startServerMuxingService(Intent intent) {
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }

    /**
     * Stopping the service is the only server shutdown step here; the service's own 101 result
     * updates the button.
     */
    private void stopServer() {
        Intent intent = new Intent(getApplicationContext(), MyChatServerService.class);
        stopService(intent);
    }

    /**
     * Called when settings change: a running server is stopped, and the settings dialog is always
     * released. This method does not clear m_is_server itself.
     */
    public void stopServer_settings() {
        if (m_is_server) {
            stopServer();
            if( Utils.getLanguageKo() )
                Utils.ShowSnackbar("설정이 변경되어 서버실행을 종료합니다.", Toast.LENGTH_SHORT);
            else
                Utils.ShowSnackbar("The setting has been changed and the server execution ends.", Toast.LENGTH_SHORT);
        }
        releaseMyChatSettings();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and handed to BackPressCloseHandler, so the default back action never
        // runs directly from this key.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (m_backPressCloseHandler != null)
                m_backPressCloseHandler.onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lets the input view pause its own work, such as speech, along with the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        if( m_inputMessage != null ) m_inputMessage.onPause();
    }

    @Override
    protected void onDestroy() {
        if( m_inputMessage != null ){
            m_inputMessage.onDestroy();
        }

        // The receiver is unregistered before closing so no connectivity callback runs on a
        // closing activity.
        ServerUtils.setBroadcastReceiver(getApplicationContext(), mBroadcastReceiver, false);
        closeChat();
        super.onDestroy();
    }

    /**
     * Shares the activity's monitor with onReceiveResult, so a shutdown and a service result are
     * not handled at the same time.
     */
    synchronized private void closeChat() {
        stopServer();
        stopClient();
    }

    /**
     * Posted through runOnUiThread so it is safe to call from a non-UI thread; the same holds for
     * the client version below.
     */
    private void setTextButtonServer(int id){
        runOnUiThread(() -> {
            if( m_btn_chat_server != null ) m_btn_chat_server.setText(id);
        });
    }

    private void setTextButtonClient(int id){
        runOnUiThread(() -> {
            if( m_btn_chat_client != null ) m_btn_chat_client.setText(id);
        });
    }

    /**
     * White means connected and light gray means disconnected, as set by messages 200, 201 and
     * -200.
     */
    private void setChattingBackgroundColor(int nColor){
        if( m_rv_chatting != null ){
            m_rv_chatting.setBackgroundColor(nColor);
        }
    }

    // 접속서버결과 //
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Result codes from the server service: -100 is a failure, 100 means the server is ready,
        // and 101 means it ended.
        synchronized (this){
            switch(resultCode) {
                // On failure the service is stopped explicitly and the message comes from the
                // error_message extra, falling back to a generic string when no bundle was sent.
                case -100: {
                    stopServer();
                    m_is_server = false;
                    setTextButtonServer(R.string.str_btn_server_start);
                    if( resultData != null ){
                        String msg = (String) resultData.get("error_message");
                        Utils.ShowSnackbar(msg, Toast.LENGTH_LONG);
                    }
                    else Utils.ShowSnackbar(R.string.str_chat_server_error, Toast.LENGTH_LONG);
                    break;
                }
                // Only this result marks the server as running, so the button text changes after
                // the service confirms, not on click.
                case 100: {
                    m_is_server = true;
                    setTextButtonServer(R.string.str_btn_server_stop);
                    Utils.ShowSnackbar(R.string.str_chat_server_ready, Toast.LENGTH_SHORT);
                    break;
                }
                // Stopping the service here as well makes sure it ends even when the end was
                // reported by the service itself.
                case 101: {
                    stopServer();
                    m_is_server = false;
                    setTextButtonServer(R.string.str_btn_server_start);
                    Utils.ShowSnackbar(R.string.str_chat_server_end, Toast.LENGTH_SHORT);
                    break;
                }
                default: break;
            }
        }
    }

    // 메세지 결과 //
    @Override
    public void rxHandleMessage(Message msg) {
        // Messages 200, 201 and -200 report client connection state; any other message with a
        // String payload is a JSON packet keyed by msg.what.
        if( msg.what == 200 ){ // 클라이언트 성공!!
            m_is_client = true;
            setChattingBackgroundColor(Color.WHITE);
            setTextButtonClient(R.string.str_btn_chat_stop);
            Utils.ShowSnackbar(R.string.str_chat_client_ready, Toast.LENGTH_SHORT);
        }
        else if( msg.what == 201 ){ // 클라이언트 종료!!
            // arg1 picks the snackbar: 1 for an error end, -2 for a database error, anything else
            // for a normal end. Speech is stopped so queued messages are not read after leaving.
            m_is_client = false;
            setLocalChatUsers(0);
            setChattingBackgroundColor(Color.LTGRAY);
            setTextButtonClient(R.string.str_btn_chat_start);
             if( msg.arg1 == 1 ) Utils.ShowSnackbar(R.string.str_chat_client_end_error, Toast.LENGTH_SHORT);
             else if( msg.arg1 == -2 ) Utils.ShowSnackbar(R.string.str_chat_server_error_database, Toast.LENGTH_SHORT);
             else Utils.ShowSnackbar(R.string.str_chat_client_end, Toast.LENGTH_SHORT);

            if( m_inputMessage != null ) m_inputMessage.stopTalk();
        }
        else if( msg.what == -200 ){ // 클라이언트 접속 에러!!
            // Connection errors reset the UI like a disconnect, but a message is shown only when
            // arg1 is -2.
            m_is_client = false;
            setLocalChatUsers(0);
            setChattingBackgroundColor(Color.LTGRAY);
            setTextButtonClient(R.string.str_btn_chat_start);
            if( msg.arg1 == -2 ) Utils.ShowSnackbar(R.string.str_chat_client_error, Toast.LENGTH_SHORT); // 접속시도중 에러발생
        }
        else if( msg.obj instanceof String ){
            String msg_obj = (String) msg.obj;
            switch (msg.what){
                // Chat packet from the server, including this user's own echoed messages, parsed
                // into clsChatUserInfo.
                case 20000: addChatMessage(SocketUtils.fromJson(msg_obj, clsChatUserInfo.class)); break;
                case 10000: {
                    // Step one of joining: the stored user info is reused so the server can
                    // recognise a returning device. An empty uuid is filled with the device id,
                    // and nick and profile always come from the current config.
                    clsChatUserInfo item = MyChatUtils.read_chat_userinfo(getApplicationContext());
                    if( TextUtils.isEmpty(item.getUuid()) ) item.setUuid(SocketUtils.getDeviceId(getApplicationContext()));
                    item.setNick(MyChatUtils.getChatServerConfig().chat_nick);
                    item.setProfile(MyChatUtils.getChatServerConfig().chat_profile);
                    SocketUtils.send_to_server(m_socketClient, 10001, SocketUtils.toJson(item));
                    break;
                }
                case 10001: {
                    // Step two: the server's reply becomes this session's identity and is saved so
                    // the next join reuses it. A reduced copy with only index, uuid, nick and
                    // profile is then sent as 10002.
                    m_chatUserInfo = SocketUtils.fromJson(msg_obj, clsChatUserInfo.class);
                    MyChatUtils.save_chat_userinfo(getApplicationContext(), m_chatUserInfo);
                    clsChatUserInfo item = new clsChatUserInfo();
                    item.setIdxUuidNickProfile(m_chatUserInfo);
                    SocketUtils.send_to_server(m_socketClient, 10002, SocketUtils.toJson(item));
                    break;
                }
                case 10002: {
                    // Step three, and any later join: the server reports the new user count and
                    // the joining user, which is shown as an enter message.
                    clsChatUserInfo item = SocketUtils.fromJson(msg_obj, clsChatUserInfo.class);
                    setLocalChatUsers(item.getUsers());
                    item.setMessage(getString(R.string.str_chat_enter), false);
                    addChatMessage(item);
                    break;
                }
                case 10003: {
                    // A user left: the count is updated and an exit message is added in the same
                    // way.
                    clsChatUserInfo item = SocketUtils.fromJson(msg_obj, clsChatUserInfo.class);
                    setLocalChatUsers(item.getUsers());
                    item.setMessage(getString(R.string.str_chat_exit), false);
                    addChatMessage(item);
                    break;
                }
                case -1:{
                    // Packet -1 hands a database error to the socket client.
                    if( m_socketClient != null ) m_socketClient.databaseError();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Opens the QR scanner when camera access is granted. If the user denied before and a
     * rationale should be shown, a dialog points to the app's settings page; otherwise the system
     * permission request is launched.
     */
    public void checkPermission_barcode(){
        final int nReadPermission = checkSelfPermission(Manifest.permission.CAMERA);
        if( nReadPermission != PackageManager.PERMISSION_GRANTED ){
            if( shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ){
                final String str = Utils.getLanguageKo() ?
                        "권한(카메라)이 거부되었습니다.\nQRCODE를 스캔하려면 카메라에 액세스할 수 있어야 합니다.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다." :
                        "Permission(Camera) is denied.\nThe camera must be accessible to scan qrcode.\nIf you want to use it, you need to manually grant the permission in the settings.";
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.str_popup_title);
                builder.setMessage(str);
                // The settings intent targets this package's details page; if no activity can
                // handle it, the error text is shown instead.
                builder.setNeutralButton(R.string.str_setting_popup, (dialog, which) -> {
                    try {
                        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Utils.ShowToast(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                    }
                });
                builder.setNegativeButton(R.string.str_popup_cancel, null);
                builder.show();
            } else requestPermissionLauncherCamera.launch(Manifest.permission.CAMERA);
        }
        else{
            // runOnUiThread is used because the scan launcher must start from the UI thread.
            runOnUiThread(() -> launchChatConnectScan());
        }
    }
    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity is started.
     */
    public ActivityResultLauncher<String> requestPermissionLauncherCamera = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if( isGranted ) runOnUiThread(() -> launchChatConnectScan());
        else Utils.ShowToast(R.string.str_permission_camera, Toast.LENGTH_LONG);
    });
    /**
     * Beep is enabled so the user hears when a code is read.
     */
    private void launchChatConnectScan() {
        ScanOptions options = new ScanOptions();
        options.setBeepEnabled(true);
        startActivityResultChatConnect.launch(options);
    }
    public final ActivityResultLauncher<ScanOptions> startActivityResultChatConnect = registerForActivityResult(new ScanContract(),
        result -> {
            // Null contents means the scan was cancelled or produced nothing.
            if (result.getContents() == null) {
                if( Utils.getLanguageKo() )
                    Utils.ShowToast("QRcode 읽어오기 취소되었습니다.", Toast.LENGTH_LONG);
                else
                    Utils.ShowToast("QRcode read canceled.", Toast.LENGTH_LONG);
            }
            else {
                // The scanned text only goes to the connect dialog, so a scan finished with that
                // dialog closed is dropped.
                if( m_myChatConnectSettings != null ) m_myChatConnectSettings.ConnectQrcode(result.getContents());
            }
        });


    // 저장공간 permission 체크 //
    public void getDownloadFolderImages(){
        // Storage permission is checked only below Android Q; from Q on, the picker opens
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // 권한 없음
                // 이전에 권한을 거부하고 "다시 묻지 않음"을 체크했다면, 시스템에서 권한 요청 다이얼로그가 표시되지 않습니다.
                // 대신 shouldShowRequestPermissionRationale()가 false를 반환합니다.
                // 이 경우 사용자에게 설정에서 직접 권한을 허용하도록 안내해야 합니다
                if( shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ){
                    /* 이 다이얼로그를 띄워야 함 */
                    final String str = Utils.getLanguageKo() ?
                            "권한(저장공간)이 거부되었습니다.\n이미지를 다운로드 폴더에서 가져오려면, 앱 접근 권한을 허용해 주세요.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다." :
                            "Permission(Storage) is denied.\nTo get images from the Downloads folder, please allow access to the app.\nIf you want to use it, you need to manually grant the permission in the settings.";
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.str_popup_title);
                    builder.setMessage(str);
                    builder.setNeutralButton(R.string.str_setting_popup, (dialog, which) -> {
                        try {
                            final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Utils.ShowSnackbar(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                        }
                    });
                    builder.setNegativeButton(R.string.str_popup_cancel, null);
                    builder.show();
                } else {
                    // Request code 24 is used for this storage request.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 24);
                }
                // Returns without opening the picker, so after permission is granted the method
                // has to be called again.
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.setType("image/*");
        startActivityResultLocalFile.launch(intent);
    }
    /**
     * Turns the picked image into a small JPEG profile picture and hands it to whichever chat
     * dialog is open. Failures are ignored and leave the profile unchanged.
     */
    public final ActivityResultLauncher<Intent> startActivityResultLocalFile = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if(result.getResultCode() == RESULT_OK) {
            try{
                Intent intent = result.getData();
                if( intent != null ) {
                    String szPath = intent.getDataString();
                    if( !TextUtils.isEmpty(szPath) ){
                        // Glide center-crops to 150 by 150 pixels and skips both caches, so each
                        // pick decodes the image again.
                        RequestOptions options = new RequestOptions().centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(150, 150);
                        Glide.with(getApplicationContext()).asBitmap().load(szPath).apply(options).into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                ByteArrayOutputStream byteArrayOutputStream = null;
                                try {
                                    byteArrayOutputStream = new ByteArrayOutputStream();
                                    // Quality 50 keeps the profile bytes small for sending; the
                                    // same bytes go to both dialogs when both are open.
                                    resource.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                                    if ( m_myChatSettings != null ) m_myChatSettings.chatChangeProfile(byteArrayOutputStream.toByteArray());
                                    if ( m_myChatConnectSettings != null ) m_myChatConnectSettings.chatChangeProfile(byteArrayOutputStream.toByteArray());
                                    byteArrayOutputStream.close();
                                }
                                catch (Exception ignored){
                                }finally {
                                    if (byteArrayOutputStream != null) {
                                        try { byteArrayOutputStream.close(); } catch (IOException ignored) { }
                                    }
                                }
                                // The bitmap stays Glide's: it goes back to Glide's pool, so it is
                                // not recycled here.
                            }
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) { }
                        });
                    }
                }
            }catch (Exception ignore) { }
        }
    });



    /**
     * Reports the result of a microphone permission request with a snackbar and does nothing else.
     */
    public ActivityResultLauncher<String> requestPermissionLauncherRecordAudio = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if( isGranted ) Utils.ShowSnackbar(R.string.str_permission_mic_ok, Toast.LENGTH_LONG);
        else Utils.ShowSnackbar(R.string.str_permission_mic, Toast.LENGTH_LONG);
    });
}
