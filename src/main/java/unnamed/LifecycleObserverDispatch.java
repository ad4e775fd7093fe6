/*
 * Static callback bodies that take the observer and owner as explicit parameters. None of them
 * reads either argument, so they may be called in any order without effect.
 */
package unnamed;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

// Default (no-op) implementations of the DefaultLifecycleObserver callbacks.
public final class LifecycleObserverDispatch {
    /**
     * Since neither argument is touched, null values are accepted by each of these callbacks.
     */
    public static void onCreate(DefaultLifecycleObserver obs, LifecycleOwner owner) {}

    public static void onStart(DefaultLifecycleObserver obs, LifecycleOwner owner) {}

    public static void onResume(DefaultLifecycleObserver obs, LifecycleOwner owner) {}

    public static void onPause(DefaultLifecycleObserver obs, LifecycleOwner owner) {}

    public static void onStop(DefaultLifecycleObserver obs, LifecycleOwner owner) {}

    public static void onDestroy(DefaultLifecycleObserver obs, LifecycleOwner owner) {}
}
