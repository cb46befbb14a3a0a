/*
 * Decides whether the report page is shown, using the "restrictAccessForReport" object inside the
 * global "io-seldetra-status-time-access" plugin setting. The constructor reads that setting into
 * settings once. Without the setting or that object, the page is open to everyone; with it, only
 * listed user keys or members of listed groups pass.
 */
package io.seldetra.stf.condition;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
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

public class ReportPageCondition extends AbstractWebCondition {

    private static final Logger logger = LoggerFactory.getLogger(ReportPageCondition.class);

    @ComponentImport
    private PluginSettingsFactory settingsFactory;

    private PluginSettings settings;

    public ReportPageCondition(PluginSettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
        this.settings = this.settingsFactory.createGlobalSettings();
    }

    ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);

    /**
     * Check if the user may see the report page.
     */
    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        
        // The setting comes back as a plain object; toString below turns it into JSON text for
        // parsing.
        Object appPropertyObj = settings.get("io-seldetra-status-time-access");
        
        // If there is no access settings object, enable the view (return true)
        if(appPropertyObj == null) return true;

        try {

            JSONObject accessSettings = new JSONObject(appPropertyObj.toString());
            JSONObject reportRestrictAccess = accessSettings.optJSONObject("restrictAccessForReport");
            
            // if no restriction set, enable the view (return true)
            if(reportRestrictAccess == null) return true;

            // Once the restriction object exists, missing or empty lists match nothing, so
            // {"restrictAccessForReport":{}} hides the page from every user.
            JSONArray usersAllowed = reportRestrictAccess.optJSONArray("users");
            JSONArray groupsAllowed = reportRestrictAccess.optJSONArray("groups");

            // Example: with users ["key1"] and groups ["admins"], the user whose key is key1 and
            // any member of admins see the page; project roles are not consulted here.
            return arrayContains(usersAllowed, user.getKey()) || isUserInAnyGroup(groupsAllowed, user);

        } catch (JSONException e) {
            logger.error("Error occured while checking pluginSettings. appProp:" + appPropertyObj, e);
        }

        // Reached only after a JSONException, so unparseable settings leave the page visible.
        return true;
    }

    /**
     * Returns true on the first element whose string form equals value. A null array gives false,
     * and unreadable elements are logged and skipped.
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
     * Looks up group names by username and compares each one against the allowed list through
     * arrayContains.
     */
    private boolean isUserInAnyGroup(JSONArray groups, ApplicationUser user) {
        return ComponentAccessor.getUserUtil().getGroupNamesForUser(user.getUsername()).stream().anyMatch(userGroup -> arrayContains(groups, userGroup));
    }
}
