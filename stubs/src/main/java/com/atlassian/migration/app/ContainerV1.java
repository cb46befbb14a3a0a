package com.atlassian.migration.app;

/** Stand-in for the app migration library's ContainerV1: one migrated scope. */
public abstract class ContainerV1 {
}
