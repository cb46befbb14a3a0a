/*
 * REST resource for per-user saved reports, stored as Active Objects rows whose body is free-form
 * JSON. Reads return reports the current user owns or that are not private; updates and deletes
 * are limited to the owner, and every refused access answers 404. Create and update pass the
 * client JSON through applyJson, which lifts isPrivate into its own column and writes the stored
 * owner into the JSON. Starring keeps a starredBy array of user keys inside that JSON. Listing
 * finds out once whether the database needs quoted column names and caches the answer in an
 * instance field.
 */
package io.seldetra.stf.rest.report;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import io.seldetra.stf.StreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.java.ao.ActiveObjectsException;
import net.java.ao.Query;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/reports")
public class ReportResource {
    private static final Logger logger = LoggerFactory.getLogger(ReportResource.class);

    @ComponentImport
    private final ActiveObjects activeObjects;

    @ComponentImport
    private final JiraAuthenticationContext authenticationContext;

    @Inject
    public ReportResource(ActiveObjects activeObjects, JiraAuthenticationContext authenticationContext) {
        // A missing dependency fails here at construction rather than on the first request.
        this.activeObjects = Preconditions.checkNotNull(activeObjects);
        this.authenticationContext = Preconditions.checkNotNull(authenticationContext);
    }

    private String getCurrentUserKey() {
        // This key is what gets stored as owner and compared against it in every access check.
        return authenticationContext.getLoggedInUser().getKey();
    }

    // null until the first query shows whether column names need quoting
    private Boolean useQuotedColumns = null;
    /**
     * Both clauses take the user key and false, selecting reports the user owns or that are not
     * private.
     */
    private final String quotedWhereClause = "\"OWNER\"=? or \"PRIVATE\"=?";
    private final String unquotedWhereClause = "OWNER=? or PRIVATE=?";


    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response listReports() {
        List<ReportEntity> entities = null;

        // The first call tries the unquoted clause; if the database rejects it, the quoted form is
        // tried, and the outcome is cached for later calls.
        if (useQuotedColumns == null) {
            // The probe runs under the instance lock, but the flag is read outside it, so calls
            // arriving before it is set each run the probe themselves.
            synchronized (this) {
                try {

                    entities = new ArrayList<>(Arrays.asList(activeObjects.find(ReportEntity.class,
                            Query.select().where(unquotedWhereClause, getCurrentUserKey(), false))));

                    useQuotedColumns = false;

                } catch (ActiveObjectsException e) {
                    log("exception:" + e);
                    log("trying query with quotes");
                    // If this quoted query also throws, the exception leaves the method with the
                    // flag still null, so the next call probes again.
                    entities = new ArrayList<>(Arrays.asList(activeObjects.find(ReportEntity.class,
                            quotedWhereClause, getCurrentUserKey(), false)));
                    useQuotedColumns = true;
                }
            }
        } else {
            // Once the flag is set, later calls skip the probe and send the cached clause
            // directly.
            String query = useQuotedColumns ? quotedWhereClause : unquotedWhereClause;
            entities = new ArrayList<>(Arrays.asList(activeObjects.find(ReportEntity.class,
                    query, getCurrentUserKey(), false)));
        }

        // Only id and JSON reach the client; owner and privacy are visible only through what
        // applyJson wrote into the JSON.
        List<ReportModel> model = entities.stream()
                .map(entity -> new ReportModel(entity.getID(),
                        entity.getJson()))
                .collect(Collectors.toList());

        return Response.ok(new ReportListEntity(this, model)).build();
    }

    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getReport(@PathParam("id") final int id) {

        ReportEntity entity = activeObjects.get(ReportEntity.class, id);
        // Another user's private report answers 404, the same as an unknown id.
        if (entity == null || (entity.isPrivate() && !entity.getOwner().equals(getCurrentUserKey()))) {
            return Response.status(404).build();
        }

        return Response.ok(new ReportModel(entity.getID(),
                entity.getJson())).build();
    }


    /**
     * Takes isPrivate from the client JSON and writes the stored owner into it, so an owner sent
     * by the client is replaced. On any parse error, including a missing isPrivate field, the
     * error is logged, the entity keeps its previous values and null is returned.
     */
    ReportEntity applyJson(ReportEntity entity, String json) {
        try {
            final ObjectMapper mapper = new ObjectMapper();

            // Reading into an ObjectNode makes any JSON that is not an object fail into the catch.
            ObjectNode node = mapper.readValue(json, ObjectNode.class);
            // A non-boolean isPrivate value, such as a string, reads as false rather than failing.
            entity.setPrivate(node.get("isPrivate").getBooleanValue());
            // Whatever owner the client sent is overwritten, so the JSON always agrees with the
            // owner column.
            node.put("owner", entity.getOwner());

            entity.setJson(mapper.writeValueAsString(node));
        } catch (Exception e) {
            log("Error parsing json, err:" + e);
            return null;
        }

        return entity;
    }

