/*
 * Builds the main screen for each test on a device with a back camera, after writing two free
 * loopback ports into the server config. Robolectric does not run services on its own:
 * runStartedService takes the start Intent the screen queued and drives the service by hand. It
 * keeps the service controller in a list that stopService and teardown empty. The other helpers
 * click views, poll the main looper until a condition holds, search the view tree for text and
 * probe ports with real sockets.
 */
package kr.co.tordevex.myphonecctv.server;

import static kr.co.tordevex.myphonecctv.TestRun.freePort;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The main screen as the splash opens it, on a phone with a back camera, with the media server's
 * ports moved to free loopback ports; services are driven with the Intents the screen sends.
 */
public abstract class MediaTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<ServerMuxingActivity> controller;
    protected ServerMuxingActivity activity;
    protected int httpPort, rtspPort;
    /**
     * Controllers of services started here and not yet stopped; teardown destroys whatever is
     * left.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUpMainScreen() throws Exception {
        TestDevice.addBackCameraWithFlash();
        ServerMuxingActivity.setProcessFinish(false);
        httpPort = freePort();
        rtspPort = freePort();
        // The config is read, reset to defaults, given the free ports and saved before the
        // activity is built, so these ports are in place when the screen starts.
        ServerUtils.readServerConfig(app);
        ServerUtils.getServerConfig().reset();
        ServerUtils.getServerConfig().http_port = String.valueOf(httpPort);
        ServerUtils.getServerConfig().rtsp_port = String.valueOf(rtspPort);
        ServerUtils.saveServerConfig(app);
        controller = Robolectric.buildActivity(ServerMuxingActivity.class,
                new Intent(app, ServerMuxingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDownMainScreen() {
        // Services go first, then the looper is drained, so work posted by their shutdown runs
        // while the screen still exists.
        for (ServiceController<? extends Service> s : services) s.destroy();
        idle();
        // Skipped when the activity is already destroyed, for instance by a test that finished it.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Runs the service the screen last started, as Android would, and keeps it for teardown. */
    protected <T extends Service> ServiceController<T> runStartedService(Class<T> cls) {
        // A one-element array lets the polling lambda hand the found Intent out, as a lambda
        // cannot assign a local.
        Intent[] started = new Intent[1];
        waitFor(cls.getSimpleName() + " started", () -> {
            Intent i = shadowOf(app).getNextStartedService();
            // Queued start Intents for other services are taken off the queue and dropped while
            // searching.
            while (i != null && !i.getComponent().getClassName().equals(cls.getName()))
                i = shadowOf(app).getNextStartedService();
            started[0] = i;
            return i != null;
        });
        Intent intent = started[0];
        // The start id grows by one per kept service, so the first gets 1 and the second 2.
        ServiceController<T> s = Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1);
        services.add(s);
        return s;
    }

    /** Ends the service as stopService would, after the screen asked for it. */
    protected void stopService(ServiceController<? extends Service> s) {
        // There is no waiting here, so the stop request must already be queued: callers click and
        // let the looper idle first. Stop Intents for other services are dropped.
        Intent stopped = shadowOf(app).getNextStoppedService();
        while (stopped != null && !stopped.getComponent().getClassName().equals(s.get().getClass().getName()))
            stopped = shadowOf(app).getNextStoppedService();
        if (stopped == null) fail("the screen did not stop " + s.get().getClass().getSimpleName());
        // Removed from the list first, so teardown does not destroy it a second time.
        services.remove(s);
        s.destroy();
    }

    protected ServiceController<FFServerService> startServer() {
        click(R.id.btn_server);
        ServiceController<FFServerService> s = runStartedService(FFServerService.class);
        waitFor("server running (100)", () -> text(R.id.btn_server).equals(str(R.string.str_btn_server_stop)));
        return s;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String str(int id) {
        return app.getString(id);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier done) {
        // Polls for up to 10 seconds. Each try runs queued main-looper work, then checks, then
        // pauses 20 ms so background threads can progress.
        long until = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < until) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for: " + what);
    }

    /** Whether a view showing exactly this text is on the screen (a snackbar, a label ...). */
    protected boolean shown(String s) {
        return find(activity.getWindow().getDecorView(), s);
    }

    protected void assertShown(String s) {
        waitFor("\"" + s + "\" shown", () -> shown(s));
    }

    private static boolean find(View v, String s) {
        // Depth-first over the view tree; only exact whole-text matches count.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (find(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    protected static boolean portOpen(int port) {
        try (Socket s = new Socket()) {
            // Any connect failure within 500 ms, refused or timed out, counts as closed.
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Lays a list out on a 1000x3000 screen, so that its rows exist as views. */
    protected static RecyclerView laidOut(RecyclerView rows) {
        // 1 << 30 is MeasureSpec.EXACTLY, so the list is given exactly 1000 by 3000 pixels.
        rows.measure(1000 | (1 << 30), 3000 | (1 << 30));
        rows.layout(0, 0, 1000, 3000);
        return rows;
    }

    /** A file in the app's Documents folder, where the app keeps its settings and histories. */
    protected File documentsFile(String name) {
        // The file is resolved against getServerPath's folder and is not created here.
        return new File(ServerUtils.getServerPath(app, ""), name);
    }
}
