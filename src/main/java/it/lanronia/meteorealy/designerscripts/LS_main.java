/*
 * Scales all views at rate 0.3, then centres panelmain within the given width and height.
 */
package it.lanronia.meteorealy.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

public class LS_main {

	public static void LS_general(java.util.LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views,
			int width, int height, float scale) {
		LayoutBuilder.setScaleRate(0.3);
		LayoutBuilder.scaleAll(views);

// Left is half the width minus half the panel's width: width 480 and panel 300 give 90.
views.get("panelmain").vw.setLeft((int)((0.5d)*width - (views.get("panelmain").vw.getWidth())/2d));
views.get("panelmain").vw.setTop((int)((0.5d)*height - (views.get("panelmain").vw.getHeight())/2d));
	}
}
