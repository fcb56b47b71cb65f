/*
 * Holds playback settings whose default frame size depends on the platform: devices above API
 * level 24 get 800×600, older ones 640×480.
 */
package kr.co.tordevex.myphonecctv.server;

import android.os.Build;

class classRtspPlay
{
	public boolean mediaAspect = false;
	public int mediaType = 0;

	public int video_width = 0;
	public int video_height = 0;

	public String videoUrl = "";

	public classRtspPlay()
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
			video_width = 800;
			video_height = 600;
		} else {
			video_width = 640;
			video_height = 480;
		}

		videoUrl = "";
	}
}
