/*
 * Backs the TeamCity edit page of the Cucumber feature export build step: the constructor attaches
 * this controller to run type CUCUMBER_FEATURE_EXPORT_TASK, fillModel hands the page the Jira
 * instances from the shared settings helper, and validate checks the submitted runner properties
 * before they are accepted. Both checks read the raw property map through getParameter and add
 * every failure to one ActionErrors, so a single submit can report several problems. The remaining
 * hooks are empty, and getState returns null, so this controller keeps no per-form state.
 */
package com.soldara.plugins.xrayteamcity.server.buildrunner.controller;

import com.soldara.plugins.xrayteamcity.server.XrayLogger;
import com.soldara.plugins.xrayteamcity.server.adminpage.JiraInstance;
import com.soldara.plugins.xrayteamcity.server.adminpage.XrayGlobalSettingsHelper;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.controllers.ActionErrors;
import jetbrains.buildServer.controllers.StatefulObject;
import jetbrains.buildServer.controllers.admin.projects.BuildTypeForm;
import jetbrains.buildServer.controllers.admin.projects.EditRunTypeControllerExtension;
import jetbrains.buildServer.serverSide.BuildTypeSettings;
import jetbrains.buildServer.serverSide.SBuildServer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditCucumberFeaturesExportTaskController implements EditRunTypeControllerExtension {

    /**
     * Form key of the Jira instance selector; validate compares its submitted value against the
     * literal "not_found".
     */
    private static final String DROPDOWN_JIRA_INSTANCES_NAME = "jiraInstancesNames";

    @NotNull
    private final XrayGlobalSettingsHelper xrayGlobalSettingsHelper;

    public EditCucumberFeaturesExportTaskController(@NotNull SBuildServer server,
                                                    @NotNull XrayGlobalSettingsHelper xrayGlobalSettingsHelper) {
        this.xrayGlobalSettingsHelper = xrayGlobalSettingsHelper;
        // The run type id this extension is registered under; the hooks below are tied to the edit
        // page of the runner with that id.
        server.registerExtension(EditRunTypeControllerExtension.class, "CUCUMBER_FEATURE_EXPORT_TASK", this);
        XrayLogger.info("EditCucumberFeaturesExportTaskController registered!");
    }

    @Override
    public void fillModel(@NotNull HttpServletRequest httpServletRequest, @NotNull BuildTypeForm buildTypeForm,
            @NotNull Map<String, Object> model) {

        // Only instances the helper reports as valid are offered, unlike the Cucumber import
        // controller which uses getAllServerInstances; the page reads the list under the key
        // jiraInstances.
        List<JiraInstance> jiraInstances = xrayGlobalSettingsHelper.getAllValidInstances();
        model.put("jiraInstances", jiraInstances);
    }

    @Override
    public void updateState(@NotNull HttpServletRequest httpServletRequest, @NotNull BuildTypeForm buildTypeForm) {
    }

    @Nullable
    @Override
    public StatefulObject getState(@NotNull HttpServletRequest httpServletRequest, @NotNull BuildTypeForm buildTypeForm) {
        return null;
    }

    @NotNull
    @Override
    public ActionErrors validate(@NotNull HttpServletRequest httpServletRequest, @NotNull BuildTypeForm buildTypeForm) {
        // An empty ActionErrors returned from here means the form passes validation.
        final ActionErrors errors = new ActionErrors();

        // A submitted value of "not_found" is treated as no instance configured;
        // StringUtils.equals is null-safe, so a missing property simply skips this check.
        if (StringUtils.equals("not_found", getParameter(buildTypeForm, DROPDOWN_JIRA_INSTANCES_NAME))) {
            XrayLogger.error("Runner: Jira Instance not found.");
            errors.addError(DROPDOWN_JIRA_INSTANCES_NAME, "No Jira instances found. Please add some instances in the " +
                    "Xray Admistration Menu");
        }

        // the issues and the filter can't both be empty
        final String issues = StringUtils.trimToEmpty(getParameter(buildTypeForm, "issues"));
        final String filter = StringUtils.trimToEmpty(getParameter(buildTypeForm, "filter"));
        // trimToEmpty turns a missing property into "", so this test treats null, empty and
        // whitespace-only input alike; for example issues "  " with no filter gives the error,
        // while issues "" with filter "123" passes.
        if (StringUtils.isBlank(issues) && StringUtils.isBlank(filter)) {
            final String message = "You must provide issue keys and/or a filter ID in order to export cucumber " +
                    "features from Xray.";
            // Filed under "global" rather than a field key because the rule spans two fields.
            errors.addError("global", message);
        }

        return errors;
    }

    @Override
    public void updateBuildType(@NotNull HttpServletRequest httpServletRequest, @NotNull BuildTypeForm buildTypeForm,
            @NotNull BuildTypeSettings buildTypeSettings, @NotNull ActionErrors actionErrors) {
    }

    /**
     * Reads a raw runner property; returns null when the key was never submitted.
     */
    private String getParameter(BuildTypeForm form, String id) {
        return form.getBuildRunnerBean().getPropertiesBean().getProperties().get(id);
    }
}
