/*
 * Shows and clears one notification for the app. The constructor registers a low-importance
 * channel on API 26 and later, named after the application, and gets a compat manager.
 * showNotificationIconProgress builds a notification that opens the launch class, optionally with
 * a progress bar, and posts it under the app name tag and the fixed NOTIFICATION id, so repeated
 * calls update the same entry. hideNotification and onDestroy cancel every notification of the
 * app.
 */
package elvilin.common.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import elvilin.sweethome.Util;

public class Notifications {
    private final int NOTIFICATION;
    private final int DEFAULT_ICON;

    private final Context mContext;
    private final Class<?> mLaunchClass;
    private final String mstrLaunchPackage;
    private NotificationManagerCompat mNotificationManagerCompat;

    public Notifications(Context context, Class<?> launchClass, String launchPackage, int notification, int icon)
    {
        NOTIFICATION = notification;
        DEFAULT_ICON = icon;

        mContext = context;
        mLaunchClass = launchClass;
        mstrLaunchPackage = launchPackage;
        createNotificationChannel(context);
        mNotificationManagerCompat = NotificationManagerCompat.from(context);
    }

    public void hideNotification()
    {
        // cancelAll removes all of this app's notifications, not only the one with the
        // NOTIFICATION id.
        mNotificationManagerCompat.cancelAll();
    }

    private void createNotificationChannel(Context mContext) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = Util.getApplicationName(mContext);
            String description = Util.getApplicationName(mContext);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The app name serves as the channel id, which must match the setChannelId value used
            // when posting.
            NotificationChannel channel = new NotificationChannel(description, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void showNotificationIconProgress(String strTitle, String strMessage, int icon, int step, int max)
    {
        CharSequence text = strMessage;
        CharSequence title = strTitle;

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(mContext, mLaunchClass);
        intent.setPackage(mstrLaunchPackage);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with the same intent reuses one PendingIntent across calls.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        // The channel id given here is replaced by setChannelId below, so the app name channel is
        // the one used.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mContext.getApplicationInfo().name)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setChannelId(Util.getApplicationName(mContext));

        // A max of 0 or less shows no bar, which is how showNotificationIcon calls it; step 3 with
        // max 10 shows a determinate bar at 30%.
        if(max > 0)
        {
            builder.setProgress(max, step, false);
        }

        // Posting with the same tag and id replaces the previous notification instead of adding
        // another.
        mNotificationManagerCompat.notify(Util.getApplicationName(mContext), NOTIFICATION, builder.build());
        System.out.println(strTitle + " -- " + strMessage);

    }


    public void showNotificationIcon(String strTitle, String strMessage, int icon)
    {
        showNotificationIconProgress(strTitle, strMessage, icon, 0, 0);
    }

    public void onDestroy() {
        mNotificationManagerCompat.cancelAll();
    }
}
