/*
 * Decides whether the issue-view panel is shown. It uses the project's "io-seldetra-status-time"
 * JSON property and, when that property is absent or lacks the flag, the global
 * "io-seldetra-status-time-access" plugin setting. shouldDisplay reads the property as the current
 * user, applies the enable flag, then checks the optional restrictAccess lists through three
 * matchers that all rely on arrayContains. Global settings are created once in the constructor,
 * and the role manager is looked up when the instance is built.
 */
package io.seldetra.stf.condition;

import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueDetailViewEnabledCondition extends AbstractWebCondition {

    private static final Logger logger = LoggerFactory.getLogger(IssueDetailViewEnabledCondition.class);
    /**
     * Resolved through ComponentAccessor as an instance field initializer, so the lookup happens
     * once per condition object, before the constructor body runs.
     */
    ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);

    @ComponentImport
    private PluginSettingsFactory settingsFactory;

    private PluginSettings settings;

    public IssueDetailViewEnabledCondition(PluginSettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
        this.settings = this.settingsFactory.createGlobalSettings();
    }

    /**
     * Check if the plugin is enabled at project level.
     */
    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        try {

            // The property is read under the current user's identity; a null result means the
            // project has no such property and the global default decides.
            EntityProperty prop = getStatusTimeProperty(user, jiraHelper.getProject().getKey());

            // If there is no status-time property object, fall back to the global default
            if(prop == null){
                return isIssueViewEnabledByDefault();
            }
            
            JSONObject projPropJSONObj = new JSONObject(prop.getValue());
            // A missing flag takes the global default, turned into "true" or "false" so that the
            // string comparisons below treat both sources alike.
            String enableIssueView = projPropJSONObj.has("enableIssueView") ? projPropJSONObj.getString("enableIssueView") : (isIssueViewEnabledByDefault()?"true":"false");
            if (enableIssueView.equals("false")){
                return false;
            }

            // Each list is optional and a missing list matches nothing, but when all three are
            // missing the panel is unrestricted. An empty array is not missing, so
            // {"restrictAccess":{"users":[]}} hides the panel from everyone.
            JSONObject restrictAccess = projPropJSONObj.optJSONObject("restrictAccess");
            JSONArray usersAllowed = restrictAccess == null ? null : restrictAccess.optJSONArray("users");
            JSONArray groupsAllowed = restrictAccess == null ? null : restrictAccess.optJSONArray("groups");
            // Example: with {"enableIssueView":"true","restrictAccess":{"groups":["dev"]}}, a
            // member of dev sees the panel and others do not, because the null user and role lists
            // match nothing. A flag value other than "true" or "false", such as "yes", also yields
            // false.
            JSONArray rolesAllowed = restrictAccess == null ? null : restrictAccess.optJSONArray("roles");

            // enableIssueView = true AND (no permission set --OR-- this.user allowed in permission configuration)
            return enableIssueView == null || ( enableIssueView.equals("true")
                && 
                ( (usersAllowed == null && groupsAllowed == null && rolesAllowed == null) 
                    || arrayContains(usersAllowed, user.getKey())
                    || isUserInAnyGroup(groupsAllowed, user)
                    || hasAnyProjectRole(rolesAllowed, user, jiraHelper.getProject())
                ));
            
        } catch (JSONException e) {
            logger.error("Error occured while evaluating condition", e);
        }
        // Reached only after a JSONException, such as a property value that is not a JSON object,
        // so malformed data leaves the panel visible.
        return true;
    }

    /**
     * Returns true when the global setting is absent, when it has no "enableIssueViewByDefault"
     * key or that key is JSON null, or when the stored text cannot be parsed; otherwise returns
     * the key's value through optBoolean.
     */
    private boolean isIssueViewEnabledByDefault(){
        try {
            Object appPropertyObj = settings.get("io-seldetra-status-time-access");
            if(appPropertyObj == null) return true;
            JSONObject accessSettings = new JSONObject(appPropertyObj.toString());
            return accessSettings.isNull("enableIssueViewByDefault") || accessSettings.optBoolean("enableIssueViewByDefault");
            
        } catch (JSONException e) {
            logger.error("Error occured while checking enableIssueViewByDefault:", e);
        }
        return true;

    }

    /**
     * Linear search comparing each element as a string. A null array matches nothing, and an
     * element that throws while being read is logged and skipped rather than ending the search.
     */
    private boolean arrayContains(JSONArray array, String value) {
        if(array == null) return false;
        for(int j = 0; j < array.length(); j++) {
            try {
                if(array.getString(j).equals(value)) return true;
            } catch (JSONException e) {
                logger.error("Error occured while checking array:" + array + " for value:" + value, e);
            }
        }
        return false;
    }
    /**
     * Fetches the user's group names by username and returns true as soon as one of them appears
     * in the allowed list.
     */
    private boolean isUserInAnyGroup(JSONArray groups, ApplicationUser user) {
        return ComponentAccessor.getUserUtil().getGroupNamesForUser(user.getUsername()).stream().anyMatch(userGroup -> arrayContains(groups, userGroup));
    }

    /**
     * Matches on the numeric role id written in decimal, so a role with id 10002 matches the entry
     * "10002", not the role's name.
     */
    private boolean hasAnyProjectRole(JSONArray roles, ApplicationUser user, Project currentProj){
        return projectRoleManager.getProjectRoles(user, currentProj).stream().anyMatch( role -> arrayContains(roles, String.valueOf(role.getId())));
    }

    /**
     * getOrNull unwraps the lookup result, giving null when the property is not set for the
     * project.
     */
    private EntityProperty getStatusTimeProperty(ApplicationUser user, String projKey){
        ProjectPropertyService service = ComponentAccessor.getComponent(ProjectPropertyService.class);
        EntityPropertyService.PropertyResult propResult = service.getProperty(user, projKey, "io-seldetra-status-time");
        return propResult.getEntityProperty().getOrNull();
    }
    
}
