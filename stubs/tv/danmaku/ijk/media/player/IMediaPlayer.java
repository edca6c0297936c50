/* Stand-in for the video SDK's media player interface: the members the module calls. */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

	void release();

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}
}
