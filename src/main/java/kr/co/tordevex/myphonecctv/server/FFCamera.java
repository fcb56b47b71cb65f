/*
 * Runs one native capture-and-encode session through FFmpegServer on its own thread and reports
 * progress to a ResultReceiver. init stores the frame size, the output URL and the codec
 * extradata, then starts the thread. run reads the shared ServerUtils config, picks an audio
 * channel count, and builds a dated .mp4 path and a timestamp overlay filter. It passes all of
 * these to FFmpegServer.initial. On success it sends 200, runs FFmpegServer.frameMuxing and then
 * sends 201; on failure it sends -200 with the error code. stopThread, called from another thread,
 * flushes and closes the native session and removes recordings that are too small to keep.
 */
package kr.co.tordevex.myphonecctv.server;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;

import org.videolan.libvlc.FFmpegServer;

public class FFCamera extends Thread {

    /************************************************************************
     * 모듈
     ************************************************************************/
    private int m_video_width           = 320;
    private int m_video_height          = 240;
    private String m_server_url         = "";
    /**
     * Recording path chosen by run; stopThread reads it to delete small files, so it holds its
     * initial value until run has built the path.
     */
    private String m_sz_rec_file        = "";
    /**
     * Codec extradata buffer and its byte count, both set by init and passed unchanged to
     * FFmpegServer.initial.
     */
    private int m_extradata_size        = 0;
    private ByteBuffer m_extradata_byte = null;

    private final ResultReceiver m_resultReceiver;


    /************************************************************************
     * 생성자 및 초기화
     ************************************************************************/
    public FFCamera(ResultReceiver resultReceiver)
    {
        m_resultReceiver = resultReceiver;
    }
    /**
     * Call this once per instance: it calls Thread.start, and a second call throws
     * IllegalThreadStateException. A null or empty url is stored as "", so the later equals checks
     * never see null.
     */
    public void init(int width, int height, String url, ByteBuffer extradata_byte, int extradata_size)
    {
        m_video_width   = width;
        m_video_height  = height;

        if(TextUtils.isEmpty(url)) {
            m_server_url = "";
        }
        else {
            m_server_url = url;
        }

        m_extradata_size 	= extradata_size;
        m_extradata_byte 	= extradata_byte;

        start();
    }


