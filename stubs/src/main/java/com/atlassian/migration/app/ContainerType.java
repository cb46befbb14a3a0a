package com.atlassian.migration.app;

/** Stand-in for the app migration library's ContainerType (called members only). */
public enum ContainerType {
    Site, JiraProject
}
