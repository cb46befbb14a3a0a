package com.atlassian.migration.app;

import java.util.Set;

/** Stand-in for the app migration library's SiteContainerV1 (called members only). */
public class SiteContainerV1 extends ContainerV1 {
    private final Set<String> selections;

    public SiteContainerV1(Set<String> selections) {
        this.selections = selections;
    }

    public Set<String> getSelections() {
        return selections;
    }
}
