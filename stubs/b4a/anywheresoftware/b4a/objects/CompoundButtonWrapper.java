/* Stand-in for the B4A runtime's compound buttons (own code): raises CheckedChange(checked). */
package anywheresoftware.b4a.objects;

import android.widget.CompoundButton;
import android.widget.ToggleButton;

import anywheresoftware.b4a.BA;

public class CompoundButtonWrapper<T extends CompoundButton> extends TextViewWrapper<T> {
    public boolean getChecked() {
        return view.isChecked();
    }

    public void setChecked(boolean checked) {
        view.setChecked(checked);
    }

    @Override
    public void innerInitialize(final BA ba, String eventName, T view) {
        super.innerInitialize(ba, eventName, view);
        final String e = eventName.toLowerCase(BA.cul) + "_checkedchange";
        if (ba.subExists(e)) {
            view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton b, boolean checked) {
                    ba.raiseEvent(CompoundButtonWrapper.this, e, checked);
                }
            });
        }
    }

    public static class ToggleButtonWrapper extends CompoundButtonWrapper<ToggleButton> {
    }
}