    private void log(String s) {
        System.err.println(s);
    }


    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createReport(final ReportModel model) {
        // The row is created before the JSON is checked, so a parse failure deletes it again and
        // answers 400.
        ReportEntity entity = activeObjects.create(ReportEntity.class);
        // The owner must be set before applyJson, which copies it into the stored JSON.
        entity.setOwner(getCurrentUserKey());
        if (applyJson(entity, model.getJson()) == null) {
            activeObjects.delete(entity);
            return Response.status(400).build();
        }
        entity.save();

        log("Report added json:" + entity.getJson());

        // return model
        return Response.ok(new ReportModel(entity.getID(),
                entity.getJson())).build();
    }

    @PUT
    @Path("/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateReport(final ReportModel model, @PathParam("id") final int id) {

        ReportEntity entity = activeObjects.get(ReportEntity.class, id);
        // Only the owner may change or delete a report; anyone else gets 404, even for a public
        // report.
        if (entity == null || !entity.getOwner().equals(getCurrentUserKey())) {
            return Response.status(404).build();
        }

        // On a parse failure save is skipped, so the stored row is left unchanged.
        if (applyJson(entity, model.getJson()) == null) {
            return Response.status(400).build();
        }
        entity.save();

        log("Report updated json:" + entity.getJson());

        // return model
        return Response.ok(new ReportModel(entity.getID(),
                entity.getJson())).build();
    }

    @DELETE
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteReport(@PathParam("id") final int id) {
        ReportEntity entity = activeObjects.get(ReportEntity.class, id);
        if (entity == null || !entity.getOwner().equals(getCurrentUserKey())) {
            return Response.status(404).build();
        } else {
            activeObjects.delete(entity);
        }

        // return model
        return Response.ok(new ReportModel(entity.getID(),
                entity.getJson())).build();
    }


    @PUT
    @Path("/{id}/star")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response starReport(@PathParam("id") final int id) {
        // Any user who can see a report may star it; the stars live in the JSON, not in a column.
        String currentUserKey = getCurrentUserKey();
        ReportEntity entity = activeObjects.get(ReportEntity.class, id);
        if (entity == null || (entity.isPrivate() && !entity.getOwner().equals(getCurrentUserKey()))) {
            return Response.status(404).build();
        }

        try {
            final ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = mapper.readValue(entity.getJson(), ObjectNode.class);
            // A starredBy value that is not an array throws ClassCastException here, which the
            // catch logs.
            ArrayNode starredBy = (ArrayNode) node.get("starredBy");
            if (starredBy == null) {
                starredBy = mapper.createArrayNode();
            }

            // Starring twice has no effect: an existing key leaves both the JSON and the row
            // untouched.
            boolean itemAlreadyExists = StreamUtils.asStream(starredBy.iterator())
                    .anyMatch(item -> item.asText().equals(currentUserKey));

            if (!itemAlreadyExists) {
                starredBy.add(currentUserKey);
                // The put is needed when the array was just created, because a new array is not
                // yet attached to the node.
                node.put("starredBy", starredBy);

                entity.setJson(mapper.writeValueAsString(node));
                entity.save();
            }
        } catch (Exception e) {
            // Parse failures are only logged; the caller still gets 200 with the unchanged JSON.
            log("Error parsing json, err:" + e);
        }

        // return model
        return Response.ok(new ReportModel(entity.getID(),
                entity.getJson())).build();
    }

    @DELETE
    @Path("/{id}/star")
    @Produces({MediaType.APPLICATION_JSON})
    public Response unstarReport(@PathParam("id") final int id) {
        String currentUserKey = getCurrentUserKey();
        ReportEntity entity = activeObjects.get(ReportEntity.class, id);
        if (entity == null || (entity.isPrivate() && !entity.getOwner().equals(getCurrentUserKey()))) {
            return Response.status(404).build();
        }

        try {
            final ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = mapper.readValue(entity.getJson(), ObjectNode.class);
            ArrayNode starredBy = (ArrayNode) node.get("starredBy");
            if (starredBy == null) {
                starredBy = mapper.createArrayNode();
            }

            // Only the first matching entry is removed; the break also stops the loop before
            // removal shifts the indexes.
            for (int i = 0; i < starredBy.size(); i++) {
                if (starredBy.get(i).asText().equals(currentUserKey)) {
                    starredBy.remove(i);
                    break;
                }
            }

            // The JSON is serialised before the put. An existing array was edited in place, so the
            // removal is stored, while a newly created empty array never reaches the stored JSON.
            entity.setJson(mapper.writeValueAsString(node));
            node.put("starredBy", starredBy);
            // The row is saved even when the user had no star to remove.
            entity.save();
        } catch (Exception e) {
            log("Error parsing json, err:" + e);
        }

        // return model
        return Response.ok(new ReportModel(entity.getID(), entity.getJson())).build();
    }

}
