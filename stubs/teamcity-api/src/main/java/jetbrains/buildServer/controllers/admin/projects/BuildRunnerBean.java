/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.controllers.admin.projects;

import jetbrains.buildServer.controllers.BasePropertiesBean;

public class BuildRunnerBean {
    private final BasePropertiesBean propertiesBean;

    public BuildRunnerBean(BasePropertiesBean propertiesBean) {
        this.propertiesBean = propertiesBean;
    }

    public BasePropertiesBean getPropertiesBean() { return propertiesBean; }
}
