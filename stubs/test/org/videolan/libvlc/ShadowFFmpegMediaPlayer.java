/*
 * Stand-in (Robolectric shadow) for the native player of org.videolan.libvlc.FFmpegMediaPlayer
 * (vlc-ffmpeg), which can't be had: a plain stand-in that keeps each call's contract, with no
 * decoding and no rendering. nativeOpen succeeds for a readable file, or for a network URL whose
 * server answers on 127.0.0.1 (this host reaches loopback only); nativePlay blocks until
 * nativeClose, or until the server drops the connection; the video size is not known (0x0), the
 * duration is 0 (unknown) and nothing is reported as audio-only.
 */
package org.videolan.libvlc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

// Not instrumented itself: its own static initializer would clash with __staticInitializer__ below.
@DoNotInstrument
@Implements(FFmpegMediaPlayer.class)
public class ShadowFFmpegMediaPlayer {

    private static final AtomicLong s_handles = new AtomicLong();

    private final CountDownLatch m_end = new CountDownLatch(1);
    private Socket m_stream;

    /** The library "loads": the stand-in is always there. */
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(FFmpegMediaPlayer.class, "m_isLibLoad", true);
    }

    @Implementation
    protected long nativeCreate(boolean isImage) {
        return s_handles.incrementAndGet();
    }

    @Implementation
    protected boolean nativeOpen(long objPtr, String url, Object surf, String cookies, String uagent, int isHd) {
        if (objPtr == 0 || url == null)
            return false;
        if (url.startsWith("/") || url.startsWith("file://")) {
            File file = new File(url.startsWith("file://") ? URI.create(url).getPath() : url);
            return file.isFile() && file.canRead();
        }
        Socket socket = new Socket();
        try {
            URI uri = new URI(url);
            InetAddress host = InetAddress.getByName(uri.getHost());
            int port = uri.getPort() > 0 ? uri.getPort() : defaultPort(uri.getScheme());
            if (!host.isLoopbackAddress() || port <= 0)
                return false;
            socket.connect(new InetSocketAddress(host, port), 3000);
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return false;
        }
        synchronized (this) {
            m_stream = socket;
        }
        // the stream ends when the server closes the connection
        Thread t = new Thread(() -> {
            try (InputStream in = socket.getInputStream()) {
                while (in.read() >= 0) {
                    // nothing is decoded
                }
            } catch (IOException ignored) {
            }
            m_end.countDown();
        }, "player-stream");
        t.setDaemon(true);
        t.start();
        return true;
    }

    private static int defaultPort(String scheme) {
        if ("rtsp".equalsIgnoreCase(scheme))
            return 554;
        if ("http".equalsIgnoreCase(scheme))
            return 80;
        if ("https".equalsIgnoreCase(scheme))
            return 443;
        return -1;
    }

    @Implementation
    protected void nativePlay(long objPtr) {
        awaitEnd();
    }

    @Implementation
    protected void nativePlayImage(long objPtr) {
        awaitEnd();
    }

    private void awaitEnd() {
        try {
            m_end.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected void nativeSetMute(long objPtr, boolean set) {
        // no renderer: nothing to mute
    }

    @Implementation
    protected void nativePause(long objPtr, boolean set) {
        // no renderer: nothing to pause
    }

    @Implementation
    protected void nativeSeek(long objPtr, int sec) {
        // no renderer: nothing to seek
    }

    @Implementation
    protected int nativeDuration(long objPtr) {
        return 0;
    }

    @Implementation
    protected int[] nativeVideoSize(long objPtr) {
        return new int[] { 0, 0 };
    }

    @Implementation
    protected boolean nativeIsAudio(long objPtr) {
        return false;
    }

    /** Ends playback and drops the connection; returns the handle 0. Repeated calls are fine. */
    @Implementation
    protected long nativeClose(long objPtr) {
        Socket s;
        synchronized (this) {
            s = m_stream;
            m_stream = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        m_end.countDown();
        return 0;
    }
}
