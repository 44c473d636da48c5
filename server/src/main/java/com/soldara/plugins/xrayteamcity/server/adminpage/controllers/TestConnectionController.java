/*
 * Checks whether credentials typed into the admin form can reach Xray, without saving them. A POST
 * carries a type of server or cloud, and the matching fields are wrapped in a JiraInstanceBean
 * whose getters supply the values for the client. The client's testConnection result decides the
 * reply. Only a status code is returned, and it is set once at the end.
 */
package com.soldara.plugins.xrayteamcity.server.adminpage.controllers;

import com.soldara.plugins.xrayteamcity.server.XrayLogger;
import com.soldara.plugins.xrayteamcity.server.beans.JiraInstanceBean;
import com.soldara.xray.service.XrayClient;
import com.soldara.xray.service.impl.XrayClientImpl;
import com.soldara.xray.service.impl.XrayCloudClientImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.controllers.BaseController;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.web.openapi.WebControllerManager;
import jetbrains.buildServer.web.util.SessionUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;

public class TestConnectionController extends BaseController {

    private static final String CONTROLLER_PATH = "/xray/testConnection.html";

    public TestConnectionController(@NotNull WebControllerManager manager) {
        manager.registerController(CONTROLLER_PATH, this);
        XrayLogger.info("TestConnectionController registered on path " + CONTROLLER_PATH);
    }

    @Nullable
    @Override
    protected ModelAndView doHandle(@NotNull HttpServletRequest httpServletRequest,
                                    @NotNull HttpServletResponse httpServletResponse) {

        // The status starts as 405 and is narrowed. No permission gives 403. A POST first drops to
        // 400 and rises to 200 only when a client was built and its test succeeds. For example, a
        // permitted GET keeps 405, and a server POST whose test fails ends at 400.
        int statusCode = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
        if (!SessionUser.getUser(httpServletRequest).isPermissionGrantedGlobally(Permission.CHANGE_SERVER_SETTINGS)) {
            statusCode = HttpServletResponse.SC_FORBIDDEN;
        } else if (isPost(httpServletRequest)) {
            statusCode = HttpServletResponse.SC_BAD_REQUEST;
            String type = httpServletRequest.getParameter("type");
            XrayClient xrayClient = null;
            if ("server".equals(type)) {
                String url = httpServletRequest.getParameter("url");
                String username = httpServletRequest.getParameter("username");
                String password = httpServletRequest.getParameter("password");
                JiraInstanceBean jiraInstanceBean = new JiraInstanceBean();
                jiraInstanceBean.setUrl(url);
                jiraInstanceBean.setUsername(username);
                jiraInstanceBean.setPassword(password);
                // The password is read back through getDecryptedPassword instead of being taken
                // straight from the request, so the client gets whatever that getter yields.
                xrayClient = new XrayClientImpl(jiraInstanceBean.getUrl(), jiraInstanceBean.getUsername(), jiraInstanceBean.getDecryptedPassword());

            } else if ("cloud".equals(type)) {
                String clientId = httpServletRequest.getParameter("clientId");
                String clientSecret = httpServletRequest.getParameter("clientSecret");
                JiraInstanceBean jiraInstanceBean = new JiraInstanceBean();
                jiraInstanceBean.setClientId(clientId);
                jiraInstanceBean.setClientSecret(clientSecret);
                // Cloud clients always target this fixed endpoint, so only the client id and
                // secret come from the form.
                xrayClient = new XrayCloudClientImpl("https://xray.cloud.xpand-it.com", jiraInstanceBean.getClientId(), jiraInstanceBean.getDecryptedClientSecret());
            } else {
                // With an unknown or missing type no client is built, so the test is skipped and
                // the status stays 400.
                logger.error("Testing Connection, incompatibles types with Server or Cloud.");
            }

            if (xrayClient != null) {
                if (xrayClient.testConnection()) {
                    statusCode = HttpServletResponse.SC_OK;
                }
            }

        }
        httpServletResponse.setStatus(statusCode);
        return null;
    }

}
