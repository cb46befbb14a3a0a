package com.atlassian.jira.util.json;

import java.util.function.Supplier;

/** Stand-in for Jira's checked JSONException; the JSON types hand on to org.json. */
public class JSONException extends Exception {
    JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    static <T> T of(Supplier<T> call) throws JSONException {
        try {
            return call.get();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
