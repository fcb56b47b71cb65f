/*
 * Same two-press rule as BackPressCloseHandler, except the hint is always the given resource id. A
 * second press within 2 seconds only finishes this activity.
 */
package kr.co.tordevex.myphonecctv;

import android.app.Activity;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class BackPressMediaCloseHandler {
	private long m_backKeyPressedTime = 0;
	private final WeakReference<Activity> m_activity;
	private int m_resourceId = 0;

	public BackPressMediaCloseHandler(Activity p_activity, int p_resourceId) {
		m_resourceId = p_resourceId;
		this.m_activity = new WeakReference<>(p_activity);
	}

	public void onBackPressed() {
		if (System.currentTimeMillis() > this.m_backKeyPressedTime + 2000L) {
			this.m_backKeyPressedTime = System.currentTimeMillis();
			Utils.ShowSnackbar(m_resourceId, Toast.LENGTH_LONG);
			return;
		}
		if (System.currentTimeMillis() <= this.m_backKeyPressedTime + 2000L) {
			// The activity is weakly held, so nothing happens if it has already been collected.
			Activity activity = this.m_activity.get();
			if (activity != null) {
				activity.finish();
			}
		}
	}
}
