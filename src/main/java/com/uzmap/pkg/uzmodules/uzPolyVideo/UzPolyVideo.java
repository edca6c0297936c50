/*
 * Embeds an IJK video view, wrapped in a transparent RelativeLayout, in the current window and
 * exposes JavaScript methods to open, load, control, resize and close it and to get or set volume
 * and brightness. open must come first: it builds the view, registers listeners and inserts it,
 * and the attach listener then loads the vid or local path. All playback events, including a
 * report every 250 ms while playing, go to the context of the latest open call; onPrepared uses
 * the mIsOpen and mIsResetPath flags to choose between applying autoPlay and resuming at mCurrent.
 * Touch drags and taps become seven named gesture events.
 */
package com.uzmap.pkg.uzmodules.uzPolyVideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.ijk.IjkVideoView;
import com.easefun.polyvsdk.ijk.OnPreparedListener;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * polyVideo
 * 
 */
public class UzPolyVideo extends UZModule {

	/**
	 * Null until open and again after clean; every playback, layout and gesture method checks it
	 * and does nothing while it is null.
	 */
	private IjkVideoView mVideoview; // 视频播放器
	/**
	 * Set by the completion listener; while true, openCallBack pauses, rewinds to 0 and reports
	 * the duration as the current time.
	 */
	private boolean mIsComplete = false; // 播放是否完成
	/**
	 * Created by initTimer and scheduled by startTimer; cancleTimer sets it back to null.
	 */
	private Timer mTimer; // 播放进度的定时器
	private TimerTask mTimerTask;
	/**
	 * Guards startTimer so the task is not scheduled twice on the same Timer.
	 */
	private boolean mIsTimerRunning = false;
	/**
	 * Set on the first vid load, after which initPolyvCilent is not called again.
	 */
	private boolean mIsInited = false;
	/**
	 * True from the first reported step of a gesture until the next onDown; shared by the touch
	 * listener and VideoGestureListener.
	 */
	private boolean mIsMove = false;

	/**
	 * Holds the video view and is what gets inserted, shown, hidden, resized and removed.
	 */
	private RelativeLayout mLayout;

	/**
	 * In milliseconds, refreshed by every openCallBack from the player position.
	 */
	private int mCurrent; // 重新显示时seek到这里
	/**
	 * Kept in dp as read by insertView; pixels are derived with dipToPix each time the layout is
	 * restored.
	 */
	private int mW; // 可以通过jsPram传递,等比例转换
	private int mH;
	private int mX;
	private int mY;

	// 需要用到的jsModuleContext
	private UZModuleContext mModuleContext;
	/**
	 * Context whose vid or path was last loaded; the attach listener reloads from it.
	 */
	private UZModuleContext mResModuleContext;
	/**
	 * One context per gesture name, set by addEventListener and cleared by removeEventListener; a
	 * null context makes eventCallBack send nothing.
	 */
	private UZModuleContext mLeftUpModuleContext;
	private UZModuleContext mLeftDownModuleContext;
	private UZModuleContext mRightUpModuleContext;
	private UZModuleContext mRightDownModuleContext;
	private UZModuleContext mLeftModuleContext;
	private UZModuleContext mRightModuleContext;
	private UZModuleContext mClickModuleContext;

	/**
	 * Holds one of the constants below: the direction last reported during the current drag.
	 */
	private int mCurrentEvent;

	// 亮度值
	private int mBrightness = -1;

	/**
	 * Codes for mCurrentEvent, matching the corner-drag and swipe gesture names.
	 */
	public static final int LEFT_UP = 1;
	public static final int LEFT_DOWN = 2;
	public static final int RIGHT_UP = 3;
	public static final int RIGHT_DOWN = 4;
	public static final int LEFT = 5;
	public static final int RIGHT = 6;
	/**
	 * Both flags are set before a fresh load and cleared by onPrepared, which then applies
	 * autoPlay instead of resuming at mCurrent.
	 */
	private boolean mIsOpen = false;
	private boolean mIsResetPath = false;

	public UzPolyVideo(UZWebView webView) {
		super(webView);

	}

