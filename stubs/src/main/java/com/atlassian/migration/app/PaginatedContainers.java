package com.atlassian.migration.app;

import java.util.List;

/** Stand-in for the app migration library's PaginatedContainers (called members only). */
public interface PaginatedContainers {
    boolean next();

    List<ContainerV1> getContainers();
}
