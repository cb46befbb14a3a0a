package io.seldetra.stf.rest.report;

import java.util.List;

import javax.ws.rs.core.GenericEntity;

/**
 * Keeps the list's generic type for the response body.
 */
class ReportListEntity extends GenericEntity<List<ReportModel>> {
    final ReportResource resource;

    /**
     * Passing the list to super keeps List<ReportModel> as the type the JSON writer sees.
     */
    ReportListEntity(ReportResource reportResource, List<ReportModel> model) {
        super(model);

        resource = reportResource;
    }
}
