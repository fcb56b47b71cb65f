/*
 * Forwards results to a single registered Receiver; results are dropped while none is set.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class JigsawReceiver extends ResultReceiver {
	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	private Receiver m_receiver;

	public JigsawReceiver(final Handler handler) {
		super(handler);
	}

	public void setReceiver(final Receiver receiver) {
		m_receiver = receiver;
	}

	@Override
	protected void onReceiveResult(final int resultCode, final Bundle resultData) {
		if(m_receiver != null) {
			m_receiver.onReceiveResult(resultCode, resultData);
		}
	}
}