    /************************************************************************
     * Override 함수
     ************************************************************************/
    @Override
    public void run() {

        int nAudioChannels = 0;
        int nResponseCode = 0;
        boolean isOnlyStream = false;
        StringBuilder sb = null;

        // The config channel count is the default, and any wired or USB headset forces stereo; for
        // example, config 1 with a headset plugged in gives 2.
        nAudioChannels = ServerUtils.getServerConfig().audio_channels;
        if(isHeadphonesPlugged()) {
            nAudioChannels = 2;
        }
        sb = new StringBuilder();

        try {
            // Recordings are grouped per day under <record
            // path>/<yyyy-MM-dd>/<yyyy-MM-dd>_<HHmmss>.mp4, and the day folder is created the
            // first time it is needed.
            SimpleDateFormat simpleDateFormatDirName = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat simpleDateFormatFileName = new SimpleDateFormat("HHmmss", Locale.getDefault());
            String szDirName = simpleDateFormatDirName.format(new Date());
            String szFileName = simpleDateFormatFileName.format(new Date());

            String szFileSaveName = String.format("%s/%s", ServerUtils.getRecordPath(), szDirName);
            File fileDir = new File(szFileSaveName);
            if(!fileDir.exists())
            {
                fileDir.mkdirs();
            }
            m_sz_rec_file = String.format("%s/%s_%s.mp4", szFileSaveName, szDirName , szFileName);

            // The overlay font size follows the frame width, and only the widths listed below get
            // their own size. For example, 1280 gives 42, while any other width, such as 800,
            // keeps the default 45.
            String szFontSize = "45";
            if(m_video_width==176) {
                szFontSize = "12";
            }
            else if(m_video_width==320) {
                szFontSize = "14";
            }
            else if(m_video_width==640) {
                szFontSize = "25";
            }
            else if(m_video_width==720) {
                szFontSize = "32";
            }
            else if(m_video_width==960) {
                szFontSize = "35";
            }
            else if(m_video_width==1024) {
                szFontSize = "35";
            }
            else if(m_video_width==1280) {
                szFontSize = "42";
            }
            else if(m_video_width==1400) {
                szFontSize = "45";
            }
            else if(m_video_width==1600) {
                szFontSize = "52";
            }
            else if(m_video_width==1920) {
                szFontSize = "60";
            }
            else if(m_video_width==2048) {
                szFontSize = "65";
            }
            else if(m_video_width==3840) {
                szFontSize = "120";
            }
            else if(m_video_width==4096) {
                szFontSize = "120";
            }

            // Roboto is used when it is present; otherwise the DroidSans path is used as it is.
            File fontFile = new File("/system/fonts/Roboto-Regular.ttf");
            if(!fontFile.exists())
            {
                fontFile = new File("/system/fonts/DroidSans.ttf");
            }
            // With is_drawtext off the filter string stays empty, so initial gets no overlay. With
            // it on, the filter draws the local time at x=5, y=5 in white over a 30% black box.
            if(ServerUtils.getServerConfig().is_drawtext) {
                sb.append("drawtext=fontfile='")
                        .append(fontFile.getAbsolutePath())
                        .append("':text='%{localtime}':x=5:y=5:fontcolor=white:fontsize=")
                        .append(szFontSize)
                        .append(":box=1:boxborderw=5:boxcolor=black@0.3");
            }

            // The "mp4" url always turns stream-only off, whatever is_only_stream says.
            isOnlyStream = ServerUtils.is_only_stream;
            if(m_server_url.equals("mp4")) {
                isOnlyStream = false;
            }
            // If the native library is not loaded, nResponseCode stays 0, and run ends on the
            // failure branch with error_code 0.
            if(FFmpegServer.m_isLibLoad) {
                nResponseCode = FFmpegServer.initial(
                        m_server_url,
                        m_sz_rec_file,
                        sb.toString(),
                        m_video_width,
                        m_video_height,
                        ServerUtils.getServerConfig().record_time,
                        ServerUtils.getServerConfig().video_fps,
                        ServerUtils.getServerConfig().video_bitrate,
                        ServerUtils.getServerConfig().video_codec,
                        ServerUtils.getServerConfig().video_h264_preset,
                        ServerUtils.getServerConfig().video_buffer,
                        nAudioChannels,
                        ServerUtils.getServerConfig().audio_samplerate,
                        ServerUtils.getServerConfig().audio_bitrate,
                        ServerUtils.getServerConfig().checkDefaultVideo(),
                        ServerUtils.getServerConfig().is_audio,
                        isOnlyStream,
                        m_extradata_byte,
                        m_extradata_size
                );
            }

            // Any result other than 1 removes the partly written recording, so a failed start
            // leaves no file behind.
            if(nResponseCode!=1) {
                File fileCheck = new File(m_sz_rec_file);
                if(fileCheck.exists()) {
                    fileCheck.delete();
                }
            }
        }
        catch (Exception e) {

        }

        /** 결과 전송 **/
        if(nResponseCode==1) {
            // On success, the "mp4" target gets an empty Bundle and every other target gets null,
            // so the receiver can tell the two apart by the Bundle.
            if(m_resultReceiver!=null) {
                if(m_server_url.equals("mp4")) {
                    m_resultReceiver.send(200, new Bundle());
                }
                else {
                    m_resultReceiver.send(200, null);
                }
            }

            // 201 is sent only after frameMuxing returns, so it marks the end of muxing rather
            // than the start.
            if(FFmpegServer.m_isLibLoad) {
                FFmpegServer.frameMuxing();
            }

            /** 종료 전송 **/
            if(m_resultReceiver!=null) {
                m_resultReceiver.send(201, null);
            }
        }
        else {
            // On failure the native result is sent under "error_code" with result code -200.
            if(m_resultReceiver!=null) {
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", nResponseCode);
                m_resultReceiver.send(-200, bundle);
            }
        }
    }


    /************************************************************************
     * 외부호출 함수
     ************************************************************************/
    public void stopThread() {
        // The native side is flushed before it is closed; after that, a recording smaller than
        // 10000 bytes is deleted.
        if(FFmpegServer.m_isLibLoad) {
            FFmpegServer.flush();
            FFmpegServer.close();

            File fileSize = new File(m_sz_rec_file);
            if(fileSize.exists() && fileSize.length()<10000) {
                fileSize.delete();
            }
        }
    }
    /**
     * Returns true as soon as any wired or USB headset appears among the audio devices. With no
     * current activity or no AudioManager it returns false.
     */
    private boolean isHeadphonesPlugged() {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity!=null) {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {

                // 유선 or USB 헤드셋 체크
                for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_ALL)) {
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

}
