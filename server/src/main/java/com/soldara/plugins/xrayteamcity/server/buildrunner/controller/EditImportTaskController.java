/*
 * Backs the TeamCity edit page of the generic Xray import build step, registered for run type
 * XRAY_IMPORT_TASK. fillModel supplies the valid Jira instances plus one EndpointBean per distinct
 * configurable Parameter across every Endpoint, each tagged with a class name for every endpoint
 * using it. validate flags the "not_found" instance value, then looks up the selected Jira
 * instance, reads the format field matching its type, resolves that format to an Endpoint and
 * checks that endpoint's fields through validateParameters and checkInfoContent. Submitted values
 * are read through getParameter, which returns null for absent keys.
 */
package com.soldara.plugins.xrayteamcity.server.buildrunner.controller;

import com.soldara.plugins.xrayteamcity.common.EndpointUtils;
import com.soldara.plugins.xrayteamcity.server.XrayLogger;
import com.soldara.plugins.xrayteamcity.server.adminpage.JiraInstance;
import com.soldara.plugins.xrayteamcity.server.adminpage.XrayGlobalSettingsHelper;
import com.soldara.plugins.xrayteamcity.server.beans.EndpointBean;
import com.soldara.plugins.xrayteamcity.server.exceptions.JiraInstanceException;
import com.soldara.xray.model.DataParameter;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.Parameter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.controllers.ActionErrors;
import jetbrains.buildServer.controllers.StatefulObject;
import jetbrains.buildServer.controllers.admin.projects.BuildTypeForm;
import jetbrains.buildServer.controllers.admin.projects.EditRunTypeControllerExtension;
import jetbrains.buildServer.serverSide.BuildTypeSettings;
import jetbrains.buildServer.serverSide.SBuildServer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditImportTaskController implements EditRunTypeControllerExtension {

    private static final String DROPDOWN_JIRA_INSTANCES_NAME = "jiraInstancesNames";

    @NotNull
    private final XrayGlobalSettingsHelper xrayGlobalSettingsHelper;

    public EditImportTaskController(@NotNull SBuildServer server,
                                    @NotNull XrayGlobalSettingsHelper xrayGlobalSettingsHelper) {
        this.xrayGlobalSettingsHelper = xrayGlobalSettingsHelper;
        // The run type id this extension is registered under; the hooks below are tied to that
        // runner's edit page.
        server.registerExtension(EditRunTypeControllerExtension.class, "XRAY_IMPORT_TASK", this);
        XrayLogger.info("EditImportTaskController registered!");
    }

    @Override
    public void fillModel(@NotNull HttpServletRequest httpServletRequest, @NotNull BuildTypeForm buildTypeForm,
                          @NotNull Map<String, Object> model) {

        List<JiraInstance> jiraInstances = xrayGlobalSettingsHelper.getAllValidInstances();
        model.put("jiraInstances", jiraInstances);
        // The endpoint beans are rebuilt from Endpoint.values() on every page render; see
        // getEndpointParameters.
        model.put("endpoints", this.getEndpointParameters());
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
        final ActionErrors errors = new ActionErrors();

        if (StringUtils.equals("not_found", getParameter(buildTypeForm, DROPDOWN_JIRA_INSTANCES_NAME))) {
            XrayLogger.error("Runner: Jira Instance not found.");
            errors.addError(DROPDOWN_JIRA_INSTANCES_NAME, "No Jira instances found. Please create one in the Xray" +
                    " section in the Administration settings.");
        }

        // The instance lookup runs even after the not_found error above; if the helper returns an
        // empty Optional, field validation is skipped and only the errors so far are returned.
        String jiraIdentifier = getParameter(buildTypeForm, DROPDOWN_JIRA_INSTANCES_NAME);
        Optional<JiraInstance> jiraInstance = xrayGlobalSettingsHelper.getJiraInstance(jiraIdentifier);

        if (jiraInstance.isPresent()) {
            String formatSelected;

            // The instance type decides which property holds the format: xrayFormat for "server",
            // xrayFormatCloud for "cloud". Underscores become spaces so the value can match an
            // endpoint name, e.g. a submitted "A_B" is looked up as "A B".
            if ("server".equals(jiraInstance.get().getType())) {
                formatSelected = StringUtils.replace(getParameter(buildTypeForm, "xrayFormat"), "_", " ");

            } else if ("cloud".equals(jiraInstance.get().getType())) {
                formatSelected = StringUtils.replace(getParameter(buildTypeForm, "xrayFormatCloud"), "_", " ");

            } else {
                // An instance of any other type skips format and field validation; errors already
                // added are still returned.
                return errors;
            }

            Endpoint selectedEndpoint;
            try {
                // An empty lookup result is turned into a JiraInstanceException, which the catch
                // logs; no form error is added for an unknown format, and the errors collected so
                // far are returned.
                selectedEndpoint = EndpointUtils.endpointLookupByName(formatSelected).orElseThrow(() ->
                    new JiraInstanceException("Not found Endpoint with name " + formatSelected)
                );
            } catch (final JiraInstanceException e) {
                XrayLogger.error("Error endpointLookupByName.", e);
                return errors;
            }
            // Only the chosen endpoint's fields are checked, so blank required fields belonging to
            // other formats on the same page do not block saving.
            this.validateParameters(errors, buildTypeForm, selectedEndpoint.getConfigurableFields());

        }

        return errors;
    }

    @Override
    public void updateBuildType(@NotNull HttpServletRequest httpServletRequest, @NotNull BuildTypeForm buildTypeForm,
                                @NotNull BuildTypeSettings buildTypeSettings, @NotNull ActionErrors actionErrors) {
    }

    private String getParameter(BuildTypeForm form, String id) {
        return form.getBuildRunnerBean().getPropertiesBean().getProperties().get(id);
    }

    private Collection<EndpointBean> getEndpointParameters() {
        // Keyed by Parameter, the map merges a field shared by several endpoints into one bean
        // and, being a LinkedHashMap, keeps first-seen order, so each field appears once in the
        // order of Endpoint.values().
        final Map<Parameter, EndpointBean> classes = new LinkedHashMap<>();
        final Endpoint[] endpoints = Endpoint.values();

        for (final Endpoint endpoint : endpoints) {
            final Parameter[] parameters = endpoint.getConfigurableFields();
            for (final Parameter parameter : parameters) {
                if (!classes.containsKey(parameter)) {
                    classes.put(parameter, new EndpointBean(parameter));
                }
                // add a class for each endpoint this parameter belongs to
                String className = StringUtils.replace(endpoint.getName(), " ", "_");
                className = StringUtils.replace(className, ".", "");
                // With the two replacements above, the class name is the endpoint name with spaces
                // turned into underscores and dots removed, plus "_input"; an endpoint named "Foo
                // Bar.1" yields "Foo_Bar1_input".
                classes.get(parameter).addClass(className + "_input");
            }
        }
        XrayLogger.debug(classes.size() + " endpoints founded.");
        // The returned collection is the map's values view, one bean per distinct parameter.
        return classes.values();
    }

    private void validateParameters(ActionErrors errors, BuildTypeForm buildTypeForm, Parameter[] parameters) {
        // A null or empty array from the endpoint means there is nothing to check.
        if (ArrayUtils.isNotEmpty(parameters)) {
            for (final Parameter parameter : parameters) {
                if (parameter.isRequired()) {
                    if (StringUtils.isBlank(getParameter(buildTypeForm, parameter.getKey()))) {
                        // A required field fails when null, empty or whitespace-only; the message
                        // uses the parameter's label while the error is filed under its key.
                        errors.addError(parameter.getKey(), parameter.getLabel() + " must be set.");
                    }
                }
                // Runs for every parameter, required or not, but only acts on the INFO field.
                checkInfoContent(errors, buildTypeForm, parameter);
            }
        }
    }

    private void checkInfoContent(ActionErrors errors, BuildTypeForm buildTypeForm, Parameter parameter) {
        if (StringUtils.equals(DataParameter.INFO.getKey(), parameter.getKey())) {
            // For the INFO field the submitted value names which content source is used; the
            // matching property filePathMultipart or jsonContentMultipart must then be non-blank.
            // Any other value, including null, adds no error.
            final String type = getParameter(buildTypeForm, parameter.getKey());
            if (StringUtils.equals("filePathMultipart", type)
                    && StringUtils.isBlank(getParameter(buildTypeForm, "filePathMultipart"))) {
                errors.addError("filePathMultipart", "File path must be set.");
            } else if (StringUtils.equals("jsonContentMultipart", type)
                    && StringUtils.isBlank(getParameter(buildTypeForm, "jsonContentMultipart"))) {
                errors.addError("jsonContentMultipart", "JSON content cannot be empty or blank.");
            }
        }
    }
}
