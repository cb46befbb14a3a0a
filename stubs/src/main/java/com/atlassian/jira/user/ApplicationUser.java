package com.atlassian.jira.user;

/** Stand-in for Jira's ApplicationUser (called members only): a user's key and name differ. */
public class ApplicationUser {
    private final String key;
    private final String username;

    public ApplicationUser(String key, String username) {
        this.key = key;
        this.username = username;
    }

    public String getKey() {
        return key;
    }

    public String getUsername() {
        return username;
    }
}
