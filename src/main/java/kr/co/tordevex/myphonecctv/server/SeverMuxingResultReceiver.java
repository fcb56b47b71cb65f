/*
 * Forwards each result sent through this ResultReceiver to the Receiver set last, on the Handler
 * given to the constructor; results arriving while no receiver is set are dropped.
 */
package kr.co.tordevex.myphonecctv.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class SeverMuxingResultReceiver extends ResultReceiver
{
	private Receiver m_receiver;
	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}
	public SeverMuxingResultReceiver(Handler handler) {
		super(handler);
	}
	public void setReceiver(Receiver receiver) {
		m_receiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (m_receiver != null) {
			m_receiver.onReceiveResult(resultCode, resultData);
		}
	}
}
