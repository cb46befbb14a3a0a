package com.atlassian.migration.app;

/** Stand-in for the app migration library's AccessScope (called members only). */
public enum AccessScope {
    APP_DATA_UGC, APP_DATA_OTHER, PRODUCT_DATA_UGC, PRODUCT_DATA_OTHER, MIGRATION_TRACING_IDENTITY, MIGRATION_TRACING_PRODUCT
}
