/*
 * Static bridge to native server and encoding code: the static initializer loads three libraries
 * in order and records the outcome in m_isLibLoad, the native methods drive the servers and an
 * encoding pipeline, and RES_ConnectionCount forwards a count to the Handler set in m_handler.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

public class FFmpegServer {

    /**
     * Stays false if any of the three loads throws, though libraries loaded before the failure
     * remain loaded.
     */
    public static boolean m_isLibLoad = false;
    public static Handler m_handler = null;

    static {
        try {
            System.loadLibrary("libphpcgi");
            System.loadLibrary("libhttpd");
            System.loadLibrary("vlc-ffmpeg");
            m_isLibLoad = true;
        } catch (UnsatisfiedLinkError | Exception e) {
            m_isLibLoad = false;
        }
    }

    /**
     * Sends message 1001 with the count as arg1; does nothing without a handler and swallows any
     * exception from sending.
     */
    public static void RES_ConnectionCount(int count) {
        if (m_handler != null) {
            try {
                m_handler.sendMessage(Message.obtain(m_handler, 1001, count, 0, null));
            } catch (Exception e) {
                ;
            }
        }
    }

    public static native int FFServerInit(String configPath);
    public static native int FFServerStart();
    public static native void FFServerStop(int index);
    public static native int FFPhpfpmServerInit(int port, String configPath);
    public static native int FFPhpfpmServerStart();
    public static native void FFPhpfpmServerStop(int index);
    public static native int FFHttpdServerInit(String configPath);
    public static native int FFHttpdServerStart();
    public static native int FFHttpdServerStop(int index);
    public static native int initial(String format, String output, String filter, int videoWidth, int videoHeight, int recordTime, int frameRate, int videoBitrate, int videoCodec, int h264Preset, int videoBuffer, int audioChannels, int audioSampleRate, int audioBitrate, boolean videoEnc, boolean audioEnc, boolean onlyStream, ByteBuffer extra, int extraSize);
    public static native int setVideoFrame(ByteBuffer data, int size, boolean crop);
    public static native int frameMuxing();
    public static native int[] videoLinesize(int width, int height);
    public static native int flush();
    public static native int close();
}
