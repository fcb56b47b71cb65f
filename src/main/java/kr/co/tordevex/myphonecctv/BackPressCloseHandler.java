/*
 * Two-press exit. A back press shows a hint and opens a 2-second window, and a second press inside
 * that window closes the screen or the task.
 */
package kr.co.tordevex.myphonecctv;

import android.app.Activity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class BackPressCloseHandler {
	/**
	 * Starts at 0, so the first press always falls outside the window and only shows the hint.
	 */
	private long m_backKeyPressedTime = 0;
	private final WeakReference<Activity> m_activity;
	private int m_resourceId = 0;

	public BackPressCloseHandler(Activity p_activity) {
		this.m_activity = new WeakReference<>(p_activity);
	}

	public BackPressCloseHandler(Activity p_activity, int p_resourceId) {
		this.m_resourceId = p_resourceId;
		this.m_activity = new WeakReference<>(p_activity);
	}

	public void onBackPressed() {
		// Example: a press at 10000 ms stores 10000, and a press at 11500 closes. A press at 12500
		// instead shows the hint again and restarts the window at 12500.
		if (System.currentTimeMillis() > this.m_backKeyPressedTime + 2000L) {
			this.m_backKeyPressedTime = System.currentTimeMillis();
			showGuide();
			return;
		}
		if (System.currentTimeMillis() <= this.m_backKeyPressedTime + 2000L) {
			Activity activity = this.m_activity.get();
			if (activity != null) {
				// With a custom hint id, only this activity finishes. Otherwise finishAffinity
				// closes this activity and the activities below it in the task that share its
				// affinity.
				if (m_resourceId > 0) {
					activity.finish();
				}
				else {
					ActivityCompat.finishAffinity(activity);
				}
			}
		}
	}

	public void showGuide() {
		if (m_resourceId > 0) {
			Utils.ShowSnackbar(m_resourceId, Toast.LENGTH_LONG);
		}
		else {
			Utils.ShowSnackbar(R.string.backbutton, Toast.LENGTH_LONG);
		}
	}
}
