/*
 * Foreground service that hosts the chat SocketChannelServer. The intent's REQ_CONTROL extra
 * selects SERVER_START or SERVER_STOP. A start also reads RECEIVER, a ResultReceiver handed to the
 * server; REQ_NAME, used as the notification title and channel name; and REQ_CODE, used as the
 * PendingIntent request code. A start posts a notification that opens MyChatActivity, enters the
 * foreground, and then creates and starts a new server. A stop calls stopSelf, after which
 * onDestroy stops the server and deletes the notification channel. onBind returns null, so the
 * service can only be started, not bound.
 */
package kr.co.tordevex.myphonecctv.server.chat;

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
import kr.co.tordevex.myphonecctv.server.chat.socket.SocketChannelServer;

public class MyChatServerService extends Service {

    /**
     * The same channel id is used to create the channel on start and to delete it in onDestroy.
     */
    private final String m_channelId = "default_chatserver";
    private SocketChannelServer m_myserver = null;



    public MyChatServerService() {}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The server is stopped before the notification channel is removed.
        this.serverStop();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = this.getApplicationContext();
            if(context != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    try {
                        notificationManager.deleteNotificationChannel(this.m_channelId);
                    }
                    catch (Exception ignored) {}
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ResultReceiver receiver = null;
        try {
            receiver = intent.getParcelableExtra("RECEIVER");
            String controlType = intent.getStringExtra("REQ_CONTROL");
            if(controlType == null) controlType= "";
            if (controlType.equals("SERVER_START")) {
                /**서버가 동작중 이면 리턴 한다.**/
                if (this.m_myserver != null) {
                    // A server thread in the NEW or TERMINATED state is treated as not running, so
                    // execution falls through and a new server replaces the field.
                    Thread.State state = this.m_myserver.getServerThreadState();
                    if (state == Thread.State.BLOCKED || state == Thread.State.RUNNABLE
                            || state == Thread.State.TIMED_WAITING || state == Thread.State.WAITING) {
                        return START_NOT_STICKY;
                    }
                }

                Context context = this.getApplicationContext();
                String title = intent.getStringExtra("REQ_NAME");
                Intent notificationIntent = new Intent(context, MyChatActivity.class);
                int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                // From API 31 a PendingIntent needs an explicit mutability flag, so FLAG_MUTABLE
                // replaces FLAG_UPDATE_CURRENT there instead of being combined with it.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    flag = PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.getIntExtra("REQ_CODE", 0), notificationIntent, flag);

                Notification notification = null;
                // On API 26 and above a notification must belong to a channel, so the channel is
                // created before the notification is built.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    if(notificationManager != null) {
                        NotificationChannel notificationChannel = new NotificationChannel(m_channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    notification = new Notification.Builder(context, m_channelId)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.vector_media_server)
                            .setContentText("MODE (RUNNING)")
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis()).build();
                }
                else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.vector_media_server)
                            .setContentText("MODE (RUNNING)")
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis()).build();
                }

                // API 34 and above require a declared foreground service type, here data sync
                // together with connected device; notification id 8 is used on both branches.
                if (Build.VERSION.SDK_INT >= 34) {
                    startForeground(8, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                } else {
                    startForeground(8, notification);
                }

                // The server is created only after the service has entered the foreground.
                this.m_myserver = new SocketChannelServer();
                this.m_myserver.startServer(context, receiver);
            } else if (controlType.equals("SERVER_STOP")) {
                stopSelf();
            }
        } catch (Exception e) {
            // Any failure, including a null intent, stops the service; a start that fails here is
            // reported as a start error.
            if (receiver != null) receiver.send(-100, null);
            stopSelf();
        }

        // START_NOT_STICKY means the system does not recreate the service after it is killed, so
        // the server only runs again on a new SERVER_START.
        return START_NOT_STICKY;
    }

    /**
     * The method is synchronized, and it nulls the field after stopping, so a second call does
     * nothing.
     */
    private synchronized void serverStop() {
        if (this.m_myserver != null) {
            this.m_myserver.stopServer();
            this.m_myserver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
