/*
 * Calls service.d with method and args, then returns a freshly constructed i built with no
 * arguments.
 */
package unnamed;

import com.google.android.play.core.internal.ag;
import com.google.android.play.core.tasks.i;

public final class PlayCoreTaskFactory {
    public static i invokeAndCreateTask(ag service, String method, Object[] args) {
        service.d(method, args);
        return new i();
    }
}
