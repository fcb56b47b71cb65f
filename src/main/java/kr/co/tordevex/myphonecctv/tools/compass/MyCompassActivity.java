/*
 * Keeps the accelerometer and magnetometer registered only while the screen is in the foreground
 * and passes the bearing, pitch, roll and field magnitude to the view on every reading. onCreate
 * builds the view and looks up the two sensors. onResume registers whichever of them exist and
 * starts the view's timer, and onPause undoes both. onDestroy also releases the view's bitmap. The
 * latest gravity and field vectors are kept between events, and orientation is recomputed only
 * once both sensors have reported.
 */
package kr.co.tordevex.myphonecctv.tools.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import kr.co.tordevex.myphonecctv.ParentActivity;

/**
 * Compass and spirit level. The accelerometer and the magnetometer give the bearing (0..360),
 * pitch and roll in degrees and the field strength in µT, which MyCompassView draws on its timer.
 * Without the sensors the screen still opens and shows the dial at rest.
 */
public class MyCompassActivity extends ParentActivity implements SensorEventListener {
	private MyCompassView	m_compassView;
	private SensorManager	m_sensorManager;
	private Sensor			m_sensorAccelerometer = null;
	private Sensor			m_sensorMagnetic = null;

	/**
	 * Last reading of each sensor. The flags stay false until that sensor first reports, so no
	 * orientation is computed from a zero vector.
	 */
	private final float[]	m_fGravity = new float[3];
	private final float[]	m_fGeomagnetic = new float[3];
	private boolean			m_isGravity = false;
	private boolean			m_isGeomagnetic = false;
	private final float[]	m_fRotation = new float[9];
	private final float[]	m_fOrientation = new float[3];

	/**
	 * The last computed angles. An event that cannot produce a rotation matrix leaves them as they
	 * were, so the view gets the previous values again.
	 */
	private float			m_bearing = 0;
	private float			m_pitch = 0;
	private float			m_roll = 0;
	private double			m_magnetic = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_compassView = new MyCompassView(this);
		setContentView(m_compassView);

		m_sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if(m_sensorManager != null) {
			m_sensorAccelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			m_sensorMagnetic = m_sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A missing sensor is skipped. The sensor fields are set only when m_sensorManager was
		// found, so it is never null here.
		if(m_sensorAccelerometer != null)
			m_sensorManager.registerListener(this, m_sensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
		if(m_sensorMagnetic != null)
			m_sensorManager.registerListener(this, m_sensorMagnetic, SensorManager.SENSOR_DELAY_UI);

		m_compassView.startTimer();
	}

	@Override
	protected void onPause() {
		if(m_sensorManager != null)
			m_sensorManager.unregisterListener(this);

		m_compassView.stopTimer();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		m_compassView.stopTimer();
		m_compassView.releaseBitmap();

		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(event.values, 0, m_fGravity, 0, 3);
			m_isGravity = true;
		} else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, m_fGeomagnetic, 0, 3);
			m_isGeomagnetic = true;
			// Field strength is the length of the vector: a reading of (30, 0, 40) µT gives 50.
			m_magnetic = Math.sqrt(m_fGeomagnetic[0] * m_fGeomagnetic[0]
					+ m_fGeomagnetic[1] * m_fGeomagnetic[1]
					+ m_fGeomagnetic[2] * m_fGeomagnetic[2]);
		}

		// Azimuth, pitch and roll need both readings; getRotationMatrix fails in free fall.
		if(m_isGravity && m_isGeomagnetic
				&& SensorManager.getRotationMatrix(m_fRotation, null, m_fGravity, m_fGeomagnetic)) {
			SensorManager.getOrientation(m_fRotation, m_fOrientation);
			// getOrientation gives the azimuth in −π..π. Adding 360 before the modulo maps it into
			// 0..360, so −90° becomes 270°.
			m_bearing = ((float) Math.toDegrees(m_fOrientation[0]) + 360) % 360;
			m_pitch = (float) Math.toDegrees(m_fOrientation[1]);
			m_roll = (float) Math.toDegrees(m_fOrientation[2]);
		}

		// The view is updated on every event, even before both sensors have reported, so it first
		// shows the initial zeros.
		m_compassView.update(m_bearing, m_pitch, m_roll, m_magnetic);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
