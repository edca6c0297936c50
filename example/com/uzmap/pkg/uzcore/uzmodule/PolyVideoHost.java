/*
 * Stand-in for the host app: it does the host's part (a window holding the web view, the sdcard,
 * the module registered in src/main/module.json) and runs a script of JS calls against the module.
 *
 *   mvn -q test -Dtest=PolyVideoHost -Dscript=example/demo.txt [-Dsdcard=target/sdcard]
 */
package com.uzmap.pkg.uzcore.uzmodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolyVideoHost {

	/**
	 * Set by start and shared by every helper; module stays null when module.json has no entry
	 * named polyVideo, and call then throws a NullPointerException.
	 */
	public Activity activity;
	public FrameLayout window;
	public UZWebView webView;
	public UZModule module;

	/** The window with the web view, the sdcard mounted at the folder, the module polyVideo. */
	public void start(File sdcard) throws Exception {
		sdcard.mkdirs();
		// The external storage is pointed at the given folder and reported mounted before the
		// activity and the module exist, so files put there can be found through Environment.
		ShadowEnvironment.setExternalStorageDirectory(sdcard.getAbsoluteFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() takes the activity through create, start and resume, so the views added below
		// belong to a live window.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		window = new FrameLayout(activity);
		webView = new UZWebView(activity);
		// The web view is the window's first child; player() depends on this, since a container
		// the module adds to the window then becomes child 1.
		window.addView(webView);
		activity.setContentView(window);
		// module.json is read relative to the working directory as an array of objects with name
		// and class, so the run must start from the project root.
		JSONArray modules = new JSONArray(new String(Files.readAllBytes(Paths.get("src/main/module.json")), StandardCharsets.UTF_8));
		for (int i = 0; i < modules.length(); i++) {
			if (modules.getJSONObject(i).getString("name").equals("polyVideo")) {
				// The class is built through its constructor that takes a UZWebView; if several
				// entries are named polyVideo, the last one wins.
				module = (UZModule) Class.forName(modules.getJSONObject(i).getString("class")).getConstructor(UZWebView.class).newInstance(webView);
			}
		}
	}

	public void call(String method, String json, Consumer<JSONObject> callback) throws Exception {
		// Reflection looks up the public method jsmethod_ plus the name; an unknown name throws
		// NoSuchMethodException, and anything the method throws arrives wrapped in
		// InvocationTargetException. The JSON text becomes the UZModuleContext, and every result
		// the module passes to success reaches callback.
		module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, new UZModuleContext(json, callback));
	}

	/** The container that the module put in the window or in the page, or null. */
	public ViewGroup player() {
		// More than one child in the window means a fixed container sits at index 1; otherwise the
		// container is the web view's first child, or null when it has none.
		View view = window.getChildCount() > 1 ? window.getChildAt(1) : webView.getChildAt(0);
		return (ViewGroup) view;
	}

	/** x, y, w, h in px from the container's layout params. */
	public int[] frame() {
		// Containers inside the web view carry AbsoluteLayout params with x and y; fixed ones in
		// the window carry FrameLayout params whose margins hold the position. Any other params
		// type fails the cast below.
		ViewGroup.LayoutParams params = player().getLayoutParams();
		if (params instanceof AbsoluteLayout.LayoutParams) {
			AbsoluteLayout.LayoutParams absolute = (AbsoluteLayout.LayoutParams) params;
			return new int[] { absolute.x, absolute.y, params.width, params.height };
		}
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
		return new int[] { margins.leftMargin, margins.topMargin, params.width, params.height };
	}

	/** A finger drag on the video view, in its coordinates: down, ten moves, up. */
	public void drag(float x1, float y1, float x2, float y2) {
		View video = player().getChildAt(0);
		long down = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 10; i++) {
			// Move i sits at i tenths of the way, 10 ms apart: a drag from x 40 to 280 gives 64 at
			// i = 1 and 280 at i = 10; the up event follows at 110 ms.
			video.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		}
		video.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** Lets real time pass with the main looper idled. */
	public static void pass(long ms) throws InterruptedException {
		// Wall-clock time is used, so timers in the module that run on real time get to fire; each
		// round runs the main looper's pending tasks, then sleeps at most 10 ms and never a
		// negative amount.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(Math.min(10, Math.max(0, end - System.currentTimeMillis())));
		}
	}

	private String windowLine() {
		if (player() == null) {
			return "window: -";
		}
		int[] frame = frame();
		int orientation = activity.getRequestedOrientation();
		// Any requested orientation other than landscape or portrait prints as unspecified.
		return String.format("window: frame %d,%d %dx%d, %s, %s", frame[0], frame[1], frame[2], frame[3],
				player().getVisibility() == View.VISIBLE ? "shown" : "hidden",
				orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "unspecified");
	}

	@Test
	public void run() throws Exception {
		start(new File(System.getProperty("sdcard", "target/sdcard")));
		// The script and sdcard folders come from the system properties named in the header, with
		// these defaults.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/demo.txt")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			// The first word is the command; the rest of the line is kept whole as JSON for module
			// calls and split on whitespace as numbers for wait, drag and tap.
			String[] parts = line.split("\\s+", 2);
			String[] args = parts.length > 1 ? parts[1].split("\\s+") : new String[0];
			try {
				if (parts[0].equals("wait")) {
					pass(Long.parseLong(args[0]));
				} else if (parts[0].equals("drag")) {
					drag(Float.parseFloat(args[0]), Float.parseFloat(args[1]), Float.parseFloat(args[2]), Float.parseFloat(args[3]));
				} else if (parts[0].equals("tap")) {
					// A tap is a drag that starts and ends on the same point, so it still sends
					// ten move events.
					drag(Float.parseFloat(args[0]), Float.parseFloat(args[1]), Float.parseFloat(args[0]), Float.parseFloat(args[1]));
				} else {
					String method = parts[0];
					// Any other word is taken as a module method, with "{}" when the line has no
					// parameters.
					call(method, parts.length > 1 ? parts[1] : "{}", ret -> System.out.println(method + " <- " + ret));
				}
			} catch (InvocationTargetException e) {
				System.out.println(parts[0] + " failed: " + e.getCause());
			} catch (Exception e) {
				System.out.println("not understood: " + line);
			}
			// The window state is printed after every line, including ones that failed.
			System.out.println(windowLine());
		}
		// The host can call the protected onClean because it shares UZModule's package.
		window.removeAllViews();
		module.onClean();
		System.out.println("window closed");
	}
}
