package com.atlassian.jira.security.roles;

/** Stand-in for Jira's ProjectRole (called members only). */
public interface ProjectRole {
    Long getId();
}
