/*
 * Handles requests to the add-instance page: a POST from a user with global server-settings
 * permission makes the settings helper append an empty Jira instance, and users without that
 * permission get 403.
 */
package com.soldara.plugins.xrayteamcity.server.adminpage.controllers;

import com.soldara.plugins.xrayteamcity.server.XrayLogger;
import com.soldara.plugins.xrayteamcity.server.adminpage.XrayGlobalSettingsHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.controllers.BaseController;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.web.openapi.WebControllerManager;
import jetbrains.buildServer.web.util.SessionUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;

public class AddInstanceController extends BaseController {
    private static final String CONTROLLER_PATH = "/xray/addInstance.html";
    private XrayGlobalSettingsHelper xrayGlobalSettingsHelper;

    /**
     * Registers itself on its path during construction, so the page answers as soon as this object
     * exists; the helper is kept for later requests.
     */
    public AddInstanceController(@NotNull WebControllerManager manager,
                                 XrayGlobalSettingsHelper xrayGlobalSettingsHelper) {
        this.xrayGlobalSettingsHelper = xrayGlobalSettingsHelper;
        manager.registerController(CONTROLLER_PATH, this);
        XrayLogger.info("AddInstanceController registered on path " + CONTROLLER_PATH);
    }

    @Nullable
    @Override
    protected ModelAndView doHandle(@NotNull HttpServletRequest httpServletRequest,
                                    @NotNull HttpServletResponse httpServletResponse) throws Exception {
        if (!SessionUser.getUser(httpServletRequest).isPermissionGrantedGlobally(Permission.CHANGE_SERVER_SETTINGS)) {
            httpServletResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }
        // Non-POST requests from permitted users change nothing, and no view is ever returned, so
        // the response body stays empty and only the status shows the outcome.
        if (isPost(httpServletRequest)) {
            xrayGlobalSettingsHelper.addEmptyJiraInstance();
        }

        return null;
    }

}
