/*
 * Drives the plugin's REST resources through JiraStandIn as different users: login checks,
 * admin-only settings, shared calendars, owner-bound private reports and stars. All tests share
 * one server and database, so each test works only on the ids it creates. The calendar test
 * deletes its calendar, which keeps the empty-list check in pluginResourcesAskForALogin true in
 * any test order.
 */
package io.seldetra.stf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class RestResourcesTest extends StandInTest {
    @BeforeClass
    public static void startJira() throws Exception {
        start("jdbc:h2:mem:rest;DB_CLOSE_DELAY=-1");
    }

    static JSONObject body(String answer) {
        // Drops the three-digit status and its space before parsing the body.
        return new JSONObject(answer.substring(4));
    }

    static String report(String json) {
        // The models carry a report as a JSON string, so the report JSON is quoted into one string
        // value.
        return JSONObject.quote(json);
    }

    @Test
    public void pluginResourcesAskForALogin() throws Exception {
        assertEquals("401 ", call("GET", PLUGIN + "calendars", null, null));
        // A user name missing from JiraStandIn's data is refused just as a request with no login
        // is.
        assertEquals("401 ", call("GET", PLUGIN + "reports", "nobody", null));
        assertEquals("200 []", call("GET", PLUGIN + "calendars", "alice", null));
    }

    @Test
    public void accessSettingsAreReadAfterAnAdminSavesThem() throws Exception {
        String settings = "{\"restrictAccessForReport\": {\"users\": [\"JIRAUSER10200\"]}}";
        assertEquals("404 ", call("GET", PLUGIN + "app-property", "alice", null));
        // A non-admin save is refused with 403 and stores nothing, so the next read is still 404.
        assertEquals("403 ", call("POST", PLUGIN + "app-property", "alice", settings));
        assertEquals("404 ", call("GET", PLUGIN + "app-property", "alice", null));
        assertEquals("200 " + settings, call("POST", PLUGIN + "app-property", "admin", settings));
        assertEquals("200 " + settings, call("GET", PLUGIN + "app-property", "bob", null));
    }

    @Test
    public void calendarsAreCreatedListedReadChangedAndDeleted() throws Exception {
        int id = body(call("POST", PLUGIN + "calendars", "alice", "{\"json\": \"{\\\"name\\\":\\\"Work days\\\"}\"}")).getInt("id");
        // This is the exact expected answer text, field order included: the id first, then the
        // JSON string.
        String changed = "{\"id\":" + id + ",\"json\":\"{\\\"name\\\":\\\"All days\\\"}\"}";
        // bob may change alice's calendar, since calendars are shared.
        assertEquals("200 " + changed, call("PUT", PLUGIN + "calendars/" + id, "bob", changed));
        assertEquals("200 [" + changed + "]", call("GET", PLUGIN + "calendars", "alice", null));
        assertEquals("200 " + changed, call("GET", PLUGIN + "calendars/" + id, "alice", null));
        assertEquals("200 " + changed, call("DELETE", PLUGIN + "calendars/" + id, "alice", null));
        // After the delete, reading, changing and deleting that id all answer 404.
        assertEquals("404 ", call("GET", PLUGIN + "calendars/" + id, "alice", null));
        assertEquals("404 ", call("PUT", PLUGIN + "calendars/" + id, "alice", changed));
        assertEquals("404 ", call("DELETE", PLUGIN + "calendars/" + id, "alice", null));
    }

    @Test
    public void reportsKeepTheirOwnerAndPrivacy() throws Exception {
        JSONObject secret = body(call("POST", PLUGIN + "reports", "alice",
                "{\"json\": " + report("{\"name\":\"secret\",\"isPrivate\":true,\"owner\":\"JIRAUSER10200\"}") + "}"));
        // The owner given in the body is replaced by the poster's key, and JIRAUSER10100 is
        // alice's.
        assertEquals("JIRAUSER10100", new JSONObject(secret.getString("json")).getString("owner"));
        String shared = call("POST", PLUGIN + "reports", "bob", "{\"json\": " + report("{\"name\":\"shared\",\"isPrivate\":false}") + "}");
        int sharedId = body(shared).getInt("id");

        String carolSees = call("GET", PLUGIN + "reports", "carol", null);
        // carol sees bob's public report exactly as it was created, but not alice's private one.
        assertTrue(carolSees.contains(shared.substring(4)) && !carolSees.contains("secret"));
        String aliceSees = call("GET", PLUGIN + "reports", "alice", null);
        assertTrue(aliceSees.contains(shared.substring(4)) && aliceSees.contains("secret"));
        // A report without isPrivate, or one whose JSON does not parse, is refused with 400, and
        // neither leaves a trace in alice's list.
        assertEquals("400 ", call("POST", PLUGIN + "reports", "alice", "{\"json\": " + report("{\"name\":\"no flag\"}") + "}"));
        assertEquals("400 ", call("PUT", PLUGIN + "reports/" + sharedId, "bob", "{\"json\": \"{name\"}"));
        assertEquals(aliceSees, call("GET", PLUGIN + "reports", "alice", null));
        // Another user's private report answers 404, not 403.
        assertEquals("404 ", call("GET", PLUGIN + "reports/" + secret.getInt("id"), "bob", null));
        assertEquals("200 " + shared.substring(4), call("GET", PLUGIN + "reports/" + sharedId, "alice", null));

        String update = "{\"json\": " + report("{\"name\":\"shared\",\"isPrivate\":true}") + "}";
        // Only the owner may change or delete a report, so for alice bob's report is not found.
        assertEquals("404 ", call("PUT", PLUGIN + "reports/" + sharedId, "alice", update));
        assertEquals("404 ", call("DELETE", PLUGIN + "reports/" + sharedId, "alice", null));
        // Only the status is compared here. Once the report is made private, it is hidden from
        // alice.
        assertEquals("200 ", call("PUT", PLUGIN + "reports/" + sharedId, "bob", update).substring(0, 4));
        assertEquals("404 ", call("GET", PLUGIN + "reports/" + sharedId, "alice", null));
        assertEquals("200 ", call("DELETE", PLUGIN + "reports/" + sharedId, "bob", null).substring(0, 4));
        assertEquals("404 ", call("GET", PLUGIN + "reports/" + sharedId, "bob", null));
    }

    @Test
    public void reportsAreStarredOncePerUserAndUnstarred() throws Exception {
        int id = body(call("POST", PLUGIN + "reports", "alice", "{\"json\": " + report("{\"isPrivate\":false}") + "}")).getInt("id");
        call("PUT", PLUGIN + "reports/" + id + "/star", "bob", null);
        call("PUT", PLUGIN + "reports/" + id + "/star", "bob", null);
        String starred = call("PUT", PLUGIN + "reports/" + id + "/star", "carol", null);
        // bob's second star adds nothing, and stars keep the order they were given: bob, then
        // carol.
        assertEquals("[\"JIRAUSER10200\",\"JIRAUSER10300\"]", new JSONObject(body(starred).getString("json")).get("starredBy").toString());
        String unstarred = call("DELETE", PLUGIN + "reports/" + id + "/star", "bob", null);
        assertEquals("[\"JIRAUSER10300\"]", new JSONObject(body(unstarred).getString("json")).get("starredBy").toString());
    }
}
