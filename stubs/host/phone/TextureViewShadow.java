// Stand-in for the phone's display behind a TextureView: a TextureView that is attached and laid
// out gets its SurfaceTexture and its listener's onSurfaceTextureAvailable, as on its first draw
// on a phone; TextureView itself then calls onSurfaceTextureDestroyed when it is detached.
package phone;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class TextureViewShadow extends ShadowTextureView {
    @RealObject
    private TextureView mView;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, mView).onAttachedToWindow();
        mView.post(this::show);
    }

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        reflector(TextureViewReflector.class, mView).onSizeChanged(w, h, oldw, oldh);
        mView.post(this::show);
    }

    private void show() {
        int width = mView.getWidth();
        int height = mView.getHeight();
        if (!mView.isAttachedToWindow() || width == 0 || height == 0 || mView.getSurfaceTexture() != null) {
            return;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        surface.setDefaultBufferSize(width, height);
        ReflectionHelpers.setField(TextureView.class, mView, "mSurface", surface);
        if (mView.getSurfaceTextureListener() != null) {
            mView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
