package com.atlassian.jira.entity.property;

import io.atlassian.fugue.Option;

/** Stand-in for Jira's EntityPropertyService (called members only). */
public interface EntityPropertyService {
    /**
     * This result holds only the property, whereas Jira's result also carries validation errors.
     */
    class PropertyResult {
        private final Option<EntityProperty> entityProperty;

        public PropertyResult(Option<EntityProperty> entityProperty) {
            this.entityProperty = entityProperty;
        }

        public Option<EntityProperty> getEntityProperty() {
            return entityProperty;
        }
    }
}
