/*
 * Defines a second build step type that registers itself in the run-type registry in its
 * constructor. After that the server asks it for its key, labels, edit page and a summary of its
 * settings. The stored descriptor finds the edit page. The stored settings helper looks up the
 * Jira instance whose name is saved under "jiraInstancesNames". The step rejects no settings and
 * supplies no view page and no default properties.
 */
package com.soldara.plugins.xrayteamcity.server.buildrunner.runtype;

import com.soldara.plugins.xrayteamcity.server.XrayLogger;
import com.soldara.plugins.xrayteamcity.server.adminpage.JiraInstance;
import com.soldara.plugins.xrayteamcity.server.adminpage.XrayGlobalSettingsHelper;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import jetbrains.buildServer.serverSide.PropertiesProcessor;
import jetbrains.buildServer.serverSide.RunType;
import jetbrains.buildServer.serverSide.RunTypeRegistry;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.buildServer.web.openapi.PluginDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CucumberFeaturesImportTaskRunType extends RunType {

    private final PluginDescriptor pluginDescriptor;
    private final XrayGlobalSettingsHelper xrayGlobalSettingsHelper;

    public CucumberFeaturesImportTaskRunType(RunTypeRegistry runTypeRegistry,
                                             PluginDescriptor pluginDescriptor,
                                             @NotNull XrayGlobalSettingsHelper xrayGlobalSettingsHelper) {
        this.pluginDescriptor = pluginDescriptor;
        this.xrayGlobalSettingsHelper = xrayGlobalSettingsHelper;
        // Registration comes after both fields are assigned, so a callback from the registry
        // already finds the descriptor and the helper set.
        runTypeRegistry.registerRunType(this);
        XrayLogger.info("CucumberFeaturesImportTaskRunType registered!");
    }

    @Override
    @NotNull
    public String getType() {
        // This key sets the step apart from the export and results import steps, whose keys
        // differ.
        return "CUCUMBER_FEATURE_IMPORT_TASK";
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return "Xray: Cucumber Features Import Task";
    }

    @NotNull
    public String getDescription() {
        return "This Build Step can be used to import existing Cucumber Tests into Xray Tests";
    }

    @Nullable
    @Override
    public PropertiesProcessor getRunnerPropertiesProcessor() {
        // No settings are ever flagged: the processor returns an empty list whatever map it is
        // given.
        return map -> Collections.emptyList();
    }

    @Nullable
    @Override
    public String getEditRunnerParamsJspFilePath() {
        // The descriptor turns this page name into a path inside the plugin's resources.
        return pluginDescriptor.getPluginResourcesPath("editCucumberFeaturesImportTaskPage.jsp");
    }

    @Nullable
    @Override
    public String getViewRunnerParamsJspFilePath() {
        // Returning null leaves the step without a view page.
        return null;
    }

    @Nullable
    @Override
    public Map<String, String> getDefaultRunnerProperties() {
        // Returning null means the step has no default property values.
        return null;
    }

    @NotNull
    @Override
    public String describeParameters(@NotNull Map<String, String> parameters) {
        StringBuilder result = new StringBuilder();
        // A missing "jiraInstancesNames" entry becomes "", so the helper is never passed null.
        Optional<JiraInstance> jiraInstance = xrayGlobalSettingsHelper.getJiraInstance(StringUtil.emptyIfNull(parameters.get("jiraInstancesNames")));
        if (jiraInstance.isPresent()) {
            jiraInstance.get().describeInstance(result);
        } else {
            // When no instance is found, only this warning line is written.
            result.append("An invalid Jira instance is defined.").append(System.lineSeparator());
        }
        // The extra separator makes the summary end with a blank line in both cases.
        return result.append(System.lineSeparator()).toString();
    }
}
