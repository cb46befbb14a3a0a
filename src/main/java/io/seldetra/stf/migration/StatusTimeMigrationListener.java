/*
 * Exports this app's server data when the migration framework starts the app phase of a cloud
 * migration. onStartAppMigration gathers several sources into one context map: calendar and report
 * rows from Active Objects, the global access setting, the migration's identity, group,
 * project-role, status and issue-type mappings, and each migrated project's
 * "io-seldetra-status-time" property. That map is serialized with Gson and written once as UTF-8
 * JSON to the app data stream labelled "app-data". The app-key and scope methods tell the
 * framework which cloud app receives the data and what it may access.
 */
package io.seldetra.stf.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.JiraProjectContainerV1;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.SiteContainerV1;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import io.seldetra.stf.rest.CalendarEntity;
import io.seldetra.stf.rest.report.ReportEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ExportAsService
@Named
public class StatusTimeMigrationListener implements DiscoverableListener {
    private static final Logger logger = LoggerFactory.getLogger(StatusTimeMigrationListener.class);

    /**
     * One Gson instance serves both the log output and the final payload, so the logged JSON has
     * the same shape as what is written.
     */
    private final Gson gson = new Gson();

    @ComponentImport
    private ActiveObjects activeObjects;

    @ComponentImport
    private PluginSettingsFactory settingsFactory;

    private PluginSettings settings;

    @ComponentImport
    private ProjectPropertyService projectPropertyService;

    @ComponentImport
    private UserManager userManager;

    @ComponentImport
    private ProjectManager projectManager;

    @Autowired
    public StatusTimeMigrationListener(ActiveObjects ao, PluginSettingsFactory settingsFactory,
        ProjectPropertyService projectPropertyService, UserManager userManager,
        ProjectManager projectManager) {
        // Only the Active Objects handle is null-checked; the global settings are created once
        // here and reused by every migration run.
        this.activeObjects = Preconditions.checkNotNull(ao);
        this.settingsFactory = settingsFactory;
        this.settings = this.settingsFactory.createGlobalSettings();
        this.projectPropertyService = projectPropertyService;
        this.userManager = userManager;
        this.projectManager = projectManager;
    }

