/*
 * Robolectric tests that drive the FTP screen end to end. setUp resets the shared server config,
 * gives it a free port and builds MyFtpActivity. Each test then builds MyFtpServerService itself
 * from the Intent the server button sent, connects the screen's client, and works buttons, dialogs
 * and list rows. Results are checked both on the views and on disk under root. The row helpers
 * read each RecyclerView as laid out and sorted by position. Nearly every step idles the main
 * looper or waits on a condition before it asserts, because the screen's work finishes later.
 */
package kr.co.tordevex.myphonecctv.server.ftp;

import static kr.co.tordevex.myphonecctv.TestRun.freePort;
import static kr.co.tordevex.myphonecctv.TestRun.idle;
import static kr.co.tordevex.myphonecctv.TestRun.portCheckAnswer;
import static kr.co.tordevex.myphonecctv.TestRun.portOpen;
import static kr.co.tordevex.myphonecctv.TestRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.zxing.client.android.Intents;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * FTP (issue 6): MyFtpActivity opened with the main screen's btn_ftp Intent, the app's own
 * MyFtpServerService started as btn_server starts it, the client connecting to it on 127.0.0.1.
 * Server root and local home are the same folder (the app's files folder).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class MyFtpTest {
    /**
     * Port, root, controller and service are set per test in setUp or startServer. service stays
     * null in tests that never start the server, and stopService allows for that.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MyFtpActivity> controller;
    private MyFtpActivity activity;
    private ServiceController<MyFtpServerService> service;
    private int port;
    private File root;

    @Before
    public void setUp() throws IOException {
        port = freePort();
        // The config object is shared across tests (job3 sets is_anonymous on it directly), so it
        // is reset before each one. The port is set before the activity is built so the screen
        // shows it in its URL from the start.
        MyFtpUtils.getFtpServerConfig().reset();
        MyFtpUtils.getFtpServerConfig().ftp_port = String.valueOf(port);
        // Every path given to mkdirs, write, read and deleteTree is relative to this folder.
        root = new File(MyFtpUtils.getServerPath(app));
        controller = Robolectric.buildActivity(MyFtpActivity.class, new Intent(app, MyFtpActivity.class)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The activity is destroyed only if a test has not already destroyed it. The service is
        // then destroyed so the server stops listening, which job1 checks through the closed port.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        stopService();
    }

    // ---- jobs ----

    @Test
    public void job1_serverStartStop_buttonNotificationUrlQr() {
        String url = "ftp:127.0.0.1:" + port;
        assertEquals(url, text(R.id.tv_ftp_url));
        startServer();
        // The service runs in the foreground, and its last notification carries the title checked
        // here.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("FTP SERVER", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(portOpen(port));

        // The QR dialog's message shows the same URL as the screen's field.
        click(R.id.btn_qrcode);
        AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(url, ((TextView) qr.findViewById(R.id.tv_message)).getText().toString());
        qr.findViewById(R.id.btn_close).performClick();

        // The button only asks Android to stop the service, and Robolectric records that request
        // without destroying anything. So the test checks the request, destroys the service
        // itself, and then waits for the button to read start again.
        click(R.id.btn_server);
        assertEquals(MyFtpServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        stopService();
        waitFor("server ended (101)", () -> text(R.id.btn_server).equals(str(R.string.str_btn_server_start)));
        assertFalse(portOpen(port));
    }

    @Test
    public void job2_settings_savedOnCloseAndRunningServerStopped() throws Exception {
        startServer();
        // With the server running, the settings dialog checks the public address and the public
        // FTP port, then takes new values.
        click(R.id.btn_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_public_ip).performClick();
        waitFor("public address checked", () -> "The public IP has been verified.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(portCheckAnswer(dialog.findViewById(R.id.btn_public_ftp_port)).contains("MESSAGE=>OK"));
        ((EditText) dialog.findViewById(R.id.et_ftp_port)).setText("2300");
        ((EditText) dialog.findViewById(R.id.et_ftp_user)).setText("bob");
        ((EditText) dialog.findViewById(R.id.et_ftp_password)).setText("secret");
        // Turning anonymous on disables the user field and appends ':a' to the local URL, which
        // already shows the port 2300 typed above.
        dialog.findViewById(R.id.ck_anonymous_onoff).performClick();
        assertFalse(dialog.findViewById(R.id.et_ftp_user).isEnabled());
        assertEquals("ftp:127.0.0.1:2300:a", ((TextView) dialog.findViewById(R.id.tv_local_ftp)).getText().toString());

        // Closing the dialog does three things, each checked after the looper idles: it writes the
        // settings as JSON to Documents/ftp_server_settings.dat under root, updates the screen's
        // URL, and stops the running server.
        dialog.findViewById(R.id.btn_close).performClick();
        idle();
        String json = new String(Files.readAllBytes(new File(root, "Documents/ftp_server_settings.dat").toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"ftp_port\":\"2300\"") && json.contains("\"ftp_user\":\"bob\"")
                && json.contains("\"is_anonymous\":true"));
        assertEquals("ftp:127.0.0.1:2300:a", text(R.id.tv_ftp_url));
        assertEquals(MyFtpServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void job3_connectDialog_qrAnonymous_history_disconnect() throws Exception {
        // Anonymous is set on the shared config before the server starts, so the anonymous login
        // the scanned URL asks for succeeds.
        MyFtpUtils.getFtpServerConfig().is_anonymous = true;
        startServer();
        // Granting the camera permission first lets the QR button start the scanner activity for a
        // result, which the test answers below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.btn_ftp);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ftp_qrcode).performClick();
        ((EditText) dialog.findViewById(R.id.et_ftp_port)).setText("");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "ftp:127.0.0.1:" + port + ":a"));
        idle();
        assertEquals(String.valueOf(port), ((EditText) dialog.findViewById(R.id.et_ftp_port)).getText().toString());
        assertTrue(((CheckBox) dialog.findViewById(R.id.ck_ftp_anonymous)).isChecked());
        dialog.findViewById(R.id.btn_ftp_connect).performClick();
        waitConnected();

        // A second press of btn_ftp while connected disconnects, and the remote list empties.
        click(R.id.btn_ftp);
        waitFor("disconnected (201)", () -> text(R.id.btn_ftp).equals(str(R.string.str_btn_ftp_start)) && names(R.id.remote_folder).isEmpty());

        // the saved history row: modify (3), connect (1); another row: delete (2)
        click(R.id.btn_ftp);
        // A connection to port 1 is refused. As the next check shows, it is still saved in the
        // history, ahead of the earlier successful one, so rows list newest first.
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_ftp_port)).setText("1");
        dialog.findViewById(R.id.btn_ftp_connect).performClick();
        waitFor("refused", () -> text(R.id.btn_ftp).equals(str(R.string.str_btn_ftp_start)) && !ShadowDialog.getLatestDialog().isShowing());
        click(R.id.btn_ftp);
        dialog = ShadowDialog.getLatestDialog();
        RecyclerView history = dialog.findViewById(R.id.listview);
        String url = "ftp:127.0.0.1:" + port + ":a";
        assertEquals(List.of("ftp:127.0.0.1:1:a", url), rowTexts(history, R.id.tv_url_info));
        // Row 0 is changed to the working port. In this dialog the negative button is the one that
        // keeps the change, since the rows then read the same URL twice.
        rowAt(history, 0).findViewById(R.id.btn_modify).performClick();
        AlertDialog modify = waitAlert(R.id.et_ftp_host);
        ((EditText) modify.findViewById(R.id.et_ftp_port)).setText(String.valueOf(port));
        modify.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of(url, url), rowTexts(history, R.id.tv_url_info));
        // Holding the current alert lets the wait tell the delete question apart from the modify
        // dialog before it. The question is confirmed with its negative button too.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        rowAt(history, 1).findViewById(R.id.btn_delete).performClick();
        waitFor("delete asked", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of(url), rowTexts(history, R.id.tv_url_info));
        View row = rowAt(history, 0);
        // The remaining row remembers the anonymous login and connects straight from its own
        // button.
        assertEquals(str(R.string.str_popup_ftp_connect_anonymous), ((TextView) row.findViewById(R.id.tv_login_info)).getText().toString());
        row.findViewById(R.id.btn_connect).performClick();
        waitConnected();
    }

    @Test
    public void job4_browseRemote_enterUpHomeRefreshSort_deleteRename() throws Exception {
        // Files are made before the server starts and before connecting, so the first remote
        // listing already holds them.
        mkdirs("d1/sub");
        write("d1/x.txt", "x");
        startServer();
        connect();
        // One press of the sort button must put d1 after Documents in the remote list, that is, in
        // descending order.
        click(R.id.btn_remote_sort);
        waitFor("sorted descending", () -> names(R.id.remote_folder).indexOf("d1") > names(R.id.remote_folder).indexOf("Documents"));

        click(row(R.id.remote_folder, "d1"), R.id.ll_folder);
        // Inside a folder the list begins with '..', then sub, then x.txt.
        waitFor("in d1", () -> names(R.id.remote_folder).equals(List.of("..", "sub", "x.txt")));
        assertEquals("/d1", text(R.id.tv_remote_path));
        // y.txt is written on disk without the client knowing, so only the refresh button can make
        // it appear.
        write("d1/y.txt", "y");
        click(R.id.btn_remote_refresh);
        waitFor("refreshed", () -> names(R.id.remote_folder).contains("y.txt"));

        // Rename asks for a new name in an alert, and the positive button sends it to the server.
        // The file is then checked both on disk and in the list.
        View x = row(R.id.remote_folder, "x.txt");
        x.findViewById(R.id.btn_modify).performClick();
        idle();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.et_ftp_name)).setText("x2.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("renamed", () -> new File(root, "d1/x2.txt").exists() && names(R.id.remote_folder).contains("x2.txt"));
        // Deleting a folder asks first. After the positive button, both the folder on disk and its
        // row must be gone.
        row(R.id.remote_folder, "sub").findViewById(R.id.btn_delete).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("folder deleted", () -> !new File(root, "d1/sub").exists() && !names(R.id.remote_folder).contains("sub"));

        // The home button shows an alert whose message is the remote home path '/', then lists
        // that folder.
        click(R.id.button_remote_home);
        assertEquals("/", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitFor("home", () -> names(R.id.remote_folder).contains("d1") && text(R.id.tv_remote_path).equals("/"));
    }

    @Test
    public void job5_downloadFileIntoLocalFolder() throws Exception {
        // The 300000 bytes follow a pattern that shifts every 256 bytes, so a lost, repeated or
        // shifted block changes the content. For example, byte 1 is 7, and byte 256 is (1792 + 1)
        // mod 256 = 1.
        byte[] data = new byte[300000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + (i >> 8));
        Files.write(new File(root, "f.bin").toPath(), data);
        mkdirs("dl");
        startServer();
        connect();
        // The local list is refreshed first so it shows dl, which was made after the activity was
        // built.
        click(R.id.btn_local_refresh);
        waitFor("local listed", () -> names(R.id.local_folder).contains("dl"));
        click(row(R.id.local_folder, "dl"), R.id.ll_folder);
        waitFor("local in dl", () -> names(R.id.local_folder).equals(List.of("..")));
        // Transfer on a remote row downloads into the folder the local list is in, here dl, so the
        // copy lands at dl/f.bin.
        row(R.id.remote_folder, "f.bin").findViewById(R.id.btn_transfer).performClick();
        waitFor("downloaded", () -> names(R.id.local_folder).contains("f.bin"));
        assertArrayEquals(data, Files.readAllBytes(new File(root, "dl/f.bin").toPath()));
    }

    @Test
    public void job6_localList_newDeleteRename_multiSelectDelete() throws Exception {
        // No server is started, because the local list works on its own.
        click(R.id.btn_local_newfolder);
        waitFor("new folder", () -> names(R.id.local_folder).contains("Folder"));
        click(row(R.id.local_folder, "Folder"), R.id.ll_folder);
        waitFor("entered", () -> text(R.id.tv_local_path).equals("/Folder") && names(R.id.local_folder).equals(List.of("..")));
        // A second new file takes the next free name, File(1).txt, because File.txt is taken.
        click(R.id.btn_local_newfile);
        waitFor("new file", () -> names(R.id.local_folder).contains("File.txt"));
        click(R.id.btn_local_newfile);
        waitFor("second file", () -> names(R.id.local_folder).contains("File(1).txt"));

        row(R.id.local_folder, "File.txt").findViewById(R.id.btn_modify).performClick();
        idle();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.et_ftp_name)).setText("a.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("renamed", () -> new File(root, "Folder/a.txt").exists());
        row(R.id.local_folder, "a.txt").findViewById(R.id.btn_delete).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> !new File(root, "Folder/a.txt").exists() && !names(R.id.local_folder).contains("a.txt"));

        click(R.id.btn_local_newfolder);
        waitFor("folder in folder", () -> names(R.id.local_folder).contains("Folder"));
        // The select button on the '..' row switches the list into multi-select mode and shows the
        // selection bar checked next.
        row(R.id.local_folder, "..").findViewById(R.id.btn_delete_select).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_local_del_select).getVisibility());
        // Select all, delete and confirm must empty Folder, both in the list (which keeps only
        // '..') and on disk.
        click(R.id.btn_del_select_all);
        click(R.id.btn_del_select_del);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("all deleted", () -> names(R.id.local_folder).equals(List.of("..")));
        assertEquals(0, new File(root, "Folder").list().length);
        click(R.id.btn_del_select_cancel);

        // '..' from /Folder goes back to '/', where Folder is listed again.
        click(row(R.id.local_folder, ".."), R.id.ll_folder);
        waitFor("home", () -> text(R.id.tv_local_path).equals("/") && names(R.id.local_folder).contains("Folder"));
    }

    @Test
    public void job6_localOpenZipUnzipCopyToDownloads() throws Exception {
        // Two files sit in nested folders, so zip and unzip must keep the folder structure.
        write("w/a.txt", "alpha");
        write("w/in/b.txt", "beta");
        write("note.txt", "n");
        click(R.id.btn_local_refresh);
        waitFor("listed", () -> names(R.id.local_folder).contains("note.txt"));

        // btn_exec opens the file with an ACTION_VIEW Intent. The wait peeks rather than takes, so
        // the check can repeat until the Intent is started.
        row(R.id.local_folder, "note.txt").findViewById(R.id.btn_exec).performClick();
        waitFor("viewer opened", () -> {
            Intent open = shadowOf(activity).peekNextStartedActivity();
            return open != null && Intent.ACTION_VIEW.equals(open.getAction()) && open.getData().getPath().endsWith("/note.txt");
        });

        // Zipping w makes w.zip beside it. w is then deleted so the unzip output below can only
        // come from the archive.
        row(R.id.local_folder, "w").findViewById(R.id.btn_menu_zip).performClick();
        waitFor("zipped", () -> names(R.id.local_folder).contains("w.zip"));
        deleteTree(new File(root, "w"));
        row(R.id.local_folder, "w.zip").findViewById(R.id.btn_menu_unzip).performClick();
        // The archive is unpacked into a folder named after it, and the archive itself holds the
        // top folder w, hence w/w/in/b.txt.
        waitFor("unzipped", () -> new File(root, "w/w/in/b.txt").exists());
        assertEquals("beta", read("w/w/in/b.txt"));

        // Copying to Downloads goes through the MediaStore. After the confirm, the first insert on
        // the content resolver must carry the file name and the Download relative path.
        row(R.id.local_folder, "note.txt").findViewById(R.id.btn_menu_copy).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        waitFor("copied to Downloads", () -> !resolver.getInsertStatements().isEmpty());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("note.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void job7_uploadFileFolderSelectionAndPicked() throws Exception {
        // Uploads into the remote folder up are read back from root/up. pick.txt is not sent from
        // the list; it is handed back from the system picker at the end.
        write("a.txt", "A");
        write("dir/in/b.txt", "B");
        write("c.txt", "C");
        mkdirs("up");
        File picked = new File(root, "pick.txt");
        Files.write(picked.toPath(), "P".getBytes());
        startServer();
        connect();
        click(R.id.btn_local_refresh);
        waitFor("local listed", () -> names(R.id.local_folder).contains("dir"));
        // The remote list is moved into the empty folder up, so every name that appears there
        // afterwards came from an upload.
        click(row(R.id.remote_folder, "up"), R.id.ll_folder);
        waitFor("remote in up", () -> text(R.id.tv_remote_path).equals("/up") && names(R.id.remote_folder).equals(List.of("..")));

        row(R.id.local_folder, "a.txt").findViewById(R.id.btn_transfer).performClick();
        waitFor("file uploaded", () -> names(R.id.remote_folder).contains("a.txt"));
        // A folder transfer uploads the whole tree, which is checked through a file two levels
        // deep.
        row(R.id.local_folder, "dir").findViewById(R.id.btn_transfer).performClick();
        waitFor("folder uploaded", () -> new File(root, "up/dir/in/b.txt").exists() && names(R.id.remote_folder).contains("dir"));
        assertEquals("B", read("up/dir/in/b.txt"));

        // In multi-select mode, tapping c.txt's row area selects it. btn_del_select_up then
        // uploads the selection after a confirm.
        row(R.id.local_folder, "..").findViewById(R.id.btn_delete_select).performClick();
        click(row(R.id.local_folder, "c.txt"), R.id.ll_folder);
        click(R.id.btn_del_select_up);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("selection uploaded", () -> names(R.id.remote_folder).contains("c.txt"));

        // btn_local_select asks first, then starts an ACTION_GET_CONTENT chooser for a result. The
        // answer carries the picked file as a content URI inside ClipData.
        click(R.id.btn_local_select);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri uri = Utils.getUriFromFile(app, picked.getPath());
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("", uri));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        waitFor("picked file uploaded", () -> names(R.id.remote_folder).contains("pick.txt"));
        assertEquals("P", read("up/pick.txt"));
    }

    @Test
    public void job8_wrongPasswordAndClosedPort_failureNotHang() throws Exception {
        startServer();
        // This uses the dialog's default user with a wrong password. Within the longer 30 s wait,
        // the login must fail and close the dialog, leaving the button at start and no remote
        // rows.
        click(R.id.btn_ftp);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_ftp_password)).setText("wrong");
        dialog.findViewById(R.id.btn_ftp_connect).performClick();
        waitFor("login refused", 30000, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(str(R.string.str_btn_ftp_start), text(R.id.btn_ftp));
        assertTrue(names(R.id.remote_folder).isEmpty());

        click(R.id.btn_ftp);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_ftp_port)).setText(String.valueOf(freePort()));
        dialog.findViewById(R.id.btn_ftp_connect).performClick();
        waitFor("connection refused", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(str(R.string.str_btn_ftp_start), text(R.id.btn_ftp));
    }

    @Test
    public void closingScreenClosesConnectedClient() {
        startServer();
        connect();
        click(R.id.btn_server);   // this app's server off, the client still connected
        // Finishing the screen must also close the still-connected client, which resets the FTP
        // button, and must finish the activity.
        click(R.id.btn_ftp_finish);
        waitFor("client closed with the screen (201)", () -> text(R.id.btn_ftp).equals(str(R.string.str_btn_ftp_start)));
        assertTrue(activity.isFinishing());
    }

    // ---- rules ----

    @Test
    public void remoteNewFolderAndFile_takenNamesGetNumbers() throws Exception {
        // Folder and File.txt exist first, so the remote new-folder and new-file buttons must pick
        // numbered names: Folder(1), then File(1).txt and File(2).txt. File.txt must keep its
        // content, and the new file must be empty.
        mkdirs("Folder");
        write("File.txt", "keep");
        startServer();
        connect();
        click(R.id.btn_remote_newfolder);
        waitFor("Folder(1)", () -> names(R.id.remote_folder).contains("Folder(1)"));
        click(R.id.btn_remote_newfile);
        waitFor("File(1).txt", () -> names(R.id.remote_folder).contains("File(1).txt"));
        click(R.id.btn_remote_newfile);
        waitFor("File(2).txt", () -> names(R.id.remote_folder).contains("File(2).txt"));
        assertTrue(new File(root, "Folder(1)").isDirectory());
        assertEquals("keep", read("File.txt"));
        assertEquals(0, new File(root, "File(2).txt").length());
    }

    @Test
    public void remotePathStack_dotDotPopsAndStopsAtRoot_missingFolderRollsBack() throws Exception {
        mkdirs("a/b/c");
        startServer();
        connect();
        click(row(R.id.remote_folder, "a"), R.id.ll_folder);
        waitFor("/a", () -> names(R.id.remote_folder).contains("b"));
        click(row(R.id.remote_folder, "b"), R.id.ll_folder);
        waitFor("/a/b", () -> text(R.id.tv_remote_path).equals("/a/b") && names(R.id.remote_folder).contains("c"));
        // The row for c is taken while c is still listed, then c is deleted on disk. Opening that
        // row then fails, and the path must stay /a/b with c gone from the new listing.
        View c = row(R.id.remote_folder, "c");
        deleteTree(new File(root, "a/b/c"));
        click(c, R.id.ll_folder);
        waitFor("rolled back", () -> text(R.id.tv_remote_path).equals("/a/b") && !names(R.id.remote_folder).contains("c"));
        click(row(R.id.remote_folder, ".."), R.id.ll_folder);
        waitFor("/a", () -> text(R.id.tv_remote_path).equals("/a") && names(R.id.remote_folder).contains("b"));
        click(row(R.id.remote_folder, ".."), R.id.ll_folder);
        waitFor("root", () -> text(R.id.tv_remote_path).equals("/") && names(R.id.remote_folder).contains("a"));
        // '..' at the root keeps the path at '/' and the listing as it was.
        click(row(R.id.remote_folder, ".."), R.id.ll_folder);
        idle();
        assertEquals("/", text(R.id.tv_remote_path));
        assertTrue(names(R.id.remote_folder).contains("a"));
    }

    @Test
    public void folderDownload_nestedFoldersAndTakenName() throws Exception {
        // The local list starts in the same folder that holds tree, so the downloaded copy takes
        // the next free name, tree(1). Both the nested files and the empty folder must arrive.
        write("tree/t1.txt", "one");
        write("tree/a/b/t2.txt", "two");
        mkdirs("tree/a/empty");
        startServer();
        connect();
        row(R.id.remote_folder, "tree").findViewById(R.id.btn_transfer).performClick();
        waitFor("downloaded", () -> names(R.id.local_folder).contains("tree(1)"));
        assertEquals("one", read("tree(1)/t1.txt"));
        assertEquals("two", read("tree(1)/a/b/t2.txt"));
        assertTrue(new File(root, "tree(1)/a/empty").isDirectory());
    }

    @Test
    public void cutShortSettingsFile_screenStillOpens() throws Exception {
        // The activity is destroyed before the settings file is cut short, so the new activity
        // reads the broken file while starting. The URL must keep the port from setUp rather than
        // the 2300 in the broken text.
        controller.pause().stop().destroy();
        write("Documents/ftp_server_settings.dat", "{\"ftp_port\":\"2300\",\"ftp_us");
        controller = Robolectric.buildActivity(MyFtpActivity.class, new Intent(app, MyFtpActivity.class)).setup();
        activity = controller.get();
        assertEquals("ftp:127.0.0.1:" + port, text(R.id.tv_ftp_url));
    }

    // ---- helpers ----

    private static AlertDialog waitAlert(int viewId) {
        // Waits until the latest alert is showing and holds the given view, so an earlier alert
        // without that view is passed over.
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(viewId) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicking the button only sends a start Intent, and Robolectric does not run services. So the
     * test builds and starts the service from that same Intent, then waits until the screen's
     * button offers stop.
     */
    private void startServer() {
        click(R.id.btn_server);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyFtpServerService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(MyFtpServerService.class, started).create().startCommand(0, 1);
        waitFor("server ready (100)", () -> text(R.id.btn_server).equals(str(R.string.str_btn_server_stop)));
    }

    /**
     * Can be called more than once: the field is cleared after destroying. The looper is idled so
     * the screen handles the stop.
     */
    private void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        idle();
    }

    /**
     * Connects using the values the connect dialog opens with.
     */
    private void connect() {
        click(R.id.btn_ftp);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ftp_connect).performClick();
        waitConnected();
    }

    /**
     * Connected means the button offers disconnect and the remote listing, which begins with a
     * '..' row, has arrived.
     */
    private void waitConnected() {
        waitFor("connected (200) and listed", () -> text(R.id.btn_ftp).equals(str(R.string.str_btn_ftp_stop))
                && names(R.id.remote_folder).contains(".."));
    }

    /**
     * Reads each row's tv_name, in list order.
     */
    private List<String> names(int listId) {
        return rowTexts(activity.findViewById(listId), R.id.tv_name);
    }

    /**
     * The rows as laid out on the (tall) screen: real attached holders, showing what the adapter
     * was last told, in list order.
     */
    private static List<View> rows(RecyclerView list) {
        // The index order of attached children need not follow adapter order, so sorting by each
        // holder's layout position gives the list order.
        idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        rows.sort((a, b) -> Integer.compare(list.getChildViewHolder(a).getLayoutPosition(), list.getChildViewHolder(b).getLayoutPosition()));
        return rows;
    }

    private static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) texts.add(((TextView) row.findViewById(textId)).getText().toString());
        return texts;
    }

    private static View rowAt(RecyclerView list, int i) {
        return rows(list).get(i);
    }

    /**
     * Fails the test with the names present if no row shows the text. fail throws, so the null
     * return only satisfies Java's rule that the method returns a value.
     */
    private static View rowOf(RecyclerView list, int textId, String text) {
        for (View row : rows(list)) {
            if (((TextView) row.findViewById(textId)).getText().toString().equals(text)) return row;
        }
        fail("no row " + text + " in " + rowTexts(list, textId));
        return null;
    }

    private View row(int listId, String name) {
        return rowOf(activity.findViewById(listId), R.id.tv_name, name);
    }

    /**
     * Each click idles the main looper so the work it posted has run before the next step.
     */
    private void click(View row, int id) {
        row.findViewById(id).performClick();
        idle();
    }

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

    /**
     * Asserts that the folders were made, so a path that already exists fails the test.
     */
    private void mkdirs(String path) {
        assertTrue(new File(root, path).mkdirs());
    }

    private void write(String path, String content) throws IOException {
        File f = new File(root, path);
        // Parents are made as needed, so nested paths such as d1/x.txt can be written directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Deletes children before their folder, because File.delete does not remove a folder that
     * still has content. listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
