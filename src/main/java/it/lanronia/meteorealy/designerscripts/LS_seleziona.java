/*
 * Scales all views at rate 0.3, then centres panelcitta within the given width and height.
 */
package it.lanronia.meteorealy.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

public class LS_seleziona {

	public static void LS_general(java.util.LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views,
			int width, int height, float scale) {
		LayoutBuilder.setScaleRate(0.3);
		LayoutBuilder.scaleAll(views);

views.get("panelcitta").vw.setLeft((int)((0.5d)*width - (views.get("panelcitta").vw.getWidth())/2d));
// Top uses the panel height after scaling: height 800 and panel 200 give 400 - 100 = 300.
views.get("panelcitta").vw.setTop((int)((0.5d)*height - (views.get("panelcitta").vw.getHeight())/2d));
	}
}
