/*
 * Stand-in for tv.danmaku.ijk.media.player.IjkMediaPlayer (ijkplayer, native code): the player
 * calls the app makes, handed on to android.media.MediaPlayer. Calls made in a state MediaPlayer
 * does not allow are ignored.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {
    private final MediaPlayer mPlayer = new MediaPlayer();

    public void setOnPreparedListener(final OnPreparedListener listener) {
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnInfoListener(final OnInfoListener listener) {
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return listener.onInfo(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    /** Player options have no MediaPlayer counterpart: it decodes with MediaCodec and rotates. */
    public void setOption(int category, String name, long value) {
    }

    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
    }

    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    public void setLooping(boolean looping) {
        mPlayer.setLooping(looping);
    }

    public void setVolume(float left, float right) {
        mPlayer.setVolume(left, right);
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    public void start() {
        try {
            mPlayer.start();
        } catch (IllegalStateException e) {
        }
    }

    public void pause() {
        try {
            mPlayer.pause();
        } catch (IllegalStateException e) {
        }
    }

    public void stop() {
        try {
            mPlayer.stop();
        } catch (IllegalStateException e) {
        }
    }

    public void seekTo(long msec) {
        try {
            mPlayer.seekTo((int) msec);
        } catch (IllegalStateException e) {
        }
    }

    public void reset() {
        mPlayer.reset();
    }

    public void release() {
        mPlayer.release();
    }

    public boolean isPlaying() {
        try {
            return mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }
}
