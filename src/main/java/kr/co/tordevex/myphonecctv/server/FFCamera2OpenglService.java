/*
 * Runs a foreground service that streams the camera through Camera2 and an OpenGL converter, and
 * optionally a MediaCodec encoder, into FFCamera and FFmpegServer. A CAMERA_START command posts
 * the notification and calls startPreview, which puts a TextureView into the activity's static
 * FrameLayout. When that view's surface appears, the listener calls openCamera, and
 * mStateCallback.onOpened then builds the converter, encoder and capture session in
 * createCameraPreviewSessionLocked. mCameraOpenCloseLock, mCameraStateLock and mYuvStateLock
 * coordinate the camera callbacks, command handling and view callbacks. Teardown runs
 * cameraPreviewRelease, closeCamera, stopPreview and then stopPreview_release, which ends with
 * stopSelf.
 */
package kr.co.tordevex.myphonecctv.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.opengl.YuvConverter;

import org.videolan.libvlc.FFmpegServer;

/**
     *  Camera 2 glContext
     */
public class FFCamera2OpenglService extends Service
{
    /**
     * Shared by channel creation in onStartCommand and channel deletion in onDestroy, so both
     * always touch the same channel.
     */
    private final String m_channelId = "default_ffcamera";

    /**
     * Set from REQ_CAMERA_FACE; setUpCameraOutputs compares each camera's LENS_FACING against it,
     * and any value other than LENS_FACING_FRONT turns on the mirror flags for the converter and
     * the face matrix.
     */
    private int mCameraFacing = CameraCharacteristics.LENS_FACING_FRONT;
    /**
     * Written by setUpCameraOutputs and read by openCamera, both inside mCameraStateLock.
     */
    private String mCameraId;
    /**
     * A single permit, so at most one open or close of the camera device is in flight at a time.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);
    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mPreviewRequestBuilder = null;
    /**
     * Guards mCameraId, mCameraDevice and mCaptureSession between the camera callbacks,
     * closeCamera and openCamera.
     */
    private final Object mCameraStateLock = new Object();
    /**
     * Exists only when a hardware encoder was selected and configured; its non-null value is what
     * makes onConfigured take the encoder path instead of starting FFCamera at once.
     */
    private MediaCodec m_mediaCodec;
    /**
     * Built from the requested width and height, not from the camera's supported sizes, e.g. 320
     * and 240 become the string "320x240" and then Size(320, 240).
     */
    private Size mPreviewSize;
    private Surface m_mediaCodecInputSurface;
    /**
     * A fixed [n, n] range chosen by setUpCameraOutputs; onConfigured applies it once and then
     * sets it to null.
     */
    private Range<Integer> mFpsRange;
    /**
     * The sensor's active array bounds; setFaceDetectionMatrix divides the preview size by its
     * right and bottom edges to scale face rectangles.
     */
    private RectF mActiveArraySizeRect;
    private SurfaceTexture m_surfaceTexture;
    /**
     * m_video_codec picks the MIME type (2 is HEVC, 1 is MPEG-4, anything else, including the
     * default 3, is AVC); an m_video_encoder of 1 turns on the encoder search.
     */
    private int m_video_width = 0, m_video_height = 0, m_video_bitrate = 0, m_video_fps = 0, m_video_codec = 3, m_video_encoder = 1;
    /**
     * Boxed flags filled on each CAMERA_START; setUpCameraOutputs may force m_isFaceDetect to
     * false when the camera lists no face detect modes.
     */
    private Boolean m_isFlashLight, m_isNegative, m_isFaceDetect, m_isDrawText;
    private String m_sz_url = "";
    /**
     * Passed to every FFCamera created here; stopPreview_release sends it -201 when no FFCamera
     * was running.
     */
    private ResultReceiver m_resultReceiver;

    /**
     * Created at most once per camera session in createCameraPreviewSessionLocked and released in
     * stopPreview_release; while it is non-null, a new session adds no surfaces and tears itself
     * down.
     */
    private YuvConverter mYuvConverter;
    private final Object mYuvStateLock = new Object();

