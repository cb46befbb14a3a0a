/*
 * Serves shared calendars over REST, storing each one as an ActiveObjects CalendarEntity row that
 * holds a JSON string. The string is passed through as given and is never parsed here. Each
 * single-calendar answer is a CalendarModel of id and JSON built from the entity. The three
 * handlers that take an id answer 404 with no body when no row has that id.
 */
package io.seldetra.stf.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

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

import net.java.ao.Query;

/**
 * Calendars are shared: every logged-in user may list, read, change and delete them.
 */
@Path("/calendars")
public class CalendarResource {

    @ComponentImport
    private final ActiveObjects activeObjects;

    @Inject
    public CalendarResource(ActiveObjects activeObjects) {
        // Construction fails with a NullPointerException when no ActiveObjects is given.
        this.activeObjects = Preconditions.checkNotNull(activeObjects);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response listCalendars() {
        // Reads every row with an unrestricted query, so an empty table gives an empty list rather
        // than an error.
        List<CalendarModel> model = Arrays.stream(activeObjects.find(CalendarEntity.class, Query.select()))
                .map(entity -> new CalendarModel(entity.getID(), entity.getJson()))
                .collect(Collectors.toList());

        return Response.ok(new CalendarListEntity(this, model)).build();
    }

    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCalendar(@PathParam("id") final int id) {
        CalendarEntity entity = activeObjects.get(CalendarEntity.class, id);
        if (entity == null) {
            return Response.status(404).build();
        }

        return Response.ok(new CalendarModel(entity.getID(), entity.getJson())).build();
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createCalendar(final CalendarModel model) {
        // The row, and with it the id, exists once create returns. setJson only changes the entity
        // object, and save is what writes the JSON to the row.
        CalendarEntity entity = activeObjects.create(CalendarEntity.class);
        entity.setJson(model.getJson());
        entity.save();

        return Response.ok(new CalendarModel(entity.getID(), entity.getJson())).build();
    }

    @PUT
    @Path("/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateCalendar(final CalendarModel model, @PathParam("id") final int id) {
        CalendarEntity entity = activeObjects.get(CalendarEntity.class, id);
        if (entity == null) {
            return Response.status(404).build();
        }

        entity.setJson(model.getJson());
        entity.save();

        return Response.ok(new CalendarModel(entity.getID(), entity.getJson())).build();
    }

    @DELETE
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteCalendar(@PathParam("id") final int id) {
        CalendarEntity entity = activeObjects.get(CalendarEntity.class, id);
        if (entity == null) {
            return Response.status(404).build();
        }
        // The answer is built after the delete from the entity object still held, so it carries
        // the removed calendar's id and JSON.
        activeObjects.delete(entity);

        return Response.ok(new CalendarModel(entity.getID(), entity.getJson())).build();
    }
}
