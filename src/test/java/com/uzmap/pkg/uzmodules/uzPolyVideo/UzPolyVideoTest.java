/*
 * Robolectric tests that drive the module through PolyVideoHost. Before each test the host starts
 * on target/test-sdcard, and every call collects the results sent back in a list. The tests check
 * those results together with the container's frame, the video view's state and the activity's
 * window and settings. The clip example/clip.mp4 is expected to last 3 s. Timing checks let real
 * time pass with PolyVideoHost.pass.
 */
package com.uzmap.pkg.uzmodules.uzPolyVideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.ijk.IjkVideoView;
import com.uzmap.pkg.uzcore.uzmodule.PolyVideoHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UzPolyVideoTest {

	/**
	 * The assertions below expect this clip to be exactly 3.0 s long.
	 */
	private static final String CLIP = new File("example/clip.mp4").getAbsolutePath();
	private static final File SDCARD = new File("target/test-sdcard");

	private final PolyVideoHost host = new PolyVideoHost();

	@Before
	public void setUp() throws Exception {
		host.start(SDCARD);
	}

	@After
	public void tearDown() {
		((UzPolyVideo) host.module).onClean();
	}

	private List<JSONObject> call(String method, String json) throws Exception {
		// A CopyOnWriteArrayList can be read while later results, such as progress events, are
		// still being added to it.
		List<JSONObject> results = new CopyOnWriteArrayList<>();
		host.call(method, json, results::add);
		return results;
	}

	private List<JSONObject> open(String json) throws Exception {
		// A non-empty fragment must start with a comma: ", autoPlay: false" gives {path: '...',
		// autoPlay: false}. The single quotes are accepted by org.json's lenient parser.
		return call("open", "{path: '" + CLIP + "'" + json + "}");
	}

	private IjkVideoView video() {
		return (IjkVideoView) host.player().getChildAt(0);
	}

	/** The event types sent, progress events left out. */
	private static List<String> events(List<JSONObject> results) {
		List<String> types = new ArrayList<>();
		for (JSONObject ret : results) {
			// Progress events carry eventType "palying" and are dropped. A result without
			// eventType counts as "status" when it has a status field, and as "-" otherwise.
			if (!ret.optString("eventType").equals("palying")) {
				types.add(ret.optString("eventType", ret.has("status") ? "status" : "-"));
			}
		}
		return types;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Checks up to 150 times, 20 ms apart (about 3 s in all), then fails if the condition
		// still does not hold.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			PolyVideoHost.pass(20);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void openPlaysAtTheRectAndReportsProgress() throws Exception {
		List<JSONObject> open = open(", fixed: true, rect: {x: 10, y: 20, w: 200, h: 100}");
		assertTrue(host.player().getLayoutParams() instanceof FrameLayout.LayoutParams);
		// Default density is 1 here, so the dp rect comes out in px unchanged.
		assertArrayEquals(new int[] { 10, 20, 200, 100 }, host.frame());
		assertEquals(Arrays.asList("show", "start"), events(open));
		PolyVideoHost.pass(700);
		List<Double> current = new ArrayList<>();
		for (JSONObject ret : open) {
			if (ret.getString("eventType").equals("palying")) {
				current.add(ret.getDouble("current"));
			}
		}
		// After 700 ms there must be at least two progress events, and the last must report a
		// later position than the first.
		assertTrue(current.size() >= 2 && current.get(current.size() - 1) > current.get(0));
	}

	@Test
	public void openWithoutAutoPlayStaysPausedAndAMissingFileFails() throws Exception {
		List<JSONObject> open = open(", autoPlay: false");
		PolyVideoHost.pass(300);
		assertEquals(Arrays.asList("show"), events(open));
		assertFalse(video().isPlaying());
		assertEquals(0, video().getCurrentPosition());

		call("close", "{}");
		List<JSONObject> missing = call("open", "{path: 'fs://missing.mp4'}");
		assertEquals(Arrays.asList("show", "status"), events(missing));
		assertFalse(missing.get(1).getBoolean("status"));
	}

	@Test
	public void setPathReportsTheOldClipThenPlaysTheNewOne() throws Exception {
		File first = new File(SDCARD, "first.mp4");
		// The first clip is a copy so that it can be deleted later without touching CLIP.
		Files.copy(new File(CLIP).toPath(), first.toPath(), StandardCopyOption.REPLACE_EXISTING);
		List<JSONObject> open = call("open", "{path: '" + first.getAbsolutePath() + "'}");
		PolyVideoHost.pass(300);
		// setPath sends nothing to its own callback. Its events go to open's callback: resetPath
		// reports the old clip (duration 3, current past 0.2 s after the 300 ms wait), and the
		// following start is at about 0.
		assertTrue(call("setPath", "{path: '" + CLIP + "'}").isEmpty());
		assertEquals(Arrays.asList("show", "start", "resetPath", "start"), events(open));
		List<JSONObject> sent = new ArrayList<>(open);
		sent.removeIf(ret -> ret.optString("eventType").equals("palying"));
		assertEquals(3.0, sent.get(2).getDouble("duration"), 0);
		assertTrue(sent.get(2).getDouble("current") > 0.2);
		assertEquals(0, sent.get(3).getDouble("current"), 0.05);
		assertTrue(video().isPlaying());

		// A reattach reloads the clip that setPath gave, not the one from open
		first.delete();
		View player = host.player();
		ViewGroup parent = (ViewGroup) player.getParent();
		parent.removeView(player);
		parent.addView(player);
		// first.mp4 is gone, so playing again after the reattach shows that the path reloaded is
		// CLIP.
		assertEquals(Arrays.asList("show", "start", "resetPath", "start", "show"), events(open));
		assertTrue(video().isPlaying());

		List<JSONObject> missing = call("setPath", "{path: '/missing.mp4'}");
		// A missing file given to setPath reports only a status to setPath's own callback.
		assertEquals(Arrays.asList("status"), events(missing));
	}

	@Test
	public void controlsStartPauseStopAndSeek() throws Exception {
		List<JSONObject> open = open(", autoPlay: false");
		call("start", "{}");
		assertTrue(video().isPlaying());
		call("pause", "{}");
		assertFalse(video().isPlaying());
		// Seconds convert to ms: seek to 2 s gives 2000, rewind 1 gives 1000, forward 1 gives 2000
		// again. forward without seconds leaves the position at 2000. Seeks add no events to
		// open's list.
		call("seekTo", "{seconds: 2}");
		assertEquals(2000, video().getCurrentPosition());
		call("rewind", "{seconds: 1}");
		assertEquals(1000, video().getCurrentPosition());
		call("forward", "{seconds: 1}");
		assertEquals(2000, video().getCurrentPosition());
		call("forward", "{}");
		assertEquals(2000, video().getCurrentPosition());
		call("stop", "{}");
		assertEquals(0, video().getCurrentPosition());
		assertEquals(Arrays.asList("show", "start", "pause", "stop"), events(open));
	}

	@Test
	public void completionReportsTheWholeDuration() throws Exception {
		List<JSONObject> open = open("");
		call("seekTo", "{seconds: 2}");
		// From 2 s in a 3 s clip, completion comes after about 1 s, well inside waitFor's 3 s
		// limit.
		waitFor(() -> open.get(open.size() - 1).optBoolean("complete"));
		assertEquals(3.0, open.get(open.size() - 1).getDouble("current"), 0);
		assertFalse(video().isPlaying());
		// After completion the view is stopped and back at 0, while the result still reports 3.0
		// s.
		assertEquals(0, video().getCurrentPosition());
	}

	@Test
	public void showHideCloseAndClean() throws Exception {
		open("");
		call("hide", "{}");
		assertEquals(View.GONE, host.player().getVisibility());
		call("show", "{}");
		assertEquals(View.VISIBLE, host.player().getVisibility());
		call("hide", "{}");
		open("");
		// A second open while the player is hidden makes the container visible again.
		assertEquals(View.VISIBLE, host.player().getVisibility());
		IjkVideoView video = video();
		call("close", "{}");
		assertNull(host.player());
		// close takes the container out and drops the view's media player. A second close with
		// nothing open must not throw, because host.call would pass the exception on and fail the
		// test.
		assertNull(video.getMediaPlayer());
		call("close", "{}");

		open("");
		((UzPolyVideo) host.module).onClean();
		assertNull(host.player());

		// The progress timer fires while close is still taking the player out of the window
		open("");
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		// Exceptions on other threads, such as a timer's, are collected instead of printed, and
		// the previous handler is restored in finally. The test needs the list to stay empty.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		video().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				try {
					// Holding detach for 600 ms keeps close busy removing the view while the
					// progress timer keeps firing.
					Thread.sleep(600);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		try {
			call("close", "{}");
			PolyVideoHost.pass(300);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(Arrays.asList(), thrown);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void fullScreenAndBackInTheWindowAndInThePage() throws Exception {
		// attrs is the window's own params object, so the flag checks below see later changes to
		// it.
		WindowManager.LayoutParams attrs = host.activity.getWindow().getAttributes();
		int w = host.activity.getWindowManager().getDefaultDisplay().getWidth();
		int h = host.activity.getWindowManager().getDefaultDisplay().getHeight();
		// Both placements are checked. close at the end of each round leaves the second open
		// starting from nothing.
		for (boolean fixed : new boolean[] { true, false }) {
			open(", fixed: " + fixed + ", rect: {x: 10, y: 20, w: 200, h: 100}");
			assertEquals(fixed, host.player().getLayoutParams() instanceof FrameLayout.LayoutParams);
			assertEquals(!fixed, host.player().getLayoutParams() instanceof AbsoluteLayout.LayoutParams);
			// rect is in dp, two px each at this density
			assertArrayEquals(new int[] { 20, 40, 400, 200 }, host.frame());
			call("fullScreen", "{}");
			// In full screen the container fills the display with width and height swapped, since
			// landscape turns the portrait display on its side.
			assertArrayEquals(new int[] { 0, 0, h, w }, host.frame());
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
			assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
			// The full-screen state is also kept in the default shared preferences under
			// "fullScreen".
			assertTrue(PreferenceManager.getDefaultSharedPreferences(host.activity).getBoolean("fullScreen", false));
			call("cancelFullScreen", "{}");
			assertArrayEquals(new int[] { 20, 40, 400, 200 }, host.frame());
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
			assertEquals(0, attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
			assertFalse(PreferenceManager.getDefaultSharedPreferences(host.activity).getBoolean("fullScreen", true));
			call("close", "{}");
		}
	}

	@Test
	public void brightnessAndVolume() throws Exception {
		Settings.System.putInt(host.activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		// 128 of 255 reads as 50: 128 × 100 / 255 ≈ 50.2, truncated.
		assertEquals(50, call("getBrightness", "{}").get(0).getInt("brightness"));
		call("setBrightness", "{brightness: 120}");
		// 120 is clamped to 100, which is window brightness 1.0.
		assertEquals(1f, host.activity.getWindow().getAttributes().screenBrightness, 0);
		// getBrightness now reports the window's value, 100, even though the system setting is
		// still 128.
		assertEquals(100, call("getBrightness", "{}").get(0).getInt("brightness"));

		call("setVolume", "{volume: 0.5}");
		assertEquals("0.5", call("getVolume", "{}").get(0).getString("volume"));
		// Both sides scale by the stream's own maximum
		shadowOf((AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE)).setStreamMaxVolume(25);
		call("setVolume", "{volume: 0.4}");
		assertEquals("0.4", call("getVolume", "{}").get(0).getString("volume"));
	}

	@Test
	public void gesturesReachTheMatchingListener() throws Exception {
		// A rect of 320 × 200 at density 1 gives a left half x < 160 and a right half x ≥ 160.
		open(", fixed: true, rect: {w: 320, h: 200}");
		PolyVideoHost.pass(100);
		// The empty name at index 7 matches no drag, so its list must stay empty throughout.
		String[] names = { "swipeRight", "swipeLeft", "leftDown", "leftUp", "rightDown", "rightUp", "click", "" };
		List<List<JSONObject>> results = new ArrayList<>();
		for (String name : names) {
			results.add(call("addEventListener", "{name: '" + name + "'}"));
		}
		// In order: swipe right, swipe left, a vertical drag down and then up at x 60 (left half),
		// the same at x 260 (right half), and a tap in the centre.
		float[][] drags = { { 40, 100, 280, 100 }, { 280, 100, 40, 100 }, { 60, 20, 60, 180 }, { 60, 180, 60, 20 },
				{ 260, 20, 260, 180 }, { 260, 180, 260, 20 }, { 160, 100, 160, 100 } };
		for (int i = 0; i < drags.length; i++) {
			host.drag(drags[i][0], drags[i][1], drags[i][2], drags[i][3]);
			for (int j = 0; j < names.length; j++) {
				List<JSONObject> got = results.get(j);
				// Only the listener at the drag's index may receive results; the assertion message
				// is the listener's name.
				assertEquals(names[j], i == j, !got.isEmpty());
				if (i == j) {
					assertTrue(got.get(0).getBoolean("start"));
					// The six drags end with a result whose end is true; the click's last result
					// has end false.
					assertEquals(i < 6, got.get(got.size() - 1).getBoolean("end"));
					got.clear();
				}
			}
		}
		for (String name : names) {
			call("removeEventListener", "{name: '" + name + "'}");
		}
		for (float[] drag : drags) {
			// After every listener is removed, the same drags must reach none of them.
			host.drag(drag[0], drag[1], drag[2], drag[3]);
		}
		for (List<JSONObject> got : results) {
			assertTrue(got.isEmpty());
		}
	}

	@Test
	public void openByVidPlaysTheDownloadedCopy() throws Exception {
		// The downloaded copy is expected at polyvdownload/VID.mp4 on the sdcard.
		File copy = new File(SDCARD, "polyvdownload/VID.mp4");
		copy.getParentFile().mkdirs();
		Files.copy(new File(CLIP).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// getSecureValue reads these keys from system properties, so open by vid sends these
		// account values to the client.
		System.setProperty("userId", "user");
		System.setProperty("readtoken", "read");
		System.setProperty("secretkey", "secret");
		List<JSONObject> open = call("open", "{vid: 'VID'}");
		assertEquals(Arrays.asList("show", "start"), events(open));
		assertTrue(video().isPlaying());
		PolyvSDKClient client = PolyvSDKClient.getInstance();
		// The value stored under secretkey is expected to come back as the client's private key.
		assertEquals(Arrays.asList("user", "read", "secret"), Arrays.asList(client.getUserId(), client.getReadtoken(), client.getPrivatekey()));
		// Opening by vid must also start PolyService.
		assertEquals(PolyService.class.getName(), shadowOf(host.activity.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