    /**
     * The streaming thread; onStartCommand checks its Thread.State to decide whether a new start
     * is allowed.
     */
    private FFCamera m_ffcamera;

    /**
     * Returns null, so the service can only be started with commands, not bound.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closes the camera and releases the encoder before the channel goes; closeCamera's
        // RuntimeException is swallowed inside cameraPreviewRelease.
        cameraPreviewRelease();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Context context = getApplicationContext();
            if(context != null)
            {
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                {
                    try
                    {
                        // Any failure while deleting the channel is ignored so that destruction
                        // still completes.
                        notificationManager.deleteNotificationChannel(m_channelId);
                    }
                    catch (Exception ignored)
                    {

                    }
                }
            }
        }
    }

    /**
     * Tears down in a fixed order: the camera and session stop first so no frames reach the
     * encoder's input surface, then the codec stops and is released, then its input surface is
     * released. closeCamera ends in stopPreview, which can lead to stopSelf.
     */
    private void cameraPreviewRelease()
    {
        try
        {
            closeCamera();
        }
        catch (RuntimeException ignored)
        {

        }

        // A null builder makes later LIGHT and NEGATIVE commands do nothing.
        mPreviewRequestBuilder = null;

        if(m_mediaCodec != null)
        {
            m_mediaCodec.stop();
            m_mediaCodec.release();
            m_mediaCodec = null;
        }
        if(m_mediaCodecInputSurface != null)
        {
            m_mediaCodecInputSurface.release();
            m_mediaCodecInputSurface = null;
        }
    }

