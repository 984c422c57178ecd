/*
 * Registers the device for push messages and turns incoming messages into system notifications.
 * init stores the activity. register first checks Play services, then on a background task reads
 * the sender id from the app's manifest meta-data, registers with GoogleCloudMessaging and hands
 * the token to native receiveDeviceToken, or an empty string when a handled step fails.
 * GcmBroadcastReceiver forwards each received broadcast to GcmIntentService while holding a wake
 * lock. The service posts a notification for ordinary messages, logs send errors and deletions,
 * and then releases the lock.
 */
package com.android.app;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.UUID;

//-----------------------------------------------------------------------------

public class AppNotification
{
	static 
	{
	    System.loadLibrary("AndroidAppCpp");
	}

	/**
	 * Set by init, which the AndroidApp constructor calls; register does nothing while it is null.
	 */
	private static Activity activity_ = null;
	private static GoogleCloudMessaging gcm_ = null;
	/**
	 * Key of the application-level manifest meta-data entry that holds the sender id.
	 */
	private static final String SENDER_ID_KEY = "com.android.app.sender_id";

	public static void init(Activity activity)
	{
		activity_ = activity;
	}

	private static boolean checkPlayServices()
	{
		Log.d("aql_debug", "checkPlayServices() start");
		// Any result other than SUCCESS counts as unsupported; register then skips registration
		// and receiveDeviceToken is not called.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity_);
		if (resultCode != ConnectionResult.SUCCESS)
		{
    		Log.i("aql_debug", "This device is not supported GCM.");
    		
    		return false;
    	}
		Log.d("aql_debug", "checkPlayServices() success");
    	
		return true;
	}

	/**
	 * A new random id on each call; nothing stores it, so two calls return different values.
	 */
	public static String getUUID()
	{
		return UUID.randomUUID().toString();
	}

	public static native void receiveDeviceToken(String deviceToken);
	public static void register()
	{
   		if (activity_ == null)
   		{
   			return;
   		}
   		Log.d("aql_debug", "register(String senderId)");
   		if (checkPlayServices())
   		{
   			Log.d("aql_debug", "checkPlayServices()");
	    	gcm_ = GoogleCloudMessaging.getInstance(activity_);
	    	// Posted to the UI thread so the AsyncTask is created and started there, as older
	    	// Android versions require; the blocking register call runs in doInBackground.
	    	activity_.runOnUiThread(new Runnable()
			{
				public void run()
				{
					new AsyncTask<Void, Void, Void>() 
					{
						@Override
						protected Void doInBackground(Void... params)
						{
							try
							{
					        	if (gcm_ == null)
					        	{
					        		gcm_ = GoogleCloudMessaging.getInstance(activity_);
					        	}
					        	String senderId = null;
					        	try
					        	{
					        		senderId = activity_.getPackageManager().getApplicationInfo(activity_.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(SENDER_ID_KEY);
					        	}
					        	catch (PackageManager.NameNotFoundException e)
					        	{
					        		// A missing package leaves senderId null, which leads to the
					        		// empty-token branch below.
					        		Log.d("aql_debug", SENDER_ID_KEY + "not found");
					        	}
					        	// Each handled outcome ends in one call to receiveDeviceToken: the
					        	// token, or "" when there is no sender id or register throws
					        	// IOException.
					        	if (senderId != null)
					        	{
					        		String deviceToken = gcm_.register(senderId);
					        		Log.d("aql_debug", "deviceToken:" + deviceToken);
					        		receiveDeviceToken(deviceToken);
					        	}
					        	else
					        	{
					        		receiveDeviceToken("");
					        	}
							}
							catch (IOException e)
							{
								Log.d("aql_debug", "deviceToken error");
								receiveDeviceToken("");
							}
							return null;
						}
					}.execute(null, null, null);
				}
			});
    	}
	}

    public static class GcmIntentService extends IntentService
    {
    	/**
    	 * A fixed id, so each new notification replaces the one before it.
    	 */
    	public static final int NOTIFICATION_ID = 1;
    	private NotificationManager notificationManager_;
        private static final String TAG = "GcmIntentService";

        public GcmIntentService()
        {
            super("GcmIntentService");
        }

        private int getIconId()
        {
        	Context context = getApplicationContext();
            Resources res = context.getResources();
            if (res != null)
            {
            	// getIdentifier returns 0 when no ic_launcher drawable exists in the app package.
            	return res.getIdentifier("ic_launcher", "drawable", context.getPackageName());
            }
            else
            {
            	return 0;
            }
        }

        private void sendNotification(Bundle extras)
        {
        	notificationManager_ = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        	String message = extras.getString("message");
        	String title = extras.getString("title");

			Intent notificationIntent = new Intent();
			notificationIntent.setClassName("jp.Fenrano.brs.trial", "jp.Fenrano.brs.trial.AndriodAppActivity");

			// FLAG_CANCEL_CURRENT cancels any matching PendingIntent with request code 0 and
			// creates a new one, so each notification carries a fresh intent.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(this.getIconId()).setContentTitle(title)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			.setContentText(message);

	        mBuilder.setContentIntent(contentIntent);
	        notificationManager_.notify(NOTIFICATION_ID, mBuilder.build());
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // Empty extras skip all handling, and message types other than the three below are
            // ignored.
            if (!extras.isEmpty())
            {
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
                {
                    Log.d(TAG, "Send error: " + extras.toString());
                }
                else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
                {
                    Log.d(TAG, "Deleted messages on server: " + extras.toString());
                }
                else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
                {
                	sendNotification(extras);
                }
            }
            // Runs on every path to release the wake lock that startWakefulService took in the
            // receiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    public static class GcmBroadcastReceiver extends WakefulBroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Readdresses the broadcast intent to GcmIntentService in this package;
            // startWakefulService holds a wake lock until the service calls completeWakefulIntent.
            intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
            startWakefulService(context, intent);
            setResultCode(Activity.RESULT_OK);
        }
    }
}
