package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyResult;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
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
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.collect.Lists;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import io.atlassian.fugue.Option;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DatabaseProvider;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.db.PostgreSQLDatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Jira stand-in, not Jira: loads the plugin from its descriptor as Jira would (AO tables, REST resources,
 * web fragment conditions, the exported migration listener), gives it its components and serves it over HTTP,
 * with the few Jira routes that reach its conditions and listener. Login is HTTP Basic with a user name from
 * the data file; no password is checked. Settings (system properties): jira.port (2990), jira.data
 * (stubs/jira-data.json), jira.jdbc (embedded H2; a jdbc:postgresql: URL selects PostgreSQL).
 */
@javax.ws.rs.Path("/")
public class JiraStandIn {
    private static final ThreadLocal<ApplicationUser> loggedIn = new ThreadLocal<>();

    private final Map<String, ApplicationUser> users = new HashMap<>();
    private final Map<String, Set<String>> groups = new HashMap<>();
    private final Map<String, Project> projects = new HashMap<>();
    private final Map<String, JSONObject> roles = new HashMap<>();
    private final Map<String, String> projectProperties = new ConcurrentHashMap<>();
    private final Map<String, Object> pluginSettings = new ConcurrentHashMap<>();
    private final Map<String, AbstractWebCondition> conditions = new LinkedHashMap<>();
    private DiscoverableListener listener;
    private Server server;

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("jira.port", 2990), System.getProperty("jira.data", "stubs/jira-data.json"),
                System.getProperty("jira.jdbc", "jdbc:h2:mem:jira;DB_CLOSE_DELAY=-1")).server.join();
    }

    public static JiraStandIn start(int port, String dataFile, String jdbcUrl) throws Exception {
        JiraStandIn jira = new JiraStandIn();
        jira.readData(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(JiraStandIn.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        EntityManager entityManager = entityManager(plugin.getAttribute("key"), jdbcUrl);
        jira.registerComponents(entityManager);

        entityManager.migrate(elements(plugin, "entity").stream().map(entity -> load(entity.getTextContent())).toArray(Class[]::new));
        for (Element condition : elements(plugin, "condition")) {
            jira.conditions.put(((Element) condition.getParentNode()).getAttribute("key"),
                    (AbstractWebCondition) make(load(condition.getAttribute("class"))));
        }
        jira.listener = (DiscoverableListener) make(exportedService());

        Element rest = elements(plugin, "rest").get(0);
        Set<Object> resources = new HashSet<>();
        for (Element restPackage : elements(rest, "package")) {
            for (Class<?> type : new PackagesResourceConfig(restPackage.getTextContent()).getRootResourceClasses()) {
                resources.add(make(type));
            }
        }
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(jira.servlet(resources)),
                "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        context.addServlet(new ServletHolder(jira.servlet(Collections.singleton(jira))), "/rest/*");
        jira.server = new Server(port);
        jira.server.setHandler(context);
        jira.server.start();
        return jira;
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private void readData(JSONObject data) {
        for (Object entry : data.getJSONArray("users")) {
            JSONObject user = (JSONObject) entry;
            users.put(user.getString("name"), new ApplicationUser(user.getString("key"), user.getString("name")));
            // A user's groups are only the ones listed for them, with none of the nesting Jira
            // allows.
            groups.put(user.getString("name"), user.getJSONArray("groups").toList().stream().map(Object::toString).collect(Collectors.toSet()));
        }
        for (Object entry : data.getJSONArray("projects")) {
            JSONObject project = (JSONObject) entry;
            projects.put(project.getString("key"), new Project(project.getString("key"), users.get(project.getString("lead"))));
            roles.put(project.getString("key"), project.getJSONObject("roles"));
        }
    }

    private void registerComponents(EntityManager entityManager) {
        ComponentAccessor.register(ActiveObjects.class, activeObjects(entityManager));
        PluginSettings settings = new PluginSettings() {
            public Object get(String key) {
                return pluginSettings.get(key);
            }

            public Object put(String key, Object value) {
                return pluginSettings.put(key, value);
            }
        };
        ComponentAccessor.register(PluginSettingsFactory.class, () -> settings);
        ComponentAccessor.register(UserManager.class, new UserManager() {
            public String getRemoteUsername(HttpServletRequest request) {
                // Ignores the request and answers from the login that the request filter stored
                // for this thread.
                return loggedIn.get() == null ? null : loggedIn.get().getUsername();
            }

            public boolean isAdmin(String username) {
                // Admin here means membership in jira-administrators only, while Jira checks the
                // administer global permission, which other groups may be granted.
                return groups.getOrDefault(username, Collections.emptySet()).contains("jira-administrators");
            }
        });
        ComponentAccessor.register(JiraAuthenticationContext.class, loggedIn::get);
        ComponentAccessor.register(ProjectManager.class, projects::get);
        ComponentAccessor.register(UserUtil.class, groups::get);
        // Role members are matched by user name only, so groups placed in a role do not count here
        // as they would in Jira.
        ComponentAccessor.register(ProjectRoleManager.class, (user, project) -> roles.get(project.getKey()).keySet().stream()
                .filter(id -> roles.get(project.getKey()).getJSONArray(id).toList().contains(user.getUsername()))
                .map(id -> (ProjectRole) () -> Long.valueOf(id)).collect(Collectors.toList()));
        // Ignores the user, so no view permission is checked as Jira would. A project key that
        // does not exist answers with no property rather than an error.
        ComponentAccessor.register(ProjectPropertyService.class, (user, projectKey, propertyKey) -> new PropertyResult(
                Option.option(projectProperties.get(projectKey + "/" + propertyKey)).map(value -> (EntityProperty) () -> value)));
    }

    private ServletContainer servlet(Set<Object> singletons) {
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().addAll(singletons);
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
        config.getProperties().put(ResourceConfig.PROPERTY_CONTAINER_REQUEST_FILTERS,
                Collections.singletonList((ContainerRequestFilter) this::logIn));
        return new ServletContainer(config);
    }

    /** HTTP Basic with a user name from the data file; a request with no such user gets 401. */
    private ContainerRequest logIn(ContainerRequest request) {
        String authorization = request.getHeaderValue("Authorization");
        ApplicationUser user = authorization == null || !authorization.startsWith("Basic ") ? null
                : users.get(new String(Base64.getMimeDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":")[0]);
        loggedIn.set(user);
        if (user == null) {
            throw new WebApplicationException(401);
        }
        return request;
    }

    private boolean isAdmin() {
        return ComponentAccessor.getComponent(UserManager.class).isAdmin(loggedIn.get().getUsername());
    }

    @PUT
    @javax.ws.rs.Path("api/2/project/{projectKey}/properties/{propertyKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setProjectProperty(@PathParam("projectKey") String projectKey, @PathParam("propertyKey") String propertyKey, String value) {
        Project project = projects.get(projectKey);
        if (project == null) {
            return Response.status(404).build();
        }
        // Only admins and the project lead may set a property, while Jira decides by project
        // permissions. The lead is compared by object, which holds because both values come from
        // the users map.
        if (!isAdmin() && project.getProjectLead() != loggedIn.get()) {
            return Response.status(403).build();
        }
        // The body is stored unchecked, whereas Jira refuses a value that is not valid JSON.
        return Response.status(projectProperties.put(projectKey + "/" + propertyKey, value) == null ? 201 : 200).build();
    }

    @GET
    @javax.ws.rs.Path("api/2/project/{projectKey}/properties/{propertyKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectProperty(@PathParam("projectKey") String projectKey, @PathParam("propertyKey") String propertyKey) {
        // There is no permission check on read, unlike Jira.
        String value = projectProperties.get(projectKey + "/" + propertyKey);
        return value == null ? Response.status(404).build()
                : Response.ok("{\"key\":" + JSONObject.quote(propertyKey) + ",\"value\":" + value + "}").build();
    }

    /** The keys of the plugin's web fragments that show on this project's pages for the logged-in user. */
    @GET
    @javax.ws.rs.Path("host/fragments/{projectKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fragments(@PathParam("projectKey") String projectKey) {
        Project project = projects.get(projectKey);
        if (project == null) {
            return Response.status(404).build();
        }
        JiraHelper helper = new JiraHelper(project);
        return Response.ok(new JSONArray(conditions.keySet().stream()
                .filter(key -> conditions.get(key).shouldDisplay(loggedIn.get(), helper)).collect(Collectors.toList())).toString()).build();
    }

    /** Runs the plugin's migration listener; the body names the mappings by namespace and the project keys. */
    @POST
    @javax.ws.rs.Path("host/migration/{migrationId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response migrate(@PathParam("migrationId") String migrationId, String body) {
        if (!isAdmin()) {
            return Response.status(403).build();
        }
        ByteArrayOutputStream appData = new ByteArrayOutputStream();
        try {
            listener.onStartAppMigration(gateway(new JSONObject(body), appData), migrationId, new MigrationDetailsV1(migrationId));
        } catch (JSONException e) {
            return Response.status(400).entity(e.getMessage()).build();
        }
        return Response.ok(new String(appData.toByteArray(), StandardCharsets.UTF_8)).build();
    }

    /**
     * Stand-in for the cloud migration gateway: pages, at the size asked, through the request's mappings by
     * namespace and through its project keys, and keeps the app data the listener writes.
     */
    private static AppCloudMigrationGateway gateway(JSONObject request, ByteArrayOutputStream appData) {
        JSONObject mappings = request.getJSONObject("mappings");
        List<ContainerV1> projects = request.getJSONArray("projectKeys").toList().stream()
                .map(key -> new JiraProjectContainerV1(key.toString())).collect(Collectors.toList());
        return new AppCloudMigrationGateway() {
            public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize) {
                JSONObject mapping = mappings.optJSONObject(namespace, new JSONObject());
                Iterator<List<String>> pages = Lists.partition(new ArrayList<>(mapping.keySet()), pageSize).iterator();
                return new PaginatedMapping() {
                    private List<String> page;

                    public boolean next() {
                        page = pages.hasNext() ? pages.next() : null;
                        return page != null;
                    }

                    public Map<String, String> getMapping() {
                        return page.stream().collect(Collectors.toMap(key -> key, key -> String.valueOf(mapping.get(key))));
                    }
                };
            }

            public PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize) {
                Iterator<List<ContainerV1>> pages = Lists.partition(type == ContainerType.Site
                        ? Collections.singletonList(new SiteContainerV1(Collections.emptySet())) : projects, pageSize).iterator();
                return new PaginatedContainers() {
                    private List<ContainerV1> page;

                    public boolean next() {
                        page = pages.hasNext() ? pages.next() : null;
                        return page != null;
                    }

                    public List<ContainerV1> getContainers() {
                        return page;
                    }
                };
            }

            // There is never any cloud feedback, whatever the transfer.
            public Optional<Map<String, Object>> getCloudFeedbackIfPresent(String transferId) {
                return Optional.empty();
            }

            // Every label writes into the one buffer, so several uploads end up joined in one
            // answer, whereas the real gateway keeps them apart.
            public OutputStream createAppData(String transferId, String label) {
                return appData;
            }
        };
    }

    private static Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes a plugin class through its constructor, with the host's components. */
    private static Object make(Class<?> type) throws Exception {
        // Takes the first public constructor. A parameter type that nobody registered gets null,
        // where Spring would refuse to build the bean.
        Constructor<?> constructor = type.getConstructors()[0];
        return constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(ComponentAccessor::getComponent).toArray());
    }

    /** The plugin class marked @ExportAsService, found among the compiled classes beside the descriptor. */
    private static Class<?> exportedService() throws Exception {
        Path root = Paths.get(JiraStandIn.class.getResource("/atlassian-plugin.xml").toURI()).getParent();
        try (Stream<Path> files = Files.walk(root)) {
            // Only one exported class is made: the first the file walk finds.
            return files.map(file -> root.relativize(file).toString()).filter(name -> name.endsWith(".class"))
                    .map(name -> load(name.substring(0, name.length() - 6).replace('/', '.')))
                    .filter(type -> type.isAnnotationPresent(ExportAsService.class)).findFirst().get();
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return IntStream.range(0, nodes.getLength()).mapToObj(i -> (Element) nodes.item(i)).collect(Collectors.toList());
    }

    private static EntityManager entityManager(String pluginKey, String jdbcUrl) {
        // Each getConnection opens a new, unpooled connection, and every other data source method,
        // disposal included, does nothing and answers null.
        DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(JiraStandIn.class.getClassLoader(),
                new Class<?>[] {DisposableDataSource.class},
                (proxy, method, args) -> method.getName().equals("getConnection") ? DriverManager.getConnection(jdbcUrl) : null);
        DatabaseProvider provider = jdbcUrl.startsWith("jdbc:postgresql:")
                ? new PostgreSQLDatabaseProvider(dataSource) : new H2DatabaseProvider(dataSource);
        String prefix = String.format("AO_%06X_", pluginKey.hashCode() & 0xFFFFFF);
        NameConverters converters = new NameConverters() {
            public TableNameConverter getTableNameConverter() {
                return new AtlassianTableNameConverter(name -> prefix + name);
            }

            public FieldNameConverter getFieldNameConverter() {
                return new AtlassianFieldNameConverter();
            }

            public SequenceNameConverter getSequenceNameConverter() {
                return new AtlassianSequenceNameConverter();
            }

            public TriggerNameConverter getTriggerNameConverter() {
                return new AtlassianTriggerNameConverter();
            }

            public IndexNameConverter getIndexNameConverter() {
                return new AtlassianIndexNameConverter();
            }

            public UniqueNameConverter getUniqueNameConverter() {
                return new AtlassianUniqueNameConverter();
            }
        };
        return new EntityManager(provider, new EntityManagerConfiguration() {
            public boolean useWeakCache() {
                return false;
            }

            public NameConverters getNameConverters() {
                return converters;
            }

            public SchemaConfiguration getSchemaConfiguration() {
                return new DefaultSchemaConfiguration();
            }

            public EntityInfoResolverFactory getEntityInfoResolverFactory() {
                return new SimpleEntityInfoResolverFactory();
            }
        });
    }

    private interface Sql<T> {
        T run() throws SQLException;
    }

    /** As Jira's ActiveObjects does, an SQLException is rethrown as ActiveObjectsException. */
    private static <T> T sql(Sql<T> call) {
        try {
            return call.run();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    private static ActiveObjects activeObjects(EntityManager entityManager) {
        return new ActiveObjects() {
            public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
                return sql(() -> entityManager.find(type, query));
            }

            public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
                return sql(() -> entityManager.find(type, criteria, parameters));
            }

            public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
                return sql(() -> entityManager.get(type, key));
            }

            public <T extends RawEntity<K>, K> T create(Class<T> type) {
                return sql(() -> entityManager.create(type));
            }

            public void delete(RawEntity<?>... entities) {
                sql(() -> {
                    entityManager.delete(entities);
                    return null;
                });
            }
        };
    }
}
