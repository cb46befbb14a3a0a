/*
 * Active Objects entity storing one JSON text per row, with unbounded length.
 */
package io.seldetra.stf.rest;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface CalendarEntity extends Entity {
    String getJson();

    @StringLength(value = StringLength.UNLIMITED)
    void setJson(String value);
}
