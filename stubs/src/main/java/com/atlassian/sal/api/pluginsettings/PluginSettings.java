package com.atlassian.sal.api.pluginsettings;

/** Stand-in for SAL's PluginSettings (called members only). */
public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);
}
