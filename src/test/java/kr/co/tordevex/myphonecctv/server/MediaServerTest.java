/*
 * Drives the media server from the main screen through Robolectric. The server button queues a
 * start Intent, and runStartedService runs FFServerService from it. The screen's label, snackbar
 * and foreground notification are then checked, and real loopback sockets probe the ports. The
 * settings test edits fields and spinners, checks the URLs, the QR dialog and the share chooser
 * built from them, then reads back the JSON the close button writes. Each test that stops the
 * server first clicks the screen, then calls stopService, since stopService fails unless the
 * screen has already asked for the stop.
 */
package kr.co.tordevex.myphonecctv.server;

import static kr.co.tordevex.myphonecctv.TestRun.forgetSnackbars;
import static kr.co.tordevex.myphonecctv.TestRun.freePort;
import static kr.co.tordevex.myphonecctv.TestRun.portCheckAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import kr.co.tordevex.myphonecctv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Media server (issue 8, jobs 1 and 2): btn_server runs FFServerService as the screen starts it,
 * btn_settings opens ServerSettings.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest extends MediaTestBase {

    @Test
    public void job1_startAndStopServer_buttonSnackbarNotificationAndClients() throws Exception {
        // Comes before each click whose snackbar text assertShown then waits for.
        forgetSnackbars();
        click(R.id.btn_server);
        // The click only queues the start Intent; the service runs once runStartedService builds
        // it from that Intent.
        ServiceController<FFServerService> service = runStartedService(FFServerService.class);
        waitFor("server running (100)", () -> text(R.id.btn_server).equals(str(R.string.str_btn_server_stop)));
        assertShown(str(R.string.str_popup_server_ready_ok));
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("MEDIA SERVER", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("STREAMING MODE (RUNNING)", n.extras.getString(Notification.EXTRA_TEXT));

        String clients = " : " + str(R.string.str_server_connect_count);
        // Three real TCP connections to the RTSP port. The counter shows the number before the
        // string resource, so three sockets read as "3" plus the suffix.
        try (Socket a = new Socket("127.0.0.1", rtspPort); Socket b = new Socket("127.0.0.1", rtspPort);
             Socket c = new Socket("127.0.0.1", rtspPort)) {
            waitFor("three clients", () -> text(R.id.tv_server_count).equals("3" + clients));
        } // all three leave together
        // Leaving the try block closes all three sockets together, so the counter goes straight
        // back to zero.
        waitFor("no client", () -> text(R.id.tv_server_count).equals("0" + clients));

        forgetSnackbars();
        click(R.id.btn_server);
        // The screen's second click requests the stop, and stopService then destroys the service;
        // the two portOpen checks confirm both ports closed.
        stopService(service);
        waitFor("server ended (101)", () -> text(R.id.btn_server).equals(str(R.string.str_btn_server_start)));
        assertShown(str(R.string.str_popup_server_ready_end));
        assertFalse(portOpen(rtspPort));
        assertFalse(portOpen(httpPort));
    }

    @Test
    public void job1_portTaken_serverReportsError() throws Exception {
        // Holds the RTSP port on loopback (backlog 1) for the whole try block, so the server finds
        // it taken.
        try (ServerSocket taken = new ServerSocket(rtspPort, 1, InetAddress.getByName("127.0.0.1"))) {
            forgetSnackbars();
            click(R.id.btn_server);
            runStartedService(FFServerService.class);
            assertShown(str(R.string.str_popup_server_ready_error));
            assertEquals(str(R.string.str_btn_server_start), text(R.id.btn_server));
            // The HTTP port must stay closed too, so a failed RTSP bind leaves nothing of the
            // server listening.
            assertFalse(portOpen(httpPort));
        }
    }

    @Test
    public void job2_settings_fieldsSpinnersUrlsQr_closeSavesAndStopsRunningServer() throws Exception {
        ServiceController<FFServerService> service = startServer();
        click(R.id.btn_settings);
        // Robolectric records the latest shown dialog, which here is the settings dialog the click
        // just opened.
        ServerSettings dialog = (ServerSettings) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_public_ip).performClick();
        // The public address arrives asynchronously, so the test polls until the public RTSP field
        // is filled.
        waitFor("public URL", () -> ((TextView) dialog.findViewById(R.id.tv_public_rtsp)).getText().toString().startsWith("rtsp://127.0.0.7:"));
        assertTrue(portCheckAnswer(dialog.findViewById(R.id.btn_public_rtsp_port)).contains("MESSAGE=>OK"));
        ((EditText) dialog.findViewById(R.id.et_rtsp_port)).setText("9123");
        ((EditText) dialog.findViewById(R.id.et_rtsp_channel)).setText("#door");
        ((EditText) dialog.findViewById(R.id.et_http_port)).setText("7123");
        ((EditText) dialog.findViewById(R.id.et_file_size)).setText("50");
        ((Spinner) dialog.findViewById(R.id.spinner_max_clients)).setSelection(4);
        ((Spinner) dialog.findViewById(R.id.spinner_video_resolution)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spinner_video_codec)).setSelection(1);
        // Spinner picks are by index. The saved file below expects max clients index 4 as "5",
        // resolution index 1 as width 320, and codec index 1 as 2.
        CheckBox audio = dialog.findViewById(R.id.ck_audio_onoff);
        audio.performClick();
        idle();
        // Clicking the audio box unchecks it and relabels it "OFF", which is later saved as
        // is_audio false.
        assertEquals("OFF", audio.getText().toString());
        // Both local URLs are rebuilt from the typed values: the RTSP port plus channel, and the
        // HTTP port plus a fixed path.
        assertEquals("rtsp://127.0.0.1:9123/#door", ((TextView) dialog.findViewById(R.id.tv_local_rtsp)).getText().toString());
        assertEquals("http://127.0.0.1:7123/server", ((TextView) dialog.findViewById(R.id.tv_local_http)).getText().toString());

        // The public URL keeps the public host fetched earlier but takes the newly typed RTSP port
        // and channel.
        assertEquals("rtsp://127.0.0.7:9123/#door", ((TextView) dialog.findViewById(R.id.tv_public_rtsp)).getText().toString());

        dialog.findViewById(R.id.btn_local_rtsp_barcode).performClick();
        idle();
        AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("rtsp://127.0.0.1:9123/#door", ((TextView) qr.findViewById(R.id.tv_message)).getText().toString());
        assertNotNull(((ImageView) qr.findViewById(R.id.iv_barcode)).getDrawable());
        qr.dismiss();
        dialog.findViewById(R.id.btn_local_http).performClick();
        // The HTTP button shares rather than opens: the started Intent is a chooser whose inner
        // Intent carries the URL as EXTRA_TEXT.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("http://127.0.0.1:7123/server", share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));

        forgetSnackbars();
        // Closing while the server runs saves the settings and makes the screen stop the server,
        // hence the message and the stopService call below.
        dialog.findViewById(R.id.btn_close).performClick();
        idle();
        // Ports, channel, file size and max clients are stored as strings, width and codec as
        // numbers, and audio as a boolean.
        JsonObject saved = JsonParser.parseString(new String(Files.readAllBytes(
                documentsFile("media_server_settings.dat").toPath()))).getAsJsonObject();
        assertEquals("9123", saved.get("rtsp_port").getAsString());
        assertEquals("7123", saved.get("http_port").getAsString());
        assertEquals("#door", saved.get("rtsp_channel").getAsString());
        assertEquals("50", saved.get("file_size").getAsString());
        assertEquals("5", saved.get("max_clients").getAsString());
        assertEquals(320, saved.get("video_width").getAsInt());
        assertEquals(2, saved.get("video_codec").getAsInt());
        assertFalse(saved.get("is_audio").getAsBoolean());
        // The main screen's player URL follows the saved RTSP port and channel at once.
        assertEquals("rtsp://127.0.0.1:9123/#door", text(R.id.tv_player_url));
        assertShown("The setting has been changed and the server execution ends.");
        stopService(service);
        waitFor("server ended (101)", () -> text(R.id.btn_server).equals(str(R.string.str_btn_server_start)));

        click(R.id.btn_settings);
        ServerSettings again = (ServerSettings) ShadowDialog.getLatestDialog();
        assertEquals("9123", ((EditText) again.findViewById(R.id.et_rtsp_port)).getText().toString());
        // Defaults put the RTSP port back to 9000 and the channel to #cam1, and rewrite the
        // settings file.
        again.findViewById(R.id.btn_default).performClick();
        idle();
        assertEquals("rtsp://127.0.0.1:9000/#cam1", text(R.id.tv_player_url));
        assertTrue(new String(Files.readAllBytes(documentsFile("media_server_settings.dat").toPath())).contains("\"rtsp_port\":\"9000\""));
    }

    @Test
    public void serverConfigText_followsSettings() throws Exception {
        // Two fresh ports, apart from the ones setUp wrote, so the probes below can tell the new
        // bind from the old one.
        int newRtsp = freePort(), newHttp = freePort();
        click(R.id.btn_settings);
        ServerSettings dialog = (ServerSettings) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_rtsp_port)).setText(String.valueOf(newRtsp));
        ((EditText) dialog.findViewById(R.id.et_http_port)).setText(String.valueOf(newHttp));
        dialog.findViewById(R.id.btn_close).performClick();
        idle();

        ServiceController<FFServerService> service = startServer();
        // The server takes its ports from the settings when started, so it listens on the new
        // ports and on neither old one.
        assertTrue(portOpen(newRtsp));
        assertTrue(portOpen(newHttp));
        assertFalse(portOpen(rtspPort));
        assertFalse(portOpen(httpPort));
        click(R.id.btn_server);
        stopService(service);
        waitFor("server ended (101)", () -> text(R.id.btn_server).equals(str(R.string.str_btn_server_start)));
    }
}
