/*
 * Runs the plugin's migration listener through JiraStandIn's migration route after storing a
 * calendar, two reports, app settings and a project property. It then checks the app data the
 * listener wrote, which comes back as one JSON object.
 */
package io.seldetra.stf;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class MigrationTest extends StandInTest {
    @BeforeClass
    public static void startJira() throws Exception {
        start("jdbc:h2:mem:migration;DB_CLOSE_DELAY=-1");
    }

    @Test
    public void exportHoldsTheAppDataAndTheMappedUserKeys() throws Exception {
        String property = "{\"enableIssueView\":\"false\"}";
        String settings = "{\"enableIssueViewByDefault\":false}";
        // The non-ASCII character checks that the calendar JSON keeps its characters through
        // storage, export and the UTF-8 answer.
        call("POST", PLUGIN + "calendars", "alice", "{\"json\": \"J\u00fcrgen\"}");
        call("POST", PLUGIN + "reports", "alice", "{\"json\": \"{\\\"isPrivate\\\":true}\"}");
        call("POST", PLUGIN + "reports", "bob", "{\"json\": \"{\\\"isPrivate\\\":false}\"}");
        call("POST", PLUGIN + "app-property", "admin", settings);
        call("PUT", "api/2/project/STF/properties/io-seldetra-status-time", "alice", property);
        // One email mapping and seven user-key mappings go in, and the export is expected to keep
        // exactly the seven user-key entries.
        JSONObject users = new JSONObject().put("email/alice@example.com", "cloud-alice");
        for (int i = 0; i < 7; i++) {
            users.put("jira.userkey/JIRAUSER1" + i, "cloud-" + i);
        }
        JSONObject request = new JSONObject().put("projectKeys", new String[] {"STF", "OPS"}).put("mappings", new JSONObject()
                .put("identity:user", users).put("identity:group", new JSONObject().put("qa", "cloud-qa"))
                .put("jira:projectRole", new JSONObject().put("10002", "cloud-role")));

        // substring(4) drops the status and its space, here "200 ".
        JSONObject export = new JSONObject(call("POST", "host/migration/m-1", "admin", request.toString()).substring(4));

        assertEquals("J\u00fcrgen", export.getJSONArray("calendars").getJSONObject(0).getString("json"));
        assertEquals(2, export.getJSONArray("reports").length());
        // The settings come back as the exact string posted, not serialised again.
        assertEquals(settings, export.getString("pluginSetting"));
        assertEquals(7, export.getJSONObject("userKeys").length());
        assertEquals("cloud-6", export.getJSONObject("userKeys").getString("jira.userkey/JIRAUSER16"));
        assertEquals("cloud-qa", export.getJSONObject("groupMap").getString("qa"));
        assertEquals("cloud-role", export.getJSONObject("projectRoleMap").getString("10002"));
        assertEquals(property, export.getJSONObject("projectProperties").getString("STF"));
    }
}
