/*
 * Returns the owner's Lifecycle by delegating to getLifecycle; the result is declared non-null.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistryOwner;

public final class LifecycleAccessor {

    @NonNull
    public static Lifecycle getLifecycle(LifecycleRegistryOwner owner) {
        return owner.getLifecycle();
    }
}
