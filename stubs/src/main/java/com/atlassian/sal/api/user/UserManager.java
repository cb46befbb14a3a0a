package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for SAL's UserManager (called members only). */
public interface UserManager {
    String getRemoteUsername(HttpServletRequest request);

    boolean isAdmin(String username);
}
