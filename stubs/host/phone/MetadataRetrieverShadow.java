// Stand-in for the phone's media frame extractor, on Robolectric's MediaMetadataRetriever: a clip
// with no frame of its own added gives a plain frame of the size the media player stand-in plays.
package phone;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class MetadataRetrieverShadow extends ShadowMediaMetadataRetriever {
    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = super.getFrameAtTime(timeUs, option);
        if (frame == null) {
            frame = Bitmap.createBitmap(MediaPlayerShadow.WIDTH, MediaPlayerShadow.HEIGHT, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.DKGRAY);
        }
        return frame;
    }
}