	/**
	 * 初始化播放器已经播放器的监听,添加播放器到界面,开启timer
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_open(UZModuleContext moduleContext) {
		// Saved even when the view already exists, so later events and the autoPlay option follow
		// the latest open call.
		mModuleContext = moduleContext;
		// 如果之前已经打开,那么就只是显示
		if (mVideoview != null) {
			mLayout.setVisibility(View.VISIBLE);
		} else {
			mIsOpen = true;
			// The open parameters double as the source to load, since setRes reads vid or path
			// from them.
			mResModuleContext = moduleContext;
			mVideoview = new IjkVideoView(mContext);
			mVideoview.setVideoLayout(3);
			initTimer();
			// Listeners are registered before insertView so the attach listener is in place when
			// the layout enters the window and triggers the first load.
			setListener();
			insertView();
		}
	}

	public void jsmethod_setPath(UZModuleContext moduleContext) {
		if (mVideoview != null) {
			// Makes onPrepared treat the new source as a fresh open. The resetPath event is sent
			// before setRes, so its duration and current come from the media loaded at that
			// moment.
			mIsResetPath = true;
			mIsComplete = false;
			openCallBack(mModuleContext, "resetPath");
			setRes(moduleContext);
		}
	}

	/**
	 * 开始播放
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_start(UZModuleContext moduleContext) {

		if (mVideoview != null) {
			// Only a paused or stopped player triggers the start event and clears the completion
			// flag.
			if (!mVideoview.isPlaying()) {
				mIsComplete = false;
				openCallBack(mModuleContext, "start");
			}

			mVideoview.start();
			if (!mIsTimerRunning) {
				startTimer();
			}
		}
	}

	/**
	 * 暂停播放
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_pause(UZModuleContext moduleContext) {
		if (mVideoview != null) {
			openCallBack(mModuleContext, "pause");
			mVideoview.pause();
		}
	}

	/**
	 * 停止播放
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_stop(UZModuleContext moduleContext) {
		if (mVideoview != null) {
			// Stop is pause plus rewind to 0; the media stays loaded in the view.
			mVideoview.pause();
			mVideoview.seekTo(0);

			openCallBack(mModuleContext, "stop");
		}
	}

	/**
	 * 关闭播放器
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_close(UZModuleContext moduleContext) {
		// A later open finds no view and builds a new view and timer.
		clean();
	}

	/**
	 * 显示播放控件
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_show(UZModuleContext moduleContext) {
		if (mVideoview != null) {
			mLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏播放控件
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_hide(UZModuleContext moduleContext) {
		if (mVideoview != null) {
			mLayout.setVisibility(View.GONE);
		}
	}

	// 横屏全屏
	public void jsmethod_fullScreen(UZModuleContext moduleContext) {
		if (mVideoview != null) {
			WindowManager wm = mContext.getWindowManager();

			// Width and height are passed swapped because orientation switches to landscape right
			// after. For example, a 1080 by 1920 portrait display gives a layout 1920 wide and
			// 1080 high.
			int w = wm.getDefaultDisplay().getWidth();
			int h = wm.getDefaultDisplay().getHeight();

			// The branch follows the params type the layout already carries from its parent;
			// FrameLayout is tested first because its params are also MarginLayoutParams.
			if (mLayout.getLayoutParams() instanceof FrameLayout.LayoutParams) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(h, w);
				params.setMargins(0, 0, 0, 0);
				mLayout.setLayoutParams(params);
			} else if (mLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(h, w);
				params.setMargins(0, 0, 0, 0);
				mLayout.setLayoutParams(params);
			} else {
				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(h, w, 0, 0);
				// In the AbsoluteLayout case the video view's own params are resized too.
				mVideoview.getLayoutParams().width = h;
				mVideoview.getLayoutParams().height = w;
				mLayout.setLayoutParams(params);
			}
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			fullScreen();
		}
	}

	public void jsmethod_cancelFullScreen(UZModuleContext moduleContext) {
		if (mVideoview != null) {

			if (mLayout.getLayoutParams() instanceof FrameLayout.LayoutParams) {
				// Restores the dp geometry saved by insertView, converted to pixels again.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(UZUtility.dipToPix(mW), UZUtility.dipToPix(mH));
				params.setMargins(UZUtility.dipToPix(mX), UZUtility.dipToPix(mY), 0, 0);
				mLayout.setLayoutParams(params);
			} else if (mLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(UZUtility.dipToPix(mW), UZUtility.dipToPix(mH));
				params.setMargins(UZUtility.dipToPix(mX), UZUtility.dipToPix(mY), 0, 0);
				mLayout.setLayoutParams(params);
			} else {
				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(UZUtility.dipToPix(mW), UZUtility.dipToPix(mH), UZUtility.dipToPix(mX), UZUtility.dipToPix(mY));
				mVideoview.getLayoutParams().width = UZUtility.dipToPix(mW);
				mVideoview.getLayoutParams().height = UZUtility.dipToPix(mH);
				mLayout.setLayoutParams(params);
			}
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			cancelFullScreen();
		}
	}

	/**
	 * 播放器前进seconds秒
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_forward(UZModuleContext moduleContext) {
		if (mVideoview != null) {
			// Seconds become milliseconds for seekTo; for example seconds 10 at position 5000 ms
			// seeks to 15000 ms.
			int seconds = moduleContext.optInt("seconds");
			mVideoview.seekTo(mVideoview.getCurrentPosition() + 1000 * seconds);
		}
	}

	/**
	 * 播放器快退seconds秒
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_rewind(UZModuleContext moduleContext) {
		if (mVideoview != null) {
			int seconds = moduleContext.optInt("seconds");
			// Same as forward with the offset subtracted, e.g. seconds 3 at 8000 ms seeks to 5000
			// ms.
			mVideoview.seekTo(mVideoview.getCurrentPosition() - 1000 * seconds);
		}
	}

	/**
	 * 跳转到第seconds秒
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_seekTo(UZModuleContext moduleContext) {
		if (mVideoview != null) {
			int seconds = moduleContext.optInt("seconds");
			// An absolute position: seconds 90 seeks to 90000 ms.
			mVideoview.seekTo(1000 * seconds);
		}
	}

	/**
	 * 设置亮度
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_setBrightness(UZModuleContext moduleContext) {
		setBrightness(moduleContext);
	}

	/**
	 * 获取当前亮度
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_getBrightness(UZModuleContext moduleContext) {
		getBrightness(moduleContext);
	}

	/**
	 * 设置音量
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_setVolume(UZModuleContext moduleContext) {
		// volume is a fraction of the music stream maximum and the product is truncated, so 0.5
		// with a maximum of 15 gives 7. Flag 0 changes it without showing the system volume panel.
		float volume = (float) moduleContext.optDouble("volume");
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (volume * maxVolume), 0);
	}

	/**
	 * 获取当前音量值
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_getVolume(UZModuleContext moduleContext) {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		getVolumnCallBack(moduleContext, currentVolume, maxVolume);
	}

	public void jsmethod_addEventListener(UZModuleContext moduleContext) {
		// Once open has made the view, each call installs a fresh touch listener, replacing the
		// previous one.
		addListeners();
		// Names other than the seven listed are ignored.
		String name = moduleContext.optString("name");
		if (name.isEmpty()) {
			return;
		}

		if (name.equals("leftUp")) {
			mLeftUpModuleContext = moduleContext;
		} else if (name.equals("leftDown")) {
			mLeftDownModuleContext = moduleContext;
		} else if (name.equals("rightUp")) {
			mRightUpModuleContext = moduleContext;
		} else if (name.equals("rightDown")) {
			mRightDownModuleContext = moduleContext;
		} else if (name.equals("swipeLeft")) {
			mLeftModuleContext = moduleContext;
		} else if (name.equals("swipeRight")) {
			mRightModuleContext = moduleContext;
		} else if (name.equals("click")) {
			mClickModuleContext = moduleContext;
		}
	}

	public void jsmethod_removeEventListener(UZModuleContext moduleContext) {
		// Also reinstalls the touch listener once open has made the view.
		addListeners();
		String name = moduleContext.optString("name");
		if (name.isEmpty()) {
			return;
		}

		if (name.equals("leftUp")) {
			mLeftUpModuleContext = null;
		} else if (name.equals("leftDown")) {
			mLeftDownModuleContext = null;
		} else if (name.equals("rightUp")) {
			mRightUpModuleContext = null;
		} else if (name.equals("rightDown")) {
			mRightDownModuleContext = null;
		} else if (name.equals("swipeLeft")) {
			mLeftModuleContext = null;
		} else if (name.equals("swipeRight")) {
			mRightModuleContext = null;
		} else if (name.equals("click")) {
			mClickModuleContext = null;
		}
	}

	private void onCompletionListener() {
		mVideoview.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(IMediaPlayer mediaPlayer) {
				// The empty event type makes openCallBack leave out eventType; with the flag set,
				// that call pauses, rewinds and reports current equal to the duration.
				mIsComplete = true;
				openCallBack(mModuleContext, "");
			}
		});
		
	}

	@SuppressLint("NewApi")
	private void onAttachListener() {
		mVideoview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

			@Override
			public void onViewDetachedFromWindow(View v) {
			}

			@Override
			public void onViewAttachedToWindow(View v) {
				// Every attach reloads the source last loaded by open or setPath. That reload is what
				// sends onPrepared into its resume branch.
				openCallBack(mModuleContext, "show");
				setRes(mResModuleContext);
			}
		});
	}

	private void onPreparedListener() {
		mVideoview.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(IMediaPlayer mp) {

				// A fresh load from open or setPath: without autoPlay the player is paused at
				// once, otherwise the start event is sent.
				if (mIsOpen || mIsResetPath) {
					if (!isAutoPlay()) {
						mVideoview.pause();
					} else {
						openCallBack(mModuleContext, "start");
					}
					if (mIsOpen) {
						mIsOpen = false;
					}
					if (mIsResetPath) {
						mIsResetPath = false;
					}
				} else {
					// A reload after reattaching: a finished video stays paused, otherwise
					// playback resumes at the position saved in mCurrent.
					if (mIsComplete) {
						mVideoview.pause();
					} else {
						mVideoview.seekTo(mCurrent);
					}
				}
				// Schedules the progress timer only if it is not already running.
				startTimer();
			}
		});
	}

	private void setListener() {
		onCompletionListener();
		onAttachListener();
		onPreparedListener();
	}

	private boolean isAutoPlay() {
		// Read from the context of the latest open call, not from setPath, and true when absent.
		return mModuleContext.optBoolean("autoPlay", true);
	}

	private void setRes(UZModuleContext moduleContext) {
		// vid takes priority over path; with neither present nothing is loaded and no callback is
		// sent.
		if (!moduleContext.isNull("vid")) {
			// The Polyv client is set up on the first vid load only.
			if (!mIsInited) {
				initPolyvCilent();
			}
			String vid = moduleContext.optString("vid");
			mVideoview.setVid(vid);
			// mResModuleContext moves to this context only once a source is accepted, so
			// reattaching reloads the last accepted source.
			mResModuleContext = moduleContext;
		} else if (!moduleContext.isNull("path")) {
			String videoPath = moduleContext.optString("path");
			videoPath = makeRealPath(videoPath);
			if (fileIsExists(videoPath)) {
				mVideoview.setVideoPath(videoPath);
				mResModuleContext = moduleContext;
			} else {
				// 路径不存在
				failCallBack(moduleContext);
			}
		}
	}

	/**
	 * Any exception while checking, such as from a null path, counts as missing.
	 */
	public boolean fileIsExists(String filePath) {
		try {
			File f = new File(filePath);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 插入到当前窗口中
	 */
	private void insertView() {
		JsParamsUtil jsParamsUtil = JsParamsUtil.getInstance();
		// Position and size stay in dp in the fields and are converted with dipToPix only for the
		// layout params.
		mX = jsParamsUtil.x(mModuleContext);
		mY = jsParamsUtil.y(mModuleContext);
		mW = jsParamsUtil.w(mModuleContext, mContext);
		mH = jsParamsUtil.h(mModuleContext, mContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UZUtility.dipToPix(mW), UZUtility.dipToPix(mH));
		params.setMargins(UZUtility.dipToPix(mX), UZUtility.dipToPix(mY), 0, 0);
		// fixedOn and fixed are passed through to insertViewToCurWindow; fixed defaults to false.
		String fixedOn = mModuleContext.optString("fixedOn");
		boolean fixed = mModuleContext.optBoolean("fixed", false);

		mLayout = new RelativeLayout(mContext);
		// The video view fills the wrapper, so resizing mLayout resizes the video.
		mVideoview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mLayout.addView(mVideoview);
		// 设为透明
		mLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// Once the layout is attached to the window, the attach listener loads the source.
		insertViewToCurWindow(mLayout, params, fixedOn, fixed, true);
	}

	private void initTimer() {
		mTimer = new Timer();
		// Runs on the Timer's own thread every 250 ms once scheduled, reporting progress as the
		// palying event only while the player is playing.
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Holds the module while it reports, so clean cannot drop the view in between.
				synchronized (UzPolyVideo.this) {
					if (mVideoview != null && mVideoview.isPlaying()) {
						mIsComplete = false;
						openCallBack(mModuleContext, "palying");
					}
				}
			}
		};
	}

