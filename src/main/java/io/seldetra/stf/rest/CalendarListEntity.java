package io.seldetra.stf.rest;

import java.util.List;

import javax.ws.rs.core.GenericEntity;

/**
 * Keeps the list's generic type for the response body.
 */
class CalendarListEntity extends GenericEntity<List<CalendarModel>> {
    final CalendarResource resource;

    CalendarListEntity(CalendarResource calendarResource, List<CalendarModel> model) {
        // Passing the list to super keeps List<CalendarModel> as the type the JSON writer sees.
        super(model);

        resource = calendarResource;
    }
}
