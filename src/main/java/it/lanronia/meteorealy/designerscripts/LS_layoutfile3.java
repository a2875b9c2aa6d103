/*
 * Scales every view of this layout at rate 0.3; the width, height and scale arguments are not
 * used.
 */
package it.lanronia.meteorealy.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

public class LS_layoutfile3 {

	public static void LS_general(java.util.LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views,
			int width, int height, float scale) {
		LayoutBuilder.setScaleRate(0.3);
		LayoutBuilder.scaleAll(views);



	}
}
