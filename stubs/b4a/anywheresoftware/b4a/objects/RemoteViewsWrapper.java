/*
 * Stand-in for the B4A runtime's home-screen widget views (own code). createRemoteViews learns the views of the
 * widget layout (their names and ids), runs its designer script and sends each click on a view that has a
 * "<view>_click" sub to the service's _BR receiver; HandleWidgetEvents raises those subs, and
 * <event>_requestupdate / <event>_disabled for the app-widget broadcasts. The views keep what was set on them:
 * each update sends the latest text or image of every view set so far, as a host may rebuild the widget from
 * the last views it was sent.
 */
package anywheresoftware.b4a.objects;

import android.appwidget.AppWidgetManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

@SuppressWarnings({"unchecked", "rawtypes"})
public class RemoteViewsWrapper {
    private static final String CLICK_EVENT = "b4a_widget_event";
    private final LinkedHashMap<String, Integer> ids = new LinkedHashMap<String, Integer>();
    /** The latest text or bitmap set on each view, by view id. */
    private final LinkedHashMap<Integer, Object> values = new LinkedHashMap<Integer, Object>();
    private int layoutId;
    private String event;
    private Class<?> receiver;

    public static RemoteViewsWrapper createRemoteViews(BA ba, int layoutId, String layoutName, String eventName)
            throws Exception {
        RemoteViewsWrapper r = new RemoteViewsWrapper();
        r.layoutId = layoutId;
        r.event = eventName.toLowerCase(BA.cul);
        Class<?> service = Class.forName(ba.className);
        r.receiver = Class.forName(service.getName() + "$" + service.getSimpleName() + "_BR");
        LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> wrappers =
                new LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor>();
        r.learn(LayoutInflater.from(ba.context).inflate(layoutId, null), wrappers);
        DisplayMetrics dm = ba.context.getResources().getDisplayMetrics();
        LayoutBuilder.runScript(layoutName, wrappers, dm.widthPixels, dm.heightPixels, dm.density);
        return r;
    }

    private void learn(View v, LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> wrappers) {
        if (v.getId() != View.NO_ID) {
            String name = v.getResources().getResourceEntryName(v.getId()).toLowerCase(BA.cul);
            ids.put(name, v.getId());
            ViewWrapper w = new ViewWrapper();
            w.setObject(v);
            wrappers.put(name, new LayoutBuilder.ViewWrapperAndAnchor(w));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                learn(((ViewGroup) v).getChildAt(i), wrappers);
        }
    }

    /** The views to send: the click of each view that has a click sub, and the values set so far. */
    private RemoteViews build(BA ba) {
        Context c = ba.context;
        RemoteViews views = new RemoteViews(c.getPackageName(), layoutId);
        for (java.util.Map.Entry<String, Integer> e : ids.entrySet()) {
            if (ba.subExists(e.getKey() + "_click")) {
                Intent i = new Intent(c, receiver).setAction("b4a.widget.click")
                        .putExtra(CLICK_EVENT, e.getKey() + "_click");
                views.setOnClickPendingIntent(e.getValue(), PendingIntent.getBroadcast(c, e.getValue(), i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }
        for (java.util.Map.Entry<Integer, Object> e : values.entrySet()) {
            if (e.getValue() instanceof Bitmap)
                views.setImageViewBitmap(e.getKey(), (Bitmap) e.getValue());
            else
                views.setTextViewText(e.getKey(), (CharSequence) e.getValue());
        }
        return views;
    }

    private Integer id(String viewName) {
        Integer id = ids.get(viewName.toLowerCase(BA.cul));
        if (id == null)
            throw new IllegalArgumentException("The widget layout has no view " + viewName);
        return id;
    }

    public void SetText(BA ba, String viewName, CharSequence text) {
        values.put(id(viewName), text);
    }

    public void SetImage(BA ba, String viewName, Object bitmap) {
        values.put(id(viewName), (Bitmap) bitmap);
    }

    /** Pushes the views to every instance of this service's widget. */
    public void UpdateWidget(BA ba) {
        AppWidgetManager m = AppWidgetManager.getInstance(ba.context);
        m.updateAppWidget(m.getAppWidgetIds(new ComponentName(ba.context, receiver)), build(ba));
    }

    public boolean HandleWidgetEvents(BA ba, Intent intent) {
        if (intent == null)
            return false;
        if (intent.hasExtra(CLICK_EVENT)) {
            ba.raiseEvent(this, intent.getStringExtra(CLICK_EVENT));
            return true;
        }
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            ba.raiseEvent(this, event + "_requestupdate");
            return true;
        }
        if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
            ba.raiseEvent(this, event + "_disabled");
            return true;
        }
        return false;
    }
}
