/*
 * Robolectric tests for the web server screen. setUp writes the ports into the settings file the
 * app reads, builds MyHttpdActivity and waits for the explorer to list the server root. Each test
 * presses buttons and, where a service is needed, builds it from the Intent the button sent. Pages
 * are fetched over real sockets and files are checked under root. The explorer's work goes through
 * RxJava's computation scheduler, which setUp makes run in place, and waitUntil advances the main
 * looper until each expected change appears.
 */
package kr.co.tordevex.myphonecctv.server.httpd;

import static kr.co.tordevex.myphonecctv.TestRun.forgetSnackbars;
import static kr.co.tordevex.myphonecctv.TestRun.freePort;
import static kr.co.tordevex.myphonecctv.TestRun.joinWifi;
import static kr.co.tordevex.myphonecctv.TestRun.portCheckAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.editor.MyEditorActivity;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.FFmpegServer;

/**
 * Web server, PHP, file manager, editor and page view (issue 7): MyHttpdActivity opened with the
 * main screen's btn_httpd Intent, its services run as the activity starts them, lighttpd and
 * php-cgi reached on 127.0.0.1 (on the Wi-Fi address 127.0.0.2 in the first test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyHttpdTest.PostingResultReceiver.class)
public class MyHttpdTest {
    /**
     * Robolectric's own ResultReceiver shadow calls onReceiveResult at once on the sending thread;
     * Android posts it to the receiver's Handler, which the explorer relies on (its unzip request
     * sends the next request from inside the handler of the first).
     */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
        /**
         * This is the ResultReceiver being shadowed. Its private handler and its callback are
         * reached through reflection.
         */
        @RealObject
        private ResultReceiver real;

        /**
         * Looks up the Handler the receiver was built with and posts the delivery to it, so
         * onReceiveResult runs later on that handler's looper rather than inside send. A receiver
         * without a handler gets the result at once.
         */
        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            Handler handler = ReflectionHelpers.getField(real, "mHandler");
            Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                    ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                    ReflectionHelpers.ClassParameter.from(Bundle.class, resultData));
            if (handler != null)
                handler.post(deliver);
            else
                deliver.run();
        }
    }

    /**
     * Every service built by startService is kept here so tearDown can destroy it even when a test
     * fails partway through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ActivityController<MyHttpdActivity> controller;
    private MyHttpdActivity activity;
    private int httpPort;
    private int phpPort;
    private File root;

    @Before
    public void setUp() throws Exception {
        // The explorer's work runs on the thread that asks for it, so each request is done when the
        // main looper is idle and none is dropped as "still busy".
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Two separate free ports are chosen and written into the settings file below, so the
        // screen shows and uses them.
        httpPort = freePort();
        phpPort = freePort();
        // The ports the user saved last time (the settings file the app reads at start).
        File dat = new File(MyHttpdUtils.getServerPath(app), "Documents/httpd_server.dat");
        // The folder may not exist yet, so it is made before the file is written.
        dat.getParentFile().mkdirs();
        Files.write(dat.toPath(), String.format("{\"http_port\":\"%d\",\"php_port\":\"%d\"}", httpPort, phpPort).getBytes());
        controller = Robolectric.buildActivity(MyHttpdActivity.class, new Intent(app, MyHttpdActivity.class)).setup();
        activity = controller.get();
        // root is the web server's root folder, the one the explorer lists first. The wait makes
        // sure that first listing, which holds www, has arrived before any test starts.
        root = new File(MyHttpdUtils.getRootPath());
        waitUntil(() -> names().contains("www"));
    }

    @After
    public void tearDown() {
        // Errors from destroying a service are ignored, so every other service and the native
        // servers below are still stopped.
        for (ServiceController<?> service : services) {
            try {
                service.destroy();
            } catch (RuntimeException ignored) {
            }
        }
        // The native servers are also stopped directly. RxJava's scheduler hook is reset last so
        // the next test starts from the default.
        FFmpegServer.FFHttpdServerStop(20);
        FFmpegServer.FFPhpfpmServerStop(20);
        controller.pause().stop().destroy();
        idle();
        RxJavaPlugins.reset();
    }

    // ---- job 1: web server and PHP start, serve and stop ----

    @Test
    public void startServersServePagesAndStop() throws Exception {
        assertEquals("http://127.0.0.1:" + httpPort, text(R.id.tv_httpd_url));
        // The phone joins Wi-Fi (its address stood in for by 127.0.0.2): lighttpd then sends PHP to
        // php-cgi at that address.
        joinWifi(app, 2);
        idle();
        assertEquals("http://127.0.0.2:" + httpPort, text(R.id.tv_httpd_url));
        // Once the server runs, index.html is fetched over HTTP from the URL the screen shows.
        ServiceController<FFHttpdService> httpd = startHttpd();
        assertTrue(get(text(R.id.tv_httpd_url) + "/index.html").contains("<h1>index.html</h1>"));

        // With php-cgi running, the bare URL serves index.php and phpinfo.php runs as PHP, which
        // shows that lighttpd hands .php pages to php-cgi.
        ServiceController<FFPhpcgiService> php = startService(R.id.btn_server_php, FFPhpcgiService.class);
        waitUntil(() -> text(R.id.btn_server_php).equals(app.getString(R.string.str_btn_server_stop_php)));
        assertTrue(get(text(R.id.tv_httpd_url)).contains("<h1>index.php</h1>"));
        assertTrue(get(text(R.id.tv_httpd_url) + "/phpinfo.php").contains("PHP Version"));

        // The button only requests the stop. So the test destroys the service, then checks the
        // label and that the PHP port no longer accepts connections.
        click(R.id.btn_server_php);
        assertEquals(FFPhpcgiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        php.destroy();
        waitUntil(() -> text(R.id.btn_server_php).equals(app.getString(R.string.str_btn_server_start_php)));
        assertFalse(listening(phpPort));

        // forgetSnackbars is called first so that an earlier message cannot satisfy the wait for
        // the end message.
        forgetSnackbars();
        click(R.id.btn_server_httpd);
        httpd.destroy();
        waitUntil(() -> text(R.id.btn_server_httpd).equals(app.getString(R.string.str_btn_server_start_httpd))
                && shows(app.getString(R.string.str_httpd_server_end)));
        assertFalse(listening(httpPort));
    }

    @Test
    public void webServerOnBusyPortReportsError() throws Exception {
        try (ServerSocket busy = new ServerSocket(httpPort, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            forgetSnackbars();
            startService(R.id.btn_server_httpd, FFHttpdService.class);
            waitUntil(() -> shows(app.getString(R.string.str_httpd_server_error)));
            assertEquals(app.getString(R.string.str_btn_server_start_httpd), text(R.id.btn_server_httpd));
        }
    }

    // ---- job 2: settings ----

    @Test
    public void settingsSaveNewPortsAndStopServers() throws Exception {
        // The web server is running, so the settings dialog has a server to stop when it closes.
        startHttpd();
        int newHttp = freePort();
        click(R.id.btn_settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof MyHttpdSettings);
        settings.findViewById(R.id.btn_public_ip).performClick();
        // The public address check stores its answer in the shared config, and the wait watches
        // that value.
        waitUntil(() -> MyHttpdUtils.getHttpdServerConfig().public_ip.equals("127.0.0.7"));
        assertTrue(portCheckAnswer(settings.findViewById(R.id.btn_public_http_port)).contains("MESSAGE=>OK"));
        ((EditText) settings.findViewById(R.id.et_http_port)).setText(String.valueOf(newHttp));
        ((EditText) settings.findViewById(R.id.et_php_port)).setText("9999");
        // The settings file and its folder are deleted before closing. This shows that the close
        // writes the file afresh and makes the folder again.
        settings.findViewById(R.id.ck_userconfig_onoff).performClick();
        File dat = new File(MyHttpdUtils.getServerPath(app), "Documents/httpd_server.dat");
        assertTrue(dat.delete() && dat.getParentFile().delete());
        settings.findViewById(R.id.btn_close).performClick();
        idle();

        String saved = new String(Files.readAllBytes(dat.toPath()));
        assertTrue(saved, saved.contains("\"http_port\":\"" + newHttp + "\"") && saved.contains("\"php_port\":\"9999\"")
                && saved.contains("\"is_user_config\":true"));
        // The new HTTP port shows in the URL at once. The PHP port and the user-config flag are
        // checked only in the saved JSON.
        assertEquals("http://127.0.0.1:" + newHttp, text(R.id.tv_httpd_url));
        // A running server is stopped when the settings close.
        assertEquals(FFHttpdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The first service built in this test is the web server. The test destroys it to complete
        // the requested stop, then waits for the label and for the old port to close.
        services.remove(0).destroy();
        waitUntil(() -> text(R.id.btn_server_httpd).equals(app.getString(R.string.str_btn_server_start_httpd)));
        assertFalse(listening(httpPort));

        // httpPort is updated so startHttpd's listening check uses the new port.
        httpPort = newHttp;
        startHttpd();
        assertTrue(get("http://127.0.0.1:" + newHttp + "/index.html").contains("index.html"));
    }

    @Test
    public void settingsFileCutShortStillOpensTheScreen() throws Exception {
        // The activity is destroyed before the cut-short file is written, so the new activity
        // reads that file on start. The wait shows its explorer still lists root.
        controller.pause().stop().destroy();
        // the last save was cut short
        File dat = new File(MyHttpdUtils.getServerPath(app), "Documents/httpd_server.dat");
        Files.write(dat.toPath(), String.format("{\"http_port\":\"%d\",\"php_p", httpPort).getBytes());
        controller = Robolectric.buildActivity(MyHttpdActivity.class, new Intent(app, MyHttpdActivity.class)).setup();
        activity = controller.get();
        waitUntil(() -> names().contains("www"));
        // the settings held so far stay
        assertEquals("http://127.0.0.1:" + httpPort, text(R.id.tv_httpd_url));
    }

    // ---- job 3: file manager of the server root ----

    @Test
    public void fileManagerCreatesRenamesEntersSortsAndDeletes() throws Exception {
        // The default names come from string resources, and the new file gets .txt.
        String folder = app.getString(R.string.str_ftp_newfolder);
        String file = app.getString(R.string.str_ftp_newfile) + ".txt";
        click(R.id.btn_local_newfolder);
        waitUntil(() -> names().contains(folder));
        click(R.id.btn_local_newfile);
        waitUntil(() -> names().contains(file));
        assertTrue(new File(root, folder).isDirectory() && new File(root, file).isFile());
        // '..' comes first, then the folders, then the new file.
        assertEquals(List.of("..", folder, "upload", "www", file), names());

        // Sorting reverses the folders, keeps '..' first and keeps the file after the folders.
        click(R.id.btn_local_sort);
        waitUntil(() -> names().equals(List.of("..", "www", "upload", folder, file)));

        // The rename goes through the alert's name field. On disk, the old file must be gone and
        // the new one present.
        rowButton(file, R.id.btn_modify).performClick();
        AlertDialog rename = latestAlert();
        ((EditText) rename.findViewById(R.id.et_ftp_name)).setText("notes.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> names().contains("notes.txt"));
        assertTrue(new File(root, "notes.txt").isFile() && !new File(root, file).exists());

        // Opening the new, empty folder lists only '..' and shows its path relative to root.
        rowButton(folder, R.id.ll_folder).performClick();
        waitUntil(() -> names().equals(List.of("..")));
        assertEquals("/" + folder, text(R.id.tv_local_path));
        rowButton("..", R.id.ll_folder).performClick();
        waitUntil(() -> names().contains("www"));

        rowButton("notes.txt", R.id.btn_delete).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !names().contains("notes.txt"));
        assertFalse(new File(root, "notes.txt").exists());

        // multi-select delete: row 0's select button, tick the folder, delete
        rowButton("..", R.id.btn_delete_select).performClick();
        // Selection mode shows the bar. In that mode a tap on the folder's row area ticks it
        // instead of opening it, and the delete then needs a confirm.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_local_del_select).getVisibility());
        rowButton(folder, R.id.ll_folder).performClick();
        click(R.id.btn_del_select_del);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !names().contains(folder));
        assertFalse(new File(root, folder).exists());
    }

    @Test
    public void listChangesOnlyOnTheMainThread() throws Exception {
        // The explorer's work on a thread of its own, as on the phone; held until the refresh asks.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // This test replaces the in-place scheduler from setUp with the single worker thread.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.from(worker));
        try {
            RecyclerView list = activity.findViewById(R.id.local_folder);
            // The row count before the refresh, compared again after the worker has finished.
            int shown = list.getAdapter().getItemCount();
            assertTrue(new File(root, "new.txt").createNewFile());
            CountDownLatch asked = new CountDownLatch(1);
            // The first task blocks the worker, so the refresh's work queues behind it and cannot
            // finish during the idle inside click.
            worker.submit(() -> {
                asked.await();
                return null;
            });
            click(R.id.btn_local_refresh);
            asked.countDown();
            // Releasing the latch and waiting on an empty task drains the single worker in order,
            // so the refresh's work has run by the time get returns.
            worker.submit(() -> { }).get();
            // the refresh is done, and the main thread has not run since: the rows are as shown
            assertEquals(shown, list.getAdapter().getItemCount());
            // The new file is listed only once the main looper runs.
            waitUntil(() -> names().contains("new.txt"));
        } finally {
            // The worker is shut down even on failure, and tearDown resets the scheduler hook.
            worker.shutdown();
        }
    }

    @Test
    public void rootFoldersCannotBeDeleted() throws Exception {
        // Both default folders are refused with a snackbar after the confirm. www is checked
        // through its index.html so its content is known to remain too.
        for (String name : new String[] {"www", "upload"}) {
            rowButton(name, R.id.btn_delete).performClick();
            // Earlier snackbars are forgotten so that the wait sees this attempt's message.
            forgetSnackbars();
            latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> shows("Do not delete the web server default folder."));
            assertTrue(new File(root, name + (name.equals("www") ? "/index.html" : "")).exists());
        }
        // the same name inside another folder can be
        assertTrue(new File(root, "www/upload").mkdirs());
        // www is entered first, so the row found below is www/upload rather than the root upload.
        rowButton("www", R.id.ll_folder).performClick();
        waitUntil(() -> names().contains("upload"));
        rowButton("upload", R.id.btn_delete).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !names().contains("upload"));
        assertFalse(new File(root, "www/upload").exists());
    }

    @Test
    public void copyInFromThePicker() throws Exception {
        // The files to pick live under the app's files folder, outside root, and are offered as
        // content URIs.
        File picked = new File(app.getFilesDir(), "picked");
        assertTrue(picked.mkdirs());
        Files.write(new File(picked, "one.txt").toPath(), "1".getBytes());
        Files.write(new File(picked, "two.txt").toPath(), "22".getBytes());
        Uri one = Utils.getUriFromFile(app, new File(picked, "one.txt").getPath());
        Uri two = Utils.getUriFromFile(app, new File(picked, "two.txt").getPath());

        // A single pick arrives as the result's data URI.
        Intent single = new Intent().setData(one);
        answerPicker(false, single);
        waitUntil(() -> names().contains("one.txt"));
        assertEquals("1", read(new File(root, "one.txt")));

        // Several picks arrive as ClipData items. one.txt is deleted first, so seeing it listed
        // again proves the multi-pick copied it as well.
        Intent multi = new Intent();
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        multi.setClipData(clip);
        assertTrue(new File(root, "one.txt").delete());
        answerPicker(false, multi);
        waitUntil(() -> names().contains("one.txt") && names().contains("two.txt"));
        assertEquals("22", read(new File(root, "two.txt")));

        // a folder from the document tree picker: its content lands in the current folder
        assertTrue(new File(picked, "sub").mkdirs());
        Files.write(new File(picked, "sub/three.txt").toPath(), "333".getBytes());
        // Document ids are paths under the files folder, so the tree id picked names the picked
        // folder. The provider is registered under the authority that the tree URI below uses.
        PickedFolders.base = app.getFilesDir();
        Robolectric.setupContentProvider(PickedFolders.class, "test.documents");
        // www is opened first, so the copied content is compared against www without its default
        // files.
        rowButton("www", R.id.ll_folder).performClick();
        waitUntil(() -> names().contains("index.php"));
        answerPicker(true, new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.documents", "picked")));
        waitUntil(() -> names().contains("sub"));
        // www minus its three default files must equal the whole picked tree: one.txt, two.txt,
        // sub and sub/three.txt, each with the same content.
        TreeMap<String, String> www = tree(new File(root, "www"));
        www.keySet().removeAll(List.of("index.html", "index.php", "phpinfo.php"));
        assertEquals(tree(picked), www);
    }

    /**
     * A documents app serving the folder the user picks (Robolectric's resolver can't call a
     * DocumentsProvider, so this answers its tree URIs as a plain provider).
     */
    public static class PickedFolders extends ContentProvider {
        /**
         * The folder that document ids are resolved against. The test sets it before registering
         * the provider.
         */
        static File base;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();   // tree/<root>/document/<id>[/children]
            // Segment 3 is the document id, a path relative to base such as picked or picked/sub.
            String id = path.get(3);
            String[] ids = {id};
            // For a children query, each entry of the folder becomes its own row with id
            // <id>/<name>, so a child can later be queried or opened by that id. Otherwise the one
            // document itself is the only row.
            if (path.get(path.size() - 1).equals("children")) {
                String[] names = new File(base, id).list();
                ids = new String[names.length];
                for (int i = 0; i < names.length; i++)
                    ids[i] = id + "/" + names[i];
            }
            // Rows carry the id, display name and MIME type. Folders get the directory MIME type
            // and every file gets text/plain.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String child : ids) {
                File f = new File(base, child);
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, child).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the document named by segment 3, read-only.
            return ParcelFileDescriptor.open(new File(base, uri.getPathSegments().get(3)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void zipThenUnzipGivesTheSameTree() throws Exception {
        File site = new File(root, "site");
        // The tree holds a nested empty folder and a 6000-byte page (500 copies of a 12-byte tag),
        // so empty folders and a larger file both have to survive the round trip.
        assertTrue(new File(site, "css/empty").mkdirs());
        Files.write(new File(site, "index.html").toPath(), "<p>hello</p>".repeat(500).getBytes());
        Files.write(new File(site, "css/a.css").toPath(), "p{}".getBytes());
        click(R.id.btn_local_refresh);
        waitUntil(() -> names().contains("site"));

        forgetSnackbars();
        // Zipping site writes site.zip beside it and shows P7ZIP_OK. Earlier snackbars are
        // forgotten first so the match comes from this run.
        rowButton("site", R.id.btn_menu_zip).performClick();
        waitUntil(() -> names().contains("site.zip") && shows("P7ZIP_OK"));
        File orig = new File(root, "orig");
        // The original is renamed away, so the unzip has no site folder to clash with and orig
        // stays for the comparison.
        assertTrue(site.renameTo(orig));

        click(R.id.btn_local_refresh);
        waitUntil(() -> !names().contains("site"));
        forgetSnackbars();
        rowButton("site.zip", R.id.btn_menu_unzip).performClick();
        waitUntil(() -> names().contains("site") && shows("P7UNZIP_OK"));
        // The archive unpacks into a folder named after it, which holds the zipped site folder, so
        // the copy compared is site/site.
        assertEquals(tree(orig), tree(new File(root, "site/site")));
    }

    @Test
    public void encryptedOrUnknownArchiveFailsCleanly() throws Exception {
        // a ZIP whose entry carries the "encrypted" flag
        File enc = new File(root, "secret.zip");
        // A normal one-entry ZIP is written first, then changed in place.
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(enc.toPath()))) {
            zos.putNextEntry(new ZipEntry("a.txt"));
            zos.write("abc".getBytes());
        }
        byte[] bytes = Files.readAllBytes(enc.toPath());
        // Every local header (PK 3 4) gets bit 0 of its general-purpose flag set at offset 6, and
        // every central directory header (PK 1 2) at offset 8. That bit is ZIP's encrypted flag,
        // so the archive claims an encryption it does not have.
        for (int p = 0; p + 4 < bytes.length; p++) {
            if (bytes[p] == 'P' && bytes[p + 1] == 'K' && ((bytes[p + 2] == 3 && bytes[p + 3] == 4) || (bytes[p + 2] == 1 && bytes[p + 3] == 2)))
                bytes[p + (bytes[p + 2] == 3 ? 6 : 8)] |= 1;
        }
        Files.write(enc.toPath(), bytes);
        // The file has a .rar name and a header-like start, but no real archive after it.
        Files.write(new File(root, "other.rar").toPath(), "Rar!not really".getBytes());
        click(R.id.btn_local_refresh);
        waitUntil(() -> names().contains("secret.zip") && names().contains("other.rar"));

        // The encrypted entry makes unzip ask for a password in an alert that names the archive.
        // The alert's view is the text field for the password.
        rowButton("secret.zip", R.id.btn_menu_unzip).performClick();
        idle();
        AlertDialog password = latestAlert();
        assertTrue(shadowOf(password).getMessage().toString().contains("secret.zip"));
        ((EditText) shadowOf(password).getView()).setText("pw");
        forgetSnackbars();
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows("P7UNZIP_FAILED"));
        // Unzip must fail with the wrong password. File.length is 0 for a missing file and for an
        // empty one, so no content of a.txt may be written.
        assertEquals(0, new File(root, "secret/a.txt").length());

        // Waiting until the first failure snackbar is gone keeps it from satisfying the next wait.
        waitUntil(() -> !shows("P7UNZIP_FAILED"));
        forgetSnackbars();
        rowButton("other.rar", R.id.btn_menu_unzip).performClick();
        waitUntil(() -> shows("P7UNZIP_FAILED"));
        // The fake RAR must fail too, without leaving an output folder.
        assertFalse(new File(root, "other").exists());
    }

    // ---- job 4: the editor ----

    @Test
    public void openTextFileInEditorAndSaveIt() throws Exception {
        File page = new File(root, "www/index.html");
        rowButton("www", R.id.ll_folder).performClick();
        waitUntil(() -> names().contains("index.html"));
        // btn_exec on a text file starts the editor for a result. The test builds the editor
        // itself from that Intent.
        rowButton("index.html", R.id.btn_exec).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MyEditorActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<MyEditorActivity> editor = Robolectric.buildActivity(MyEditorActivity.class, intent).setup();
        EditText text = editor.get().findViewById(R.id.et_editor_text);
        assertEquals(read(page), text.getText().toString());
        text.setText("<h1>changed</h1>");
        // Save writes at once, since the file is read straight after the click without idling.
        editor.get().findViewById(R.id.btn_editor_save).performClick();
        assertEquals("<h1>changed</h1>", read(page));
        editor.get().findViewById(R.id.btn_editor_close).performClick();
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
    }

    // ---- jobs 5 and 6: page view, full screen, transfer ----

    @Test
    public void pageViewGoHomeBackAndFullScreen() {
        WebView web = activity.findViewById(R.id.wv_hompage);
        String home = "http://127.0.0.1:" + httpPort;
        // The page view loads the server's home URL as soon as the screen opens.
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        EditText url = activity.findViewById(R.id.et_homepage_url);
        url.setText(home + "/phpinfo.php");
        click(R.id.btn_homepage_go);
        assertEquals(home + "/phpinfo.php", shadowOf(web).getLastLoadedUrl());
        // the pages the view has shown (Robolectric's WebView loads nothing itself)
        shadowOf(web).pushEntryToHistory(home);
        shadowOf(web).pushEntryToHistory(home + "/phpinfo.php");
        // With two pages in the shadow's history, back calls goBack exactly once.
        click(R.id.btn_homepage_back);
        idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The home button loads the home URL again.
        click(R.id.button_httpd_home);
        assertEquals(home, shadowOf(web).getLastLoadedUrl());

        url.setText(home + "/index.html");
        // Full screen starts HomepageDialog with the URL typed in the field. The test then builds
        // the dialog from the started Intent.
        click(R.id.btn_homepage_full);
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(HomepageDialog.class.getName(), full.getComponent().getClassName());
        ActivityController<HomepageDialog> dialog = Robolectric.buildActivity(HomepageDialog.class, full).setup();
        FrameLayout frame = dialog.get().findViewById(R.id.webview_frame);
        // The WebView is the last child of the SwipeRefreshLayout, which is the frame's first
        // child.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) frame.getChildAt(0);
        WebView popup = (WebView) swipe.getChildAt(swipe.getChildCount() - 1);
        assertEquals(home + "/index.html", shadowOf(popup).getLastLoadedUrl());
        dialog.pause().stop().destroy();
    }

    @Test
    public void fileChooserLeftWithoutAFileAnswersThePage() {
        // the page view: a page's file input opens the chooser and the user backs out of it
        WebView web = activity.findViewById(R.id.wv_hompage);
        List<Uri[]> answers = new ArrayList<>();
        // The chooser callback only collects what the page is answered. Cancelling the picker must
        // answer exactly once, with null.
        web.getWebChromeClient().onShowFileChooser(web, answers::add, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // the same in the full-screen page view
        ActivityController<HomepageDialog> dialog = fullScreenPage();
        WebView popup = fullScreenWebView(dialog);
        answers.clear();
        popup.getWebChromeClient().onShowFileChooser(popup, answers::add, null);
        shadowOf(dialog.get()).receiveResult(shadowOf(dialog.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        dialog.pause().stop().destroy();
    }

    @Test
    public void backLeavesFullScreenVideo() {
        ActivityController<HomepageDialog> dialog = fullScreenPage();
        WebView popup = fullScreenWebView(dialog);
        // A plain view is passed as the custom view. Its parent is the full-screen container,
        // which must be added directly to the window's decor view.
        View video = new View(dialog.get());
        boolean[] hidden = {false};
        popup.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        View fullScreen = (View) video.getParent();
        assertEquals(dialog.get().getWindow().getDecorView(), fullScreen.getParent());

        // Back must remove that container and call the hide callback given with the view.
        dialog.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(fullScreen.getParent());
        assertTrue(hidden[0]);
        dialog.pause().stop().destroy();
    }

    @Test
    public void transferPutsTheFileUrlIntoThePageField() {
        rowButton("www", R.id.ll_folder).performClick();
        waitUntil(() -> names().contains("phpinfo.php"));
        // Transfer on a file under www fills the page field with its URL: the path below www
        // appended to the server address.
        rowButton("phpinfo.php", R.id.btn_transfer).performClick();
        idle();
        assertEquals("http://127.0.0.1:" + httpPort + "/phpinfo.php", text(R.id.et_homepage_url));
    }

    // ---- helpers ----

    /** The full-screen page view opened on the server's page. */
    private ActivityController<HomepageDialog> fullScreenPage() {
        // Clicks full screen and builds HomepageDialog from the Intent it started.
        click(R.id.btn_homepage_full);
        return Robolectric.buildActivity(HomepageDialog.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static WebView fullScreenWebView(ActivityController<HomepageDialog> dialog) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) ((FrameLayout) dialog.get().findViewById(R.id.webview_frame)).getChildAt(0);
        return (WebView) swipe.getChildAt(swipe.getChildCount() - 1);
    }

    /**
     * Starts the web server through its button, then waits until the label offers stop and the
     * HTTP port accepts connections.
     */
    private ServiceController<FFHttpdService> startHttpd() {
        ServiceController<FFHttpdService> httpd = startService(R.id.btn_server_httpd, FFHttpdService.class);
        waitUntil(() -> text(R.id.btn_server_httpd).equals(app.getString(R.string.str_btn_server_stop_httpd)));
        assertTrue(listening(httpPort));
        return httpd;
    }

    /**
     * The button only sends an Intent, which is checked for the expected service class. The
     * service is built from it, created, started with startId 1 and recorded for tearDown.
     */
    private <T extends android.app.Service> ServiceController<T> startService(int button, Class<T> type) {
        click(button);
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    /**
     * Opens the picker as the screen does. The alert's checkbox chooses between a folder tree and
     * content, the chosen action is asserted, and the given data is returned as a successful
     * result.
     */
    private void answerPicker(boolean folder, Intent data) {
        click(R.id.btn_local_select);
        AlertDialog dialog = latestAlert();
        ((CheckBox) dialog.findViewById(R.id.cb_use_folder)).setChecked(folder);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(folder ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so that an alert posted by the last click is showing before it is taken.
     */
    private AlertDialog latestAlert() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The explorer's rows, laid out, by name. */
    private List<View> rows() {
        // The list is measured and laid out by hand at 1080 by 20000 pixels, so every row has a
        // view. Rows come in child order.
        RecyclerView rv = activity.findViewById(R.id.local_folder);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            rows.add(rv.getChildAt(i));
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : rows())
            names.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        return names;
    }

    /**
     * Returns the view with the given id inside the first row with that name. If there is none,
     * the test fails with the listed names.
     */
    private View rowButton(String name, int id) {
        for (View row : rows()) {
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name))
                return row.findViewById(id);
        }
        fail("no row " + name + " in " + names());
        return null;
    }

    /** Whether a view on screen (e.g. a snackbar) shows text containing s. */
    private boolean shows(String s) {
        return shows(activity.getWindow().getDecorView(), s);
    }

    /**
     * Searches the view tree depth-first for a TextView whose text contains s.
     */
    private static boolean shows(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s))
            return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), s))
                    return true;
            }
        }
        return false;
    }

    /**
     * Collects the text of every TextView under v. It is used only to describe the screen when a
     * wait times out.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds; at most 20 s. */
    private void waitUntil(BooleanSupplier condition) {
        // The limit uses the wall clock, because background threads and sockets need real time.
        // Each round moves the looper's clock by 50 ms, then sleeps 20 ms so those threads can
        // run.
        long until = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // On timeout, the failure message lists the rows and every text on screen.
        fail("condition not met in time; rows " + names() + ", screen " + texts(activity.getWindow().getDecorView(), new ArrayList<>()));
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        // A status of 400 or more is read from the error stream, so a body is still opened and
        // closed. The status must still be 200, with the URL as the failure message.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            assertEquals(url, 200, c.getResponseCode());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Relative path -> content ("/" for folders). */
    private static TreeMap<String, String> tree(File dir) throws IOException {
        TreeMap<String, String> map = new TreeMap<>();
        // Walks breadth-first, adding each child under its path relative to dir: files map to
        // their text and folders to '/', so empty folders count too. The TreeMap sorts by path, so
        // equals compares two trees whatever order the listing came in.
        List<File> todo = new ArrayList<>(List.of(dir));
        while (!todo.isEmpty()) {
            File f = todo.remove(0);
            File[] children = f.listFiles();
            if (children == null)
                continue;
            for (File c : children) {
                String rel = dir.toPath().relativize(c.toPath()).toString();
                map.put(rel, c.isDirectory() ? "/" : read(c));
                if (c.isDirectory())
                    todo.add(c);
            }
        }
        return map;
    }
}
