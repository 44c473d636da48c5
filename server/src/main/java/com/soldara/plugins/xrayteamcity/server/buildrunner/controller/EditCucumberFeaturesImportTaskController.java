/*
 * Backs the TeamCity edit page of the Cucumber feature import build step, registered for run type
 * CUCUMBER_FEATURE_IMPORT_TASK. fillModel lists Jira instances from getAllServerInstances of the
 * shared settings helper under jiraInstances, and validate runs four independent checks on the
 * submitted runner properties, collecting every failure into one ActionErrors keyed by field. All
 * checks read the raw property map through getParameter, so a key absent from the form reads as
 * null and is handled like a blank value.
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

public class EditCucumberFeaturesImportTaskController implements EditRunTypeControllerExtension {

    private static final String DROPDOWN_JIRA_INSTANCES_NAME = "jiraInstancesNames";

    @NotNull
    private final XrayGlobalSettingsHelper xrayGlobalSettingsHelper;

    public EditCucumberFeaturesImportTaskController(@NotNull SBuildServer server,
                                                    @NotNull XrayGlobalSettingsHelper xrayGlobalSettingsHelper) {
        this.xrayGlobalSettingsHelper = xrayGlobalSettingsHelper;
        // The run type id this extension is registered under; the hooks below are tied to the edit
        // page of that runner.
        server.registerExtension(EditRunTypeControllerExtension.class, "CUCUMBER_FEATURE_IMPORT_TASK", this);
        XrayLogger.info("EditCucumberFeaturesImportTaskController registered!");
    }

    @Override
    public void fillModel(@NotNull HttpServletRequest httpServletRequest, @NotNull BuildTypeForm buildTypeForm,
                          @NotNull Map<String, Object> model) {

        // Draws from getAllServerInstances, where the export and generic import controllers use
        // getAllValidInstances; the page receives whichever list under the same jiraInstances key.
        List<JiraInstance> jiraInstances = xrayGlobalSettingsHelper.getAllServerInstances();
        model.put("jiraInstances", jiraInstances);
    }

    @Override
    public void updateState(@NotNull HttpServletRequest httpServletRequest, @NotNull BuildTypeForm buildTypeForm) {
    }

    @Nullable
    @Override
    public StatefulObject getState(@NotNull HttpServletRequest httpServletRequest, @NotNull BuildTypeForm buildTypeForm) {
        // No per-form state is kept, so there is nothing to return.
        return null;
    }

    @NotNull
    @Override
    public ActionErrors validate(@NotNull HttpServletRequest httpServletRequest, @NotNull BuildTypeForm buildTypeForm) {
        final ActionErrors errors = new ActionErrors();

        // Same "not_found" check as the other runner controllers; a null value is not equal to it,
        // so a missing selector passes.
        if (StringUtils.equals("not_found", getParameter(buildTypeForm, DROPDOWN_JIRA_INSTANCES_NAME))) {
            XrayLogger.error("Runner: Jira Instance not found.");
            errors.addError(DROPDOWN_JIRA_INSTANCES_NAME, "No Jira instances found. Please add some instances in the " +
                    "Xray Admistration Menu");
        }

        // isBlank rejects null, "" and whitespace alike, so a missing projectKey or filesDirectory
        // gets its own field-level error.
        if (StringUtils.isBlank(getParameter(buildTypeForm, "projectKey"))) {
            errors.addError("projectKey", "You must specify the Project Key.");
        }

        if (StringUtils.isBlank(getParameter(buildTypeForm, "filesDirectory"))) {
            errors.addError("filesDirectory", "You must specify the base directory.");
        }

        // modified is optional: a blank value skips parsing entirely, and any non-blank value must
        // parse as an int greater than zero.
        try {
            if (StringUtils.isNotBlank(getParameter(buildTypeForm, "modified"))) {
                // parseInt accepts no surrounding spaces, so " 5 " throws and gets "Must be an
                // integer.", as do "abc" and "3000000000" (beyond int range); "0" or "-2" parse
                // and fail the check below instead.
                final int value = Integer.parseInt(getParameter(buildTypeForm, "modified"));
                if (value <= 0) {
                    errors.addError("modified", "The integer must be a positive integer.");
                }
            }
        } catch (final NumberFormatException e) {
            errors.addError("modified", "Must be an integer.");
        }


        return errors;
    }

    @Override
    public void updateBuildType(@NotNull HttpServletRequest httpServletRequest, @NotNull BuildTypeForm buildTypeForm,
                                @NotNull BuildTypeSettings buildTypeSettings, @NotNull ActionErrors actionErrors) {
    }


    private String getParameter(BuildTypeForm form, String id) {
        // Returns the raw submitted value, or null when the key is absent from the property map.
        return form.getBuildRunnerBean().getPropertiesBean().getProperties().get(id);
    }
}
