/*
 * Names a model by its runtime class's simple name, e.g. a Post instance yields "Post".
 */
package unnamed;

import androidx.annotation.NonNull;

import com.amplifyframework.core.model.Model;

public final class ModelClassNameProvider {
    @NonNull
    public static String getModelName(Model model) {
        return model.getClass().getSimpleName();
    }
}
