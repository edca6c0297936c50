/*
 * Converts the call's rect parameter into ints: x and y default to 0, and w and h default to the
 * display's size in dp. Every getter goes through rectValue, so a missing rect object or a missing
 * field gives the default. One lazily created instance is shared.
 */
package com.uzmap.pkg.uzmodules.uzPolyVideo;

import android.content.Context;
import android.util.DisplayMetrics;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * Reads the call's rect {x, y, w, h} in dp. x and y default to 0, w and h to the display's size.
 */
public class JsParamsUtil {

	private static JsParamsUtil sInstance;

	public static synchronized JsParamsUtil getInstance() {
		if (sInstance == null) {
			sInstance = new JsParamsUtil();
		}
		return sInstance;
	}

	public int x(UZModuleContext moduleContext) {
		return rectValue(moduleContext, "x", 0);
	}

	public int y(UZModuleContext moduleContext) {
		return rectValue(moduleContext, "y", 0);
	}

	public int w(UZModuleContext moduleContext, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// px divided by density, then truncated: 720 px at density 2 gives 360.
		return rectValue(moduleContext, "w", (int) (metrics.widthPixels / metrics.density));
	}

	public int h(UZModuleContext moduleContext, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return rectValue(moduleContext, "h", (int) (metrics.heightPixels / metrics.density));
	}

	private int rectValue(UZModuleContext moduleContext, String name, int defaultValue) {
		JSONObject rect = moduleContext.optJSONObject("rect");
		// optInt truncates a fractional number, so 10.7 reads as 10.
		return rect == null ? defaultValue : rect.optInt(name, defaultValue);
	}
}
