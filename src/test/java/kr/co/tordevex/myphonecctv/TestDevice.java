package kr.co.tordevex.myphonecctv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The phone the tests run on. Robolectric's device has no camera; the phones this app is for
 * have a back camera with a flash. Call before the first screen is built.
 */
public final class TestDevice {
    public static final String BACK_CAMERA_ID = "0";

    private TestDevice() {}

    /**
     * Registers back camera "0" with a flash (CameraManager) and the camera and flash features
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
            shadowOf(cameraManager).addCamera(BACK_CAMERA_ID, characteristics);
        }
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }
}
