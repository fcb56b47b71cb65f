/*
 * Drives the chat screen end to end under Robolectric. Each test builds a fresh MyChatActivity
 * after pointing the chat port at a free loopback port. It starts MyChatServerService by hand from
 * the Intent the activity asks for, and uses Peer as a second client speaking the msgpack frame
 * protocol (an int type, then a JSON string). The job tests follow the user flows, and the later
 * tests pin down the protocol, login, encoding and resource rules those flows depend on.
 * Everything a test opens goes into closers, so tearDown can release it before the activity and
 * service are torn down.
 */
package kr.co.tordevex.myphonecctv.server.chat;

import static kr.co.tordevex.myphonecctv.TestRun.forgetSnackbars;
import static kr.co.tordevex.myphonecctv.TestRun.freePort;
import static kr.co.tordevex.myphonecctv.TestRun.idle;
import static kr.co.tordevex.myphonecctv.TestRun.portCheckAnswer;
import static kr.co.tordevex.myphonecctv.TestRun.portOpen;
import static kr.co.tordevex.myphonecctv.TestRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.client.android.Intents;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.chat.socket.SocketChannelServer;
import kr.co.tordevex.myphonecctv.server.chat.socket.SocketUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Chat (issue 5): MyChatActivity opened with the main screen's btn_chat Intent, the server in
 * MyChatServerService as the activity starts it, a second client as a plain msgpack peer; all on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MyChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Sockets, listeners, peers and servers opened during a test, closed in the order they were
     * added.
     */
    private final List<AutoCloseable> closers = new ArrayList<>();
    private ActivityController<MyChatActivity> controller;
    private MyChatActivity activity;
    /**
     * Null until startServer builds the service and again after stopService. This makes the
     * stopService call in tearDown do nothing but idle when a test already stopped it.
     */
    private ServiceController<MyChatServerService> service;
    private int port;

    @Before
    public void setUp() throws IOException {
        // The config is reset before the port is written, so the port is the only setting a test
        // starts with that differs from the reset state.
        port = freePort();
        // the chat settings' port: a free loopback port instead of 10000
        MyChatUtils.getChatServerConfig().reset();
        MyChatUtils.getChatServerConfig().chat_port = String.valueOf(port);
        SocketUtils.recv_to_server();
        // The activity is built only after the config holds the test port, so its URL label and
        // connect dialog already use that port.
        controller = Robolectric.buildActivity(MyChatActivity.class, new Intent(app, MyChatActivity.class)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Peers and listeners are closed first. The activity is destroyed only if the test has not
        // already done so, and the service goes last.
        for (AutoCloseable c : closers) c.close();
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        stopService();
    }

    // ---- jobs ----

    @Test
    public void job1_startAndStopServer_buttonNotificationUrlQr() throws Exception {
        // The URL label shows the local address and port before any server runs.
        String url = "chat:127.0.0.1:" + port;
        assertEquals(url, text(R.id.tv_chat_url));
        startServer();
        // A running server keeps a foreground notification titled CHAT SERVER.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("CHAT SERVER", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(portOpen(port));

        click(R.id.btn_qrcode);
        AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(url, ((TextView) qr.findViewById(R.id.tv_message)).getText().toString());
        assertNotNull(((ImageView) qr.findViewById(R.id.iv_barcode)).getDrawable());
        qr.findViewById(R.id.btn_close).performClick();

        click(R.id.btn_chat_server);
        // The button only asks Android to stop the service. Robolectric just records that request,
        // so the test destroys the ServiceController itself before waiting for the button label to
        // revert.
        assertEquals(MyChatServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        stopService();
        waitFor("server stopped (101)", () -> text(R.id.btn_chat_server).equals(str(R.string.str_btn_server_start)));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Stopping the server also removes its notification channel.
        assertNull(nm.getNotificationChannel("default_chatserver"));
        assertFalse(portOpen(port));
    }

    @Test
    public void job2_connectDialog_qrFillsFields_loginSavesUser_historyRowConnects() throws Exception {
        startServer();
        // With camera permission granted, the QR button starts the scanner for a result instead of
        // asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.btn_chat_client);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_chat_qrcode).performClick();
        EditText host = dialog.findViewById(R.id.et_chat_host), portField = dialog.findViewById(R.id.et_chat_port);
        // Both fields are emptied so the values asserted below can only come from the scan result.
        host.setText("");
        portField.setText("");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "chat:127.0.0.1:" + port));
        idle();
        assertEquals("127.0.0.1", host.getText().toString());
        assertEquals(String.valueOf(port), portField.getText().toString());
        ((EditText) dialog.findViewById(R.id.et_chat_nickname)).setText("alice");
        dialog.findViewById(R.id.btn_chat_connect).performClick();

        // A user count of 1 means the login exchange finished.
        waitFor("logged in", () -> text(R.id.tv_chat_users_count).equals("1"));
        assertEquals(str(R.string.str_btn_chat_stop), text(R.id.btn_chat_client));
        clsChatUserInfo saved = MyChatUtils.read_chat_userinfo(app);
        assertEquals("alice", saved.getNick());
        // The server's uuid is written to the saved user info along with the nickname.
        assertFalse(saved.getUuid().isEmpty());
        assertEquals("alice: " + str(R.string.str_chat_enter), rows().get(0));

        click(R.id.btn_chat_client);
        waitFor("disconnected", () -> text(R.id.btn_chat_client).equals(str(R.string.str_btn_chat_start)));
        click(R.id.btn_chat_client);
        // After disconnecting, the reopened dialog lists the earlier address as history row 0.
        RecyclerView.ViewHolder row = historyRow(ShadowDialog.getLatestDialog(), 0);
        assertEquals("chat:127.0.0.1:" + port, ((TextView) row.itemView.findViewById(R.id.tv_url_info)).getText().toString());
        row.itemView.findViewById(R.id.btn_connect).performClick();
        waitFor("connected from the history row", () -> text(R.id.tv_chat_users_count).equals("1"));
        // Connecting from the history row reuses the saved uuid, so the server treated it as the
        // same user.
        assertEquals(saved.getUuid(), MyChatUtils.read_chat_userinfo(app).getUuid());
    }

    @Test
    public void job2_historyRowsEditAndDelete_savedOnClose() throws Exception {
        // No server is started here, so the connect fails, yet the address still lands in the
        // history.
        click(R.id.btn_chat_client);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_chat_port)).setText(String.valueOf(port));
        dialog.findViewById(R.id.btn_chat_connect).performClick();
        waitFor("connect failed", () -> !ShadowDialog.getLatestDialog().isShowing());

        click(R.id.btn_chat_client);
        dialog = ShadowDialog.getLatestDialog();
        historyRow(dialog, 0).itemView.findViewById(R.id.btn_modify).performClick();
        // Passing null accepts any alert, so this returns the edit dialog opened by the modify
        // button.
        AlertDialog edit = nextAlert(null);
        ((EditText) edit.findViewById(R.id.et_chat_port)).setText("1");
        // In this dialog the negative button is the one that applies the edit, and the same holds
        // for the delete confirmation below.
        edit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("chat:127.0.0.1:1", ((TextView) historyRow(dialog, 0).itemView.findViewById(R.id.tv_url_info)).getText().toString());

        historyRow(dialog, 0).itemView.findViewById(R.id.btn_delete).performClick();
        // Passing the edit dialog makes nextAlert wait for a newer alert, which is the delete
        // confirmation.
        nextAlert(edit).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, ((RecyclerView) dialog.findViewById(R.id.listview)).getAdapter().getItemCount());
        // Closing saves the history, so the reopened dialog also shows an empty list.
        dialog.findViewById(R.id.btn_chat_close).performClick();

        click(R.id.btn_chat_client);
        assertEquals(0, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).getAdapter().getItemCount());
    }

    @Test
    public void job3_lineComesBackToEveryClient_peerLinesAndExitShow() throws Exception {
        startServer();
        connect("alice");
        Peer bob = new Peer(port);
        // Bob logs in with an empty uuid. The reply carries the room key Base64-encoded in chain.
        JsonObject me = bob.login("", "bob");
        String key = new String(Base64.decode(me.get("chain").getAsString(), Base64.NO_WRAP));
        // Bob echoes his user record as a 10002 frame, and the 10002 reply reports 2 users.
        bob.send(10002, me.toString());
        assertEquals(2, bob.read(10002).get("users").getAsInt());
        waitFor("bob entered", () -> text(R.id.tv_chat_users_count).equals("2")
                && rows().contains("bob: " + str(R.string.str_chat_enter)));

        ((EditText) activity.findViewById(R.id.messageInput)).setText("hello");
        click(R.id.messageSendButton);
        // the frame the second client sees: int 20000, then a JSON str with the line encoded by the key
        JsonObject line = bob.read(20000);
        assertEquals("alice", line.get("nick").getAsString());
        assertTrue(line.get("isKey").getAsBoolean());
        assertEquals(key, line.get("chain").getAsString());
        // The line travels encoded: it differs from the plain text and decodes to it only with the
        // room key.
        assertNotEquals("hello", line.get("message").getAsString());
        assertEquals("hello", org.videolan.libvlc.sqlite.SQLiteDatabase.strDecode(line.get("message").getAsString(), key));
        waitFor("own line back", () -> rows().contains("alice: hello"));

        // setMessage with true encodes the text using the chain set just before, matching what the
        // app itself sends.
        clsChatUserInfo item = new clsChatUserInfo();
        item.setNick("bob");
        item.setChain(key);
        item.setMessage("hi from bob", true);
        bob.send(20000, SocketUtils.toJson(item));
        waitFor("bob's line", () -> rows().contains("bob: hi from bob"));

        // A plain close makes the server drop bob and show an exit line to the remaining client.
        bob.close();
        waitFor("bob left", () -> text(R.id.tv_chat_users_count).equals("1")
                && rows().contains("bob: " + str(R.string.str_chat_exit)));
    }

    @Test
    public void job4_disconnectThenCloseScreen_clientClosesServerStops() throws Exception {
        startServer();
        connect("alice");
        // Stopping the client resets the button and drops the user count to 0 while the server
        // keeps running.
        click(R.id.btn_chat_client);
        waitFor("client closed (201)", () -> text(R.id.btn_chat_client).equals(str(R.string.str_btn_chat_start))
                && text(R.id.tv_chat_users_count).equals("0"));

        // Closing the screen finishes the activity and asks for the server service to stop, which
        // the test then carries out by destroying it.
        click(R.id.btn_chat_finish);
        assertTrue(activity.isFinishing());
        assertEquals(MyChatServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        stopService();
        assertFalse(portOpen(port));
    }

    @Test
    public void job5_settings_savedOnClose_defaultResets() throws Exception {
        // A second free port, so the new setting differs from the port the running server holds.
        int port2 = freePort();
        startServer();
        click(R.id.btn_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The test waits for the lookup result to reach the shared config before reading the
        // public URL.
        dialog.findViewById(R.id.btn_public_ip).performClick();
        waitFor("public address", () -> MyChatUtils.getChatServerConfig().public_ip.equals("127.0.0.7"));
        assertTrue(portCheckAnswer(dialog.findViewById(R.id.btn_public_chat_port)).contains("MESSAGE=>OK"));
        ((EditText) dialog.findViewById(R.id.et_chat_port)).setText(String.valueOf(port2));
        ((EditText) dialog.findViewById(R.id.et_chat_nickname)).setText("dora");
        Spinner length = dialog.findViewById(R.id.spinner_chat_crypto);
        // The listener is called directly so the chosen length applies before the change button
        // generates a key. Position 6 yields a 16-character key, as asserted below.
        length.setSelection(6);
        length.getOnItemSelectedListener().onItemSelected(length, length.getSelectedView(), 6, 6);
        dialog.findViewById(R.id.btn_chat_crypto_change).performClick();
        String key = ((TextView) dialog.findViewById(R.id.tv_chat_crypto)).getText().toString();
        assertEquals(16, key.length());
        String url = "chat:127.0.0.1:" + port2;
        assertEquals(url, ((TextView) dialog.findViewById(R.id.tv_local_chat)).getText().toString());
        String publicUrl = "chat:127.0.0.7:" + port2;
        assertEquals(publicUrl, ((TextView) dialog.findViewById(R.id.tv_public_chat)).getText().toString());
        dialog.findViewById(R.id.btn_public_chat_barcode).performClick();
        assertEquals(publicUrl, ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_message)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Closing the dialog writes the settings file, which savedSettings reads back as JSON.
        dialog.findViewById(R.id.btn_close).performClick();
        JsonObject saved = savedSettings();
        assertEquals(String.valueOf(port2), saved.get("chat_port").getAsString());
        assertEquals("dora", saved.get("chat_nick").getAsString());
        assertEquals(16, saved.get("chat_crypto_length").getAsInt());
        assertEquals(key, saved.get("chat_crypto").getAsString());
        // The main URL label switches to the new port even though the server still listens on the
        // old one.
        assertEquals(url, text(R.id.tv_chat_url));

        click(R.id.btn_settings);
        // The default button writes the defaults at once (port 10000, nick guest) without closing
        // the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_default).performClick();
        assertEquals("10000", savedSettings().get("chat_port").getAsString());
        assertEquals("guest", savedSettings().get("chat_nick").getAsString());
    }

    @Test
    public void job6_wrongPortOrSilentHost_failsWithMinus200() throws Exception {
        forgetSnackbars();
        // Nothing listens on the test port, so the connection is refused and the error text
        // appears in the view tree.
        connectTo(port);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("refused gives -200", () -> !progress.isShowing()
                && findText(activity.getWindow().getDecorView(), str(R.string.str_chat_client_error)));
        assertEquals(str(R.string.str_btn_chat_start), text(R.id.btn_chat_client));

        // a loopback listener whose backlog is full never answers: the 25 s connect timeout ends it
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closers.add(silent);
        // Connects with a 300 ms timeout until one fails, which shows the backlog is full, or
        // until 10 connects succeed. Every socket is kept open so the backlog stays full.
        for (int i = 0; i < 10; i++) {
            Socket filler = new Socket();
            closers.add(filler);
            try {
                filler.connect(new InetSocketAddress("127.0.0.1", silent.getLocalPort()), 300);
            } catch (IOException backlogFull) {
                break;
            }
        }
        connectTo(silent.getLocalPort());
        Dialog waiting = ShadowDialog.getLatestDialog();
        // After a second, the progress dialog is still up, so the client is waiting rather than
        // failing at once.
        Thread.sleep(1000);
        idle();
        assertTrue(waiting.isShowing());
        // The 40 s limit is longer than the 25 s connect timeout.
        waitFor("timeout gives -200", 40000, () -> !waiting.isShowing());
        assertEquals(str(R.string.str_btn_chat_start), text(R.id.btn_chat_client));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void login_knownUserKeepsUuid_unknownGetsNewUser() throws Exception {
        // The server runs here without the activity or service. Registering stopServer lets
        // tearDown shut it.
        SocketChannelServer server = new SocketChannelServer();
        closers.add(server::stopServer);
        AtomicInteger ready = new AtomicInteger();
        // A ResultReceiver with no Handler calls onReceiveResult on the sender's thread, hence the
        // AtomicInteger. Result code 100 is what this test waits for as readiness.
        server.startServer(app, new ResultReceiver(null) {
            @Override protected void onReceiveResult(int resultCode, Bundle resultData) { ready.set(resultCode); }
        });
        waitFor("server ready", () -> ready.get() == 100);

        Peer first = new Peer(port);
        JsonObject guest = first.login("", "guest");
        first.close();
        String uuid = guest.get("uuid").getAsString();
        assertFalse(uuid.isEmpty());
        // A login named guest gets a numbered nick, such as guest plus digits.
        assertTrue(guest.get("nick").getAsString().matches("guest\\d+"));

        Peer again = new Peer(port);
        // A known uuid keeps its uuid and idx but takes the new nick.
        JsonObject known = again.login(uuid, "erin");
        again.close();
        assertEquals(uuid, known.get("uuid").getAsString());
        assertEquals(guest.get("idx").getAsLong(), known.get("idx").getAsLong());
        assertEquals("erin", known.get("nick").getAsString());

        Peer other = new Peer(port);
        // An empty uuid always creates a new user, even with a nick already used.
        JsonObject unknown = other.login("", "erin");
        other.close();
        assertNotEquals(uuid, unknown.get("uuid").getAsString());
        assertNotEquals(guest.get("idx").getAsLong(), unknown.get("idx").getAsLong());
    }

    @Test
    public void server_twoFramesInOneRead_bothHandled() throws Exception {
        startServer();
        Peer bob = new Peer(port);
        bob.login("", "bob");
        // both lines go out in one write, so the server reads them at once
        bob.out.packInt(20000).packString("{\"message\":\"one\"}").packInt(20000).packString("{\"message\":\"two\"}").flush();
        // A set is compared, so the check does not depend on which echo arrives first.
        HashSet<String> back = new HashSet<>();
        back.add(bob.read(20000).get("message").getAsString());
        back.add(bob.read(20000).get("message").getAsString());
        assertEquals(new HashSet<>(Arrays.asList("one", "two")), back);
    }

    @Test
    public void client_twoFramesInOneRead_bothShown() throws Exception {
        // A bare ServerSocket plays the server. The client counts as connected once TCP connects,
        // before any handshake frame arrives.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closers.add(server);
        connectTo(server.getLocalPort());
        Socket socket = server.accept();
        closers.add(socket);
        waitFor("connected", () -> text(R.id.btn_chat_client).equals(str(R.string.str_btn_chat_stop)));
        MessagePacker out = MessagePack.newDefaultPacker(socket.getOutputStream());
        for (String line : new String[] {"one", "two"}) {
            clsChatUserInfo item = new clsChatUserInfo();
            item.setNick("bob");
            // Both lines are packed before a single flush, so they reach the client in one write.
            item.setChain("K3yK3yK3yK");
            item.setMessage(line, true);
            out.packInt(20000).packString(SocketUtils.toJson(item));
        }
        out.flush();
        waitFor("both lines", () -> rows().contains("bob: one") && rows().contains("bob: two"));
    }

    @Test
    public void server_resetClientIsDroppedAlone() throws Exception {
        startServer();
        connect("alice");
        Peer bob = new Peer(port);
        // Bob's 10002 echo is what makes the server announce him to alice.
        bob.send(10002, bob.login("", "bob").toString());
        waitFor("bob entered", () -> text(R.id.tv_chat_users_count).equals("2"));
        // a lost phone's connection ends with a reset, not a close
        bob.socket.setSoLinger(true, 0);
        bob.close();
        waitFor("bob left", () -> text(R.id.tv_chat_users_count).equals("1")
                && rows().contains("bob: " + str(R.string.str_chat_exit)));
    }

    @Test
    public void send_quickSuccession_framesKeepTheirOrder() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closers.add(server);
        SocketChannel channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
        closers.add(channel);
        channel.configureBlocking(false);
        Socket socket = server.accept();
        closers.add(socket);
        // The read timeout makes a missing frame fail the test instead of blocking it.
        socket.setSoTimeout(10000);
        for (int i = 0; i < 10; i++) SocketUtils.send_rxjava(channel, 20000, "line " + i);
        MessageUnpacker in = MessagePack.newDefaultUnpacker(socket.getInputStream());
        for (int i = 0; i < 10; i++) {
            assertEquals(20000, in.unpackInt());
            assertEquals("line " + i, in.unpackString());
        }
    }

    @Test
    public void connect_closesItsWaitSelector() throws Exception {
        // Counts epoll descriptors before and after three refused connects.
        long before = selectorsOpen();
        for (int i = 0; i < 3; i++) {
            connectTo(port);
            Dialog progress = ShadowDialog.getLatestDialog();
            waitFor("refused", () -> !progress.isShowing());
        }
        // other tests' servers may still be closing theirs, but the connects leave none open
        assertTrue(selectorsOpen() <= before);
    }

    @Test
    public void mic_pausedWhileListening_nextTapListensAgain() {
        // Registering a recognition service lets the mic button create a SpeechRecognizer under
        // Robolectric.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.messageMicButton);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(first);

        // Pausing while listening is followed by a tap that must build a new recognizer and start
        // listening with it.
        controller.pause().resume();
        click(R.id.messageMicButton);
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(first, second);
        assertNotNull(shadowOf(second).getLastRecognizerIntent());
    }

    @Test
    public void message_encodedWithKey_decodesOnlyWithIt() {
        clsChatUserInfo sent = new clsChatUserInfo();
        sent.setChain("K3yK3yK3yK");
        sent.setMessage("안녕 hello", true);
        String json = SocketUtils.toJson(sent);
        // The JSON holds only the encoded text, yet fromJson with the same chain gives back the
        // original.
        assertFalse(json.contains("hello"));
        assertEquals("안녕 hello", SocketUtils.fromJson(json, clsChatUserInfo.class).getMessage());

        clsChatUserInfo wrongKey = SocketUtils.fromJson(json, clsChatUserInfo.class);
        wrongKey.setChain("otherkey00");
        // Decoding with another chain gives the literal string error rather than throwing.
        assertEquals("error", wrongKey.getMessage());
    }

    // ---- helpers ----

    /** A second chat client: plain msgpack frames (int type, str JSON body) on a loopback socket. */
    private final class Peer implements AutoCloseable {
        /**
         * Messages go out as msgpack: packInt then packString, read back in the same order.
         */
        final Socket socket = new Socket();
        final MessageUnpacker in;
        final MessagePacker out;

        /**
         * The connect waits at most 5 s and each read at most 10 s. The peer registers itself so
         * tearDown closes it.
         */
        Peer(int port) throws IOException {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
            socket.setSoTimeout(10000);
            in = MessagePack.newDefaultUnpacker(socket.getInputStream());
            out = MessagePack.newDefaultPacker(socket.getOutputStream());
            closers.add(this);
        }

        /**
         * Handshake: wait for the server's 10000 frame, answer 10001 with uuid and nick, then
         * return the server's 10001 reply, which holds the user record.
         */
        JsonObject login(String uuid, String nick) throws IOException {
            read(10000);
            JsonObject info = new JsonObject();
            info.addProperty("uuid", uuid);
            info.addProperty("nick", nick);
            send(10001, info.toString());
            return read(10001);
        }

        void send(int type, String body) throws IOException {
            out.packInt(type).packString(body).flush();
        }

        /**
         * Frames of other types are skipped, for example a 10002 broadcast arriving before an
         * awaited 20000 line. The read gives up after 20 frames, and an empty body becomes an
         * empty JsonObject.
         */
        JsonObject read(int type) throws IOException {
            for (int i = 0; i < 20; i++) {
                int t = in.unpackInt();
                String body = in.unpackString();
                if (t == type) return body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            }
            throw new AssertionError("no frame " + type);
        }

        @Override public void close() throws IOException { socket.close(); }
    }

    /**
     * The click only records the start Intent. The service is built from that Intent, then created
     * and started with flags 0 and start id 1, and the test waits for the button label.
     */
    private void startServer() {
        click(R.id.btn_chat_server);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyChatServerService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(MyChatServerService.class, started).create().startCommand(0, 1);
        waitFor("server ready (100)", () -> text(R.id.btn_chat_server).equals(str(R.string.str_btn_server_stop)));
    }

    /**
     * Destroying the service and idling lets the activity see the stop result.
     */
    private void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        idle();
    }

    /**
     * Host and port are set but the nickname is left as prefilled. Nothing waits, so callers
     * decide what success or failure looks like.
     */
    private void connectTo(int toPort) {
        click(R.id.btn_chat_client);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_chat_host)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.et_chat_port)).setText(String.valueOf(toPort));
        dialog.findViewById(R.id.btn_chat_connect).performClick();
    }

    /**
     * The port field keeps its prefilled value, which is the test port from the config. The wait
     * needs both the user count and at least one row.
     */
    private void connect(String nick) {
        click(R.id.btn_chat_client);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_chat_host)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.et_chat_nickname)).setText(nick);
        dialog.findViewById(R.id.btn_chat_connect).performClick();
        waitFor("logged in", () -> text(R.id.tv_chat_users_count).equals("1") && !rows().isEmpty());
    }

    /**
     * The before argument excludes an alert already seen, so callers get the newly opened one.
     */
    private static AlertDialog nextAlert(AlertDialog before) {
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A holder is created and bound straight from the adapter, so the row exists without the list
     * laying out its children.
     */
    private RecyclerView.ViewHolder historyRow(Dialog dialog, int position) {
        RecyclerView list = dialog.findViewById(R.id.listview);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /**
     * Each row is rendered the same way and flattened to nick: contents, for example alice: hello.
     */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.rv_chatting);
        MyChatUserMessageAdapter adapter = (MyChatUserMessageAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            MyChatUserMessageAdapter.MyChatViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            rows.add(holder.tv_chat_nick.getText() + ": " + holder.tv_chat_contents.getText());
        }
        return rows;
    }

    private JsonObject savedSettings() throws IOException {
        // Settings are stored as JSON under Documents in the server path.
        File file = new File(MyChatUtils.getServerPath(app), "Documents/chat_server_settings.dat");
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()))).getAsJsonObject();
    }

    /** Selectors open in this process: each holds one epoll descriptor. */
    private static long selectorsOpen() throws IOException {
        // Lists /proc/self/fd and counts links that point to eventpoll, so it works only on Linux.
        // A descriptor that closes during the listing is not counted.
        try (java.util.stream.Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().contains("eventpoll");
                } catch (IOException gone) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * A depth-first search of the view tree for a TextView whose text matches exactly.
     */
    private static boolean findText(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (findText(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    /**
     * Idling after the click runs the work the click posted before the test reads state.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String str(int id) {
        return app.getString(id);
    }
}
