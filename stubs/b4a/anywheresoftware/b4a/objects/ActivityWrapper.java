/*
 * Stand-in for the B4A runtime's Activity object (own code). LoadLayout inflates res/layout/<lower-case name>,
 * binds each view with an id to the activity's field "_<lower-case id>", raises its events to the subs named
 * after it and runs the layout's designer script.
 */
package anywheresoftware.b4a.objects;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

@SuppressWarnings({"deprecation", "unchecked", "rawtypes"})
public class ActivityWrapper extends ViewWrapper<BALayout> {
    public ActivityWrapper(BA ba, String eventName) {
        innerInitialize(ba, eventName, ba.vg);
    }

    public void AddView(View v, int left, int top, int width, int height) {
        view.addView(v, new AbsoluteLayout.LayoutParams(width, height, left, top));
    }

    // Inflates an Android XML layout resource found under res/layout by the lower-cased name,
    // whereas the B4A runtime reads the layout from a .bal designer file in the app's assets.
    public void LoadLayout(String layout, BA ba) throws Exception {
        String name = layout.toLowerCase(BA.cul);
        int id = ba.context.getResources().getIdentifier(name, "layout", BA.applicationContext.getPackageName());
        int before = view.getChildCount();
        LayoutInflater.from(ba.context).inflate(id, view, true);
        LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views =
                new LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor>();
        for (int i = before; i < view.getChildCount(); i++)
            bind(ba, view.getChildAt(i), views);
        LayoutBuilder.runScript(layout, views, view.getWidth(), view.getHeight(), Common.Density);
    }

    private void bind(BA ba, View v, LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views)
            throws Exception {
        if (v.getId() != View.NO_ID) {
            String name = v.getResources().getResourceEntryName(v.getId()).toLowerCase(BA.cul);
            ViewWrapper w = null;
            try {
                Field f = ba.activity.getClass().getField("_" + name);
                w = (ViewWrapper) f.get(ba.activity);
                if (w == null) {
                    w = (ViewWrapper) f.getType().newInstance();
                    f.set(ba.activity, w);
                }
            } catch (NoSuchFieldException e) {
                w = wrapperFor(v);
            }
            w.innerInitialize(ba, name, v);
            views.put(name, new LayoutBuilder.ViewWrapperAndAnchor(w));
        }
        if (v instanceof ViewGroup && !(v instanceof ListView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                bind(ba, g.getChildAt(i), views);
        }
    }

    /** A wrapper for a layout view that has events but no field. */
    private static ViewWrapper wrapperFor(View v) {
        if (v instanceof ListView)
            return new ListViewWrapper();
        if (v instanceof CompoundButton)
            return new CompoundButtonWrapper();
        if (v instanceof EditText)
            return new EditTextWrapper();
        if (v instanceof TextView)
            return new TextViewWrapper();
        if (v instanceof ImageView)
            return new ImageViewWrapper();
        return new PanelWrapper();
    }

    public void reinitializeForShell(BA ba, String eventName) {
    }
}
