/* Stand-in for the B4A runtime's Panel (own code): an absolute layout that holds other views. */
package anywheresoftware.b4a.objects;

import android.view.View;
import android.widget.AbsoluteLayout;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

@SuppressWarnings("deprecation")
public class PanelWrapper extends ViewWrapper<BALayout> {
    public void Initialize(BA ba, String eventName) {
        innerInitialize(ba, eventName, new BALayout(ba.context));
    }

    public void AddView(View v, int left, int top, int width, int height) {
        view.addView(v, new AbsoluteLayout.LayoutParams(width, height, left, top));
    }
}
