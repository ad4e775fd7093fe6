// Stand-in for the phone's media player, on Robolectric's MediaPlayer: any local file or http URL
// is a 640x360 clip of five seconds (played in a loop when asked), and while it plays, the
// SurfaceTexture behind the Surface it plays into gets its frames about 30 times a second.
package phone;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class MediaPlayerShadow extends ShadowMediaPlayer {
    static final int WIDTH = 640;
    static final int HEIGHT = 360;
    private static final int DURATION_MS = 5000;

    private SurfaceTexture mTexture;
    private final Frames mFrames = new Frames(() -> isReallyPlaying() ? mTexture : null);

    @Override
    public void doSetDataSource(DataSource dataSource) {
        setMediaInfoProvider(source -> new MediaInfo(DURATION_MS, 0));
        super.doSetDataSource(dataSource);
    }

    @Implementation
    protected void setSurface(Surface surface) {
        mTexture = SurfaceShadow.textureOf(surface);
        mFrames.start();
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        mFrames.start();
    }

    @Override
    @Implementation
    protected int getVideoWidth() {
        return getDataSource() != null ? WIDTH : 0;
    }

    @Override
    @Implementation
    protected int getVideoHeight() {
        return getDataSource() != null ? HEIGHT : 0;
    }
}
