package com.atlassian.jira.project;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Jira's Project (called members only). */
public class Project {
    private final String key;
    private final ApplicationUser projectLead;

    /**
     * Jira's Project is an interface, not a class with this constructor.
     */
    public Project(String key, ApplicationUser projectLead) {
        this.key = key;
        this.projectLead = projectLead;
    }

    public String getKey() {
        return key;
    }

    public ApplicationUser getProjectLead() {
        return projectLead;
    }
}
