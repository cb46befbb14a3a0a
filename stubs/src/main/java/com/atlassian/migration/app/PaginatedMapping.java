package com.atlassian.migration.app;

import java.util.Map;

/** Stand-in for the app migration library's PaginatedMapping (called members only). */
public interface PaginatedMapping {
    boolean next();

    Map<String, String> getMapping();
}
