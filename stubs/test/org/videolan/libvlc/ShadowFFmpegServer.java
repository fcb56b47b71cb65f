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

@Implements(FFmpegServer.class)
public class ShadowFFmpegServer {

    /** The libraries "load": the stand-in below is always there. */
    @Implementation
    protected static void __staticInitializer__() {
        FFmpegServer.m_isLibLoad = true;
    }

    // ---- web server and PHP (lighttpd, php-cgi) ----

    // ---- media server, encoder and muxer ----
}
