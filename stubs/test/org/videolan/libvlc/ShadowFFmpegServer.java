/*
 * Stand-in (Robolectric shadow) for the native libraries behind org.videolan.libvlc.FFmpegServer
 * (libphpcgi, libhttpd, vlc-ffmpeg), which can't be had. Registered for every run in
 * src/test/resources/robolectric.properties. The web-server and PHP calls hand on to Debian's
 * lighttpd and php-cgi; the media server, encoder and muxer are a plain stand-in that keeps each
 * call's contract.
 */
package org.videolan.libvlc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Not instrumented itself: its own static initializer would clash with __staticInitializer__ below.
@org.robolectric.annotation.internal.DoNotInstrument
@Implements(FFmpegServer.class)
public class ShadowFFmpegServer {

    /** The libraries "load": the stand-in below is always there. */
    @Implementation
    protected static void __staticInitializer__() {
        FFmpegServer.m_isLibLoad = true;
    }

    // ---- web server and PHP (lighttpd, php-cgi) ----
    // Init starts Debian's lighttpd (-D -f <conf>) or php-cgi (-b <port> -c <ini>) and returns 1
    // once the port answers; Start blocks until the process ends; Stop ends it (from any thread).
    // lighttpd runs the app's lighttpd.conf as it is; both listen on every interface.

    private static final Object s_httpdLock = new Object();
    private static Process s_httpd;
    private static final Object s_phpLock = new Object();
    private static Process s_php;
    private static boolean s_hooked;

    @Implementation
    protected static int FFHttpdServerInit(String configPath) {
        try {
            String conf = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(configPath)));
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^\\s*server\\.port\\s*=\\s*(\\d+)").matcher(conf);
            if (!m.find())
                return -1;
            Process p = launch(Integer.parseInt(m.group(1)), "/usr/sbin/lighttpd", "-D", "-f", configPath);
            synchronized (s_httpdLock) {
                s_httpd = p;
            }
            return (p != null) ? 1 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static int FFHttpdServerStart() {
        Process p;
        synchronized (s_httpdLock) {
            p = s_httpd;
        }
        return waitEnd(p);
    }

    @Implementation
    protected static int FFHttpdServerStop(int index) {
        Process p;
        synchronized (s_httpdLock) {
            p = s_httpd;
            s_httpd = null;
        }
        end(p);
        return 0;
    }

