/*
 * Progress dialog with a message line. Whether the screen behind it is lightly dimmed or left
 * undimmed is fixed at construction.
 */
package kr.co.tordevex.myphonecctv;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class MyProgressCircle extends Dialog {
	private TextView m_tv_progress_message;
	final private boolean m_is_show_dim;

	public MyProgressCircle(@NonNull Context context) {
		super(context);
		m_is_show_dim = false;
	}

	public MyProgressCircle(@NonNull Context context, boolean p_is_show_dim) {
		super(context);
		m_is_show_dim = p_is_show_dim;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		if (window != null) {
			if (m_is_show_dim) {
				// 0.1 keeps the dim behind the dialog faint.
				window.setDimAmount(0.1f);
			}
			else {
				// Dialogs dim behind them by default, so clearing the flag leaves the screen
				// behind fully visible.
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}

		setContentView(R.layout.layout_dialog_progress_circle);

		// The view is looked up only here, so setMessage calls made before the dialog is first
		// created are silently ignored.
		m_tv_progress_message = findViewById(R.id.tv_progress_message);
	}

	public void setMessage(String p_msg) {
		if (m_tv_progress_message != null) {
			m_tv_progress_message.setText(p_msg);
		}
	}
}
