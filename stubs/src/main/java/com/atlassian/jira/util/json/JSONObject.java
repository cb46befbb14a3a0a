package com.atlassian.jira.util.json;

/** Stand-in for Jira's JSONObject (called members only), handing on to org.json. */
public class JSONObject {
    private final org.json.JSONObject json;

    public JSONObject(String source) throws JSONException {
        json = JSONException.of(() -> new org.json.JSONObject(source));
    }

    private JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean isNull(String key) {
        return json.isNull(key);
    }

    /** As Jira's: any value is answered as its string form. */
    public String getString(String key) throws JSONException {
        return JSONException.of(() -> json.get(key).toString());
    }

    public boolean optBoolean(String key) {
        return json.optBoolean(key);
    }

    public JSONObject optJSONObject(String key) {
        org.json.JSONObject value = json.optJSONObject(key);
        return value == null ? null : new JSONObject(value);
    }

    public JSONArray optJSONArray(String key) {
        org.json.JSONArray value = json.optJSONArray(key);
        return value == null ? null : new JSONArray(value);
    }
}