    /**
     * Dispatches on REQ_CONTROL: CAMERA_START, LIGHT or NEGATIVE; other values, including a
     * missing extra that is mapped to "", do nothing. Any exception in any branch stops the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String control = "";
        try
        {
            control = intent.getStringExtra("REQ_CONTROL");
            if(control == null)
                control = "";

            if(control.equals("CAMERA_START"))
            {
                // In audio-only mode no camera is opened and FFCamera gets a null codec config
                // with size 0.
                boolean onlyAudio = intent.getBooleanExtra("REQ_ONLY_AUDIO", false);

                mCameraFacing = intent.getIntExtra("REQ_CAMERA_FACE", CameraCharacteristics.LENS_FACING_FRONT);
                // The defaults give a 320x240 stream at 500000 bps and 24 fps when the caller
                // leaves those extras out.
                m_video_width = intent.getIntExtra("REQ_WIDTH", 320);
                m_video_height = intent.getIntExtra("REQ_HEIGHT", 240);
                m_video_bitrate = intent.getIntExtra("REQ_BITRATE", 500000);
                m_video_fps = intent.getIntExtra("REQ_FPS", 24);
                m_video_codec = intent.getIntExtra("REQ_CODEC", 3);
                m_video_encoder = intent.getIntExtra("REQ_ENCODER", 1);
                m_isNegative = intent.getBooleanExtra("REQ_NEGATIVE", false);
                m_isFlashLight = intent.getBooleanExtra("REQ_LIGHT", false);
                m_isFaceDetect = intent.getBooleanExtra("REQ_FACE", false);
                m_isDrawText = intent.getBooleanExtra("REQ_TEXT", true);
                // This replaces the "" default with null when REQ_URL is absent.
                m_sz_url = intent.getStringExtra("REQ_URL");
                m_resultReceiver = intent.getParcelableExtra("RECEIVER");

                Context context = getApplicationContext();
                String title = intent.getStringExtra("REQ_NAME");
                String content = String.format("STREAMING MODE (%s)", intent.getStringExtra("REQ_TIME"));

                Intent notificationIntent = new Intent(context, ServerMuxingActivity.class);
                // REQ_CODE is the PendingIntent request code. Above Android 11 a mutability flag
                // is mandatory, so FLAG_MUTABLE is passed there, while older releases get
                // FLAG_UPDATE_CURRENT.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.getIntExtra("REQ_CODE", 0), notificationIntent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ?
                        PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null)
                    {
                        // Creating a channel whose id already exists does not add a second
                        // channel, so repeated starts reuse one channel.
                        NotificationChannel channel = new NotificationChannel(m_channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);
                    }

                    notification = new Notification.Builder(context, m_channelId)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.vector_media_server)
                            .setContentText(content)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis())
                            .build();
                }
                else
                {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.vector_media_server)
                            .setContentText(content)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis())
                            .build();
                }

                // From Android 14 the foreground service types must be given; camera and
                // microphone are declared here together.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                {
                    startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                }
                else
                {
                    startForeground(2, notification);
                }

                // An existing FFCamera that has not started yet (state NEW) is treated like no
                // FFCamera. In any other state the service stops instead of opening a second
                // stream.
                if(m_ffcamera != null)
                {
                    if(m_ffcamera.getState() == Thread.State.NEW)
                    {
                        if(onlyAudio)
                        {
                            m_ffcamera = new FFCamera(m_resultReceiver);
                            m_ffcamera.init(m_video_width, m_video_height, m_sz_url, null, 0);
                        }
                        else
                        {
                            // Only attaches a TextureView; the camera opens later, when that view
                            // reports its surface. It returns false when the activity's
                            // FrameLayout is gone, which stops the service.
                            if(!startPreview())
                                this.stopSelf();
                        }
                    }
                    else
                    {
                        this.stopSelf();
                    }
                }
                else
                {
                    if(onlyAudio)
                    {
                        m_ffcamera = new FFCamera(m_resultReceiver);
                        m_ffcamera.init(m_video_width, m_video_height, m_sz_url, null, 0);
                    }
                    else
                    {
                        if(!startPreview())
                            this.stopSelf();
                    }
                }
            }
            else if(control.equals("LIGHT"))
            {
                // REQ_CODE is reused as the switch value: 1 turns on the torch, any other value
                // turns it off.
                int light = intent.getIntExtra("REQ_CODE", 0);
                // Only works once a session is configured; before that, or after teardown, the
                // command is dropped.
                if(mPreviewRequestBuilder != null && mCaptureSession != null)
                {
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, light == 1 ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                    try
                    {
                        // The face detect mode and mCaptureCallback go back onto the new repeating
                        // request; without the callback, face rectangles would stop updating after
                        // this command.
                        if(m_isFaceDetect)
                        {
                            mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, null);
                        }
                        else
                        {
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
                        }
                    }
                    catch (CameraAccessException ignored)
                    {

                    }
                }
            }
            else if(control.equals("NEGATIVE"))
            {
                int negative = intent.getIntExtra("REQ_CODE", 0);
                if(mPreviewRequestBuilder != null && mCaptureSession != null)
                {
                    // Same rebuild as LIGHT, but it switches the color effect between negative and
                    // off.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, negative == 1 ? CaptureRequest.CONTROL_EFFECT_MODE_NEGATIVE : CaptureRequest.CONTROL_EFFECT_MODE_OFF);
                    try
                    {
                        if(m_isFaceDetect)
                        {
                            mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, null);
                        }
                        else
                        {
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
                        }
                    }
                    catch (CameraAccessException ignored)
                    {

                    }
                }
            }
        }
        catch(Exception e)
        {
            this.stopSelf();
        }

        // With START_NOT_STICKY the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    /**
     * Returning true only means the open request was issued; success or failure arrives later
     * through mStateCallback. It returns false when no camera passes setUpCameraOutputs, when the
     * permit is not free within 2.5 s, or when access fails.
     */
    private boolean openCamera()
    {
        if(!setUpCameraOutputs())
            return false;

        CameraManager manager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
        try
        {
            // This permit stays held after openCamera returns. It is released only by onOpened,
            // onDisconnected or onError (or below when the open call itself fails), so a second
            // open or closeCamera waits until the device reports its state.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
                return false;

            String cameraId;
            synchronized (mCameraStateLock)
            {
                cameraId = mCameraId;
            }

            // With a null handler the state callbacks run on this thread's looper, which is the UI
            // thread when the TextureView listener triggers the open.
            manager.openCamera(cameraId, mStateCallback, null);
            return true;
        }
        catch (CameraAccessException e)
        {
            mCameraOpenCloseLock.release();
            return false;
        }
        catch (InterruptedException e)
        {
            // The permit was never acquired on this path, so it is not released.
            return false;
        }
    }

