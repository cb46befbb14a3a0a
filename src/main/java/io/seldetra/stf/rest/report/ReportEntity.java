/*
 * Active Objects entity for a saved report: owner key, privacy flag and unbounded JSON text.
 */
package io.seldetra.stf.rest.report;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface ReportEntity extends Entity {
    String getOwner();
    void setOwner(String value);

    boolean isPrivate();
    void setPrivate(boolean value);

    String getJson();

    @StringLength(value = StringLength.UNLIMITED)
    void setJson(String value);
}
