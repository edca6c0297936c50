/* Stand-in for the video SDK's listener for a prepared clip. */
package com.easefun.polyvsdk.ijk;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface OnPreparedListener {
	void onPrepared(IMediaPlayer mp);
}
