/*
 * Hands out the two built-in DataStore conflict handlers, one applying the remote version and one
 * retrying the local version. Each call constructs a new handler object.
 */
package unnamed;

import com.amplifyframework.datastore.DataStoreConflictHandler;

public final class DataStoreConflictHandlers {
    public static DataStoreConflictHandler alwaysApplyRemote() {
        return new DataStoreConflictHandler.AlwaysApplyRemoteHandler();
    }

    public static DataStoreConflictHandler alwaysRetryLocal() {
        return new DataStoreConflictHandler.AlwaysRetryLocalHandler();
    }
}
