/*
 * Injects Jira connection details into the runner parameters of Xray build steps when a build
 * starts. updateParameters picks runners of three import and export run types and looks up the
 * instance each one selected. It then adds that instance's identifier, type and name, plus either
 * server credentials or a cloud token. It takes effect only after register hooks it into the
 * extension holder.
 */
package com.soldara.plugins.xrayteamcity.server.buildrunner;

import com.soldara.plugins.xrayteamcity.server.XrayLogger;
import com.soldara.plugins.xrayteamcity.server.adminpage.JiraInstance;
import com.soldara.plugins.xrayteamcity.server.adminpage.XrayGlobalSettingsHelper;
import com.soldara.xray.service.impl.XrayCloudClientImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jetbrains.buildServer.ExtensionHolder;
import jetbrains.buildServer.serverSide.BuildStartContext;
import jetbrains.buildServer.serverSide.BuildStartContextProcessor;
import jetbrains.buildServer.serverSide.SRunnerContext;

import org.jetbrains.annotations.NotNull;

public class XrayBuildStartContextProcessor implements BuildStartContextProcessor {

    private final ExtensionHolder extensionHolder;
    private final XrayGlobalSettingsHelper xrayGlobalSettingsHelper;

    public XrayBuildStartContextProcessor(ExtensionHolder extensionHolder,
                                          XrayGlobalSettingsHelper xrayGlobalSettingsHelper) {
        this.extensionHolder = extensionHolder;
        this.xrayGlobalSettingsHelper = xrayGlobalSettingsHelper;
    }

    @Override
    public void updateParameters(@NotNull BuildStartContext buildStartContext) {
        // Run types are matched by exact string, and any other runner is left untouched.
        List<SRunnerContext> xrayRunner = buildStartContext.getRunnerContexts().stream().filter(
                instance -> (instance.getRunType().getType().equals("XRAY_IMPORT_TASK") ||
                        instance.getRunType().getType().equals("CUCUMBER_FEATURE_EXPORT_TASK") ||
                        instance.getRunType().getType().equals("CUCUMBER_FEATURE_IMPORT_TASK")))
                .collect(Collectors.toCollection(ArrayList::new));
        if (xrayRunner.isEmpty()) {
            XrayLogger.debug("Xray Runner not found!");
        } else {
            // The token map lives only for this call, so each build start requests fresh tokens
            // instead of reusing ones from earlier builds.
            Map<JiraInstance, String> tokens = new HashMap<>();
            for (SRunnerContext runnerContext : xrayRunner) {
                // The jiraInstancesNames parameter holds the identifier chosen in the step, and it
                // is copied back as the identifier parameter when the instance is found.
                String identifier = runnerContext.getParameters().get("jiraInstancesNames");
                Optional<JiraInstance> jiraInstance = xrayGlobalSettingsHelper.getJiraInstance(identifier);
                if (jiraInstance.isPresent()) {
                    runnerContext.addRunnerParameter("identifier", identifier);
                    runnerContext.addRunnerParameter("type", jiraInstance.get().getType());
                    runnerContext.addRunnerParameter("name", jiraInstance.get().getName());
                    // An instance whose type is neither server nor cloud gets only identifier,
                    // type and name.
                    if ("server".equals(jiraInstance.get().getType())) {
                        runnerContext.addRunnerParameter("url", jiraInstance.get().getUrl());
                        runnerContext.addRunnerParameter("username", jiraInstance.get().getUsername());
                        runnerContext.addRunnerParameter("password", jiraInstance.get().getPassword());
                    } else if ("cloud".equals(jiraInstance.get().getType())) {
                        // One token per cloud instance is shared by all runners of this build
                        tokens.computeIfAbsent(jiraInstance.get(), this::getNewToken);
                        String token = tokens.get(jiraInstance.get());
                        runnerContext.addRunnerParameter("token", token);
                    }
                } else {
                    // A missing instance is only logged: the runner gets no connection parameters
                    // and no exception is thrown here.
                    XrayLogger.error("Not found identifier " + identifier + " representing the selected Jira instance.");
                }
            }
        }
    }

    /**
     * Must be called before the server will invoke updateParameters; the extension is registered
     * under this class's name.
     */
    public void register() {
        this.extensionHolder.registerExtension(BuildStartContextProcessor.class, this.getClass().getName(),
                this);
        XrayLogger.info("XrayBuildStartContextProcessor registered!");
    }

    /**
     * Logs the instance name and identifier, then builds a cloud client from the instance's id and
     * secret against the fixed endpoint and asks it for a token.
     */
    private String getNewToken(JiraInstance jiraInstance) {
        String message = "Requesting new token for cloud instance with name " + jiraInstance.getName() +
                " and identifier " + jiraInstance.getIdentifier();
        XrayLogger.info(message);
        return new XrayCloudClientImpl("https://xray.cloud.xpand-it.com",
                jiraInstance.getClientId(), jiraInstance.getClientSecret())
                    .getNewToken();
    }

}
