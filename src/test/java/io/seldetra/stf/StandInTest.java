/*
 * Each test class's @BeforeClass calls start, which replaces the shared server field. call then
 * reaches that server over HTTP as the given user and returns the status and body as one string,
 * for example "401 " when the body is empty.
 */
package io.seldetra.stf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import standin.JiraStandIn;

/**
 * Starts the Jira stand-in for a test class and calls it over HTTP; answers are "status body".
 */
public abstract class StandInTest {
    /**
     * The path of the plugin's REST resources below /rest/.
     */
    static final String PLUGIN = "status-time/1.0/";
    static JiraStandIn jira;

    static void start(String jdbcUrl) throws Exception {
        // Port 0 lets the server pick a free port, which port() reads back.
        jira = JiraStandIn.start(0, "stubs/jira-data.json", jdbcUrl);
    }

    static String call(String method, String path, String user, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + jira.port() + "/rest/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (user != null) {
            // Basic login with an empty password, since JiraStandIn checks only the user name.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and up must be read from the error stream, which may be null when there
        // is no body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes the whole stream one token. An empty stream has no token, which
        // gives an empty body.
        Scanner answer = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
        return status + " " + (answer.hasNext() ? answer.next() : "");
    }
}
