package com.atlassian.jira.util.json;

/** Stand-in for Jira's JSONArray (called members only), handing on to org.json. */
public class JSONArray {
    private final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    /** As Jira's: any value is answered as its string form. */
    public String getString(int index) throws JSONException {
        return JSONException.of(() -> json.get(index).toString());
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
