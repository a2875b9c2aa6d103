/* Stand-in for the B4A runtime's Label (own code): a TextView. */
package anywheresoftware.b4a.objects;

import android.graphics.Typeface;
import android.widget.TextView;

import anywheresoftware.b4a.BA;

public class LabelWrapper extends TextViewWrapper<TextView> {
    public void Initialize(BA ba, String eventName) {
        innerInitialize(ba, eventName, new TextView(ba.context));
    }

    public void setTextColor(int color) {
        view.setTextColor(color);
    }

    public void setTextSize(float size) {
        view.setTextSize(size);
    }

    public void setTypeface(Typeface typeface) {
        view.setTypeface(typeface);
    }

    public void setGravity(int gravity) {
        view.setGravity(gravity);
    }
}
