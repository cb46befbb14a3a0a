package com.atlassian.jira.bc.project.property;

import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Jira's ProjectPropertyService (called members only). */
public interface ProjectPropertyService extends EntityPropertyService {
    PropertyResult getProperty(ApplicationUser user, String projectKey, String propertyKey);
}
