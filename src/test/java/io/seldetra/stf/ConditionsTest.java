/*
 * Checks when the plugin's conditions show the issue view panel and the report page link. Each
 * test saves app settings and project properties through JiraStandIn, then reads which fragment
 * keys it lists for a project and user. One JiraStandIn serves the whole class, so each test first
 * overwrites the app settings, while project properties are never cleared.
 */
package io.seldetra.stf;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConditionsTest extends StandInTest {
    static final String PANEL = "issue-view-panel";
    static final String REPORT_PAGE = "report-page-link";

    @BeforeClass
    public static void startJira() throws Exception {
        start("jdbc:h2:mem:conditions;DB_CLOSE_DELAY=-1");
    }

    static void settings(String json) throws Exception {
        assertEquals("200 " + json, call("POST", PLUGIN + "app-property", "admin", json));
    }

    static void projectProperty(String projectKey, String json) throws Exception {
        // The status is not checked, because JiraStandIn answers 201 for a new property and 200
        // when it replaces one.
        call("PUT", "api/2/project/" + projectKey + "/properties/io-seldetra-status-time", "admin", json);
    }

    static boolean shows(String fragment, String projectKey, String user) throws Exception {
        // True when the fragment key occurs anywhere in the answer, which lists the shown keys as
        // a JSON array.
        return call("GET", "host/fragments/" + projectKey, user, null).contains(fragment);
    }

    @Test
    public void issueViewPanelShowsToUsersAllowedByKeyGroupOrRole() throws Exception {
        settings("{}");
        // JIRAUSER10200 is bob's key, as the starring test in RestResourcesTest shows. alice and
        // carol must get in through the group or the role, and admin, being on neither list, is
        // kept out.
        projectProperty("STF", "{\"enableIssueView\": \"true\", \"restrictAccess\": "
                + "{\"users\": [\"JIRAUSER10200\"], \"groups\": [\"qa\"], \"roles\": [\"10002\"]}}");
        assertEquals(true, shows(PANEL, "STF", "bob"));
        assertEquals(true, shows(PANEL, "STF", "alice"));
        assertEquals(true, shows(PANEL, "STF", "carol"));
        assertEquals(false, shows(PANEL, "STF", "dave"));
        assertEquals(false, shows(PANEL, "STF", "admin"));
    }

    @Test
    public void issueViewPanelHidesWhereTheProjectDisablesIt() throws Exception {
        settings("{\"enableIssueViewByDefault\": true}");
        projectProperty("OPS", "{\"enableIssueView\": \"false\"}");
        assertEquals(false, shows(PANEL, "OPS", "bob"));
    }

    @Test
    public void issueViewPanelFallsBackToTheDefaultWithoutProjectProperty() throws Exception {
        settings("{\"enableIssueViewByDefault\": false}");
        // With no project property and the default off, the panel is hidden. An empty settings
        // object then counts as the default being on.
        assertEquals(false, shows(PANEL, "DOC", "dave"));
        settings("{}");
        assertEquals(true, shows(PANEL, "DOC", "dave"));
    }

    @Test
    public void reportPageShowsToUsersAllowedByKeyOrGroup() throws Exception {
        settings("{\"restrictAccessForReport\": {\"users\": [\"JIRAUSER10200\"], \"groups\": [\"qa\"]}}");
        assertEquals(true, shows(REPORT_PAGE, "DOC", "bob"));
        assertEquals(true, shows(REPORT_PAGE, "DOC", "alice"));
        assertEquals(false, shows(REPORT_PAGE, "DOC", "carol"));
    }

    @Test
    public void reportPageShowsToEveryoneWithoutRestriction() throws Exception {
        settings("{\"enableIssueViewByDefault\": false}");
        assertEquals(true, shows(REPORT_PAGE, "DOC", "carol"));
    }
}
