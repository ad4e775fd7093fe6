package com.amplifyframework.datastore.generated.model;

import androidx.core.util.ObjectsCompat;

import com.amplifyframework.core.model.Model;
import com.amplifyframework.core.model.annotations.ModelConfig;
import com.amplifyframework.core.model.annotations.ModelField;
import com.amplifyframework.core.model.query.predicate.QueryField;

import java.util.UUID;

import static com.amplifyframework.core.model.query.predicate.QueryField.field;

/**
 * The cloud config record: a name and the config as JSON text.
 */
@ModelConfig(pluralName = "KaloConfigs")
public final class KaloConfig implements Model {
    public static final QueryField ID = field("KaloConfig", "id");
    public static final QueryField NAME = field("KaloConfig", "name");
    public static final QueryField CONFIG = field("KaloConfig", "config");
    private final @ModelField(targetType = "ID", isRequired = true) String id;
    private final @ModelField(targetType = "String") String name;
    private final @ModelField(targetType = "AWSJSON") String config;

    private KaloConfig(String id, String name, String config) {
        this.id = id;
        this.name = name;
        this.config = config;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getConfig() {
        return config;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        KaloConfig kaloConfig = (KaloConfig) obj;
        return ObjectsCompat.equals(getId(), kaloConfig.getId())
                && ObjectsCompat.equals(getName(), kaloConfig.getName())
                && ObjectsCompat.equals(getConfig(), kaloConfig.getConfig());
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(getId(), getName(), getConfig());
    }

    @Override
    public String toString() {
        return "KaloConfig {" + "id=" + getId() + ", name=" + getName() + ", config=" + getConfig() + "}";
    }

    public static BuildStep builder() {
        return new Builder();
    }

    public interface BuildStep {
        KaloConfig build();
        BuildStep id(String id);
        BuildStep name(String name);
        BuildStep config(String config);
    }

    public static class Builder implements BuildStep {
        private String id;
        private String name;
        private String config;

        /**
         * A record built without an id gets a new random one.
         */
        @Override
        public KaloConfig build() {
            return new KaloConfig(id == null ? UUID.randomUUID().toString() : id, name, config);
        }

        @Override
        public BuildStep id(String id) {
            this.id = id;
            return this;
        }

        @Override
        public BuildStep name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public BuildStep config(String config) {
            this.config = config;
            return this;
        }
    }
}