	private void startTimer() {
		if (!mIsTimerRunning) {
			try {
				// No initial delay and a 250 ms period; an exception from schedule is printed and
				// leaves mIsTimerRunning false.
				mTimer.schedule(mTimerTask, 0, 250);
				mIsTimerRunning = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the start and end flags of a gesture event. The first step after onDown sends start
	 * true and end false and sets mIsMove; later steps send both false; an end call during a drag
	 * sends end true and returns true, the only case that does.
	 */
	private boolean eventCallBack(UZModuleContext moduleContext, boolean end) {
		JSONObject ret = new JSONObject();
		try {
			if (!mIsMove) {
				ret.put("start", true);
				ret.put("end", false);
			} else {
				if (end) {
					ret.put("start", false);
					ret.put("end", true);
					if (moduleContext != null) {
						moduleContext.success(ret, false);
					}
					return true;
				} else {
					ret.put("start", false);
					ret.put("end", false);
				}
			}
			mIsMove = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (moduleContext != null) {
			moduleContext.success(ret, false);
		}
		return false;
	}

	/**
	 * Reports player state in seconds, adding duration only for show and resetPath. For example a
	 * position of 3500 ms is sent as current 3.5 and stored in mCurrent as 3500.
	 */
	private void openCallBack(UZModuleContext moduleContext, String eventType) {
		JSONObject ret = new JSONObject();
		try {
			if (eventType.equals("show") || eventType.equals("resetPath")) {
				ret.put("duration", mVideoview.getDuration() * 1.0 / 1000);
			}
			if (!TextUtils.isEmpty(eventType)) {
				ret.put("eventType", eventType);
			}
			int current = mVideoview.getCurrentPosition();
			int duration = mVideoview.getDuration();
			// The position is capped at the duration so current never exceeds it.
			if (current > duration) {
				current = duration;
			}
			ret.put("current", current * 1.0 / 1000);
			mCurrent = current;
			// While complete, every report rewinds to 0 and pauses, yet still sends the duration
			// as current, e.g. 120.0 for a 120000 ms video.
			if (mIsComplete) {
				mVideoview.pause();
				mVideoview.seekTo(0);
				ret.put("current", duration * 1.0 / 1000);
			}
			ret.put("complete", mIsComplete);

			if (moduleContext != null) {
				moduleContext.success(ret, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing local file is reported through success with status false, on the context that
	 * asked for the load.
	 */
	private void failCallBack(UZModuleContext moduleContext) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", false);

			if (moduleContext != null) {
				moduleContext.success(ret, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getVolumnCallBack(UZModuleContext moduleContext, int volume, int maxVolume) {
		JSONObject ret = new JSONObject();
		try {
			DecimalFormat df = new DecimalFormat("#0.0");
			// Divided by the stream maximum, as setVolume scales, and formatted to one decimal as a
			// string. For example, 7 of 15 gives "0.5".
			String format = df.format(volume * 1.0 / maxVolume);
			ret.put("volume", format);
			moduleContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void cancleTimer() {
		// Does nothing when no timer exists, so a second call has no effect; the next open creates
		// a new timer and task through initTimer.
		if (mTimer != null) {
			mTimer.cancel();
			mTimerTask.cancel();
			mTimer = null;
			mTimerTask = null;
			mIsTimerRunning = false;
		}
	}

	@Override
	protected void onClean() {
		// Framework cleanup releases the player the same way close does.
		clean();
	}

	/**
	 * Synchronized with the timer task so a report in progress finishes before the view is nulled,
	 * after which every playback method does nothing until the next open.
	 */
	private synchronized void clean() {
		if (mVideoview != null) {
			if (mVideoview.getMediaPlayer() != null) {
				mVideoview.getMediaPlayer().release();
			}
			mVideoview = null;
			removeViewFromCurWindow(mLayout);
		}
		cancleTimer();
	}

	/**
	 * 通过网络下载前初始化polyv
	 */
	public void initPolyvCilent() {
		// Set before the storage check, so a setup that stops early is not retried on later vid
		// loads.
		mIsInited = true;
		// 视频下载保存路径
		File fileDir;
		// 判断存储卡是否可以用，可用进行存储
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Downloads go to a polyvdownload folder at the root of external storage; without
			// mounted storage the SDK is left unconfigured.
			fileDir = new File(Environment.getExternalStorageDirectory().getPath() + "/polyvdownload");
			if (!fileDir.exists()) {
				fileDir.mkdir();
			}
		} else {
			return;
		}

		// 初始化Polyv SDK
		PolyvSDKClient client = PolyvSDKClient.getInstance();
		// Credentials come from getSecureValue under the keys userId, readtoken and secretkey.
		client.setReadtoken(readToken());
		client.setPrivatekey(secretkey());
		client.setUserId(userId());
		client.setDownloadDir(fileDir);
		// Starts PolyService through the SDK with the application context.
		client.startService(mContext.getApplicationContext(), PolyService.class);
	}

	private String userId() {
		return getSecureValue("userId");
	}

	private String readToken() {
		return getSecureValue("readtoken");
	}

	private String secretkey() {
		return getSecureValue("secretkey");
	}

	private void setBrightness(UZModuleContext moduleContext) {
		// Percent scale, default 80, clamped to 0 through 100 and cached so getBrightness returns
		// it without reading the system.
		int brightness = moduleContext.optInt("brightness", 80);
		if (brightness > 100) {
			brightness = 100;
		}
		if (brightness < 0) {
			brightness = 0;
		}
		mBrightness = brightness;
		BrightnessUtil.setBrightness(mContext, brightness);
	}

	private void getBrightness(UZModuleContext moduleContext) {
		JSONObject tempJsonObject = new JSONObject();
		try {

			// -1 means nothing is cached yet: the system value on its 0 to 255 scale is converted
			// to percent, e.g. 128 gives 50.
			if (mBrightness == -1) {
				int brightness = BrightnessUtil.getScreenBrightness(mContext);
				mBrightness = (int) (brightness / 255f * 100);
			}
			tempJsonObject.put("brightness", mBrightness);
			moduleContext.success(tempJsonObject, false);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void fullScreen() {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// FLAG_FULLSCREEN hides the status bar and FLAG_LAYOUT_NO_LIMITS lets the window extend
		// past the screen decorations; the state is also stored under fullScreen in the default
		// preferences.
		WindowManager.LayoutParams attrs = mContext.getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		mContext.getWindow().setAttributes(attrs);
		mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		mPreferences.edit().putBoolean("fullScreen", true).commit();

	}

	private void cancelFullScreen() {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		WindowManager.LayoutParams attrs = mContext.getWindow().getAttributes();
		// Clears the same two flags and stores false, undoing fullScreen.
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContext.getWindow().setAttributes(attrs);
		mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		mPreferences.edit().putBoolean("fullScreen", false).commit();

	}

	@SuppressLint("ClickableViewAccessibility")
	private void addListeners() {
		// Before open there is no view to take a listener.
		if (mVideoview == null) {
			return;
		}
		// A new detector and gesture listener on each call, so the drag fields in
		// VideoGestureListener start fresh.
		final GestureDetector gestureDetector = new GestureDetector(mContext, new VideoGestureListener());
		mVideoview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Checked before the detector because GestureDetector has no callback for the end
				// of a scroll; a plain tap still has mIsMove false here and gets no end event.
				if ((event.getAction() == MotionEvent.ACTION_UP) && mIsMove) {
					// mCurrentEvent keeps the last direction that crossed its step threshold
					// during the drag.
					switch (mCurrentEvent) {
					case LEFT_UP:
						eventCallBack(mLeftUpModuleContext, true);
						break;
					case LEFT_DOWN:
						eventCallBack(mLeftDownModuleContext, true);
						break;
					case RIGHT_UP:
						eventCallBack(mRightUpModuleContext, true);
						break;
					case RIGHT_DOWN:
						eventCallBack(mRightDownModuleContext, true);
						break;
					case LEFT:
						eventCallBack(mLeftModuleContext, true);
						break;
					case RIGHT:
						eventCallBack(mRightModuleContext, true);
						break;
					default:
						break;
					}
				}

				// onDown returns true, so the view keeps receiving the rest of each gesture.
				if (!gestureDetector.onTouchEvent(event)) {
					return false;
				}
				return true;
			}
		});
	}

	class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Touch X at onDown, used to pick the left or right half for vertical drags.
		 */
		private float mCurrentDownX;
		/**
		 * Position at the last reported step; each new step needs a further move of one twentieth
		 * of the view from here.
		 */
		private float mCallBackX;
		private float mCallBackY;

		// 手指刚触摸到屏幕
		@Override
		public boolean onDown(MotionEvent e) {
			mIsMove = false;
			mCurrentDownX = e.getX();
			mCallBackX = mCurrentDownX;
			mCallBackY = e.getY();
			return true;
		}

		// 手指在屏幕上拖动
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The larger component of this scroll delta picks horizontal or vertical, while
			// direction comes from the whole drag, e1 at the down point against e2 now. A view
			// 1080 px wide gives a horizontal step of 54 px.
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				// 左/右
				if (e1.getX() > e2.getX()) {
					// 左
					if (Math.abs(e2.getX() - mCallBackX) > mVideoview.getWidth() / 20) {
						eventCallBack(mLeftModuleContext, false);
						mCallBackX = e2.getX();
						mCurrentEvent = LEFT;
					}
				} else {
					// 右
					if (Math.abs(e2.getX() - mCallBackX) > mVideoview.getWidth() / 20) {
						eventCallBack(mRightModuleContext, false);
						mCallBackX = e2.getX();
						mCurrentEvent = RIGHT;
					}
				}

			} else {
				// 左边上/下
				if (mCurrentDownX < mVideoview.getWidth() / 2) {
					// Vertical drags are split into left and right by where the finger went down,
					// against half the view width.
					if (e1.getY() > e2.getY()) {
						// 上
						if (Math.abs(e2.getY() - mCallBackY) > mVideoview.getHeight() / 20) {
							eventCallBack(mLeftUpModuleContext, false);
							mCallBackY = e2.getY();
							mCurrentEvent = LEFT_UP;
						}
					} else {
						// 下
						if (Math.abs(e2.getY() - mCallBackY) > mVideoview.getHeight() / 20) {
							eventCallBack(mLeftDownModuleContext, false);
							mCallBackY = e2.getY();
							mCurrentEvent = LEFT_DOWN;
						}
					}
				} else {
					// 右边上/下
					if (e1.getY() > e2.getY()) {
						// 上
						if (Math.abs(e2.getY() - mCallBackY) > mVideoview.getHeight() / 20) {
							eventCallBack(mRightUpModuleContext, false);
							mCallBackY = e2.getY();
							mCurrentEvent = RIGHT_UP;
						}
					} else {
						if (Math.abs(e2.getY() - mCallBackY) > mVideoview.getHeight() / 20) {
							// 下
							eventCallBack(mRightDownModuleContext, false);
							mCallBackY = e2.getY();
							mCurrentEvent = RIGHT_DOWN;
						}
					}
				}
			}

			return true;
		}

		// 单击

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Passes end true, but with no drag before it eventCallBack sends start true and end
			// false.
			eventCallBack(mClickModuleContext, true);
			return true;
		}
	}

}
