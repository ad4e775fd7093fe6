// Stand-in for the phone's camera sensor, on Robolectric's Camera: while a preview runs on a
// SurfaceTexture, that texture is told of a new frame about 30 times a second.
package phone;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
    private SurfaceTexture mTexture;
    private final Frames mFrames = new Frames(() -> isPreviewing() && !isReleased() ? mTexture : null);

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        mTexture = texture;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        mFrames.start();
    }
}
