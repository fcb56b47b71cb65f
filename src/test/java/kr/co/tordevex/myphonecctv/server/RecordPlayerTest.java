/*
 * Exercises the recordings screen over three small files in two day folders under Record. The
 * screen is opened through the Intent the main screen starts. Tests read the folder and file lists
 * by laying out their RecyclerViews and collecting row texts. They cover sorting, the saved board
 * size, playing in a floating board, handing a file to an external viewer, and deleting a file, a
 * folder and everything. Two further tests use the player and the stretching surface view
 * directly: a player closed before its thread starts must end, and a media aspect ratio must
 * letterbox the surface and later release it.
 */
package kr.co.tordevex.myphonecctv.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.SurfaceViewStretch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.videolan.libvlc.FFmpegMediaPlayer;

/**
 * Recordings (issue 8, job 5): btn_record_play opens RecordPlayerActivity over the recordings
 * under Record/ (written here as the recorder lays them out: one folder per day).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordPlayerTest extends MediaTestBase {
    /**
     * Set by openRecordings; tests that never open the screen leave the player fields null, which
     * closeRecordings checks through playerController.
     */
    private File record;
    private RecordPlayerActivity player;
    private ActivityController<RecordPlayerActivity> playerController;

    @Test
    public void job5_foldersFilesSort_playInBoard_externalPlayer_boardSize() throws Exception {
        openRecordings();
        // Folders are listed newest first, and the file list starts on the newest folder, which
        // holds a single file.
        assertEquals(List.of("2026-01-02", "2026-01-01"), texts(R.id.listview_folder, R.id.tv_date));
        assertEquals(List.of("2026-01-02_090000.mp4"), texts(R.id.listview, R.id.tv_name));

        // Row 1 is the older folder. Its files load asynchronously, hence the wait for two rows.
        rows(R.id.listview_folder).getChildAt(1).findViewById(R.id.ll_folder).performClick();
        waitFor("files of 2026-01-01", () -> texts(R.id.listview, R.id.tv_name).size() == 2);
        // The default order is descending by name, so the later time of day comes first; spinner
        // index 1 reverses it.
        assertEquals(List.of("2026-01-01_110000.mp4", "2026-01-01_100000.mp4"), texts(R.id.listview, R.id.tv_name));
        ((Spinner) player.findViewById(R.id.spinner_record_sort)).setSelection(1);
        idle();
        assertEquals(List.of("2026-01-01_100000.mp4", "2026-01-01_110000.mp4"), texts(R.id.listview, R.id.tv_name));

        ((Spinner) player.findViewById(R.id.spinner_video_size)).setSelection(1);
        idle();
        // Size index 1 is saved as the plain text "640x480", and the board opened below is 640
        // wide to match.
        assertEquals("640x480", new String(Files.readAllBytes(documentsFile("media_record_size.dat").toPath())));

        // After the ascending sort, row 0 is the earlier recording of that day.
        rows(R.id.listview).getChildAt(0).findViewById(R.id.btn_play).performClick();
        RelativeLayout boards = player.findViewById(R.id.rl_record_player);
        waitFor("board", () -> boards.getChildCount() == 1);
        assertEquals(View.VISIBLE, boards.getVisibility());
        View board = boards.getChildAt(0);
        assertEquals("2026-01-01_100000.mp4", ((TextView) board.findViewById(R.id.tv_video_top)).getText().toString());
        assertEquals(640, board.getLayoutParams().width);
        SurfaceViewStretch video = board.findViewById(R.id.videoView_vlc);
        // Robolectric never creates the surface, so its callbacks are fired by hand to start
        // playback.
        for (SurfaceHolder.Callback cb : shadowOf(video).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(video.getHolder());
        // Gives the player's thread time to run; the board must still be there afterwards rather
        // than closing itself.
        Thread.sleep(300);
        idle();
        assertEquals("the recording plays until closed", 1, boards.getChildCount());
        board.findViewById(R.id.btn_video_close).performClick();
        idle();
        assertEquals(0, boards.getChildCount());

        // btn_modify opens the file elsewhere: an ACTION_VIEW Intent with a video type and a
        // content URI from the app's provider ending in the file's path under Record.
        rows(R.id.listview).getChildAt(0).findViewById(R.id.btn_modify).performClick();
        Intent view = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertTrue(view.getDataString(), view.getDataString().startsWith("content://kr.co.tordevex.myphonecctv.provider/"));
        assertTrue(view.getDataString().endsWith("/Record/2026-01-01/2026-01-01_100000.mp4"));
    }

    @Test
    public void job5_deleteFileFolderAndAll() throws Exception {
        openRecordings();
        rows(R.id.listview_folder).getChildAt(1).findViewById(R.id.ll_folder).performClick();
        waitFor("files of 2026-01-01", () -> texts(R.id.listview, R.id.tv_name).size() == 2);
        // With the default descending order, row 0 is the later recording, so that file is the one
        // removed.
        rows(R.id.listview).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        confirm();
        assertFalse(new File(record, "2026-01-01/2026-01-01_110000.mp4").exists());
        assertEquals(List.of("2026-01-01_100000.mp4"), texts(R.id.listview, R.id.tv_name));

        // Folder row 0 is the newer day, which is deleted along with its file.
        rows(R.id.listview_folder).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        confirm();
        assertFalse(new File(record, "2026-01-02").exists());
        assertEquals(List.of("2026-01-01"), texts(R.id.listview_folder, R.id.tv_date));

        // Deleting everything asks twice, so two confirmations follow.
        player.findViewById(R.id.btn_del_all).performClick();
        idle();
        confirm();
        confirm();
        // The Record folder itself remains but is empty, and the folder list has no rows.
        assertEquals(0, record.list().length);
        assertEquals(0, rows(R.id.listview_folder).getChildCount());
    }

    @Test
    public void boardClosedWhilePlayerStarts_playerEnds() throws Exception {
        openRecordings();
        FFmpegMediaPlayer media = new FFmpegMediaPlayer();
        // Created but not started. Close comes first, so the thread started afterwards must see
        // the close and exit within three seconds.
        media.create(new File(record, "2026-01-01/2026-01-01_100000.mp4").getPath(), "", null);
        // the close button is pressed before the player's thread has opened the file
        media.close();
        media.start();
        media.join(3000);
        assertFalse("the closed player plays on", media.isAlive());
    }

    @Test
    public void mediaAspect_changedThenReset_surfaceFillsBoardAgain() {
        FrameLayout board = new FrameLayout(app);
        SurfaceViewStretch video = new SurfaceViewStretch(app);
        board.addView(video, new FrameLayout.LayoutParams(640, 480));
        layOut(board);
        // 1280x720 is 16:9, so at the full width of 640 the height becomes 640 * 720 / 1280 = 360.
        // Centred, that leaves (480 - 360) / 2 = 60 above.
        video.setMediaAspectRatio(1280, 720);
        layOut(board);
        assertEquals(360, video.getHeight());
        assertEquals(60, video.getTop());
        // Zero dimensions clear the ratio, and the surface fills the board's full 640x480 again.
        video.setMediaAspectRatio(0, 0);
        layOut(board);
        assertEquals(640, video.getWidth());
        assertEquals(480, video.getHeight());
    }

    @After
    public void closeRecordings() {
        // Runs only when a test opened the recordings screen and it is not yet destroyed.
        if (playerController != null && !player.isDestroyed()) playerController.pause().stop().destroy();
    }

    // ---- helpers ----

    private void openRecordings() throws Exception {
        record = new File(ServerUtils.getServerPath(app, "Record"));
        // Each file is 12000 zero bytes. Parent folders are made first, since Files.write does not
        // create them.
        for (String name : new String[] { "2026-01-01/2026-01-01_100000.mp4", "2026-01-01/2026-01-01_110000.mp4", "2026-01-02/2026-01-02_090000.mp4" }) {
            File f = new File(record, name);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[12000]);
        }
        // The click only queues the Intent; the activity is built from it, so the screen receives
        // exactly what the main screen sent.
        click(R.id.btn_record_play);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordPlayerActivity.class.getName(), intent.getComponent().getClassName());
        playerController = Robolectric.buildActivity(RecordPlayerActivity.class, intent).setup();
        player = playerController.get();
        idle();
    }

    /** Answers the latest confirmation with its Delete button (messages come a moment later). */
    private void confirm() {
        // Polls until a showing alert dialog exists, as the confirmation appears a moment after
        // the click.
        waitFor("confirmation", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing();
        });
        // The negative button is the one carrying Delete in these confirmations.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static void layOut(FrameLayout board) {
        // Both sizes carry the EXACTLY flag 1 << 30, forcing the board to 640 by 480.
        board.measure(640 | (1 << 30), 480 | (1 << 30));
        board.layout(0, 0, 640, 480);
    }

    private RecyclerView rows(int id) {
        return laidOut(player.findViewById(id));
    }

    private List<String> texts(int listId, int textId) {
        // Rows only exist as child views after layout, so the list is laid out before reading.
        RecyclerView rows = rows(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(((TextView) rows.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }
}
