// Stand-in for the link a phone's Surface keeps to the SurfaceTexture it was made from (a producer
// writing into the Surface fills that texture), on Robolectric's Surface in either graphics mode.
package phone;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(value = Surface.class, shadowPicker = SurfaceShadow.Picker.class)
public class SurfaceShadow extends ShadowSurface {
    private static final Map<Surface, SurfaceTexture> sTextures = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private Surface mSurface;

    /** The SurfaceTexture the Surface was made from, or null. */
    static SurfaceTexture textureOf(Surface surface) {
        return surface == null ? null : sTextures.get(surface);
    }

    @Override
    @Implementation
    protected void __constructor__(SurfaceTexture texture) {
        super.__constructor__(texture);
        sTextures.put(mSurface, texture);
    }

    @Implements(value = Surface.class, shadowPicker = SurfaceShadow.Picker.class, isInAndroidSdk = false)
    public static class Native extends ShadowNativeSurface {
        @RealObject
        private Surface mSurface;

        @Implementation
        protected void __constructor__(SurfaceTexture texture) {
            Shadow.invokeConstructor(Surface.class, mSurface, ClassParameter.from(SurfaceTexture.class, texture));
            sTextures.put(mSurface, texture);
        }
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(SurfaceShadow.class, Native.class);
        }
    }
}
