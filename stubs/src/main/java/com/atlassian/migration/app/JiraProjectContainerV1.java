package com.atlassian.migration.app;

/** Stand-in for the app migration library's JiraProjectContainerV1 (called members only). */
public class JiraProjectContainerV1 extends ContainerV1 {
    private final String key;

    public JiraProjectContainerV1(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
