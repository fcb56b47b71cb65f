/*
 * Configures and runs the native streaming server on its own thread. run turns the shared
 * ServerUtils config into configuration text with one feed and one RTP stream, then passes it to
 * FFmpegServer.FFServerInit. On success it sends 100, runs FFServerStart, and sends 101 once that
 * call returns; a failed init sends -100. stopThread asks the native side to stop from another
 * thread.
 */
package kr.co.tordevex.myphonecctv.server;

import android.os.ResultReceiver;

import java.util.Locale;

import kr.co.tordevex.myphonecctv.utilsmy.Utils;

import org.videolan.libvlc.FFmpegServer;

public class FFServer extends Thread{

    /************************************************************************
     * 모듈
     ************************************************************************/
    private final ResultReceiver m_resultReceiver;

    /************************************************************************
     * 생성자 및 초기화
     ************************************************************************/
    public FFServer(ResultReceiver resultReceiver)
    {
        m_resultReceiver = resultReceiver;
    }
    /**
     * This starts the thread, so call it only once per instance.
     */
    public void init()
    {
        start();
    }

    /************************************************************************
     * Override 함수
     ************************************************************************/
    @Override
    public void run() {

        int nResult = 0;
        StringBuilder sbVideo = null;
        // This value is kept when parsing max_clients throws NumberFormatException.
        int maxClients = 12;

        // When video and audio are both on, or both off, a blank line goes into the stream block.
        // When only one of them is on, a NoAudio or NoVideo line is added instead.
        boolean isVideo = ServerUtils.getServerConfig().checkDefaultVideo();
        boolean isAudio = ServerUtils.getServerConfig().is_audio;
        String szNoAudio = "\n";
        if(isVideo && !isAudio) {
            szNoAudio = "NoAudio\n";
        }
        else if(!isVideo && isAudio) {
            szNoAudio = "NoVideo\n";
        }

        try {
            // Two slots are added on top of the configured count; for example, max_clients "10"
            // gives MaxClients 12.
            maxClients = Utils.parseInt(ServerUtils.getServerConfig().max_clients) +2;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        sbVideo = new StringBuilder();
        // Codec 3 selects libx264 and codec 1 selects mpeg2video. Any other value writes a blank
        // line, so the stream has no VideoCodec line.
        if(ServerUtils.getServerConfig().video_codec == 3) {
            sbVideo.append("VideoCodec libx264\n");
        }
        else if(ServerUtils.getServerConfig().video_codec == 1) {
            sbVideo.append("VideoCodec mpeg2video\n");
        }
        else {
            sbVideo.append("\n");
        }

        // Ports use %s, so the config values are inserted as they are. FileMaxSize joins file_size
        // and file_type with no separator, and the stream takes its name from rtsp_channel.
        String szValue = String.format(
                Locale.ENGLISH,
                "HTTPPort %s\n" +
                "HTTPBindAddress 0.0.0.0\n" +
                "RTSPPort %s\n" +
                "RTSPBindAddress 0.0.0.0\n" +
                "MaxClients %d\n" +
                "MaxBandwidth 15000\n" +
                "\n" +
                "<Feed server> \n" +
                "    File %s\n" +
                "    FileMaxSize %s\n" +
                "    ACL allow localhost\n" +
                "    ACL allow 1.0.0.0 1.255.255.255\n" +
                "</Feed> \n" +
                "\n" +
                "<Stream %s>\n" +
                "    Format rtp\n" +
                "    Feed server\n" +
                "    %s" +
                "    %s" +
                "</Stream>\n",
                ServerUtils.getServerConfig().http_port,
                ServerUtils.getServerConfig().rtsp_port,
                maxClients,
                ServerUtils.getServerConfig().file_path,
                String.format("%s%s", ServerUtils.getServerConfig().file_size, ServerUtils.getServerConfig().file_type),
                ServerUtils.getServerConfig().rtsp_channel,
                sbVideo.toString(),
                szNoAudio
        );

        // nResult stays 0 when the library is not loaded, which leads to the -100 branch.
        if(FFmpegServer.m_isLibLoad) {
            nResult = FFmpegServer.FFServerInit(szValue);
        }
        if(nResult==1)
        {
            if(m_resultReceiver!=null) {
                m_resultReceiver.send(100, null);
            }

            if(FFmpegServer.m_isLibLoad) {
                FFmpegServer.FFServerStart();
            }

            if(m_resultReceiver!=null) {
                m_resultReceiver.send(101, null);
            }
        }
        else {
            if(m_resultReceiver!=null) {
                m_resultReceiver.send(-100, null);
            }
        }
    }


    /************************************************************************
     * 외부 호출 함수
     ************************************************************************/
    public void stopThread() {
        if(FFmpegServer.m_isLibLoad) {
            FFmpegServer.FFServerStop(20);
        }
    }
}
