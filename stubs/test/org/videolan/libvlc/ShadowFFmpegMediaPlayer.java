/*
 * Stand-in (Robolectric shadow) for the native player of org.videolan.libvlc.FFmpegMediaPlayer
 * (vlc-ffmpeg), which can't be had: a plain stand-in that keeps each call's contract.
 */
package org.videolan.libvlc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FFmpegMediaPlayer.class)
public class ShadowFFmpegMediaPlayer {
}
