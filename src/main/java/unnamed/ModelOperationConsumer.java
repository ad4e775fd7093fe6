package unnamed;

import com.amplifyframework.api.aws.MultiAuthModeStrategy;
import com.amplifyframework.core.Consumer;
import com.amplifyframework.core.model.ModelOperation;

import java.util.List;

public final class ModelOperationConsumer implements Consumer {
    public final ModelOperation operation;
    public final List models;

    public ModelOperationConsumer(ModelOperation op, List models) {
        this.operation = op;
        this.models = models;
    }

    /**
     * Results must be a List, else the cast throws; the captured fields are passed alongside it
     * unchanged.
     */
    @Override
    public final void accept(Object results) {
        MultiAuthModeStrategy.a(operation, models, (List) results);
    }
}
