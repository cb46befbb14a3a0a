package com.atlassian.jira.security.roles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/** Stand-in for Jira's ProjectRoleManager (called members only). */
public interface ProjectRoleManager {
    Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project);
}
