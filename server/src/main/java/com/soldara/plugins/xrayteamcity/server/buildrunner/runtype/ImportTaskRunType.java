/*
 * Registers the results import build step and builds its settings summary, which names both the
 * Jira instance and the chosen result format. The parameter key used for the format depends on the
 * instance's type. "server" reads "xrayFormat" and "cloud" reads "xrayFormatCloud". Any other type
 * gets a fixed error text instead. When no instance matches the stored name, the summary still
 * shows the "xrayFormat" value after a warning line. appendResult writes each format value with
 * its underscores shown as spaces. No settings are rejected, and no view page or defaults are
 * given.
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportTaskRunType extends RunType {

    private final PluginDescriptor pluginDescriptor;
    private final XrayGlobalSettingsHelper xrayGlobalSettingsHelper;

    public ImportTaskRunType(RunTypeRegistry runTypeRegistry,
                             PluginDescriptor pluginDescriptor,
                             @NotNull XrayGlobalSettingsHelper xrayGlobalSettingsHelper) {
        this.pluginDescriptor = pluginDescriptor;
        this.xrayGlobalSettingsHelper = xrayGlobalSettingsHelper;
        // Both fields are set before the object is handed to the registry.
        runTypeRegistry.registerRunType(this);
        XrayLogger.info("ImportTaskRunType registered!");
    }

    @Override
    @NotNull
    public String getType() {
        return "XRAY_IMPORT_TASK";
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return "Xray: Results Import Task";
    }

    @NotNull
    public String getDescription() {
        return "This plugin allows the usage of Xray Export and Import tasks";
    }

    @Nullable
    @Override
    public PropertiesProcessor getRunnerPropertiesProcessor() {
        // The empty list means every combination of settings passes, including one with no format
        // chosen.
        return map -> Collections.emptyList();
    }

    @Nullable
    @Override
    public String getEditRunnerParamsJspFilePath() {
        // The edit page path is resolved through the plugin descriptor.
        return pluginDescriptor.getPluginResourcesPath("editImportTaskPage.jsp");
    }

    @Nullable
    @Override
    public String getViewRunnerParamsJspFilePath() {
        return null;
    }

    @Nullable
    @Override
    public Map<String, String> getDefaultRunnerProperties() {
        return null;
    }

    @NotNull
    @Override
    public String describeParameters(@NotNull Map<String, String> parameters) {
        StringBuilder result = new StringBuilder();
        // emptyIfNull keeps a missing instance name from reaching the helper as null.
        Optional<JiraInstance> jiraInstance = xrayGlobalSettingsHelper.getJiraInstance(StringUtil.emptyIfNull(parameters.get("jiraInstancesNames")));
        if (jiraInstance.isPresent()) {
            jiraInstance.get().describeInstance(result);
            result.append("Format: ");
            // Comparing the constant with equals means a null type matches neither branch and
            // falls through to the error text.
            if ("server".equals(jiraInstance.get().getType())) {
                appendResult(parameters, result, "xrayFormat");
            } else if ("cloud".equals(jiraInstance.get().getType())) {
                appendResult(parameters, result, "xrayFormatCloud");
            } else {
                // No separator follows this text, so the summary ends with just the one final
                // separator.
                result.append("Invalid format selected.");
            }
        } else {
            result.append("An invalid Jira instance is defined.").append(System.lineSeparator());
            result.append("Format: ");
            // With no known instance, the format is always read from the "xrayFormat" key.
            appendResult(parameters, result, "xrayFormat");
        }
        return result.append(System.lineSeparator()).toString();
    }

    private void appendResult(Map<String, String> parameters, StringBuilder result, String paramSelected) {
        // A missing key gives an empty value. Underscores become spaces, so "a_b_c" is shown as "a
        // b c". A line separator is then added.
        result.append(StringUtils.replace(StringUtil.emptyIfNull(parameters.get(paramSelected)), "_", " "))
                .append(System.lineSeparator());
    }
}