    @Implementation
    protected static int FFPhpfpmServerInit(int port, String configPath) {
        try {
            Process p = launch(port, "/usr/bin/php-cgi", "-b", String.valueOf(port), "-c", configPath);
            synchronized (s_phpLock) {
                s_php = p;
            }
            return (p != null) ? 1 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static int FFPhpfpmServerStart() {
        Process p;
        synchronized (s_phpLock) {
            p = s_php;
        }
        return waitEnd(p);
    }

    @Implementation
    protected static void FFPhpfpmServerStop(int index) {
        Process p;
        synchronized (s_phpLock) {
            p = s_php;
            s_php = null;
        }
        end(p);
    }

    /** Starts the command and waits (at most 10 s) until 127.0.0.1:port answers; null if it does not. */
    private static Process launch(int port, String... command) throws Exception {
        if (port <= 0 || port > 65535 || answers(port))
            return null;
        synchronized (ShadowFFmpegServer.class) {
            if (!s_hooked) {
                s_hooked = true;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    end(s_httpd);
                    end(s_php);
                }));
            }
        }
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.environment().remove("PHP_FCGI_CHILDREN");
        pb.environment().put("PHP_FCGI_MAX_REQUESTS", "0"); // php-cgi would quit after 500 requests
        Process p = pb.start();
        long until = System.currentTimeMillis() + 10000;
        while (p.isAlive() && System.currentTimeMillis() < until) {
            if (answers(port))
                return p;
            Thread.sleep(50);
        }
        end(p);
        return null;
    }

    private static boolean answers(int port) {
        try (java.net.Socket s = new java.net.Socket()) {
            s.connect(new java.net.InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static int waitEnd(Process p) {
        if (p == null)
            return 0;
        try {
            return p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private static void end(Process p) {
        if (p == null)
            return;
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
        try {
            if (!p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS))
                p.destroyForcibly().waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- media server, encoder and muxer ----
    // A plain stand-in, no coding: FFServerInit reads HTTPPort and RTSPPort from the config text
    // and listens on them at HTTPBindAddress and RTSPBindAddress; FFServerStart blocks until
    // FFServerStop, which also closes the connections it accepted. Every open
    // RTSP connection counts as a client and is reported through RES_ConnectionCount. initial
    // connects to the feed URL (loopback only; 12 when it does not answer), opens the output file
    // unless only streaming, and writes the extradata and every setVideoFrame to it; frameMuxing
    // blocks until close or until the server drops the feed.

    /** State of the media stand-in, in a nested class so that it adds no static initializer here. */
    private static final class Media {
        static final Object s_mediaLock = new Object();
        static java.net.ServerSocket s_httpListener;
        static java.net.ServerSocket s_rtspListener;
        static final java.util.List<java.net.Socket> s_rtspClients = new java.util.ArrayList<>();
        static final java.util.List<java.net.Socket> s_httpClients = new java.util.ArrayList<>();
        static java.util.concurrent.CountDownLatch s_serverEnd;
        static java.net.Socket s_feed;
        static java.io.OutputStream s_record;
        static java.util.concurrent.CountDownLatch s_muxEnd;
    }

    @Implementation
    protected static int FFServerInit(String configText) {
        java.util.regex.Matcher http = java.util.regex.Pattern.compile("(?m)^HTTPPort\\s+(\\d+)").matcher(configText);
        java.util.regex.Matcher rtsp = java.util.regex.Pattern.compile("(?m)^RTSPPort\\s+(\\d+)").matcher(configText);
        java.util.regex.Matcher httpBind = java.util.regex.Pattern.compile("(?m)^HTTPBindAddress\\s+(\\S+)").matcher(configText);
        java.util.regex.Matcher rtspBind = java.util.regex.Pattern.compile("(?m)^RTSPBindAddress\\s+(\\S+)").matcher(configText);
        if (!http.find() || !rtsp.find() || !httpBind.find() || !rtspBind.find())
            return -1;
        synchronized (Media.s_mediaLock) {
            mediaServerClose();
            try {
                Media.s_httpListener = new java.net.ServerSocket(Integer.parseInt(http.group(1)), 50, java.net.InetAddress.getByName(httpBind.group(1)));
                Media.s_rtspListener = new java.net.ServerSocket(Integer.parseInt(rtsp.group(1)), 50, java.net.InetAddress.getByName(rtspBind.group(1)));
            } catch (Exception e) {
                mediaServerClose();
                return -1;
            }
            Media.s_serverEnd = new java.util.concurrent.CountDownLatch(1);
            accept(Media.s_httpListener, false);
            accept(Media.s_rtspListener, true);
        }
        return 1;
    }

    @Implementation
    protected static int FFServerStart() {
        java.util.concurrent.CountDownLatch end;
        synchronized (Media.s_mediaLock) {
            end = Media.s_serverEnd;
        }
        if (end == null)
            return -1;
        try {
            end.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    @Implementation
    protected static void FFServerStop(int index) {
        synchronized (Media.s_mediaLock) {
            mediaServerClose();
        }
    }

    /** Accepts connections until the listener closes; an RTSP connection is a client until it closes. */
    private static void accept(java.net.ServerSocket listener, boolean isRtsp) {
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    java.net.Socket client = listener.accept();
                    track(client, isRtsp, true);
                    Thread reader = new Thread(() -> {
                        try (java.io.InputStream in = client.getInputStream()) {
                            byte[] b = new byte[4096];
                            while (in.read(b) >= 0) {
                                // the stand-in takes what comes and plays nothing back
                            }
                        } catch (java.io.IOException ignored) {
                        }
                        track(client, isRtsp, false);
                    }, "ffserver-client");
                    reader.setDaemon(true);
                    reader.start();
                } catch (java.io.IOException e) {
                    return;
                }
            }
        }, "ffserver-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Keeps the open connections for FFServerStop; a change in RTSP clients is reported. */
    private static void track(java.net.Socket client, boolean isRtsp, boolean add) {
        synchronized (Media.s_mediaLock) {
            java.util.List<java.net.Socket> clients = isRtsp ? Media.s_rtspClients : Media.s_httpClients;
            if (add)
                clients.add(client);
            else if (!clients.remove(client))
                return;
            if (isRtsp) // reported under the lock, so counts arrive in the order they change
                FFmpegServer.RES_ConnectionCount(Media.s_rtspClients.size());
        }
    }

    /** Closes listeners and clients and lets FFServerStart return; nothing happens when not started. */
    private static void mediaServerClose() {
        closeQuietly(Media.s_httpListener);
        closeQuietly(Media.s_rtspListener);
        Media.s_httpListener = Media.s_rtspListener = null;
        for (java.net.Socket s : Media.s_rtspClients)
            closeQuietly(s);
        for (java.net.Socket s : Media.s_httpClients)
            closeQuietly(s);
        if (Media.s_serverEnd != null)
            Media.s_serverEnd.countDown();
        Media.s_serverEnd = null;
    }

    @Implementation
    protected static int initial(String format, String output, String filter, int videoWidth, int videoHeight, int recordTime, int frameRate, int videoBitrate, int videoCodec, int h264Preset, int videoBuffer, int audioChannels, int audioSampleRate, int audioBitrate, boolean videoEnc, boolean audioEnc, boolean onlyStream, java.nio.ByteBuffer extra, int extraSize) {
        synchronized (Media.s_mediaLock) {
            muxClose();
            java.net.Socket feed = null;
            if (format.contains("://")) {
                try {
                    java.net.URI uri = new java.net.URI(format);
                    java.net.InetAddress host = java.net.InetAddress.getByName(uri.getHost());
                    if (!host.isLoopbackAddress() || uri.getPort() <= 0)
                        return 12;
                    feed = new java.net.Socket();
                    feed.connect(new java.net.InetSocketAddress(host, uri.getPort()), 3000);
                } catch (Exception e) {
                    closeQuietly(feed);
                    return 12;
                }
            }
            java.io.OutputStream record = null;
            if (!onlyStream) {
                try {
                    record = new java.io.FileOutputStream(output);
                    if (extra != null && extraSize > 0)
                        write(record, extra, extraSize);
                } catch (java.io.IOException e) {
                    closeQuietly(feed);
                    closeQuietly(record);
                    return -1;
                }
            }
            Media.s_feed = feed;
            Media.s_record = record;
            java.util.concurrent.CountDownLatch end = new java.util.concurrent.CountDownLatch(1);
            Media.s_muxEnd = end;
            if (feed != null) {
                // the session ends when the server drops the feed
                java.net.Socket f = feed;
                Thread t = new Thread(() -> {
                    try (java.io.InputStream in = f.getInputStream()) {
                        while (in.read() >= 0) {
                            // nothing comes back on a feed
                        }
                    } catch (java.io.IOException ignored) {
                    }
                    end.countDown();
                }, "ffmpeg-feed");
                t.setDaemon(true);
                t.start();
            }
        }
        return 1;
    }

    @Implementation
    protected static int frameMuxing() {
        java.util.concurrent.CountDownLatch end;
        synchronized (Media.s_mediaLock) {
            end = Media.s_muxEnd;
        }
        if (end == null)
            return -1;
        try {
            end.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    @Implementation
    protected static int setVideoFrame(java.nio.ByteBuffer data, int size, boolean crop) {
        synchronized (Media.s_mediaLock) {
            if (Media.s_record == null || data == null)
                return -1;
            try {
                write(Media.s_record, data, size);
            } catch (java.io.IOException e) {
                return -1;
            }
        }
        return 0;
    }

    @Implementation
    protected static int[] videoLinesize(int width, int height) {
        return new int[] { width, (width + 1) / 2, (width + 1) / 2 };
    }

    @Implementation
    protected static int flush() {
        synchronized (Media.s_mediaLock) {
            try {
                if (Media.s_record != null)
                    Media.s_record.flush();
            } catch (java.io.IOException e) {
                return -1;
            }
        }
        return 0;
    }

    @Implementation
    protected static int close() {
        synchronized (Media.s_mediaLock) {
            muxClose();
        }
        return 0;
    }

    /** Ends the muxing session: file closed, feed dropped, frameMuxing released. Idempotent. */
    private static void muxClose() {
        closeQuietly(Media.s_record);
        closeQuietly(Media.s_feed);
        Media.s_record = null;
        Media.s_feed = null;
        if (Media.s_muxEnd != null)
            Media.s_muxEnd.countDown();
        Media.s_muxEnd = null;
    }

    private static void write(java.io.OutputStream out, java.nio.ByteBuffer data, int size) throws java.io.IOException {
        java.nio.ByteBuffer b = data.duplicate();
        byte[] bytes = new byte[Math.min(size, b.remaining())];
        b.get(bytes);
        out.write(bytes);
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (java.io.IOException ignored) {
        }
    }
}
