/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.serverSide;

import java.util.Map;

/** A kind of build step: its edit page, validation and one-line description. */
public abstract class RunType {
    public abstract String getType();

    public abstract String getDisplayName();

    public abstract String getDescription();

    public abstract PropertiesProcessor getRunnerPropertiesProcessor();

    public abstract String getEditRunnerParamsJspFilePath();

    public abstract String getViewRunnerParamsJspFilePath();

    public abstract Map<String, String> getDefaultRunnerProperties();

    public String describeParameters(Map<String, String> parameters) {
        return "";
    }
}
