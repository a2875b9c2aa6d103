/*
 * Scales all views at rate 0.3, then stretches panelorario across the full width over the lower
 * half.
 */
package it.lanronia.meteorealy.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

public class LS_orario {

	public static void LS_general(java.util.LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views,
			int width, int height, float scale) {
		LayoutBuilder.setScaleRate(0.3);
		LayoutBuilder.scaleAll(views);

views.get("panelorario").vw.setLeft((int)(0d*width));
views.get("panelorario").vw.setWidth((int)(1d*width));
views.get("panelorario").vw.setTop((int)(0.5d*height));
// The height stops 50 scaled units short of the bottom: height 800 and scale 2 give 400 - 100 =
// 300.
views.get("panelorario").vw.setHeight((int)(0.5d*height - 50d*scale));
	}
}
