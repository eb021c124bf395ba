package com.melnebex.hseq.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melnebex.hseq.SplashActivity;

import no.melnebex.hseq.dns.R;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        Log.i("PUSH", "Got push");

        // getExtras() can return null, and that case is not guarded here. An empty bundle skips
        // the notification, but the wake lock is still released.
        if (!extras.isEmpty()) {

            String id = null;
            String type = null;
            try
            {
                id = extras.getString("id");
                type = extras.getString("type");

                Log.i("PUSH", "id: "+id + " - type: "+type);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // This runs even when reading the extras threw, with whatever was read before the
            // failure; a null id then posts nothing.
            sendNotification(id, type);
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String id, String type)
    {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Do not show push if there is no id
        if(id == null)
            return;

        // Using the hash as the notification id means a repeated id replaces its earlier
        // notification, and different ids only collide when their hashes collide.
        int notifyId = id.hashCode();

        int notificationDrawable = R.drawable.ic_launcher;
        // Lollipop and newer use a separate notification icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationDrawable = R.drawable.lollipop_icon;
        }

        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id is the request code, so each item's PendingIntent keeps its own
        // extras (with one code for all, a second push got the first one's). FLAG_ONE_SHOT lets
        // each one fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String text = "";

        // The locale is switched before the strings are fetched so the text follows the stored
        // language. Failures are ignored silently, and the device locale is kept.
        try {
            SharedPreferencesHelper sp = new SharedPreferencesHelper(this);
            String language = sp.getValue(SharedPreferencesHelper.LANGUAGE);
            LanguageUtil.setDefaultLocale(getApplicationContext(), language);
        }
        catch (Exception e) {
        }

        // Any type other than "news", including null, gets the info-pages text.
        if("news".equals(type))
        {
            text = getString(R.string.news_notification);
        }
        else
        {
            text = getString(R.string.infopages_notification);
        }

        // From Android 8 a notification shows only in a channel.
        mNotificationManager.createNotificationChannel(new NotificationChannel("push", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "push")
                        .setSmallIcon(notificationDrawable)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text))
                        .setColor(getResources().getColor(R.color.bandColor))
                        .setContentText(text)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

        mNotificationManager.notify(notifyId, mBuilder.build());
    }

}
