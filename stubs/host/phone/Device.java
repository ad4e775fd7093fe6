/*
 * Stand-in for the phone's system as it starts the app (Robolectric leaves these out): a back
 * and a front camera, the manifest's permissions granted but for those the user denies, and the
 * manifest's content providers started before the app's onCreate. The cloud's GraphQL server is
 * not here either: Amplify 1.35.1 reports DataStore's failed subscription to it more than once,
 * and RxJava would hand the extra report to the thread as a crash, so that one is only logged.
 */
package phone;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Camera;

import com.amplifyframework.datastore.DataStoreException;
import com.valtaro.android.vlive.MyAmplifyApp;

import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class Device extends MyAmplifyApp {
    /** The permissions the user denies. */
    public static final Set<String> DENIED = new HashSet<>();

    @Override
    public void onCreate() {
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        try {
            PackageInfo app = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
            for (String p : app.requestedPermissions) {
                if (!DENIED.contains(p)) {
                    shadowOf(this).grantPermissions(p);
                }
            }
            for (ProviderInfo p : app.providers) {
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        RxJavaPlugins.setErrorHandler(e -> {
            if (e instanceof UndeliverableException && e.getCause() instanceof DataStoreException) {
                System.out.println("W/phone: no cloud here: " + e.getCause());
            } else {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        });
        super.onCreate();
    }
}
