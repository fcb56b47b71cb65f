package kr.co.tordevex.myphonecctv.utilsmy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An ImageButton that repeats its click while held. Holding it is a long press: when a long-click
 * listener takes the press, that is all; otherwise the click repeats every REPEAT_INTERVAL ms
 * until the finger lifts.
 */
public class AutoRepeatImageButton extends AppCompatImageButton {
	private static final long REPEAT_INTERVAL = 100;

	private final Runnable m_repeatClick = new Runnable() {
		@Override
		public void run() {
			performClick();
			postDelayed( this, REPEAT_INTERVAL );
		}
	};

	public AutoRepeatImageButton( Context context, AttributeSet attrs ) {
		super( context, attrs );
		setLongClickable( true );
	}

	@Override
	public boolean performLongClick() {
		if( super.performLongClick() ) {
			return true;
		}
		removeCallbacks( m_repeatClick );
		post( m_repeatClick );
		// Handled, so the release does not click once more.
		return true;
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		int nAction = event.getActionMasked();
		if( nAction == MotionEvent.ACTION_UP || nAction == MotionEvent.ACTION_CANCEL ) {
			removeCallbacks( m_repeatClick );
		}
		return super.onTouchEvent( event );
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks( m_repeatClick );
		super.onDetachedFromWindow();
	}
}
