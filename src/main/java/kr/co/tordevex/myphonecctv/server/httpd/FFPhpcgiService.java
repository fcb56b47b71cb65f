/*
 * An Android Service that hosts the PHP FastCGI thread. A SERVER_START intent puts the service in
 * the foreground with a notification that opens MyHttpdActivity. It then starts a new
 * FFPhpcgiServer unless the current one is still alive. SERVER_STOP calls stopSelf(), and
 * onDestroy() then stops the native server and removes the notification channel. The caller's
 * RECEIVER extra is handed to the server thread, which reports its progress codes through it.
 */
package kr.co.tordevex.myphonecctv.server.httpd;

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

public class FFPhpcgiService extends Service
{
    /**
     * The same id creates the channel in onStartCommand and deletes it in onDestroy, so the two
     * stay paired.
     */
    private final String m_channelId = "default_phpserver";
    /**
     * The last server started, or null after serverStop(). onStartCommand reads its thread state
     * to avoid running two at once.
     */
    private FFPhpcgiServer	m_phpserver	= null;
    
    public FFPhpcgiService()
    {
    }

    public void onCreate()
    {
        super.onCreate();
    }
    public void onDestroy()
    {
        super.onDestroy();
        serverStop();

        // Notification channels exist only from API 26, so older versions have nothing to delete.
        // Any exception from the delete is ignored so teardown still finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Context context = this.getApplicationContext();
            if(context != null)
            {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null)
                {
                    try {
                        notificationManager.deleteNotificationChannel(m_channelId);
                    } catch (Exception ignored) {}
                }
            }
        }
    }
    
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	ResultReceiver receiver = null;
    	try 
    	{
    		// A null intent throws here and goes to the catch, which stops the service. receiver
    		// is then still null, so nothing is sent.
    		receiver = intent.getParcelableExtra("RECEIVER");
        	String exec_mode = intent.getStringExtra("REQ_CONTROL");
        	if(exec_mode == null) exec_mode = "";
        	
        	if(exec_mode.equals("SERVER_START") == true)
        	{
                Context context = this.getApplicationContext();
        		String title = intent.getStringExtra("REQ_NAME");
        		Intent notificationIntent = new Intent(context, MyHttpdActivity.class);
        		// The request code comes from REQ_CODE, default 0. From API 31 a PendingIntent
        		// must state its mutability, hence FLAG_MUTABLE there and FLAG_UPDATE_CURRENT on
        		// older versions.
        		PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.getIntExtra("REQ_CODE", 0), notificationIntent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if(notificationManager != null)
                    {
                        NotificationChannel channel = new NotificationChannel(m_channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);
                    }

                    Notification.Builder builder;
                    builder = new Notification.Builder(context, m_channelId);
                    builder.setContentTitle(title);
                    builder.setSmallIcon(R.drawable.vector_media_server);
                    builder.setContentText("MODE (RUNNING)");
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pendingIntent);
                    builder.setWhen(System.currentTimeMillis());
                    notification = builder.build();
                }
                else {
                    Notification.Builder builder;
                    builder = new Notification.Builder(context);
                    builder.setContentTitle(title);
                    builder.setSmallIcon(R.drawable.vector_media_server);
                    builder.setContentText("MODE (RUNNING)");
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pendingIntent);
                    builder.setWhen(System.currentTimeMillis());
                    notification = builder.build();
                }

                // From API 34 the foreground service types are passed explicitly. Both branches
                // use notification id 5.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    startForeground(5, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                else
                    startForeground(5, notification);

				Thread.State state;
                if(m_phpserver != null)
                {
					state = m_phpserver.getState();
					// Only a thread in NEW or TERMINATED state is replaced. For example, after
					// run() has sent 101 or -100 the thread is TERMINATED, so a repeated
					// SERVER_START starts a fresh server. A thread still inside the native start
					// call reports RUNNABLE, so the method returns and no second server is
					// started.
					if ((state == Thread.State.BLOCKED) || (state == Thread.State.RUNNABLE) || (state == Thread.State.TIMED_WAITING) || (state == Thread.State.WAITING))
						return Service.START_NOT_STICKY;
                }

                // The previous instance is dropped without stopThread(); this point is reached
                // only when that thread is not alive.
                m_phpserver = new FFPhpcgiServer(receiver);
                m_phpserver.init();
        	}
        	else if(exec_mode.equals("SERVER_STOP") == true)
        	{
            	stopSelf();
        	}
        	
		} 
    	catch(Exception e) 
    	{
        	// A start that fails here is reported as a start error.
        	if(receiver != null) receiver.send(-100, null);
        	// stopSelf() leads to onDestroy(), which runs serverStop() for any server already
        	// created.
        	stopSelf();
		}

        return Service.START_NOT_STICKY;
    }
    
    /**
     * synchronized so the check, the stop and the clear happen as one step. Setting the field to
     * null makes a second call do nothing.
     */
    private synchronized void serverStop()
    {
        if(m_phpserver != null)
        {
            m_phpserver.stopThread();
            m_phpserver = null;
        }
    }
    
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
