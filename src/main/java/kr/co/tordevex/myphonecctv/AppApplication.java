/*
 * Application subclass that installs a crash handler at startup and keeps weak, app-wide pointers
 * to the current activity, dialog and adapter, plus the first ServerMuxingActivity seen. Screens
 * register themselves through the static setters. The getters return null once a target has been
 * collected or was never set, and onDestory drops all four pointers. The crash handler uses the
 * current-activity pointer to close a ServerMuxingActivity, shows the exception text as a toast,
 * waits, then kills the process. On Android P and later, a secondary process gets its own WebView
 * data directory.
 */
package kr.co.tordevex.myphonecctv;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import kr.co.tordevex.myphonecctv.server.ServerMuxingActivity;

public class AppApplication extends Application {
    /**
     * Kept so the crash handler's toast thread still has a Context after any activity is gone.
     */
    private static Context mApplicationContext;
    /**
     * Set only by the first ServerMuxingActivity registered while this is null. Later ones do not
     * replace it until onDestory clears it.
     */
    private static WeakReference<ParentActivity> mMainActivityReference;
    private static WeakReference<ParentActivity> mActivityReference;
    private static WeakReference<ParentDialog> mDialogReference;
    private static WeakReference<ParentAdapter> mAdapterReference;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplicationContext = getApplicationContext();
        // Replaces the default handler for every thread, so any crash goes through closeApp, the
        // toast and the process kill below.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
        try {
            //-- webview
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = getProcessName(this);
                // On P and later, WebView does not let processes of one app share a data
                // directory. Any process whose name differs from the package name, which is the
                // main process's default name, gets its own suffix.
                if (!getPackageName().equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Exception ignored) {}
    }

    public void initVungleSdk() {
        VungleAdManagerHolder.doInitNewApi(this);
    }

    /**
     * Finds this process's name by matching its pid in the running-process list. Returns null if
     * context is null or no entry matches.
     */
    private String getProcessName(Context context) {
        if (context == null) {
            return null;
        }

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    public static void onDestory() {
        if(mMainActivityReference != null) {
            mMainActivityReference.clear();
            mMainActivityReference = null;
        }

        if(mActivityReference != null) {
            mActivityReference.clear();
            mActivityReference = null;
        }
        if(mDialogReference != null) {
            mDialogReference.clear();
            mDialogReference = null;
        }

        if(mAdapterReference != null) {
            mAdapterReference.clear();
            mAdapterReference = null;
        }

    }

    /**
     * Drops the old reference first, so passing null leaves no current activity.
     */
    public static void setCurrentActivity(ParentActivity activity) {
        if(mActivityReference != null) {
            mActivityReference.clear();
            mActivityReference = null;
        }
        if(activity != null) {
            mActivityReference = new WeakReference<>(activity);

            if ((activity instanceof ServerMuxingActivity) && mMainActivityReference == null) {
                mMainActivityReference = new WeakReference<>(activity);
            }
        }
    }

    public static ParentActivity getCurrentActivity() {
        return mActivityReference != null ? mActivityReference.get() : null;
    }

    public static ParentActivity getMainActivity() {
        return mMainActivityReference != null ? mMainActivityReference.get() : null;
    }

    public static void setCurrentDialog(ParentDialog dialog) {
        if(mDialogReference != null) {
            mDialogReference.clear();
            mDialogReference = null;
        }
        if(dialog != null) {
            mDialogReference = new WeakReference<>(dialog);
        }
    }

    public static ParentDialog getCurrentDialog() {
        return mDialogReference != null ? mDialogReference.get() : null;
    }

    public static void setCurrentAdapter(ParentAdapter adapter) {
        if(mAdapterReference != null) {
            mAdapterReference.clear();
            mAdapterReference = null;
        }
        if(adapter != null) {
            mAdapterReference = new WeakReference<>(adapter);
        }
    }

    private static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, final Throwable e) {
            final ParentActivity activity = getCurrentActivity();

            if (activity instanceof ServerMuxingActivity) {
                ((ServerMuxingActivity)activity).closeApp(true);
            }

            // A Toast needs a Looper, and the crashing thread may be the blocked main thread. A
            // new thread therefore prepares its own Looper and loops so the toast can show.
            new Thread() {
                public void run() {
                    Looper.prepare();
                    Toast.makeText(mApplicationContext, e.toString(), Toast.LENGTH_LONG).show();
                    Looper.loop();
                }
            }.start();

            // Gives the toast time to appear before killProcess ends every thread of this process,
            // including the looping one.
            try {
                Thread.sleep(4500);  // 보여주고싶은시간을 지정
            } catch (InterruptedException ex) {
            }

            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
