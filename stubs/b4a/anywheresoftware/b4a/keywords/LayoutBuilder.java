/*
 * Stand-in for the B4A runtime's designer-script support (own code). A layout's views are scaled by
 * 1 + rate * ((width + height) / (320 + 480 dip) - 1) before the script places them.
 */
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ViewWrapper;

import android.widget.TextView;

import java.util.LinkedHashMap;

public class LayoutBuilder {
    private static double scaleRate;
    private static int screenWidth, screenHeight;
    private static float screenScale = 1;

    public static class ViewWrapperAndAnchor {
        public final ViewWrapper<?> vw;

        public ViewWrapperAndAnchor(ViewWrapper<?> vw) {
            this.vw = vw;
        }
    }

    /** Runs designerscripts.LS_<lower-case layout name>.LS_general on the views of a loaded layout. */
    public static void runScript(String layout, LinkedHashMap<String, ViewWrapperAndAnchor> views, int width,
            int height, float scale) throws Exception {
        // Only the LS_general method of the designer script is run here, while B4A's own layout
        // loading also runs the script of the matching layout variant before the general one.
        screenWidth = width;
        screenHeight = height;
        screenScale = scale;
        Class.forName(BA.applicationContext.getPackageName() + ".designerscripts.LS_" + layout.toLowerCase(BA.cul))
                .getMethod("LS_general", LinkedHashMap.class, int.class, int.class, float.class)
                .invoke(null, views, width, height, scale);
    }

    public static void setScaleRate(double rate) {
        scaleRate = rate;
    }

    public static void scaleAll(LinkedHashMap<String, ViewWrapperAndAnchor> views) {
        double delta = (screenWidth + screenHeight) / (800.0 * screenScale) - 1;
        double s = 1 + scaleRate * delta;
        for (ViewWrapperAndAnchor v : views.values()) {
            v.vw.setLeft((int) Math.round(v.vw.getLeft() * s));
            v.vw.setTop((int) Math.round(v.vw.getTop() * s));
            v.vw.setWidth((int) Math.round(v.vw.getWidth() * s));
            v.vw.setHeight((int) Math.round(v.vw.getHeight() * s));
            if (v.vw.getObject() instanceof TextView) {
                TextView t = (TextView) v.vw.getObject();
                t.setTextSize(0, (float) (t.getTextSize() * s));
            }
        }
    }
}
