package com.atlassian.sal.api.pluginsettings;

/** Stand-in for SAL's PluginSettingsFactory (called members only). */
public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
