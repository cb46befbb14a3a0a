package com.atlassian.jira.project;

/** Stand-in for Jira's ProjectManager (called members only). */
public interface ProjectManager {
    Project getProjectObjByKey(String projectKey);
}
