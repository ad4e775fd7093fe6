/*
 * Builds name-keyed views of the model classes a ModelProvider lists: a set of simple class names,
 * and a map from each name to its ModelSchema. Both return an empty collection when models() is
 * null. The two create-empty methods ignore the provider and return new empty collections.
 */
package unnamed;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.core.model.ModelProvider;
import com.amplifyframework.core.model.ModelSchema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ModelProviderHelper {
    public static Set createEmptyModelSet(ModelProvider provider) {
        return new HashSet();
    }

    public static Map createEmptyModelMap(ModelProvider provider) {
        return new HashMap();
    }

    public static Set getModelNames(ModelProvider provider) {
        HashSet result = new HashSet();
        if (provider.models() == null) {
            return result;
        } else {
            for (Class c : provider.models()) {
                // Classes sharing a simple name in different packages collapse to a single entry.
                result.add(c.getSimpleName());
            }
            return result;
        }
    }

    public static Map buildModelSchemaMap(ModelProvider provider) {
        HashMap map = new HashMap();
        if (provider.models() == null) {
            return map;
        } else {
            for (Class clazz : provider.models()) {
                try {
                    // A class whose schema fails to build is skipped after its trace is printed,
                    // so the map can hold fewer entries than models() lists.
                    map.put(clazz.getSimpleName(), ModelSchema.fromModelClass(clazz));
                } catch (AmplifyException e) {
                    e.printStackTrace();
                }
            }
            return map;
        }
    }
}
