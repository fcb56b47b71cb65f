package kr.co.tordevex.myphonecctv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The phone the tests run on. Robolectric's device has no camera; the phones this app is for
 * have a back camera with a flash, whose characteristics hold what the camera service reads.
 * Call before the first screen is built.
 */
public final class TestDevice {
    public static final String BACK_CAMERA_ID = "0";

    private TestDevice() {}

    /**
     * Registers back camera "0" with a flash, preview sizes (SurfaceTexture outputs), sensor array,
     * frame rate ranges and face detection (CameraManager) and the camera and flash features
     * (PackageManager). Calling it again in the same test does nothing more.
     */
    public static void addBackCameraWithFlash() throws CameraAccessException {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager cameraManager = app.getSystemService(CameraManager.class);
        if (!Arrays.asList(cameraManager.getCameraIdList()).contains(BACK_CAMERA_ID)) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(new Size(640, 480)).addOutputSize(new Size(1280, 720)).build());
            shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
            shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] { new Range<>(15, 30), new Range<>(30, 30) });
            shadow.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {
                    CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF, CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE });
            shadowOf(cameraManager).addCamera(BACK_CAMERA_ID, characteristics);
        }
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }
}
