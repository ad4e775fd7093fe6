package com.amplifyframework.datastore.generated.model;

import com.amplifyframework.core.model.Model;
import com.amplifyframework.core.model.ModelProvider;
import com.amplifyframework.util.Immutable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The models DataStore knows, found by AWSDataStorePlugin under this name.
 */
public final class AmplifyModelProvider implements ModelProvider {
    private static final String AMPLIFY_MODEL_VERSION = "1";
    private static AmplifyModelProvider amplifyGeneratedModelInstance;

    private AmplifyModelProvider() {
    }

    public static synchronized AmplifyModelProvider getInstance() {
        if (amplifyGeneratedModelInstance == null) {
            amplifyGeneratedModelInstance = new AmplifyModelProvider();
        }
        return amplifyGeneratedModelInstance;
    }

    @Override
    public Set<Class<? extends Model>> models() {
        final Set<Class<? extends Model>> modifiableSet =
                new HashSet<>(Arrays.<Class<? extends Model>>asList(KaloConfig.class));
        return Immutable.of(modifiableSet);
    }

    @Override
    public String version() {
        return AMPLIFY_MODEL_VERSION;
    }
}
