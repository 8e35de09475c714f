/*
 * Handles GCM callbacks for the app. onRegistered and onUnregistered forward the registration id
 * to the Unity GameInfo object. onMessage turns the "message" extra into a notification with a
 * custom layout that reopens ETM_Activity when tapped. The constructor passes GCM_SENDER_ID to
 * GCMBaseIntentService.
 */
package com.elnera.ec.en.androidgp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

import java.util.Date;

public class GCMIntentService extends GCMBaseIntentService 
{
    private final String LOG_TAG = "UNITY_GCM_TEST";
    private static final String GCM_SENDER_ID = "YOUR_GCM_SERVICE_SENDER_ID";
    private static final boolean IS_TEST_MODE = false; 

    public GCMIntentService() 
	{
		super(GCM_SENDER_ID);
    }

    /**
     * Errors are dropped here, so Unity gets neither onGCMRegistered nor any error callback in
     * that case.
     */
    @Override
    protected void onError(Context context, String errorId) 
	{
    }

	//< 공지 메시지
    @Override
    protected void onMessage(Context context, Intent intent) 
    {        
         // Sets the text, and other elements of the content view
        String strTitle = getResources().getString(R.string.app_name);
        // Only the "message" extra is read; if it is absent, strMsg is null.
        String strMsg = intent.getStringExtra("message");  
		// Finds the app_icon drawable by name at runtime; getIdentifier returns 0 when no such
		// resource exists.
		int icon = getResources().getIdentifier(context.getPackageName() + ":drawable/app_icon", null, null);
        
        long when = System.currentTimeMillis();
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, strMsg , when);        
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);    

		contentView.setImageViewResource(R.id.image, icon);
		contentView.setTextViewText(R.id.title, strTitle);
		contentView.setTextViewText(R.id.text, strMsg);

		// "a hh:mm" gives the AM/PM marker and then 12-hour time, for example "PM 03:07".
		String timeStr = DateFormat.format("a hh:mm", new Date()).toString();
		contentView.setTextViewText(R.id.time, timeStr);
		
        notification.contentView = contentView;
		
		// CLEAR_TOP with SINGLE_TOP brings back an existing ETM_Activity instead of stacking a new
		// one on the task.
		Intent notificationIntent = new Intent(context, ETM_Activity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 and the same intent every time mean all notifications share one
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;        
        // Adds vibration and sound from the system defaults; FLAG_AUTO_CANCEL removes the
        // notification once it is tapped.
        notification.defaults = Notification.DEFAULT_VIBRATE;        
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0, notification);    
    }

    @Override
    protected void onRegistered(Context context, String registrationId) 
	{        
		UnityPlayer.UnitySendMessage( "GameInfo", "onGCMRegistered", registrationId );
    }

    @Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		UnityPlayer.UnitySendMessage( "GameInfo", "GCMLog", registrationId );	
	}
}
