package kr.co.tordevex.myphonecctv.server;

import android.hardware.Camera;

import com.google.gson.annotations.Expose;

public class classServerConfig
{
	@Expose
	public String http_port;            // 포트
	@Expose
	public String rtsp_port;            // 포트
	@Expose
	public String rtsp_channel;        // RTSP 주소 ( ...:9000/#cam1 )
	@Expose
	public String file_size;            // 파일 크기
	@Expose
	public String file_type;            // 파일 구분
	@Expose
	public String file_path = "";            // 파일 저장 경로
	@Expose
	public String file_root = "";            // 파일 저장 최상위 경로
	@Expose
	public String max_clients;            // 최대 동시 접속자 수
	@Expose
	public int camera_facing;            // 전면, 후면 카메라 선택
	@Expose
	public int record_time;                // 녹화시간
	@Expose
	public int video_width;                // 기본 가로폭
	@Expose
	public int video_height;                // 기본 세로폭
	@Expose
	public int video_fps;                // 초당 프레임
	@Expose
	public int video_bitrate;            // 비트레이트
	@Expose
	public int video_codec;
	@Expose
	public int video_encoder;            // 인코딩
	@Expose
	public int video_buffer;
	@Expose
	public int video_h264_preset;        // 인코딩 프리셋
	@Expose
	public boolean is_video;
	@Expose
	public boolean is_audio;
	@Expose
	public int audio_channels;
	@Expose
	public int audio_samplerate;
	@Expose
	public int audio_bitrate;
	@Expose
	public boolean is_drawtext;        // draw text
	@Expose
	public boolean is_option_face;        // face detect

	public String local_ip;
	public String local_http;
	public String local_rtsp;
	public String public_ip;
	public String public_http;
	public String public_rtsp;

	public classServerConfig()
	{
		reset();
	}

	/**
	 * Restores defaults and clears the addresses, but leaves file_path and file_root as they are.
	 */
	public void reset()
	{
		http_port = "7000";
		rtsp_port = "9000";
		rtsp_channel = "#cam1";
		file_size = "200";
		file_type = "M";
		max_clients = "12";
		camera_facing = Camera.CameraInfo.CAMERA_FACING_BACK; // 0
		record_time = 1800;
		video_width = 640;
		video_height = 480;
		video_fps = 24;
		// 2,000,000, the same value as 2000 * 1000.
		video_bitrate = 2000000;
		video_codec = 3;
		video_encoder = 1;
		video_buffer = 1;
		video_h264_preset = 2;
		is_video = true;
		is_audio = true;
		audio_channels = 1;
		audio_samplerate = 22050;
		// 32 * 1000 = 32000.
		audio_bitrate = 32 * 1000;
		is_drawtext = true;
		is_option_face = false;
		local_ip = "";
		public_ip = "";
		local_http = "";
		public_http = "";
		local_rtsp = "";
		public_rtsp = "";
	}

	/**
	 * Returns false only for audio-only. Video-only, video with audio, and both off all return
	 * true.
	 */
	public boolean checkDefaultVideo()
	{
		// 비디오와 오디오가 모두 꺼져 있으면 비디오로 간주
		if ( !is_video && !is_audio )
		{
			return true;
		}
		return is_video;
	}
}
