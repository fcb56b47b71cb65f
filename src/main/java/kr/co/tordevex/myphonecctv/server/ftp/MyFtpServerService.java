/*
 * Runs an Apache FtpServer inside a foreground service. onStartCommand posts the notification,
 * then serverStart builds the server from the current config and binds it on a worker thread.
 * m_thread marks a start still binding and m_myserver a running server; both change only under the
 * service's lock, and isRunning checks either so a repeated start is ignored. A stop request goes
 * through stopSelf to onDestroy, where serverStop waits for a pending start before stopping the
 * server.
 */
package kr.co.tordevex.myphonecctv.server.ftp;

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

import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Foreground service hosting an Apache FtpServer on the settings' port, serving
 * MyFtpUtils.getRootPath() to the settings' user or to anonymous. The REQ_CONTROL extra selects
 * SERVER_START or SERVER_STOP. The RECEIVER gets 100 when the server listens, -100 when it cannot
 * start and 101 when it ends.
 */
public class MyFtpServerService extends Service {

    /**
     * Shared by the channel created for the notification in onStartCommand and the one deleted in
     * onDestroy.
     */
    private final String m_channelId = "default_ftpserver";
    private FtpServer m_myserver = null;
    /**
     * Kept from the start that reached a listening server, so serverStop can send it 101; the
     * worker clears it when the start fails.
     */
    private ResultReceiver m_resultReceiver = null;
    /**
     * Set while a start is still binding; the worker resets it to null whether the start succeeds
     * or fails.
     */
    private Thread m_thread = null;

