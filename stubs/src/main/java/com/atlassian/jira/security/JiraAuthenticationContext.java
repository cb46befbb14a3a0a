package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Jira's JiraAuthenticationContext (called members only). */
public interface JiraAuthenticationContext {
    ApplicationUser getLoggedInUser();
}
