/*
 * Stand-in (Robolectric shadow) for the camera device behind CameraDevice
 * (android.hardware.camera2.impl.CameraDeviceImpl), registered for every run in
 * src/test/resources/robolectric.properties. Android runs the callbacks of a call given a null
 * Handler on the calling thread's looper; Robolectric's own shadow posts them to the null Handler.
 * This one hands on to Robolectric's with the calling thread's looper, as Android does.
 */
package kr.co.tordevex.myphonecctv;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCameraDevice extends ShadowCameraDeviceImpl {
    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
