/*
 * Runs MyCompassActivity under Robolectric and reads MyCompassView's private fields by reflection
 * to check how sensor events and the lifecycle reach it. One test adds shadow accelerometer and
 * magnetometer sensors, sends events and follows the activity through pause, stop and destroy. The
 * other test runs the same lifecycle with no sensors registered. The helpers build the controller,
 * find the view and unbox float fields.
 */
package kr.co.tordevex.myphonecctv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;

import io.reactivex.rxjava3.disposables.Disposable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import kr.co.tordevex.myphonecctv.tools.compass.MyCompassActivity;
import kr.co.tordevex.myphonecctv.tools.compass.MyCompassView;

/**
 * The compass as the main screen's btn_mycompass opens it: the accelerometer and magnetometer feed
 * MyCompassView, its timer runs while shown, its bitmaps go when it closes; no sensors is fine.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCompassActivityTest {

    /**
     * Only builds the controller; no lifecycle step has run yet, so callers can prepare the system
     * services first.
     */
    private static ActivityController<MyCompassActivity> build() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyCompassActivity.class);
        return Robolectric.buildActivity(MyCompassActivity.class, intent);
    }

    private static MyCompassView compassView(MyCompassActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the compass view to be the first child of the content frame; any other view
        // there throws ClassCastException.
        return (MyCompassView) content.getChildAt(0);
    }

    private static float field(MyCompassView view, String name) {
        // The field's Float is unboxed to float, so a missing field makes ReflectionHelpers throw
        // and a null value throws on unboxing.
        return ReflectionHelpers.<Float>getField(view, name);
    }

    @Test
    public void sensorsFeedTheCompass() {
        ActivityController<MyCompassActivity> controller = build();
        // controller.get() gives the activity before setup(), so both sensors exist on its
        // SensorManager by the time setup() creates, starts and resumes it.
        SensorManager sm = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSm = shadowOf(sm);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowSm.addSensor(accel);
        shadowSm.addSensor(magnetic);

        MyCompassActivity activity = controller.setup().get();
        // Runs the work queued on the main looper, so the view's state is settled before its
        // fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        MyCompassView view = compassView(activity);
        assertTrue(shadowSm.hasListener(activity, accel));
        assertTrue(shadowSm.hasListener(activity, magnetic));
        assertNotNull("dial drawn after layout", ReflectionHelpers.getField(view, "m_bitmap_magnetic"));
        // The Disposable is kept here because the field itself can be cleared later (the second
        // test sees it null after destroy).
        Disposable timer = ReflectionHelpers.getField(view, "m_compassTimer");
        assertFalse(timer.isDisposed());

        // Flat, facing west: the field's north part lies along +x and it dips down (−z).
        shadowSm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[] { 0f, 0f, 9.81f }).build());
        shadowSm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetic).setValues(new float[] { 22f, 0f, -40f }).build());
        // Gravity along +z means the phone lies flat, and north along +x puts north to the right
        // of its top, which faces west; a bearing of -90 would fail here, so the view must report
        // 0 to 360.
        assertEquals(270f, field(view, "m_bearing"), 0.5f);
        assertEquals(0f, field(view, "m_pitch"), 0.5f);
        assertEquals(0f, field(view, "m_roll"), 0.5f);
        // The field strength is the vector length: sqrt(22² + 0² + (-40)²) = sqrt(2084) ≈ 45.65.
        assertEquals(45.65, ReflectionHelpers.<Double>getField(view, "m_magnetic"), 0.01);

        // Tilted 30° about the device's x axis.
        shadowSm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[] { 0f, 4.905f, 8.496f }).build());
        // 9.81·sin 30° = 4.905 and 9.81·cos 30° = 8.496. Math.abs is used because the sign of the
        // pitch depends on the axis convention.
        assertEquals(30f, Math.abs(field(view, "m_pitch")), 0.5f);
        assertEquals(0f, field(view, "m_roll"), 0.5f);

        controller.pause();
        // Pausing must remove every listener of the activity and end the timer.
        assertFalse(shadowSm.hasListener(activity));
        assertTrue(timer.isDisposed());
        // The bitmaps are checked only after destroy; pausing alone is not expected to free them.
        controller.stop().destroy();
        assertNull("bitmaps released", ReflectionHelpers.getField(view, "m_bitmap_magnetic"));
        assertNull(ReflectionHelpers.getField(view, "m_bitmap_levelmeter"));
    }

    @Test
    public void opensWithoutSensors() {
        // No sensors are added, so setup() must finish without any.
        ActivityController<MyCompassActivity> controller = build().setup();
        shadowOf(Looper.getMainLooper()).idle();
        MyCompassView view = compassView(controller.get());
        assertNotNull(ReflectionHelpers.getField(view, "m_compassTimer"));
        // The delta is 0 because no event arrived, so the bearing must still be exactly its start
        // value.
        assertEquals(0f, field(view, "m_bearing"), 0f);
        controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(view, "m_compassTimer"));
    }
}
