/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.controllers.admin.projects;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.controllers.ActionErrors;
import jetbrains.buildServer.controllers.StatefulObject;
import jetbrains.buildServer.serverSide.BuildTypeSettings;

/** Adds a model to a run type's edit page and validates what it submits. */
public interface EditRunTypeControllerExtension {
    void fillModel(HttpServletRequest request, BuildTypeForm form, Map<String, Object> model);

    void updateState(HttpServletRequest request, BuildTypeForm form);

    StatefulObject getState(HttpServletRequest request, BuildTypeForm form);

    ActionErrors validate(HttpServletRequest request, BuildTypeForm form);

    void updateBuildType(HttpServletRequest request, BuildTypeForm form, BuildTypeSettings settings, ActionErrors errors);
}
