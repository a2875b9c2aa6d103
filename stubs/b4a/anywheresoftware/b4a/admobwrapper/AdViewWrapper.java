/* Stand-in for the ad service (a plain stand-in that fetches no ads): a grey placeholder box that shows "AD". */
package anywheresoftware.b4a.admobwrapper;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import anywheresoftware.b4a.BA;

public class AdViewWrapper {
    private TextView box;

    public void Initialize(BA ba, String eventName, String adUnitId) {
        box = new TextView(ba.context);
        box.setBackgroundColor(Color.DKGRAY);
        box.setTextColor(Color.WHITE);
        box.setGravity(Gravity.CENTER);
    }

    public void LoadAd() {
        box.setText("AD");
    }

    public View getObject() {
        return box;
    }
}