    /**
     * Every step feeds the single context map written at the end. An IOException anywhere is
     * logged and ends the run, and no other exception type is caught at this level.
     */
    @Override
    public void onStartAppMigration(AppCloudMigrationGateway gateway, String migrationId, MigrationDetailsV1 details) {
        try {

            Map<String, Object> context = new HashMap<>();

            // Query.select() with no conditions loads every row of each entity.
            CalendarEntity[] calendars = activeObjects.find(CalendarEntity.class, Query.select());
            ReportEntity[] reports = activeObjects.find(ReportEntity.class, Query.select());

            List<CalendarEntity> calendarsList = new ArrayList<>(Arrays.asList(calendars));
            List<ReportEntity> reportsList = new ArrayList<>(Arrays.asList(reports));
            // This is the same global access setting that the display conditions parse; it is
            // exported as stored, without parsing.
            Object pluginSetting = this.settings.get("io-seldetra-status-time-access");

            // Each calendar becomes an {id, json} map, so the export carries the primary key
            // alongside the stored JSON text.
            Object[] calendarArray = calendarsList.stream()
                    .map(calendar -> {
                        Map<String, Object> entry = new HashMap<>();
                        entry.put("id", calendar.getID());
                        entry.put("json", calendar.getJson());
                        return entry;
                    })
                    .toArray();

            logger.info("calendars = {}", gson.toJson(calendarArray));

            // Reports also keep the private flag and the owner exactly as stored on the server;
            // owner values are not translated here, and the user-key mapping is exported next to
            // them instead.
            Object[] reportArray = reportsList.stream()
                    .map(report -> {
                        Map<String, Object> entry = new HashMap<>();
                        entry.put("id", report.getID());
                        entry.put("private", report.isPrivate());
                        entry.put("owner", report.getOwner());
                        entry.put("json", report.getJson());
                        return entry;
                    })
                    .toArray();

            logger.info("reports = {}", gson.toJson(reportArray));

            logger.info("pluginSetting = {}", gson.toJson(pluginSetting));

            // pluginSetting holds the raw object from settings. If it is a string, Gson embeds it
            // as a quoted JSON string rather than as a nested object.
            context.put("calendars", calendarArray);
            context.put("reports", reportArray);
            context.put("pluginSetting", pluginSetting);

            logger.info("Migration context summary: " + gson.toJson(details));

            Map<String, Object> userMap = new HashMap<>();
            // Mappings arrive in pages of 5. next() fetches the following page and returns false
            // when none remain, and putAll merges every page into one map.
            PaginatedMapping paginatedMapping = gateway.getPaginatedMapping(migrationId, "identity:user", 5);
            while (paginatedMapping.next()) {
                Map<String, String> mapping = paginatedMapping.getMapping();
                userMap.putAll(mapping);
                logger.info("mappings = {}", gson.toJson(mapping));
            }

            // Only entries whose key starts with "jira.userkey/" are kept, for example
            // "jira.userkey/admin" mapped to its cloud id; entries with any other prefix are
            // dropped from this map.
            Map<String, Object> jiraKeys = userMap.entrySet().stream()
                    .filter(x -> x.getKey().startsWith("jira.userkey/"))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            logger.info("userKeyMap = {}", gson.toJson(jiraKeys));

            context.put("userKeys", jiraKeys);

            // The group, project-role, status and issue-type mappings below are collected the same
            // way but kept unfiltered, as whole server-to-cloud maps.
            PaginatedMapping groupMapping = gateway.getPaginatedMapping(migrationId, "identity:group", 5);
            Map<String, Object> groupMap = new HashMap<>();
            while (groupMapping.next()) {
                groupMap.putAll(groupMapping.getMapping());
            }
            logger.info("groupMap = {}", gson.toJson(groupMap));

            context.put("groupMap", groupMap);

            PaginatedMapping projectRoleMapping = gateway.getPaginatedMapping(migrationId, "jira:projectRole", 5);
            Map<String, Object> projectRoleMap = new HashMap<>();
            while (projectRoleMapping.next()) {
                projectRoleMap.putAll(projectRoleMapping.getMapping());
            }
            logger.info("projectRoleMap = {}", gson.toJson(projectRoleMap));

            context.put("projectRoleMap", projectRoleMap);

            PaginatedMapping statusMapping = gateway.getPaginatedMapping(migrationId, "jira/classic:issueStatus", 5);
            Map<String, Object> statusMap = new HashMap<>();
            while (statusMapping.next()) {
                statusMap.putAll(statusMapping.getMapping());
            }
            logger.info("statusMap = {}", gson.toJson(statusMap));

            context.put("statusMap", statusMap);

            PaginatedMapping issueTypeMapping = gateway.getPaginatedMapping(migrationId, "jira/classic:issueType", 5);
            Map<String, Object> issueTypeMap = new HashMap<>();
            while (issueTypeMapping.next()) {
                issueTypeMap.putAll(issueTypeMapping.getMapping());
            }
            logger.info("issueTypeMap = {}", gson.toJson(issueTypeMap));

            context.put("issueTypeMap", issueTypeMap);

            // Site containers are only logged; the loop reads their selections but adds nothing to
            // the context.
            PaginatedContainers siteContainers = gateway.getPaginatedContainers(migrationId, ContainerType.Site, 1);
            while (siteContainers.next()) {
                List<ContainerV1> containers = siteContainers.getContainers();
                logger.info("Site containers = {}", gson.toJson(containers));
                for (ContainerV1 container : containers) {
                    SiteContainerV1 siteContainer = (SiteContainerV1) container;
                    logger.info("Site selections: " + siteContainer.getSelections());
                }
            }

            // Pages hold one container each, and every container names a project included in the
            // migration.
            PaginatedContainers projectContainers = gateway.getPaginatedContainers(migrationId,
                    ContainerType.JiraProject, 1);

            Map<String, String> projectPropMap = new HashMap<>();

            while (projectContainers.next()) {
                List<ContainerV1> containers = projectContainers.getContainers();
                logger.info("Project containers = {}", gson.toJson(containers));
                for (ContainerV1 container : containers) {
                    JiraProjectContainerV1 projectContainer = (JiraProjectContainerV1) container;
                    String pKey = projectContainer.getKey();
                    // The property is read as the project lead, so a project without a lead is
                    // exported with a null value.
                    ApplicationUser projLeadUser = projectManager.getProjectObjByKey(pKey).getProjectLead();

                    EntityProperty prop = null;
                    if(projLeadUser != null) {
                        logger.info("Project key:{}, user:{}", pKey, projLeadUser.getKey());
                        EntityPropertyService.PropertyResult propResult = projectPropertyService.getProperty(projLeadUser, pKey, "io-seldetra-status-time");
                        // getEntityProperty and getOrNull are invoked by name through reflection,
                        // binding to whatever methods the running classes have. If any reflective
                        // step fails, the error is logged and prop stays null.
                        try {
                            // propResult.getEntityProperty() is returning Option<EntityProperty> object.
                            Object propertyOption = propResult.getClass().getMethod("getEntityProperty").invoke(propResult);
                            
                            // Get EntityProperty Object. getOrNull() is a method that unwraps the Option<A> object, returning null if NONE. 
                            prop = (EntityProperty)propertyOption.getClass().getMethod("getOrNull").invoke(propertyOption);
                        } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                                | IllegalArgumentException | InvocationTargetException e) {
                            logger.error("Error getting project property for projectKey:" + pKey, e);
                            e.printStackTrace();
                        }
                    }

                    // Every migrated project gets an entry keyed by its project key, holding the
                    // raw property JSON text or null.
                    projectPropMap.put(projectContainer.getKey(), (prop != null ? prop.getValue() : null));
                }
            }
            logger.info("projectPropertyMap:" + projectPropMap);
            context.put("projectProperties", projectPropMap);

            logger.info("s3Data = {}", gson.toJson(context));

            // Cloud feedback is only checked and logged; it does not change the payload.
            gateway.getCloudFeedbackIfPresent(migrationId)
                    .ifPresent(f -> logger.info("Cloud feedback found"));

            // The whole context is serialized again and written in a single call.
            // Try-with-resources closes the stream even if the write throws.
            try (OutputStream stream = gateway.createAppData(migrationId, "app-data")) {
                stream.write(gson.toJson(context).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            logger.error("Error while running the migration", e);
        }
    }

    /**
     * Names the cloud app that receives the exported data; getServerAppKey returns the same
     * string.
     */
    @Override
    public String getCloudAppKey() {
        return "io.seldetra.status-time-free";
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // Six scopes, collected into a mutable HashSet: app and product data, both user-generated
        // and other, plus identity and product migration tracing.
        return Stream.of(
                AccessScope.APP_DATA_UGC,
                AccessScope.APP_DATA_OTHER,
                AccessScope.PRODUCT_DATA_UGC,
                AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_IDENTITY,
                AccessScope.MIGRATION_TRACING_PRODUCT)
                .collect(Collectors.toCollection(HashSet::new));
    }

    @Override
    public String getServerAppKey() {
        return "io.seldetra.status-time-free";
    }
}
