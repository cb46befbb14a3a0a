/*
 * Serves one global plugin setting as a JSON string over REST. GET returns the stored value, or
 * 404 when nothing is set. POST replaces it with the raw request body, but only for an admin. Both
 * methods share one settings object made in the constructor, and the injected servlet request lets
 * the admin check find the remote user.
 */
package io.seldetra.stf.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/app-property")
public class AppPropertyResource {

    @ComponentImport
    private PluginSettingsFactory settingsFactory;

    @ComponentImport
    private UserManager userManager;

    @Context
    HttpServletRequest request;

    private PluginSettings settings;

    public AppPropertyResource(final PluginSettingsFactory settingsFactory, final UserManager userManager) {
        this.settingsFactory = settingsFactory;
        this.settings =
                settingsFactory.createGlobalSettings();
        this.userManager = userManager;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getProperty() {
        // The key is fixed, so every caller reads and writes the same single value.
        Object value = settings.get("io-seldetra-status-time-access");
        if (value != null) {
            return Response.ok(value).build();
        } else {
            return Response.status(404).build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response setProperty(final String json) {
        // Anonymous users and non-admins get 403 before anything is written.
        if (!isCurrentUserAdmin()) {
            return Response.status(403).build();
        }

        // The body is stored as unparsed text and echoed back, so any string the client sends is
        // kept as is.
        settings.put("io-seldetra-status-time-access", json);
        return Response.ok(json).build();
    }

    // check if request made by an admin
    private boolean isCurrentUserAdmin() {
        // A null name means no logged-in user, which counts as not an admin.
        String currentUsername = userManager.getRemoteUsername(request);

        if (currentUsername != null) {
            return userManager.isAdmin(currentUsername);
        }

        return false;
    }
}
