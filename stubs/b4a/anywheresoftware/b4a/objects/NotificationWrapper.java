/*
 * Stand-in for the B4A runtime's Notification (own code): a real notification through NotificationManager on
 * the app's channel, its small icon a drawable named in setIcon, a tap opening the given activity.
 */
package anywheresoftware.b4a.objects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;

public class NotificationWrapper {
    private static final String CHANNEL = "meteo";
    private Notification.Builder builder;
    private boolean sound, vibrate, light;

    public void Initialize() {
        NotificationManager nm = manager();
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Meteo", NotificationManager.IMPORTANCE_DEFAULT));
        builder = new Notification.Builder(BA.applicationContext, CHANNEL);
    }

    public boolean IsInitialized() {
        return builder != null;
    }

    public void setIcon(String drawableName) {
        Context c = BA.applicationContext;
        builder.setSmallIcon(c.getResources().getIdentifier(drawableName, "drawable", c.getPackageName()));
    }

    public void SetInfo(BA ba, CharSequence title, CharSequence body, Object activity) {
        Intent i = new Intent(BA.applicationContext, (Class<?>) activity);
        builder.setContentTitle(title).setContentText(body).setContentIntent(PendingIntent.getActivity(
                BA.applicationContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    public void setSound(boolean value) {
        sound = value;
    }

    public void setVibrate(boolean value) {
        vibrate = value;
    }

    public void setLight(boolean value) {
        light = value;
    }

    public void setAutoCancel(boolean value) {
        builder.setAutoCancel(value);
    }

    public void Notify(int id) {
        builder.setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0)
                | (light ? Notification.DEFAULT_LIGHTS : 0));
        manager().notify(id, builder.build());
    }

    public void Cancel(int id) {
        manager().cancel(id);
    }

    private static NotificationManager manager() {
        return (NotificationManager) BA.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
