/*
 * Stand-in for tv.danmaku.ijk.media.player.IMediaPlayer (ijkplayer, native code): the listener
 * interfaces and info constant the app uses; IjkMediaPlayer hands playback to MediaPlayer.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_ROTATION_CHANGED = 10001;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
