package com.atlassian.migration.app.gateway;

/** Stand-in for the app migration library's MigrationDetailsV1: the listener only logs it. */
public class MigrationDetailsV1 {
    private final String migrationId;

    public MigrationDetailsV1(String migrationId) {
        this.migrationId = migrationId;
    }
}
