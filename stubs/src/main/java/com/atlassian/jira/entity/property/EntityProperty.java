package com.atlassian.jira.entity.property;

/** Stand-in for Jira's EntityProperty (called members only). */
public interface EntityProperty {
    String getValue();
}
