package com.obvovia.rss.reader.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.obvovia.rss.reader.MainActivity;
import com.obvovia.rss.reader.PreferenceHandler;
import com.news.mma.R;

/**
 * NotificationUtils
 * 
 * Helpers for creating notifications.
 *
 */
public class NotificationUtils extends ContextWrapper 
{
    /**
     * Notification channel Id.
     */
    public static final String CHANNEL_ID = "Channel_1";
    
    /** 
     * Notification manager.
     */
    private NotificationManager mManager;
    
    /**
     * Channels are created only on API 26+. Older devices use the preference-driven settings in
     * getNotification instead.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public NotificationUtils(Context base) 
    {
        super(base);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {
            createChannels();
        }
    }

    /**
     * Creates Notification Channels (Only Required on API 26+)
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createChannels() 
    {
        // Create Channels.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                getApplicationContext().getText(R.string.app_name),  // name of the channel
                NotificationManager.IMPORTANCE_DEFAULT);            // importance level

        // Configure the notification channel.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Creating a channel with an existing ID is allowed on Android, so constructing this class
        // repeatedly does not duplicate the channel.
        getManager().createNotificationChannel(notificationChannel);
    }

    /**
     * Get a Notification Manager.
     * @return
     */
    public NotificationManager getManager() 
    {
        // Make sure an instance is available and use that - never create an additional Notification Manager.
        if (mManager == null)
        {
            // The manager is fetched lazily and cached for the lifetime of this wrapper.
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return mManager;
    }

    /**
     * Create Notification.
     * @param title
     * @param message
     * @return
     */
    public NotificationCompat.Builder getNotification(String title, String message)
    {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);        
        notification.setContentTitle(title);
        notification.setContentText(message);
        notification.setSmallIcon(R.drawable.ic_notification);
        notification.setColor(getResources().getColor(R.color.primaryColor));
        notification.setAutoCancel(true);

        // Handle settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 
        {
            // Each of the following three settings is applied only when its user preference is
            // enabled.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            
            if (PreferenceHandler.vibrateWhenNotification(prefs, this.getApplicationContext()))
            {
                notification.setVibrate(new long[] { 500, 1000 });
            }

            if (PreferenceHandler.ledWhenNotification(prefs, this.getApplicationContext()))
            {
                notification.setLights(Color.RED, 2000, 2000);
            }

            if (PreferenceHandler.soundWhenNotification(prefs, this.getApplicationContext()))
            {
                notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }

        // Prepare intent which is triggered if the
        // notification is selected
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        
        // Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT with request code 0 makes every notification share one
        // PendingIntent, replacing its extras each time.
        PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(pIntent);
        
        return notification;
    }
}
