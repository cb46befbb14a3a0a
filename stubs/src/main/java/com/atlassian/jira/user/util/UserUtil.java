package com.atlassian.jira.user.util;

import java.util.Set;

/** Stand-in for Jira's UserUtil (called members only). */
public interface UserUtil {
    Set<String> getGroupNamesForUser(String userName);
}
