package com.atlassian.jira.component;

import com.atlassian.jira.user.util.UserUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Jira's ComponentAccessor: answers with the components the Jira stand-in registers. */
public final class ComponentAccessor {
    private static final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

    /**
     * Unlike Jira's accessor, this one answers only the types registered here, and any other type
     * gives null.
     */
    public static <T> void register(Class<T> type, T component) {
        components.put(type, component);
    }

    public static <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }

    public static UserUtil getUserUtil() {
        return getComponent(UserUtil.class);
    }
}