    public MyFtpServerService() {}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The server is stopped before the notification channel is deleted.
        serverStop();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            if (context != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    try {
                        notificationManager.deleteNotificationChannel(m_channelId);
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
            // A null intent throws here, and the catch then only stops the service, since receiver
            // is still null and no -100 can be sent.
            receiver = intent.getParcelableExtra("RECEIVER");
            String controlType = intent.getStringExtra("REQ_CONTROL");
            if (controlType == null) controlType = "";
            if (controlType.equals("SERVER_START")) {
                // 서버가 동작중 이면 리턴 한다.
                if (isRunning()) {
                    // A repeated start, even one during binding, sends nothing to the new receiver
                    // and leaves the existing notification as it is.
                    return START_NOT_STICKY;
                }

                Context context = getApplicationContext();
                String title = intent.getStringExtra("REQ_NAME");
                Intent notificationIntent = new Intent(context, MyFtpActivity.class);
                int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                // From API 31 a PendingIntent must declare its mutability, so there the flag
                // becomes FLAG_MUTABLE on its own rather than combined.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    flag = PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.getIntExtra("REQ_CODE", 0), notificationIntent, flag);

                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        // Calling this again with the same id updates the existing channel, here
                        // with the title of the latest start.
                        NotificationChannel notificationChannel = new NotificationChannel(m_channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    notification = new Notification.Builder(context, m_channelId)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.vector_media_server)
                            .setContentText(MyFtpUtils.getFtpServerConfig().local_ftp)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis()).build();
                }
                else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.vector_media_server)
                            .setContentText(MyFtpUtils.getFtpServerConfig().local_ftp)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis()).build();
                }

                // Id 9 identifies this service's notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // From API 34 the types must be passed and declared for the service; if the
                    // platform rejects them the call throws and the catch below reports -100.
                    startForeground(9, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                } else {
                    startForeground(9, notification);
                }

                // Returns at once; 100 or -100 arrives later from the worker thread, after the
                // notification is already showing.
                serverStart(receiver);
            } else if (controlType.equals("SERVER_STOP")) {
                stopSelf();
            }
        } catch (Exception e) {
            // A start that fails here is reported as a start error.
            if (receiver != null) receiver.send(-100, null);
            stopSelf();
        }

        // The system does not recreate the service after killing it, so the server never comes
        // back on its own.
        return START_NOT_STICKY;
    }

    private synchronized boolean isRunning() {
        // True from the moment a start begins binding until it fails, and for as long as a started
        // server is not stopped.
        return m_thread != null || (m_myserver != null && !m_myserver.isStopped());
    }

    /**
     * The server is built from the current FTP config and bound on a worker thread; the result
     * goes to the caller's receiver.
     */
    private synchronized void serverStart(ResultReceiver receiver) {
        m_resultReceiver = receiver;
        // Read once here, so settings changed while binding do not affect this start.
        final classMyFtpConfig config = MyFtpUtils.getFtpServerConfig();
        m_thread = new Thread(() -> {
            FtpServer server = null;
            try {
                server = createServer(config);
                // Throws when the listener cannot bind, such as when the port is already in use.
                server.start();
                // Publishing the server and clearing m_thread in one block keeps isRunning true
                // throughout, with no gap where neither field is set.
                synchronized (MyFtpServerService.this) {
                    m_myserver = server;
                    m_thread = null;
                }
                if (receiver != null) receiver.send(100, null);
            } catch (Throwable e) {
                if (server != null) {
                    try { server.stop(); } catch (Throwable ignored) {}
                }
                synchronized (MyFtpServerService.this) {
                    m_thread = null;
                    m_resultReceiver = null;
                }
                if (receiver != null) receiver.send(-100, null);
            }
        }, "MyFtpServer");
        m_thread.start();
    }

    private FtpServer createServer(classMyFtpConfig config) throws Exception {
        String root = MyFtpUtils.getRootPath();
        int max_clients = Utils.parseInt(config.max_clients);
        // A parsed value of 0 or below becomes 12.
        if (max_clients <= 0) max_clients = 12;

        FtpServerFactory serverFactory = new FtpServerFactory();

        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(Utils.parseInt(config.ftp_port));
        serverFactory.addListener("default", listenerFactory.createListener());

        ConnectionConfigFactory connectionConfigFactory = new ConnectionConfigFactory();
        // Named and anonymous logins share the same ceiling.
        connectionConfigFactory.setMaxLogins(max_clients);
        connectionConfigFactory.setMaxAnonymousLogins(max_clients);
        connectionConfigFactory.setAnonymousLoginEnabled(config.is_anonymous);
        serverFactory.setConnectionConfig(connectionConfigFactory.createConnectionConfig());

        List<Authority> authorities = new ArrayList<>();
        authorities.add(new WritePermission());
        // The first argument caps this user's concurrent logins and the second caps them per
        // client IP; equal values let one address take every slot.
        authorities.add(new ConcurrentLoginPermission(max_clients, max_clients));

        // With anonymous on, the user and password fields are disabled in the settings and only
        // the anonymous account exists.
        BaseUser user = new BaseUser();
        if (config.is_anonymous) {
            user.setName("anonymous");
        } else {
            user.setName(config.ftp_user);
            user.setPassword(config.ftp_password);
        }
        // Clients start in this folder and see it as their root.
        user.setHomeDirectory(root);
        user.setAuthorities(authorities);

        // A fresh user manager is built on every start and holds only the one user saved below.
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        userManager.save(user);
        serverFactory.setUserManager(userManager);

        return serverFactory.createServer();
    }

    /**
     * Waits for a start still binding, then clears the reference, so a second call does nothing.
     * 101 goes to the receiver of the server that ended.
     */
    private void serverStop() {
        Thread thread;
        synchronized (this) {
            thread = m_thread;
        }
        if (thread != null) {
            // The wait is bounded at 5 seconds so onDestroy cannot hang on a stalled bind.
            try { thread.join(5000L); } catch (InterruptedException ignored) {}
        }
        FtpServer server;
        ResultReceiver receiver;
        // Taking and clearing both fields under the lock means only one caller gets the server, so
        // it is stopped once.
        synchronized (this) {
            server = m_myserver;
            receiver = m_resultReceiver;
            m_myserver = null;
            m_resultReceiver = null;
        }
        if (server != null) {
            try { server.stop(); } catch (Throwable ignored) {}
            // 101 goes out only when a server was actually running; after a failed start nothing
            // more is sent.
            if (receiver != null) receiver.send(101, null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
