package kr.co.tordevex.myphonecctv;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Worker thread of the settings checks: execute stores the arguments, showDialog shows a
 * cancellable progress dialog, startTimer_wait arms the watchdog made by createTimer, and
 * callResult hands the worker's result to onResult on the main thread.
 */
public class ParentThread extends Thread implements ArgsInterface {
    protected String[] m_args;
    protected String m_result_string;
    private volatile boolean m_is_cancelled = false;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private Runnable m_timer;
    private int m_timer_ms;
    private MyProgressCircle m_progress;

    @Override
    public void execute() {
    }

    @Override
    public void execute(String... args) {
        m_args = args;
    }

    @Override
    public void execute(Double... args) {
        // no caller passes numbers
    }

    @Override
    public void onResult(boolean success, Object result) {
        m_result_string = (result == null ? "" : result.toString());
    }

    /**
     * Called from the worker: stops the watchdog, closes the progress dialog and reports on the
     * main thread.
     */
    protected void callResult(Object result) {
        m_handler.post(() -> {
            stopTimer();
            if (m_progress != null) {
                m_progress.setOnCancelListener(null);
                m_progress.dismiss();
                m_progress = null;
            }
            onResult(!isCancelled(), result);
        });
    }

    protected void createTimer(int ms) {
        m_timer_ms = ms;
        m_timer = () -> {
            // The time ran out: the same path as a cancel by the user.
            if (m_progress != null)
                m_progress.cancel();
            else
                setCancelled(true);
        };
    }

    protected void startTimer_wait() {
        if (m_timer != null)
            m_handler.postDelayed(m_timer, m_timer_ms);
    }

    private void stopTimer() {
        if (m_timer != null)
            m_handler.removeCallbacks(m_timer);
    }

    protected void showDialog(DialogInterface.OnCancelListener listener, String message) {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;
        m_progress = Utils.ShowAlertLoading(true, message);
        if (m_progress != null)
            m_progress.setOnCancelListener(listener);
    }

    public boolean isCancelled() {
        return m_is_cancelled;
    }

    public void setCancelled(boolean cancelled) {
        m_is_cancelled = cancelled;
    }
}
