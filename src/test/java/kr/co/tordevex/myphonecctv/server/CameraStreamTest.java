/*
 * Robolectric tests for the camera button: its URL dialog, the camera permission request, and
 * FFCamera2OpenglService run with the Intent the screen starts, in audio-only mode and in video
 * mode. Using the screen and helpers inherited from MediaTestBase, each test presses btn_camera,
 * answers the dialog, starts the service, and then waits for the button text and snackbar that
 * follow the service's state. Video tests hand a SurfaceTexture to the preview TextureView and
 * post frame-available events by reflection, as a device would. A shadow CameraManager makes
 * opening the camera fail. The URL history tests read back a Base64-encoded JSON file.
 */
package kr.co.tordevex.myphonecctv.server;

import static kr.co.tordevex.myphonecctv.TestRun.forgetSnackbars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.util.Base64;
import android.view.TextureView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

import kr.co.tordevex.myphonecctv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Camera streaming and recording (issue 8, job 3): btn_camera, its URL dialog and the camera
 * permission flow, FFCamera2OpenglService run with the Intent the screen sends, in the
 * audio-only mode and in the video mode on the test device's back camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraStreamTest extends MediaTestBase {

    @Test
    public void job3_streamAudioOnly_urlDialogPermissionRepliesAndStop() throws Exception {
        // Turns video off, so the service is started in audio-only mode, as the REQ_ONLY_AUDIO
        // extra confirms.
        setVideoOff();
        startServer();
        // Clears earlier snackbars, so assertShown only sees those raised after this point.
        forgetSnackbars();
        click(R.id.btn_camera);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The URL field defaults to the local test server's /server path on httpPort.
        assertEquals("http://127.0.0.1:" + httpPort + "/server", ((EditText) dialog.findViewById(R.id.et_radio_url)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_storage_size)).getText().toString().startsWith("Storage remaining capacity: "));
        CheckBox onlyStream = dialog.findViewById(R.id.ck_streaming);
        assertEquals(str(R.string.str_setting_streaming), onlyStream.getText().toString());
        // The checkbox label switches between the streaming-only and streaming-and-recording
        // strings. Two clicks leave it back on streaming only.
        onlyStream.performClick();
        assertEquals(str(R.string.str_setting_streamingAndRecored), onlyStream.getText().toString());
        onlyStream.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The screen asks for permissions with request code 17.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(17, request.requestCode);
        // Robolectric does not answer the request itself, so the permissions are granted and the
        // result is passed to the activity by hand.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(17, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        idle();

        ServiceController<FFCamera2OpenglService> camera = runStartedService(FFCamera2OpenglService.class);
        Intent sent = camera.getIntent();
        assertTrue(sent.getBooleanExtra("REQ_ONLY_AUDIO", false));
        assertEquals("http://127.0.0.1:" + httpPort + "/server", sent.getStringExtra("REQ_URL"));
        // The video width is sent as 640 even in audio-only mode.
        assertEquals(640, sent.getIntExtra("REQ_WIDTH", 0));
        waitFor("streaming (200)", () -> text(R.id.btn_camera).equals(str(R.string.str_btn_camera_stop)));
        assertShown(str(R.string.str_popup_server_connect_ok));
        assertEquals(str(R.string.str_server_audio_streaming), text(R.id.tv_help));
        // The service runs in the foreground with a notification titled CAMERA.
        Notification n = shadowOf(camera.get()).getLastForegroundNotification();
        assertEquals("CAMERA", n.extras.getString(Notification.EXTRA_TITLE));

        forgetSnackbars();
        // The click asks the screen to stop, and stopService then drives the service's own
        // shutdown, which the test controls.
        click(R.id.btn_camera);
        stopService(camera);
        waitFor("stream ended (201)", () -> text(R.id.btn_camera).equals(str(R.string.str_btn_camera_start)));
        assertShown(str(R.string.str_popup_server_connect_end));
    }

    @Test
    public void job3_recordAudioOnly_writesRecordingUnderRecordFolder() throws Exception {
        setVideoOff();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        forgetSnackbars();
        click(R.id.btn_camera);
        // The neutral button starts recording only, with no stream.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ServiceController<FFCamera2OpenglService> camera = runStartedService(FFCamera2OpenglService.class);
        // For recording, REQ_URL carries "mp4" instead of a URL.
        assertEquals("mp4", camera.getIntent().getStringExtra("REQ_URL"));
        waitFor("recording (200)", () -> text(R.id.btn_camera).equals(str(R.string.str_btn_camera_stop)));
        assertShown(str(R.string.str_popup_server_recored_ok));

        // The recording goes under Record/<day>/ and is named with the day, an underscore, six
        // digits and .mp4.
        File[] files = new File(ServerUtils.getServerPath(app, "Record"), day).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches(day + "_\\d{6}\\.mp4"));

        click(R.id.btn_camera);
        stopService(camera);
        waitFor("recording ended (201)", () -> text(R.id.btn_camera).equals(str(R.string.str_btn_camera_start)));
        // nothing was captured on this host: a recording under 10000 bytes is not kept
        assertFalse(files[0].exists());
    }

    @Test
    public void job3_streamWithoutServer_showsServerUnreachable() throws Exception {
        // No server is started, so the stream fails to connect. The screen shows the failure text,
        // resets the button, and the service stops itself.
        setVideoOff();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        forgetSnackbars();
        click(R.id.btn_camera);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        runStartedService(FFCamera2OpenglService.class);
        assertShown("Failed to contact server.\nThe server did not start or please run again.");
        assertEquals(str(R.string.str_btn_camera_start), text(R.id.btn_camera));
        assertEquals(FFCamera2OpenglService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics for the text overlay
    public void job3_streamAndRecordVideo_framesReachMuxer_recordingListed() throws Exception {
        // Video stays on here. One click on the streaming checkbox picks streaming and recording,
        // so the file check below has a recording.
        startServer();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        forgetSnackbars();
        click(R.id.btn_camera);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.ck_streaming).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ServiceController<FFCamera2OpenglService> camera = runStartedService(FFCamera2OpenglService.class);
        // In video mode the Intent has no REQ_ONLY_AUDIO extra at all.
        assertFalse(camera.getIntent().hasExtra("REQ_ONLY_AUDIO"));
        // The preview TextureView is the first child of fl_preview.
        TextureView view = (TextureView) ((FrameLayout) activity.findViewById(R.id.fl_preview)).getChildAt(0);

        // the host draws no TextureView: its surface is handed over as the window would
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        // The listener is called directly, so the service gets its preview surface at 640 by 480.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        waitFor("streaming (200)", () -> text(R.id.btn_camera).equals(str(R.string.str_btn_camera_stop)));
        assertShown(str(R.string.str_popup_server_connect_ok));
        // Reads the service's private converter and its text object by reflection to confirm the
        // date and time overlay exists.
        Object converter = ReflectionHelpers.getField(camera.get(), "mYuvConverter");
        assertNotNull("date/time text on the frames", ReflectionHelpers.getField(converter, "m_glText"));

        // the camera delivers frames to the converter's texture as the device would
        SurfaceTexture cameraTarget = ReflectionHelpers.getField(camera.get(), "m_surfaceTexture");
        // One 640 by 480 frame at 1.5 bytes per pixel is 460800 bytes; three frames give the
        // 1382400 bytes expected in the file.
        int frames = 3, frameSize = 640 * 480 * 3 / 2;
        // Each posted event stands in for one camera frame arriving on the converter's
        // SurfaceTexture.
        for (int i = 0; i < frames; i++)
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(cameraTarget)));
        idle();

        forgetSnackbars();
        click(R.id.btn_camera);
        stopService(camera);
        waitFor("stream ended (201)", () -> text(R.id.btn_camera).equals(str(R.string.str_btn_camera_start)));
        assertShown(str(R.string.str_popup_server_connect_end));
        File[] files = new File(ServerUtils.getServerPath(app, "Record"), day).listFiles();
        assertEquals(1, files.length);
        // The file length must be exactly three frames' worth of bytes.
        assertEquals(frames * frameSize, files[0].length());

        // The record list screen is built from the Intent btn_record_play started, and its first
        // row must show the new file.
        click(R.id.btn_record_play);
        RecordPlayerActivity records = Robolectric.buildActivity(RecordPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView list = laidOut(records.findViewById(R.id.listview));
        assertEquals(files[0].getName(), ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        records.finish();
    }

    @Test
    @Config(shadows = BusyCameraManager.class)
    public void job3_recordWhileCameraBusy_serviceEndsWithoutWaiting() throws Exception {
        // With BusyCameraManager active, opening the camera throws, and the service is expected to
        // stop itself once the preview surface arrives.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        click(R.id.btn_camera);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ServiceController<FFCamera2OpenglService> camera = runStartedService(FFCamera2OpenglService.class);
        TextureView view = (TextureView) ((FrameLayout) activity.findViewById(R.id.fl_preview)).getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        assertTrue(shadowOf(camera.get()).isStoppedBySelf());

        // Android then destroys the stopped service on the main thread; a wait there is ended
        // after 3 s so that the test can report it
        Thread main = Thread.currentThread();
        // The watchdog interrupts this thread after 3 s, so a blocking wait inside onDestroy ends
        // and the assertion below can report it.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(3000);
                main.interrupt();
            } catch (InterruptedException ignored) {
            }
        });
        watchdog.start();
        long start = System.currentTimeMillis();
        camera.destroy();
        // Stops and joins the watchdog, then clears this thread's interrupt flag so it does not
        // affect later code.
        watchdog.interrupt();
        watchdog.join();
        Thread.interrupted();
        // destroy must return in under 3 s.
        assertTrue("onDestroy waited for the camera", System.currentTimeMillis() - start < 3000);
    }

    /** The back camera is held by another app: opening it fails. */
    @Implements(CameraManager.class)
    public static class BusyCameraManager extends ShadowCameraManager {
        @Implementation
        protected void openCameraForUid(String cameraId, CameraDevice.StateCallback callback, Executor executor, int clientUid) throws CameraAccessException {
            // Every open fails with CAMERA_IN_USE.
            throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
        }
    }

    @Test
    public void urlHistory_dedupesRenumbersDeletesAndModifies() throws Exception {
        setVideoOff();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Port 1 has no server, so each connect ends at once and adds its URL to the history.
        String a = "http://127.0.0.1:1/a", b = "http://127.0.0.1:1/b";
        connect(a);
        connect(b);

        AlertDialog dialog = openUrlDialog();
        RecyclerView rows = dialog.findViewById(R.id.listview);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Reconnecting to a from its history row must not add a duplicate. a moves to the top as
        // nNo 1 and b is renumbered to 2.
        rowOf(rows, a).findViewById(R.id.btn_connect).performClick();
        idle();
        finishSession();
        JsonArray saved = history();
        assertEquals(2, saved.size());
        assertEquals(a, saved.get(0).getAsJsonObject().get("url").getAsString());
        assertEquals(1, saved.get(0).getAsJsonObject().get("nNo").getAsInt());
        assertEquals(2, saved.get(1).getAsJsonObject().get("nNo").getAsInt());

        dialog = openUrlDialog();
        rows = dialog.findViewById(R.id.listview);
        rowOf(rows, a).findViewById(R.id.btn_delete).performClick();
        AlertDialog confirm = nextAlertDialog(dialog);
        // In this confirm dialog the negative button is the one that deletes the row.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Laid out again, so the rows are rebound after the deletion.
        layout(rows);
        // With a gone, b is renumbered from 2 to 1.
        assertEquals("no.1", ((TextView) rowOf(rows, b).findViewById(R.id.tv_no)).getText().toString());

        rowOf(rows, b).findViewById(R.id.btn_modify).performClick();
        AlertDialog modify = nextAlertDialog(confirm);
        ((EditText) modify.findViewById(R.id.et_modify_title)).setText("door");
        ((EditText) modify.findViewById(R.id.et_modify_url)).setText("http://127.0.0.1:1/c");
        // The modify dialog's negative button applies the new title and URL.
        modify.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Closing the URL dialog writes the history, which now holds only the modified row,
        // numbered 1.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        saved = history();
        assertEquals(1, saved.size());
        JsonObject row = saved.get(0).getAsJsonObject();
        assertEquals(1, row.get("nNo").getAsInt());
        assertEquals("door", row.get("name").getAsString());
        assertEquals("http://127.0.0.1:1/c", row.get("url").getAsString());
    }

    // ---- helpers ----

    private void setVideoOff() {
        // Each call toggles the video checkbox in the settings dialog and closes the dialog.
        click(R.id.btn_settings);
        ServerSettings settings = (ServerSettings) ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.ck_video_onoff).performClick();
        settings.findViewById(R.id.btn_close).performClick();
        idle();
    }

    private AlertDialog openUrlDialog() {
        click(R.id.btn_camera);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The list is measured and laid out by hand, so its rows exist as children before a test
        // looks for them.
        layout(dialog.findViewById(R.id.listview));
        return dialog;
    }

    /** Connects to a URL that has no server: the session ends at once with -200. */
    private void connect(String url) {
        AlertDialog dialog = openUrlDialog();
        ((EditText) dialog.findViewById(R.id.et_radio_url)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        finishSession();
    }

    /** The history row's messages reach the screen a moment later (Rx): waits for their dialog. */
    private static AlertDialog nextAlertDialog(AlertDialog current) {
        waitFor("a new dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != current);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void finishSession() {
        runStartedService(FFCamera2OpenglService.class);
        // Resetting first means the wait below can tell when a new dialog has opened.
        ShadowAlertDialog.reset();
        // Keeps pressing btn_camera until it opens a dialog again, which shows the session has
        // ended and the button responds.
        waitFor("buttons free", () -> {
            activity.findViewById(R.id.btn_camera).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        // Closes that dialog with its negative button, leaving no session running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private JsonArray history() throws Exception {
        // The history file holds a JSON array encoded as Base64 text.
        String text = new String(Files.readAllBytes(documentsFile("media_http_history.dat").toPath()));
        return JsonParser.parseString(new String(Base64.decode(text, Base64.DEFAULT))).getAsJsonArray();
    }

    private static void layout(RecyclerView rows) {
        // 1 << 30 is MeasureSpec.EXACTLY, so the list is measured at exactly 1000 by 2000 before
        // it is laid out.
        rows.measure(1000 | (1 << 30), 2000 | (1 << 30));
        rows.layout(0, 0, 1000, 2000);
    }

    private static android.view.View rowOf(RecyclerView rows, String url) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.view.View row = rows.getChildAt(i);
            // Rows are matched by the URL shown in tv_url. When none matches, an AssertionError
            // names the URL.
            if (url.equals(((TextView) row.findViewById(R.id.tv_url)).getText().toString())) return row;
        }
        throw new AssertionError("no row for " + url);
    }
}
