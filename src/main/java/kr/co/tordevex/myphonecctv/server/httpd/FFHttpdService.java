/*
 * Android Service that keeps the server thread running as a foreground service. onStartCommand
 * reads the REQ_CONTROL extra. For SERVER_START it posts a notification and enters the foreground,
 * then launches a new FFHttpdServer unless the previous thread is still alive. For SERVER_STOP it
 * calls stopSelf, and onDestroy then stops the server and removes the notification channel. The
 * RECEIVER extra is handed to the server thread, which reports its status codes to it.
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

/**
==================================== FFHttpdService CLASS : START ====================================
**/
public class FFHttpdService extends Service {

    /**
     * Shared by the channel created in onStartCommand and the channel deleted in onDestroy, so
     * both must use this same id.
     */
    private final String m_channelId = "default_webserver";
    /**
     * Set only on the start path and cleared by serverStop, so a non-null value means a server
     * thread was created and not yet stopped.
     */
    private FFHttpdServer m_webserver = null;
 
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    } 

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
	@Override		
	public void onDestroy() { 
		super.onDestroy();    	
		// serverStop
		serverStop();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			Context context = getApplicationContext();
			if(context == null) return;
			NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notiManager == null) return;
			try{
				notiManager.deleteNotificationChannel(m_channelId);
			}catch(Exception err){ }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ResultReceiver resultReceiver = null;
		try {
			// Read first so that the catch block can report errors raised by the steps below; a
			// null intent throws here, before the receiver is set, so nothing is reported.
			resultReceiver = intent.getParcelableExtra("RECEIVER");
			String strCommand = intent.getStringExtra("REQ_CONTROL");

			// A missing command becomes empty, which matches neither branch, so the call only
			// returns START_NOT_STICKY.
			if(strCommand==null) strCommand="";
			// START
			if(strCommand.equals("SERVER_START")){
				Context context = getApplicationContext();
				// Notification Intent
				String strTitle=intent.getStringExtra("REQ_NAME");
				int    nRequestCode=intent.getIntExtra("REQ_CODE", 0);
				Intent intentAlarm = new Intent(context, MyHttpdActivity.class);
				// The notification opens MyHttpdActivity; the PendingIntent flag is chosen by SDK
				// level, FLAG_MUTABLE above Android R and FLAG_UPDATE_CURRENT otherwise.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, nRequestCode, intentAlarm, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);                
				Notification noti;
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
					NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					if(notiManager != null) {
						notiManager.createNotificationChannel(new NotificationChannel(m_channelId,strTitle, NotificationManager.IMPORTANCE_DEFAULT));
					}
					noti = new Notification.Builder(context, m_channelId)
							.setContentTitle(strTitle) 
							.setSmallIcon(R.drawable.vector_media_server)
							.setContentText(String.format("MODE (RUNNING)"))
							.setAutoCancel(true).setContentIntent(pendingIntent)
							.setWhen(System.currentTimeMillis())
							.build();
				}else{
					noti = new Notification.Builder(context)
							.setContentTitle(strTitle) 
							.setSmallIcon(R.drawable.vector_media_server)
							.setContentText(String.format("MODE (RUNNING)"))
							.setAutoCancel(true).setContentIntent(pendingIntent)
							.setWhen(System.currentTimeMillis())
							.build();
				}
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
					// From Android 14 startForeground takes explicit foreground service types,
					// here data sync combined with connected device; 6 is the notification id.
					startForeground(6,noti,ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC|ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
				}else{
					startForeground(6,noti);
				}
				// Ends up true when there is no server or when its thread is in state NEW or
				// TERMINATED; a thread that is running or waiting is left alone.
				boolean isStart=false;
				// ------------------------------------------//
				// STEP : (1) HTTPD SERVER INIT ---------------//
				if(m_webserver!=null){
					// Server Thread Status
					Thread.State serverStatus = m_webserver.getState();
					// Server not running
					if(!(((serverStatus==Thread.State.BLOCKED)||(serverStatus==Thread.State.RUNNABLE)||(serverStatus==Thread.State.TIMED_WAITING)||(serverStatus==Thread.State.WAITING)))){
						// Httpd Server Init
						isStart=true;
					}					
				}else{
					// Httpd Server Init
					isStart=true;
				}				
				if(isStart){
					// Run Httpd Server
					m_webserver = new FFHttpdServer(resultReceiver);
					m_webserver.init();
				}
			}
			// STOP
			else if(strCommand.equals("SERVER_STOP")){
				// Stopping is left to onDestroy, which calls serverStop once the service is
				// destroyed.
				stopSelf();
			}
		} catch (Exception err) {
			// A start that fails here is reported as a start error.
			if(resultReceiver!=null) resultReceiver.send(-200, null);
			// After any exception the service is stopped, and onDestroy then stops any server that
			// is already running.
			stopSelf();
		}
		// The system does not recreate the service after its process is killed; a new start
		// command is needed.
		return START_NOT_STICKY;
	}
	// server Stop
	synchronized private void serverStop(){
		// Synchronized, and the field is nulled after stopping, so a second call finds nothing to
		// stop.
		if(m_webserver!=null){
			m_webserver.stopThread();
			m_webserver = null;
		}
	}
	
	
}
/**
==================================== FFHttpdService CLASS : END   ====================================
**/
