/*
 * Covers the stream player boards floated on the main screen. The player settings dialog chooses a
 * URL, and PLAY adds a board to rl_rtsp_player whose player starts only once startPlayer fires its
 * surface callbacks. Tests connect a board to the real media server and watch the client counter;
 * they drag, mute and close the board and read back the Base64-encoded JSON history file. Others
 * cover an unreachable stream, editing and deleting history rows, QR scans and local files handed
 * to an external viewer, the ten-board limit and a board exactly as wide as the screen. Dialogs
 * and started activities are found through Robolectric's shadows.
 */
package kr.co.tordevex.myphonecctv.server;

import static kr.co.tordevex.myphonecctv.TestRun.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;

import java.nio.file.Files;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.SurfaceViewStretch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stream player boards (issue 8, job 4): btn_rtsp_play opens RtspPlayerSettings; PLAY floats a
 * board on the main screen whose player starts when its surface is created.
 */
@RunWith(RobolectricTestRunner.class)
public class RtspPlayerTest extends MediaTestBase {

    @Test
    public void job4_playServerStream_boardTitleDragMuteClose_historySaved() throws Exception {
        // The server runs on setUp's free RTSP port, and the dialog's URL field already points at
        // it with the default channel.
        startServer();
        RtspPlayerSettings settings = openPlayerSettings();
        String url = "rtsp://127.0.0.1:" + rtspPort + "/#cam1";
        assertEquals(url, ((EditText) settings.findViewById(R.id.et_radio_url)).getText().toString());
        // Toggling media aspect here is what the history later records as mediaAspect true.
        settings.findViewById(R.id.ck_media_aspect).performClick();
        settings.findViewById(R.id.btn_play).performClick();

        View board = awaitBoards(1).getChildAt(0);
        assertEquals(url, ((TextView) board.findViewById(R.id.tv_video_top)).getText().toString());
        startPlayer(board);
        String clients = " : " + str(R.string.str_server_connect_count);
        // A count of one on the server's counter shows that the board's player really connected
        // over RTSP.
        waitFor("player connected to the server", () -> text(R.id.tv_server_count).equals("1" + clients));
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) board.getLayoutParams();
        int left = place.leftMargin, top = place.topMargin;
        // A drag from (100, 100) to (150, 170) moves the board 50 right and 70 down, read back
        // from its RelativeLayout margins.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 170, 0));
        assertEquals(left + 50, ((RelativeLayout.LayoutParams) board.getLayoutParams()).leftMargin);
        assertEquals(top + 70, ((RelativeLayout.LayoutParams) board.getLayoutParams()).topMargin);
        CheckBox sound = board.findViewById(R.id.chk_video_mute);
        assertEquals(View.VISIBLE, sound.getVisibility());
        sound.performClick();
        // The sound box starts checked; one click unchecks it.
        assertTrue(!sound.isChecked());

