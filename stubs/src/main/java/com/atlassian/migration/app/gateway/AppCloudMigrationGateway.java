package com.atlassian.migration.app.gateway;

import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;

import java.io.OutputStream;
import java.util.Map;
import java.util.Optional;

/** Stand-in for the app migration library's AppCloudMigrationGateway (called members only). */
public interface AppCloudMigrationGateway {
    PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize);

    PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize);

    Optional<Map<String, Object>> getCloudFeedbackIfPresent(String transferId);

    OutputStream createAppData(String transferId, String label);
}
