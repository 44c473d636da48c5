/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.controllers.admin.projects;

/** The build configuration form holding the step being edited. */
public class BuildTypeForm {
    private final BuildRunnerBean buildRunnerBean;

    public BuildTypeForm(BuildRunnerBean buildRunnerBean) {
        this.buildRunnerBean = buildRunnerBean;
    }

    public BuildRunnerBean getBuildRunnerBean() { return buildRunnerBean; }
}