        board.findViewById(R.id.btn_video_close).performClick();
        idle();
        awaitBoards(0);
        waitFor("player left", () -> text(R.id.tv_server_count).equals("0" + clients));
        // The history file is Base64 of JSON text, so it is decoded before searching for the saved
        // fields.
        String history = new String(Base64.decode(Files.readAllBytes(documentsFile("media_rtsp_history.dat").toPath()), Base64.DEFAULT));
        assertTrue(history.contains("\"url\":\"" + url + "\""));
        assertTrue(history.contains("\"mediaAspect\":true"));
    }

    @Test
    public void job4_unreachableStream_boardShowsErrorAndCloses() throws Exception {
        // A fresh free port has no listener, so the player fails and the board removes itself.
        play("rtsp://127.0.0.1:" + freePort() + "/#cam1");
        startPlayer(awaitBoards(1).getChildAt(0));
        awaitBoards(0);
    }

    @Test
    public void job4_historyRows_modifyPlayDelete() throws Exception {
        // The one play leaves one history row, which is then edited.
        play("http://127.0.0.1:1/a");
        RtspPlayerSettings settings = openPlayerSettings();
        RecyclerView rows = layout(settings.findViewById(R.id.listview));
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.btn_modify).performClick();
        // Passing null accepts the first dialog found; the later call passes this dialog, so it
        // waits for a different one.
        AlertDialog modify = nextAlertDialog(null);
        ((EditText) modify.findViewById(R.id.et_modify_title)).setText("door");
        ((EditText) modify.findViewById(R.id.et_modify_url)).setText("http://127.0.0.1:1/b");
        // The negative button confirms the edit, and the row shows the new title after another
        // layout.
        modify.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        layout(rows);
        assertEquals("door", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        rows.getChildAt(0).findViewById(R.id.btn_play).performClick();
        // The board from the first play is still open, so this one is the second child.
        View board = awaitBoards(2).getChildAt(1);
        assertEquals("http://127.0.0.1:1/b", ((TextView) board.findViewById(R.id.tv_video_top)).getText().toString());

        settings = openPlayerSettings();
        rows = layout(settings.findViewById(R.id.listview));
        rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        nextAlertDialog(modify).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        settings.findViewById(R.id.btn_close).performClick();
        idle();
        String history = new String(Base64.decode(Files.readAllBytes(documentsFile("media_rtsp_history.dat").toPath()), Base64.DEFAULT));
        // After the delete is confirmed and the dialog closed, the saved history's list is empty.
        assertTrue(history, history.contains("\"list_data\":[]"));
    }

    @Test
    public void job4_qrFillsUrl_videoPlayerTypeAndLocalFileGoToExternalViewer() throws Exception {
        // Granted first, so the barcode button can start the scan activity read below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        RtspPlayerSettings settings = openPlayerSettings();
        settings.findViewById(R.id.btn_barcode).performClick();
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The scan result arrives as the scan library's RESULT extra and fills the URL field.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "http://127.0.0.1:1/v.mp4"));
        idle();
        assertEquals("http://127.0.0.1:1/v.mp4", ((EditText) settings.findViewById(R.id.et_radio_url)).getText().toString());
        ((Spinner) settings.findViewById(R.id.spinner_media_type)).setSelection(2);
        idle();
        settings.findViewById(R.id.btn_play).performClick();
        assertEquals("http://127.0.0.1:1/v.mp4", nextViewer().getDataString());

        openPlayerSettings().findViewById(R.id.btn_local_file).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A picked content URI is handed straight to a viewer with the wildcard type.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/1")));
        Intent viewer = nextViewer();
        assertEquals("content://media/external/video/1", viewer.getDataString());
        assertEquals("*/*", viewer.getType());
    }

    @Test
    public void job4_atMostTenBoards() throws Exception {
        // Eleven plays of distinct URLs; 300 ms plus idling lets every board request settle.
        for (int i = 0; i < 11; i++) play("http://127.0.0.1:1/" + i);
        idle();
        Thread.sleep(300);
        idle();
        assertEquals(10, ((RelativeLayout) activity.findViewById(R.id.rl_rtsp_player)).getChildCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void boardAsWideAsTheScreen_isShown() throws Exception {
        RtspPlayerSettings settings = openPlayerSettings();
        ((Spinner) settings.findViewById(R.id.spinner_video_size)).setSelection(0); // 320x240
        idle();
        ((EditText) settings.findViewById(R.id.et_radio_url)).setText("http://127.0.0.1:1/a");
        settings.findViewById(R.id.btn_play).performClick();
        View board = awaitBoards(1).getChildAt(0);
        assertEquals(320, board.getLayoutParams().width);
        // A board that fits exactly is placed at the left edge and kept.
        assertEquals(0, ((RelativeLayout.LayoutParams) board.getLayoutParams()).leftMargin);
    }

    // ---- helpers ----

    private RtspPlayerSettings openPlayerSettings() {
        click(R.id.btn_rtsp_play);
        return (RtspPlayerSettings) ShadowDialog.getLatestDialog();
    }

    private Intent nextViewer() {
        Intent[] viewer = new Intent[1];
        waitFor("external viewer", () -> {
            Intent i;
            // Drains every started activity and keeps the last ACTION_VIEW, skipping any other
            // Intents queued before it.
            while ((i = shadowOf(activity).getNextStartedActivity()) != null)
                if (Intent.ACTION_VIEW.equals(i.getAction())) viewer[0] = i;
            return viewer[0] != null;
        });
        return viewer[0];
    }

    private void play(String url) {
        RtspPlayerSettings settings = openPlayerSettings();
        ((EditText) settings.findViewById(R.id.et_radio_url)).setText(url);
        settings.findViewById(R.id.btn_play).performClick();
        idle();
    }

    private RelativeLayout awaitBoards(int n) {
        RelativeLayout boards = activity.findViewById(R.id.rl_rtsp_player);
        // Boards appear and leave asynchronously, so the count is polled.
        waitFor(n + " boards", () -> boards.getChildCount() == n);
        return boards;
    }

    /** The host draws no surface: its creation is reported to the board's callbacks by hand. */
    private static void startPlayer(View board) {
        SurfaceViewStretch video = board.findViewById(R.id.videoView_vlc);
        for (SurfaceHolder.Callback cb : shadowOf(video).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(video.getHolder());
    }

    private static AlertDialog nextAlertDialog(AlertDialog current) {
        // Compares by identity: any dialog other than current counts as new.
        waitFor("a new dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != current);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static RecyclerView layout(RecyclerView rows) {
        // 1 << 30 is MeasureSpec.EXACTLY, giving the list exactly 1000 by 2000 pixels.
        rows.measure(1000 | (1 << 30), 2000 | (1 << 30));
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }
}
