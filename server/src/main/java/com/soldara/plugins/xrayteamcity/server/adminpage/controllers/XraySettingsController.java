/*
 * Saves the Jira instance settings posted from the admin page. The request is bound into a
 * JiraInstancesFormBean, and each posted bean is matched by identifier to a stored instance and
 * copied onto it. The helper then persists everything and the browser is redirected back to the
 * admin page. Users without global server-settings permission get 403, and GET requests do
 * nothing.
 */
package com.soldara.plugins.xrayteamcity.server.adminpage.controllers;

import com.soldara.plugins.xrayteamcity.server.XrayLogger;
import com.soldara.plugins.xrayteamcity.server.adminpage.JiraInstance;
import com.soldara.plugins.xrayteamcity.server.adminpage.XrayGlobalSettingsHelper;
import com.soldara.plugins.xrayteamcity.server.beans.JiraInstanceBean;
import com.soldara.plugins.xrayteamcity.server.beans.JiraInstancesFormBean;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.controllers.BaseController;
import jetbrains.buildServer.controllers.FormUtil;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.web.openapi.WebControllerManager;
import jetbrains.buildServer.web.util.SessionUser;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;

public class XraySettingsController extends BaseController {

    private static final String CONTROLLER_PATH = "/xray/adminSettings.html";

    private XrayGlobalSettingsHelper xrayGlobalSettingsHelper;

    /**
     * Registers on its path during construction; the helper holds the stored instances that POSTs
     * update.
     */
    public XraySettingsController(@NotNull WebControllerManager manager,
                                  XrayGlobalSettingsHelper xrayGlobalSettingsHelper) {
        this.xrayGlobalSettingsHelper = xrayGlobalSettingsHelper;
        manager.registerController(CONTROLLER_PATH, this);
    }

    @Nullable
    @Override
    protected ModelAndView doHandle(@NotNull HttpServletRequest httpServletRequest,
                                    @NotNull HttpServletResponse httpServletResponse) {
        if (!SessionUser.getUser(httpServletRequest).isPermissionGrantedGlobally(Permission.CHANGE_SERVER_SETTINGS)) {
            httpServletResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }
        if (isPost(httpServletRequest)) {
            JiraInstancesFormBean form = new JiraInstancesFormBean();
            FormUtil.bindFromRequest(httpServletRequest, form);

            // Holding the helper's monitor across all updates and the save keeps any other code
            // that synchronizes on the same helper from seeing or changing instances partway
            // through. A null list from the form is treated as empty, so the save still runs.
            synchronized (xrayGlobalSettingsHelper) {
                for (JiraInstanceBean jiraInstanceBean : ListUtils.emptyIfNull(form.getJiraInstances())) {
                    Optional<JiraInstance> jiraInstance = xrayGlobalSettingsHelper.getJiraInstance(jiraInstanceBean.getIdentifier());
                    // Posted beans whose identifier matches no stored instance are skipped
                    // silently, so this method only edits instances and never creates them.
                    if (jiraInstance.isPresent()) {
                        // The type is copied before the branch, so even an unrecognised type is
                        // stored while the other fields stay unchanged; the name is copied only
                        // for server and cloud.
                        jiraInstance.get().setType(jiraInstanceBean.getType());
                        if ("server".equals(jiraInstanceBean.getType())) {
                            jiraInstance.get().setName(jiraInstanceBean.getName());
                            jiraInstance.get().setUrl(jiraInstanceBean.getUrl());
                            jiraInstance.get().setUsername(jiraInstanceBean.getUsername());
                            // Only the fields of the chosen type are written, so switching an
                            // instance from server to cloud leaves its old url, username and
                            // password in place.
                            jiraInstance.get().setPassword(jiraInstanceBean.getDecryptedPassword());
                        } else if ("cloud".equals(jiraInstanceBean.getType())) {
                            jiraInstance.get().setName(jiraInstanceBean.getName());
                            jiraInstance.get().setClientId(jiraInstanceBean.getClientId());
                            jiraInstance.get().setClientSecret(jiraInstanceBean.getDecryptedClientSecret());
                        } else {
                            XrayLogger.error("Unhandled instance type.");
                        }
                    }
                }

                xrayGlobalSettingsHelper.saveConfigurations();
            }

            Class[] formClasses = {
                    form.getClass()
            };
            // Removes stored form objects of this bean's class from the session, then redirects to
            // the plugin's admin tab.
            FormUtil.removeAllFromSession(httpServletRequest.getSession(), formClasses);
            redirectTo(httpServletRequest.getContextPath() + "/admin/admin.html?item=" +
                    "XrayTeamCity", httpServletResponse);
        }
        return null;
    }

}
