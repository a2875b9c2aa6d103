/*
 * Stand-in for the B4A runtime core, written for this project from its call sites (not the maker's code).
 * A BA holds the event subs of one class (found by reflection as "_" + lower-cased event name) and raises them
 * on the main thread; an activity BA shares the subs of its process BA.
 */
package anywheresoftware.b4a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Locale;

public class BA {
    public static Context applicationContext;
    public static Locale cul = Locale.US;
    public static Handler handler = new Handler(Looper.getMainLooper());

    public final Context context;
    public final BALayout vg;
    public final String className;
    public Activity activity;
    public Service service;
    public HashMap<String, Method> htSubs = new HashMap<String, Method>();
    public final SharedProcessBA sharedProcessBA;

    public static class SharedProcessBA {
        public WeakReference<BA> activityBA;
    }

    /** What Map.Values answers: a read-only list. */
    public interface IterableList {
        Object Get(int index);

        int getSize();
    }

    public BA(Context context, BALayout vg, BA processBA, String packageName, String className) {
        this.context = context;
        this.vg = vg;
        this.className = className;
        applicationContext = context.getApplicationContext();
        if (handler.getLooper() != Looper.getMainLooper())
            handler = new Handler(Looper.getMainLooper());
        if (context instanceof Activity)
            activity = (Activity) context;
        if (processBA != null) {
            htSubs = processBA.htSubs;
            sharedProcessBA = processBA.sharedProcessBA;
        } else
            sharedProcessBA = new SharedProcessBA();
    }

    public void loadHtSubs(Class<?> cls) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().startsWith("_"))
                htSubs.put(m.getName().substring(1).toLowerCase(cul), m);
        }
    }

    public boolean subExists(String sub) {
        return htSubs.containsKey(sub.toLowerCase(cul));
    }

    public Object raiseEvent(Object sender, String event, Object... params) {
        return raiseEvent2(sender, false, event, false, params);
    }

    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissing,
            Object... params) {
        Method m = htSubs.get(event.toLowerCase(cul));
        if (m == null)
            return null;
        try {
            return m.invoke(null, params == null ? new Object[0] : params);
        } catch (InvocationTargetException e) {
            reportError(m.getName(), e.getCause());
        } catch (Exception e) {
            reportError(m.getName(), e);
        }
        return null;
    }

    /** An error in a sub is logged and shown in a dialog; the app goes on. */
    private void reportError(String sub, Throwable e) {
        Log.e("B4A", "Error occurred in sub " + sub, e);
        Activity a = activity;
        if (a == null && sharedProcessBA.activityBA != null && sharedProcessBA.activityBA.get() != null)
            a = sharedProcessBA.activityBA.get().activity;
        if (a != null && !a.isFinishing())
            Msgbox.show(new AlertDialog.Builder(a).setTitle("Error").setMessage(
                    "An error has occurred in sub: " + sub + "\n" + e).setPositiveButton("OK", null).create());
    }

    /** Raises the event on the main thread (used by work that ends on another thread). */
    public void raiseEventFromDifferentThread(final String event, final Object... params) {
        handler.post(new Runnable() {
            public void run() {
                raiseEvent(null, event, params);
            }
        });
    }

    public boolean runHook(String name, Object target, Object[] args) {
        return false;
    }

    public void setActivityPaused(boolean value) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static boolean isShellModeRuntimeCheck(BA ba) {
        return false;
    }

    public static void LogInfo(String message) {
        Log.i("B4A", message);
    }

    /** Hidden strings are not decoded: the answer is a placeholder made from the key alone. */
    public static String __b(byte[] data, int key) {
        return "__b" + key;
    }

    public static <T extends Enum<T>> T getEnumFromString(Class<T> cls, String name) {
        return Enum.valueOf(cls, name);
    }

    public static String NumberToString(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            return Long.toString((long) value);
        return new BigDecimal(value).round(new MathContext(15)).stripTrailingZeros().toPlainString();
    }

    public static double ObjectToNumber(Object o) {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        return Double.parseDouble(String.valueOf(o).trim());
    }

    public static String ObjectToString(Object o) {
        return String.valueOf(o);
    }

    public static int switchObjectToInt(Object test, Object... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(test))
                return i;
        }
        return -1;
    }
}
