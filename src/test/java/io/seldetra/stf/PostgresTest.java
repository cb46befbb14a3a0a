/*
 * Repeats the report-list visibility check against PostgreSQL: bob sees only his public report,
 * while alice sees her private one and bob's.
 */
package io.seldetra.stf;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;

import org.json.JSONArray;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs where the property stf.postgres names a PostgreSQL JDBC URL, as .ci/run does. */
public class PostgresTest extends StandInTest {
    @BeforeClass
    public static void startJira() throws Exception {
        String url = System.getProperty("stf.postgres", "");
        // Without such a URL the whole class is skipped rather than failed.
        Assume.assumeTrue("no stf.postgres URL", url.startsWith("jdbc:postgresql:"));
        try (Connection connection = DriverManager.getConnection(url)) {
            // Drops everything the connecting role owns, so the plugin's tables start empty on
            // each run.
            connection.createStatement().execute("DROP OWNED BY CURRENT_USER");
        }
        start(url);
    }

    @Test
    public void reportListAnswersOwnAndPublicReportsOnPostgres() throws Exception {
        call("POST", PLUGIN + "reports", "alice", "{\"json\": \"{\\\"isPrivate\\\":true}\"}");
        call("POST", PLUGIN + "reports", "bob", "{\"json\": \"{\\\"isPrivate\\\":false}\"}");
        // The lists are read twice, and the counts must hold on the second read too.
        for (int i = 0; i < 2; i++) {
            assertEquals(1, new JSONArray(call("GET", PLUGIN + "reports", "bob", null).substring(4)).length());
            assertEquals(2, new JSONArray(call("GET", PLUGIN + "reports", "alice", null).substring(4)).length());
        }
    }
}
