package com.uzmap.pkg.uzmodules.uzPolyVideo;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

public class BrightnessUtil {

	/** Sets this window's brightness to percent of full. */
	public static void setBrightness(Activity activity, int percent) {
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		attrs.screenBrightness = percent / 100f;
		activity.getWindow().setAttributes(attrs);
	}

	/** The system brightness setting, 0–255; full when it was never set. */
	public static int getScreenBrightness(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
	}
}
