/*
 * Stand-in for the B4A runtime's keywords (own code, from this project's call sites): dialogs, toasts, sizes,
 * starting activities and services, and scheduling a service through AlarmManager to its _BR receiver.
 */
package anywheresoftware.b4a.keywords;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;
import anywheresoftware.b4a.objects.streams.File;

import java.util.Arrays;

/**
 * Keyword calls that the app's code makes, run on the host's main thread. Unlike B4A, where Msgbox
 * and Msgbox2 block until the user closes the dialog, this stub shows the dialog and returns at
 * once.
 */
public class Common {
    public static final boolean True = true;
    public static final boolean False = false;
    public static final Object Null = null;
    public static final File File = null;
    public static final DateTime DateTime = null;
    /**
     * Starts at 1 rather than the device's density, which B4A reports. Among the shown code, only
     * BALayout.setDeviceScale changes it, and DipToCurrent and LoadBitmap's callers see sizes at
     * that scale.
     */
    public static float Density = 1;

    public static List ArrayToList(Object[] array) {
        List l = new List();
        l.Initialize();
        l.getObject().addAll(Arrays.asList(array));
        return l;
    }

    public static char Chr(int code) {
        return (char) code;
    }

    public static boolean Not(boolean value) {
        return !value;
    }

    public static void Log(String message) {
        BA.LogInfo(message);
    }

    public static int DipToCurrent(int dip) {
        return Math.round(dip * Density);
    }

    public static int PerXToCurrent(float percent, BA ba) {
        return (int) (percent / 100 * ba.vg.getWidth());
    }

    public static int PerYToCurrent(float percent, BA ba) {
        return (int) (percent / 100 * ba.vg.getHeight());
    }

    public static CanvasWrapper.BitmapWrapper LoadBitmap(String dir, String fileName) throws java.io.IOException {
        CanvasWrapper.BitmapWrapper b = new CanvasWrapper.BitmapWrapper();
        b.Initialize(dir, fileName);
        return b;
    }

    public static void ToastMessageShow(CharSequence message, boolean longDuration) {
        Toast.makeText(BA.applicationContext, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void Msgbox(CharSequence message, CharSequence title, BA ba) {
        Msgbox.show(new AlertDialog.Builder(ba.context).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).create());
    }

    /**
     * Shows the dialog with each button whose text is not empty. The host's main thread cannot wait for the
     * user, so the answer is the one of a dialog that was closed: cancel.
     */
    public static int Msgbox2(CharSequence message, CharSequence title, String positive, String cancel,
            String negative, Bitmap icon, BA ba) {
        AlertDialog.Builder b = new AlertDialog.Builder(ba.context).setTitle(title).setMessage(message);
        if (positive.length() > 0)
            b.setPositiveButton(positive, null);
        if (cancel.length() > 0)
            b.setNeutralButton(cancel, null);
        if (negative.length() > 0)
            b.setNegativeButton(negative, null);
        Msgbox.show(b.create());
        return DialogInterface.BUTTON_NEUTRAL;
    }

    public static void StartActivity(BA ba, Object activity) throws ClassNotFoundException {
        Intent i = activity instanceof Intent ? (Intent) activity : new Intent(ba.context, classOf(ba, activity));
        if (ba.activity == null)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ba.context.startActivity(i);
    }

    public static void StartService(BA ba, Object service) throws ClassNotFoundException {
        ba.context.startService(new Intent(ba.context, classOf(ba, service)));
    }

    /** Stops a service; an empty name is the calling service itself. */
    public static void StopService(BA ba, Object service) throws ClassNotFoundException {
        Class<?> c = classOf(ba, service);
        if (ba.service != null && ba.service.getClass() == c)
            ba.service.stopSelf();
        else
            ba.context.stopService(new Intent(ba.context, c));
    }

    public static void StartServiceAt(BA ba, Object service, long time, boolean duringSleep)
            throws ClassNotFoundException {
        AlarmManager am = (AlarmManager) ba.context.getSystemService(Context.ALARM_SERVICE);
        am.set(duringSleep ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, time, receiverIntent(ba, service));
    }

    public static void CancelScheduledService(BA ba, Object service) throws ClassNotFoundException {
        AlarmManager am = (AlarmManager) ba.context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(receiverIntent(ba, service));
    }

    /** The broadcast to the service's own receiver, <service>$<service>_BR, which starts the service. */
    private static PendingIntent receiverIntent(BA ba, Object service) throws ClassNotFoundException {
        Class<?> c = classOf(ba, service);
        Class<?> br = Class.forName(c.getName() + "$" + c.getSimpleName() + "_BR");
        return PendingIntent.getBroadcast(ba.context, 1, new Intent(ba.context, br),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Class<?> classOf(BA ba, Object o) throws ClassNotFoundException {
        if (o instanceof Class)
            return (Class<?>) o;
        String name = String.valueOf(o);
        if (name.length() == 0)
            return Class.forName(ba.className);
        return Class.forName(BA.applicationContext.getPackageName() + "." + name.toLowerCase(BA.cul));
    }
}