    /**
     * Blocks until any pending open has reported through mStateCallback. It then stops and closes
     * the session, closes the device and releases the converter's SurfaceTexture under
     * mCameraStateLock, and an interrupt becomes a RuntimeException.
     */
    public void closeCamera()
    {
        try
        {
            mCameraOpenCloseLock.acquire();
            synchronized (mCameraStateLock)
            {
                if(mCaptureSession != null)
                {
                    try
                    {
                        // Stopping the repeating request first keeps the camera from sending
                        // frames to surfaces that are about to be released.
                        mCaptureSession.stopRepeating();
                    }
                    catch (CameraAccessException ignored)
                    {

                    }

                    mCaptureSession.close();
                    mCaptureSession = null;
                }

                if(mCameraDevice != null)
                {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }

                if(m_surfaceTexture != null)
                {
                    m_surfaceTexture.release();
                    m_surfaceTexture = null;
                }
            }
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        }
        finally
        {
            mCameraOpenCloseLock.release();
        }

        // Runs after the permit and state lock are released. Removing the TextureView drives the
        // listener's destroy path, which ends the service.
        stopPreview();
    }

    /**
     * Takes the first camera in getCameraIdList that passes the facing and stream map checks. It
     * fills mPreviewSize, mFpsRange, mCameraId and mActiveArraySizeRect, and may clear face
     * detection. It returns false when no camera qualifies or on CameraAccessException or
     * NullPointerException.
     */
    private boolean setUpCameraOutputs()
    {
        CameraManager manager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
        try
        {
            for(String cameraId : manager.getCameraIdList())
            {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                // Cameras whose lens facing equals mCameraFacing are skipped
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if(facing != null && facing == mCameraFacing)
                    continue;

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if(map == null)
                    continue;

                // The requested size is not checked against the stream configuration map.
                mPreviewSize = Size.parseSize(String.format("%sx%s", m_video_width, m_video_height));

                // Takes the first range, in device order, whose upper bound reaches the requested
                // fps and pins it. For example, with 24 requested and ranges [15,15] and [7,30],
                // 15 is skipped and 30 gives [30,30]. m_video_fps becomes 30 and the shared server
                // config is updated to match. If no upper bound reaches the request, nothing
                // changes.
                Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                if(fpsRanges != null)
                {
                    for(Range<Integer> r : fpsRanges)
                    {
                        Integer current = r.getUpper();
                        if(current >= m_video_fps)
                        {
                            mFpsRange = new Range<>(current, current);
                            if(current != m_video_fps)
                            {
                                m_video_fps = current;
                                ServerUtils.getServerConfig().video_fps = m_video_fps;
                            }
                            break;
                        }
                    }
                }

                synchronized (mCameraStateLock)
                {
                    mCameraId = cameraId;
                }

                mActiveArraySizeRect = new RectF(characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
                // A null or empty list of face detect modes forces m_isFaceDetect off, so no face
                // request keys or callbacks are used later.
                int[] faceDetectModes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
                if(faceDetectModes != null)
                {
                    if(faceDetectModes.length == 0)
                        m_isFaceDetect = false;
                }
                else
                {
                    m_isFaceDetect = false;
                }

                return true;
            }
        }
        catch (CameraAccessException | NullPointerException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the first encoder in the ALL_CODECS list that names the MIME type, compared without
     * case, or null when none does. Software encoders are not filtered out.
     */
    private MediaCodecInfo selectVideoCodec(final String mimeType)
    {
        for(MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos())
        {
            if(codecInfo.isEncoder())
            {
                for(String type : codecInfo.getSupportedTypes())
                {
                    if(type.equalsIgnoreCase(mimeType))
                    {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each callback first releases the permit that openCamera left held, which unblocks
     * closeCamera and later opens.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(@NonNull CameraDevice camera)
        {
            synchronized (mCameraStateLock)
            {
                mCameraOpenCloseLock.release();
                mCameraDevice = camera;
                // Building the session here is why it must run inside mCameraStateLock; without a
                // preview size everything is torn down instead.
                if (mPreviewSize != null)
                    createCameraPreviewSessionLocked();
                else
                    cameraPreviewRelease();
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera)
        {
            synchronized (mCameraStateLock)
            {
                mCameraOpenCloseLock.release();
                camera.close();
                mCameraDevice = null;
                // After a disconnect or error, removing the view leads on to stopPreview_release
                // and stopSelf.
                stopPreview();
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error)
        {
            synchronized (mCameraStateLock)
            {
                mCameraOpenCloseLock.release();
                camera.close();
                mCameraDevice = null;
                stopPreview();
            }
        }
    };

    /**
     * Attached only when face detection is on. It passes the detected faces from partial and full
     * results to the converter.
     */
    private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback()
    {
        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session,@NonNull CaptureRequest request,@NonNull CaptureResult partialResult)
        {
            // The presence of the face detect mode key is taken as the sign that face statistics
            // are in this result.
            if(partialResult.get(CaptureResult.STATISTICS_FACE_DETECT_MODE) != null)
                process(partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,@NonNull CaptureRequest request,@NonNull TotalCaptureResult result)
        {
            if(result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE) != null)
                process(result);
        }

        private void process(@NonNull CaptureResult result)
        {
            // The converter can be nulled by stopPreview_release, so it is checked on every
            // result.
            if(mYuvConverter != null)
                mYuvConverter.setFaceRect(result.get(CaptureResult.STATISTICS_FACES));
        }
    };

    /**
     * Runs under mCameraStateLock from onOpened. With an encoder, the camera feeds both the
     * TextureView's surface and the converter's OES texture, and EGL draws into the encoder's
     * input surface. Without one, the camera feeds only the converter, which draws onto the
     * TextureView. If no converter surface was made, everything is released.
     */
    private void createCameraPreviewSessionLocked()
    {
        try
        {
            SurfaceTexture previewSurfaceTexture;
            SurfaceTexture oldTexture = null;
            Surface previewSurface = null;
            Surface converterSurface = null;

            final List<Surface> surfaces = new ArrayList<>();
            boolean boolRecordMaster = false, boolMirror = false;

            // When a converter already exists nothing is built, so converterSurface stays null and
            // the teardown below runs.
            if(mYuvConverter == null)
            {
                FrameLayout fl = ServerMuxingActivity.m_fl_surface.get();
                if(fl != null && fl.getChildCount() > 0)
                {
                    final TextureView textureView = (TextureView)fl.getChildAt(0);
                    if(textureView != null)
                    {
                        String mimeType;
                        if(m_video_codec == 2)
                            mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
                        else if(m_video_codec == 1)
                            mimeType = MediaFormat.MIMETYPE_VIDEO_MPEG4;
                        else
                            mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

                        MediaCodecInfo mediaCodecInfo = null;
                        // With any m_video_encoder other than 1 no codec is searched for, so
                        // onConfigured starts FFCamera without a codec config.
                        if(m_video_encoder == 1)
                            mediaCodecInfo = selectVideoCodec(mimeType);

                        if(mediaCodecInfo != null)
                        {
                            try
                            {
                                MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, m_video_width, m_video_height);
                                // COLOR_FormatSurface means frames come in through
                                // createInputSurface rather than through input buffers.
                                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, m_video_bitrate);
                                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, m_video_fps);
                                // An I-frame interval of 0 asks for every frame to be a key frame.
                                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);

                                m_mediaCodec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
                                m_mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                                m_mediaCodecInputSurface = m_mediaCodec.createInputSurface();
                            }
                            catch (Exception ignored)
                            {
                                // On any failure both the codec and its surface are cleared, so
                                // the code below falls back to the path without an encoder.
                                if(m_mediaCodec != null)
                                {
                                    m_mediaCodec.stop();
                                    m_mediaCodec.release();
                                    m_mediaCodec = null;
                                }
                                if(m_mediaCodecInputSurface != null)
                                {
                                    m_mediaCodecInputSurface.release();
                                    m_mediaCodecInputSurface = null;
                                }
                            }
                        }

                        int width = mPreviewSize.getWidth();
                        int height = mPreviewSize.getHeight();
                        // EGL renders into the encoder surface if there is one, otherwise into the preview texture
                        Object eglSurface = m_mediaCodecInputSurface;
                        if(m_mediaCodecInputSurface != null)
                        {
                            boolRecordMaster = true;
                            // The transform is applied only here, where the TextureView shows the
                            // camera stream directly.
                            configureTransform(textureView);

                            previewSurfaceTexture = textureView.getSurfaceTexture();
                            if (previewSurfaceTexture != null)
                                previewSurfaceTexture.setDefaultBufferSize(width, height);

                            previewSurface = new Surface(previewSurfaceTexture);
                            surfaces.add(previewSurface);
                        }
                        else
                        {
                            previewSurfaceTexture = textureView.getSurfaceTexture();
                            eglSurface = previewSurfaceTexture;
                        }

                        // Every camera facing other than LENS_FACING_FRONT is mirrored by the
                        // converter.
                        if(mCameraFacing != CameraCharacteristics.LENS_FACING_FRONT)
                            boolMirror = true;
                        // The converter gets the stream size for its output and the view's current
                        // size for display.
                        mYuvConverter = new YuvConverter(m_video_width, m_video_height, textureView.getWidth(), textureView.getHeight());
                        if(mYuvConverter.initEGL(eglSurface, boolRecordMaster, boolMirror))
                        {
                            if(mYuvConverter.setFrameBuffer(m_isDrawText))
                            {
                                // The new SurfaceTexture wraps the converter's OES texture and is
                                // sized to the preview, and the converter listens for its frames.
                                // Any previous texture is released only after the replacement is
                                // set up.
                                oldTexture = m_surfaceTexture;
                                m_surfaceTexture = new SurfaceTexture(mYuvConverter.getTexOESHandle());
                                m_surfaceTexture.setDefaultBufferSize(width, height);
                                m_surfaceTexture.setOnFrameAvailableListener(mYuvConverter);
                                converterSurface = new Surface(m_surfaceTexture);
                                surfaces.add(converterSurface);
                                if(oldTexture != null)
                                    oldTexture.release();
                            }

                            // This must follow initEGL because setFaceDetectionMatrix needs the
                            // converter.
                            if (m_isFaceDetect)
                                setFaceDetectionMatrix();
                        }
                    }
                }
            }

            // This happens when the layout or view is missing, EGL or framebuffer setup fails, or
            // a converter already existed.
            if(converterSurface == null)
            {
                cameraPreviewRelease();
                return;
            }

            final Surface finalPreviewSurface = previewSurface;
            final Surface finalConverterSurface = converterSurface;
            // A null handler delivers the session callbacks on this thread's looper.
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback()
            {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session)
                {
                    synchronized (mCameraStateLock)
                    {
                        // The device may have been disconnected or closed between session creation
                        // and configuration.
                        if(mCameraDevice == null)
                        {
                            cameraPreviewRelease();
                            return;
                        }

                        try
                        {
                            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            if(mFpsRange != null)
                            {
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mFpsRange);
                                // Clearing it means a later session uses only a range freshly
                                // chosen by setUpCameraOutputs.
                                mFpsRange = null;
                            }
                            // The TextureView surface is a target only in the encoder case;
                            // otherwise the converter draws the view itself.
                            if (finalPreviewSurface != null)
                                mPreviewRequestBuilder.addTarget(finalPreviewSurface);
                            mPreviewRequestBuilder.addTarget(finalConverterSurface);

                            if (m_isFaceDetect)
                            {
                                mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
                                session.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, null);
                            }
                            else
                            {
                                session.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
                            }
                        }
                        catch (CameraAccessException | IllegalStateException ignored)
                        {
                            cameraPreviewRelease();
                            return;
                        }

                        // The session is stored only after the repeating request succeeds, and
                        // only then do LIGHT and NEGATIVE take effect.
                        mCaptureSession = session;

                        // With an encoder, FFCamera waits for the encoder's codec config; without
                        // one it starts now with a null config.
                        if(m_mediaCodec != null) // video
                        {
                            // Releases the camera if the encoder delivers no codec config in time
                            final CountDownTimer delayCloseTimer[] = {new CountDownTimer(10000L, 1000L)
                            {
                                @Override
                                public void onTick(long millisUntilFinished)
                                {

                                }

                                @Override
                                public void onFinish()
                                {
                                    cameraPreviewRelease();
                                }
                            }};

                            m_mediaCodec.setCallback(new MediaCodec.Callback()
                            {
                                @Override
                                public void onInputBufferAvailable(@NonNull MediaCodec codec, int index)
                                {

                                }

                                @Override
                                public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info)
                                {
                                    ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                                    // The codec config buffer, such as parameter sets, is passed
                                    // with its size to a new FFCamera after any previous one is
                                    // stopped, and it cancels the watchdog timer.
                                    if((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                                    {
                                        delayCloseTimer[0].cancel();
                                        delayCloseTimer[0] = null;

                                        if(m_ffcamera != null)
                                        {
                                            m_ffcamera.stopThread();
                                            m_ffcamera = null;
                                        }
                                        m_ffcamera = new FFCamera(m_resultReceiver);
                                        m_ffcamera.init(m_video_width, m_video_height, m_sz_url, outputBuffer, info.size);
                                    }
                                    else
                                    {
                                        // Each encoded frame is pushed to FFmpegServer along with
                                        // whether the encoder marked it as a key frame.
                                        boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                                        FFmpegServer.setVideoFrame(outputBuffer, info.size, isKeyFrame);
                                    }
                                    // Every output buffer is given back without rendering so the
                                    // encoder can reuse it.
                                    codec.releaseOutputBuffer(index, false);
                                }

                                @Override
                                public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e)
                                {
                                    cameraPreviewRelease();
                                }

                                @Override
                                public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format)
                                {

                                }
                            });
                            // The codec starts before the timer, and the 10 s watchdog counts from
                            // here.
                            m_mediaCodec.start();
                            delayCloseTimer[0].start();
                        }
                        else
                        {
                            m_ffcamera = new FFCamera(m_resultReceiver);
                            m_ffcamera.init(m_video_width, m_video_height, m_sz_url, null, 0);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session)
                {
                    cameraPreviewRelease();
                }
            }, null);
        }
        catch (CameraAccessException | IllegalArgumentException ignored)
        {
            cameraPreviewRelease();
        }
    }

    /**
     * Holds the service through a WeakReference inside a static class, so the TextureView does not
     * keep the service reachable through its listener.
     */
    private static final class MySurfaceTextureListener implements TextureView.SurfaceTextureListener
    {
        private final WeakReference<FFCamera2OpenglService> mThis;

        public MySurfaceTextureListener(FFCamera2OpenglService that)
        {
            mThis = new WeakReference<FFCamera2OpenglService>(that);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
        {
            FFCamera2OpenglService that = mThis.get();
            // Surface ready: opening the camera now lets the session use the TextureView's
            // SurfaceTexture.
            if(that != null)
                that.startPreview_create();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
        {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
        {
            FFCamera2OpenglService that = mThis.get();
            // Releases the converter, stops FFCamera and stops the service; returning true lets
            // the TextureView release its own SurfaceTexture.
            if (that != null)
                that.stopPreview_release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface)
        {

        }
    }

    /**
     * Under mYuvStateLock it clears the layout and adds a fresh full-size TextureView whose
     * listener drives the camera open. It returns false when the static layout reference or its
     * FrameLayout is missing.
     */
    private boolean startPreview()
    {
        synchronized (mYuvStateLock)
        {
            if (ServerMuxingActivity.m_fl_surface != null)
            {
                FrameLayout fl = ServerMuxingActivity.m_fl_surface.get();
                if (fl != null)
                {
                    if (fl.getChildCount() > 0)
                        fl.removeAllViews();

                    TextureView textureView = new TextureView(getApplicationContext());
                    textureView.setSurfaceTextureListener(new MySurfaceTextureListener(this));
                    fl.addView(textureView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * If the open fails, the release path reports back and stops the service.
     */
    private void startPreview_create()
    {
        if(!openCamera())
            stopPreview_release();
    }

    /**
     * When a view is present, removing it leaves the release to the listener. With an empty or
     * lost layout it releases directly, and with no static reference at all it does nothing.
     */
    private void stopPreview()
    {
        synchronized (mYuvStateLock)
        {
            if(ServerMuxingActivity.m_fl_surface != null)
            {
                FrameLayout fl = ServerMuxingActivity.m_fl_surface.get();
                if (fl != null && fl.getChildCount() > 0)
                    fl.removeAllViews();
                else
                    stopPreview_release();
            }
        }
    }

    /**
     * Releases the converter and stops FFCamera. If no FFCamera existed, it reports -201 to the
     * receiver, or calls setProcessFinish(false) when there is no receiver. It always ends with
     * stopSelf.
     */
    private void stopPreview_release()
    {
        synchronized (mYuvStateLock)
        {
            if(mYuvConverter != null)
            {
                mYuvConverter.release();
                mYuvConverter = null;
            }

            if(m_ffcamera != null)
            {
                m_ffcamera.stopThread();
                m_ffcamera = null;
            }
            else
            {
                if (m_resultReceiver != null)
                    m_resultReceiver.send(-201, null);
                else
                    ServerMuxingActivity.setProcessFinish(false);
            }

            this.stopSelf();
        }
    }

    /**
     * Maps the camera buffer onto the view for the current display rotation. The buffer rectangle
     * uses the preview height as its width because the stream is rotated relative to the display.
     */
    private void configureTransform(final TextureView view)
    {
        if(view == null || mPreviewSize == null)
            return;

        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int rotation = 0;
        if(manager != null)
            rotation = manager.getDefaultDisplay().getRotation();

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();

        if(Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation)
        {
            // Centers the buffer on the view; for a 1280x720 view and a 320x240 preview, the
            // 240x320 buffer moves by (520, 200) to share the center (640, 360).
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());

            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Scales to fill: for that case max(720/240, 1280/320) = 4. The rotation 90 *
            // (rotation - 2) gives -90 degrees for ROTATION_90 and 90 degrees for ROTATION_270.
            final float scale = Math.max(viewHeight / mPreviewSize.getHeight(), viewWidth / mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        else if(Surface.ROTATION_180 == rotation)
        {
            matrix.postRotate(180, centerX, centerY);
        }
        view.setTransform(matrix);
    }

    /**
     * Changes the Matrix returned by the converter in place and passes nothing back. Only
     * rotations 90 and 270 get scaling; other rotations leave the matrix as it was returned.
     */
    private void setFaceDetectionMatrix()
    {
        if(mYuvConverter == null || mActiveArraySizeRect == null)
            return;

        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int rotation = 0;
        if(manager != null)
            rotation = manager.getDefaultDisplay().getRotation();

        boolean mirror = (mCameraFacing != CameraCharacteristics.LENS_FACING_FRONT);
        Matrix matrix = mYuvConverter.getFaceDetectionMatrix(m_isFaceDetect);
        // These ratios scale sensor-space face coordinates to preview pixels, e.g. a 320-wide
        // preview over a 3200-wide active array gives 0.1.
        float wr = mPreviewSize.getWidth() / mActiveArraySizeRect.right;
        float hr = mPreviewSize.getHeight() / mActiveArraySizeRect.bottom;
        switch(rotation)
        {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                matrix.setRotate(0);
                // Mirroring negates the x scale and then shifts right by the preview width so
                // coordinates land back in range.
                matrix.postScale(mirror ? -wr : wr, hr);
                matrix.postTranslate(mirror ? mPreviewSize.getWidth() : 0, 0);
        }
    }
}
