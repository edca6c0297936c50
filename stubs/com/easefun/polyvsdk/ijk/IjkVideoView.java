/*
 * Stand-in for the video SDK's player view. No renderer is rebuilt, so it draws nothing, but it
 * keeps real playback state: the clip's duration read from the MP4 file, and a position that
 * advances with the real time that passes while playing.
 */
package com.easefun.polyvsdk.ijk;

import android.content.Context;
import android.view.View;

import com.easefun.polyvsdk.PolyvSDKClient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends View {

	private OnPreparedListener mOnPreparedListener;
	private IMediaPlayer.OnCompletionListener mOnCompletionListener;
	private IMediaPlayer mMediaPlayer;
	private int mDuration;
	// Position in ms at mStartTime, the moment playing last started
	private int mPosition;
	private long mStartTime;
	private volatile boolean mPlaying;

	public IjkVideoView(Context context) {
		super(context);
	}

	/** Kept for the caller; the stand-in draws nothing, so the layout has no effect. */
	public void setVideoLayout(int layout) {
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	/** The cloud cannot be reached here, so the copy downloaded as VID.mp4 is played. */
	public void setVid(String vid) {
		File dir = PolyvSDKClient.getInstance().getDownloadDir();
		File clip = dir == null ? null : new File(dir, vid + ".mp4");
		if (clip != null && clip.isFile()) {
			setVideoPath(clip.getPath());
		} else {
			unload();
		}
	}

	/** Prepares the clip and, as the real view does, starts it and tells the listener. */
	public void setVideoPath(String path) {
		unload();
		long duration = readDuration(path);
		if (duration < 0) {
			return;
		}
		IMediaPlayer player = new IMediaPlayer() {
			@Override
			public void release() {
				unload();
			}
		};
		synchronized (this) {
			mDuration = (int) duration;
			mMediaPlayer = player;
		}
		start();
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(player);
		}
	}

	public IMediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public synchronized void start() {
		if (mMediaPlayer != null && !mPlaying) {
			mPlaying = true;
			mStartTime = System.nanoTime();
		}
	}

	public synchronized void pause() {
		mPosition = position();
		mPlaying = false;
	}

	public synchronized void seekTo(int ms) {
		mPosition = Math.max(0, Math.min(ms, mDuration));
		mStartTime = System.nanoTime();
	}

	public synchronized int getDuration() {
		return mDuration;
	}

	public boolean isPlaying() {
		update();
		return mPlaying;
	}

	public int getCurrentPosition() {
		return update();
	}

	private synchronized void unload() {
		mMediaPlayer = null;
		mPlaying = false;
		mPosition = 0;
		mDuration = 0;
	}

	private int position() {
		if (!mPlaying) {
			return mPosition;
		}
		return (int) Math.min(mDuration, mPosition + (System.nanoTime() - mStartTime) / 1000000);
	}

	/** Stops at the end and tells the completion listener once, outside the lock. */
	private int update() {
		IMediaPlayer completed = null;
		int position;
		synchronized (this) {
			position = position();
			if (mPlaying && position >= mDuration) {
				mPlaying = false;
				mPosition = mDuration;
				completed = mMediaPlayer;
			}
		}
		if (completed != null && mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(completed);
		}
		return position;
	}

	/** The duration in ms from the movie header (mvhd inside moov), or -1 when none is readable. */
	private static long readDuration(String path) {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			long[] moov = findBox(file, 0, file.length(), "moov");
			long[] mvhd = moov == null ? null : findBox(file, moov[0], moov[1], "mvhd");
			if (mvhd == null) {
				return -1;
			}
			file.seek(mvhd[0]);
			int version = file.readUnsignedByte();
			file.skipBytes(version == 1 ? 19 : 11);
			long timescale = file.readInt() & 0xffffffffL;
			long duration = version == 1 ? file.readLong() : file.readInt() & 0xffffffffL;
			return timescale == 0 ? -1 : duration * 1000 / timescale;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Finds a box of the given type between start and end; returns where its content starts and ends. */
	private static long[] findBox(RandomAccessFile file, long start, long end, String type) throws IOException {
		long pos = start;
		while (pos + 8 <= end) {
			file.seek(pos);
			long size = file.readInt() & 0xffffffffL;
			byte[] name = new byte[4];
			file.readFully(name);
			int header = 8;
			if (size == 1) {
				size = file.readLong();
				header = 16;
			} else if (size == 0) {
				size = end - pos;
			}
			if (size < header) {
				return null;
			}
			if (new String(name, StandardCharsets.US_ASCII).equals(type)) {
				return new long[] { pos + header, Math.min(pos + size, end) };
			}
			pos += size;
		}
		return null;
	}
}
