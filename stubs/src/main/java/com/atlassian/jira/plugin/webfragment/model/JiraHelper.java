package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

/** Stand-in for Jira's JiraHelper (called members only): the project a page is rendered for. */
public class JiraHelper {
    private final Project project;

    public JiraHelper(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
