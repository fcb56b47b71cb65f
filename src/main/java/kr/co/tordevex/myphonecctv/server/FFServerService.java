/*
 * Foreground Android service that owns one FFServer thread. An Intent with REQ_CONTROL
 * "SERVER_START" posts a notification, moves the service to the foreground and starts an FFServer,
 * unless the previous thread is still alive. "SERVER_STOP" calls stopSelf, and onDestroy then
 * stops the server and deletes the notification channel. FFServer reports its results to the
 * ResultReceiver passed in the "RECEIVER" extra.
 */
package kr.co.tordevex.myphonecctv.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;

import kr.co.tordevex.myphonecctv.R;

public class FFServerService extends Service {

    /**
     * The same channel id is created on start and deleted in onDestroy.
     */
    private final String m_channelId = "default_ffserver";
    /**
     * Current server thread; serverStop sets it back to null.
     */
    private FFServer m_ffserver = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is controlled through the intents handled in
        // onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The server is stopped before the channel is removed, and any error while deleting the
        // channel is ignored.
        serverStop();

        /** 노티피케이션 채널 삭제 **/
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            if(context!=null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                if(notificationManager!=null) {
                    try {
                        notificationManager.deleteNotificationChannel(m_channelId);
                    }
                    catch (Exception ignore) {

                    }
                }
            }
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {

        int nPendingRequestCode = 0;
        String szPendingRequestName = "";
        String szPendingRequestTime = "";
        Notification.Builder builder = null;
        Notification notification = null;

        ResultReceiver resultReceiver = null;
        try {
            // A null intent throws here and lands in the catch. Since no receiver was read, the
            // service just stops itself without sending anything.
            resultReceiver = intent.getParcelableExtra("RECEIVER");
            String szReqControl = intent.getStringExtra("REQ_CONTROL");
            if (szReqControl==null) {
                szReqControl = "";
            }
            if (szReqControl.equals("SERVER_START")) {
                nPendingRequestCode = intent.getIntExtra("REQ_CODE",0);
                szPendingRequestName = intent.getStringExtra("REQ_NAME");
                // The notification text wraps REQ_TIME; for example, REQ_TIME "x" gives "STREAMING
                // MODE (x)".
                szPendingRequestTime = String.format("STREAMING MODE (%s)", intent.getStringExtra("REQ_TIME"));

                Context context = getApplicationContext();

                Intent notiIntent = new Intent(context, ServerMuxingActivity.class);

                int nIntentFlags;
                // From API 31 a PendingIntent must state whether it is mutable, so FLAG_MUTABLE is
                // used there; earlier versions use FLAG_UPDATE_CURRENT.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    nIntentFlags = PendingIntent.FLAG_MUTABLE;
                } else {
                    nIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                }

                PendingIntent pendingIntent = PendingIntent.getActivity(context, nPendingRequestCode, notiIntent, nIntentFlags);
                // From Android 8 a notification needs a channel, so the channel named after
                // REQ_NAME is created first. Creating an id that already exists is allowed and
                // updates its name.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    if(notificationManager!=null) {
                        NotificationChannel notificationChannel = new NotificationChannel(m_channelId, szPendingRequestName, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }

                    builder = new Notification.Builder(context, m_channelId);
                    notification = builder.setContentTitle(szPendingRequestName)
                            .setSmallIcon(R.drawable.vector_media_server)
                            .setContentText(szPendingRequestTime)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis()).build();
                }
                else {
                    builder = new Notification.Builder(context);
                    notification = builder.setContentTitle(szPendingRequestName)
                            .setSmallIcon(R.drawable.vector_media_server)
                            .setContentText(szPendingRequestTime)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis()).build();
                }

                // From API 34, startForeground must state the service type, and data sync plus
                // connected device are declared here. Notification id 1 is reused on every start.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC|ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                }
                else {
                    startForeground(1, notification);
                }


                // A thread that is still blocked, running or waiting stops a second start here.
                // Only a finished thread is replaced, and the replacement gets the new receiver.
                if(m_ffserver!=null) {
                    Thread.State state = m_ffserver.getState();
                    if (state == Thread.State.BLOCKED || state == Thread.State.RUNNABLE || state == Thread.State.TIMED_WAITING || state == Thread.State.WAITING) {
                        return Service.START_NOT_STICKY;
                    }
                }
                m_ffserver = new FFServer(resultReceiver);
                m_ffserver.init();
            }
            else if(szReqControl.equals("SERVER_STOP")) {
                stopSelf();
            }
        }
        catch (Exception e) {
            // A start that fails here is reported as a start error.
            if(resultReceiver!=null) resultReceiver.send(-100, null);
            stopSelf();
        }
        return Service.START_NOT_STICKY;
    }


    /**
     * Synchronized so the stop call and the reset of the reference happen together. After this,
     * the next SERVER_START builds a fresh FFServer.
     */
    private synchronized void serverStop(){
        if(m_ffserver!=null) {
            m_ffserver.stopThread();
            m_ffserver = null;
        }
    }
}
