package com.atlassian.activeobjects.external;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/** Stand-in for the ActiveObjects plugin's API (called members only); the Jira stand-in hands it on to AO's EntityManager. */
public interface ActiveObjects {
    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    <T extends RawEntity<K>, K> T create(Class<T> type);

    void delete(RawEntity<?>... entities);
}
