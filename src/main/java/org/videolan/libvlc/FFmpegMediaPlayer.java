/*
 * Wraps a native player in a Thread: callers set options, hardware mode and the URL through
 * create, then start the thread, whose run opens a native handle and blocks in native playback.
 * Media counts as an image when ebpText is non-empty or the URL's MIME type is an image type, and
 * that choice selects both the handle kind and the playback path. Events go to one CallbackEvent
 * listener on the player thread. objPtr is shared with the control calls and close.
 */
package org.videolan.libvlc;

import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.webkit.MimeTypeMap;

public class FFmpegMediaPlayer extends Thread {

    public interface CallbackEvent {
        public void onVideoSize(int[] videoSize);
        public void onPlayAudio(boolean isAudio);
        public void onPlayerError();
        public void onLoadingChanged(int delay);
        public void onFinish(boolean isPlayFinish);
        public void onDuration(int duration);
    }

    /**
     * Set by the static initializer; when false, open only reports onPlayerError and no handle is
     * ever created.
     */
    private static boolean m_isLibLoad = false;
    private int m_nHardware = 0;
    private boolean m_isImage = false;
    private String m_url = "";
    private String m_cookies = "";
    private String m_uagent = "";
    private SurfaceHolder m_surface = null;
    /**
     * Native handle, 0 meaning none; volatile so control calls on other threads see what open or
     * close wrote.
     */
    private volatile long objPtr = 0;
    private boolean m_isClosed = false;
    private CallbackEvent m_callback = null;

    static {
        try {
            System.loadLibrary("vlc-ffmpeg");
            m_isLibLoad = true;
        } catch (UnsatisfiedLinkError | Exception e) {
            m_isLibLoad = false;
        }
    }

    public void addCallback(CallbackEvent callback) {
        m_callback = callback;
    }

    public boolean getIsImage() {
        return m_isImage;
    }

    public void setHardware(int isHd) {
        m_nHardware = isHd;
    }

    public void setOptions(String cookies, String uagent) {
        m_cookies = cookies;
        m_uagent = uagent;
    }

    public void create(String url, String ebpText, SurfaceHolder surface) {
        m_url = url;
        m_surface = surface;
        // A non-empty ebpText forces image mode; otherwise an unknown extension yields "", which
        // contains no "image/", so the media stays non-image.
        if (!TextUtils.isEmpty(ebpText)) {
            m_isImage = true;
        } else {
            String type = getMimeType(url);
            if (type.contains("image/")) {
                m_isImage = true;
            }
        }
    }

    private boolean open() {
        if (!m_isLibLoad) {
            if (m_callback != null) {
                m_callback.onPlayerError();
            }
            return false;
        }
        boolean ret = false;
        // Sharing close's lock means a close either lands first and stops creation, or waits and
        // then sees the new handle.
        synchronized (this) {
            if (m_isClosed) {
                return false;
            }
            objPtr = nativeCreate(m_isImage);
        }
        if (objPtr != 0) {
            // The surface is optional and native receives null without one; on success the video
            // size is reported before returning.
            ret = nativeOpen(objPtr, m_url, ((m_surface == null)? null : m_surface.getSurface()), m_cookies, m_uagent, m_nHardware);
            if (ret) {
                if (m_callback != null) {
                    m_callback.onVideoSize(nativeVideoSize(objPtr));
                }
                return true;
            }
        }
        // Reached when nativeCreate returns 0 or nativeOpen fails.
        if (m_callback != null) {
            m_callback.onPlayerError();
        }
        return false;
    }

    /**
     * nativePlay blocks until playback stops, so audio status and duration are reported first;
     * onFinish(true) marks media playback, while playImage reports false.
     */
    private void play() {
        if (m_callback != null) {
            m_callback.onPlayAudio(nativeIsAudio(objPtr));
        }
        if (m_callback != null) {
            m_callback.onDuration(nativeDuration(objPtr));
        }
        nativePlay(objPtr);
        if (m_callback != null) {
            m_callback.onFinish(true);
        }
    }

    private void playImage() {
        if (m_callback != null) {
            m_callback.onPlayAudio(false);
        }
        nativePlayImage(objPtr);
        if (m_callback != null) {
            m_callback.onFinish(false);
        }
    }

    /**
     * Like the pause and seek calls, this does nothing until open has created a handle.
     */
    public void setVolume(boolean set) {
        if (objPtr != 0) {
            nativeSetMute(objPtr, set);
        }
    }

    public void setPause(boolean set) {
        if (objPtr != 0) {
            nativePause(objPtr, set);
        }
    }

    public void setSeek(int sec) {
        if (objPtr != 0) {
            nativeSeek(objPtr, sec);
        }
    }

    /**
     * After a successful open, onLoadingChanged gets 120000 for images and 0 otherwise before the
     * blocking play path runs.
     */
    public void run() {
        if (open()) {
            if (m_isImage) {
                if (m_callback != null) {
                    m_callback.onLoadingChanged(120000);
                }
                playImage();
            } else {
                if (m_callback != null) {
                    m_callback.onLoadingChanged(0);
                }
                play();
            }
        }
    }

    /**
     * Synchronized, and objPtr takes the value nativeClose returns, so later control calls see
     * whatever handle it hands back. A close before open() has created the handle makes open()
     * return false, so the player ends without playing.
     */
    synchronized public void close() {
        m_isClosed = true;
        if (m_isLibLoad && objPtr != 0) {
            objPtr = nativeClose(objPtr);
        }
    }

    /**
     * Returns "" instead of null, so create can call contains directly; "a/b.png" gives "png" and
     * then "image/png".
     */
    private String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        return "";
    }

    private native long nativeCreate(boolean isImage);
    private native boolean nativeOpen(long objPtr, String url, Object surf, String cookies, String uagent, int isHd);
    private native void nativePlay(long objPtr);
    private native void nativePlayImage(long objPtr);
    private native void nativeSetMute(long objPtr, boolean set);
    private native void nativePause(long objPtr, boolean set);
    private native void nativeSeek(long objPtr, int sec);
    private native int nativeDuration(long objPtr);
    private native int[] nativeVideoSize(long objPtr);
    private native boolean nativeIsAudio(long objPtr);
    private native long nativeClose(long objPtr);
}
