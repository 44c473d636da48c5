/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.serverSide;

import java.util.Map;

/** One build step of a starting build. */
public interface SRunnerContext {
    RunType getRunType();

    Map<String, String> getParameters();

    void addRunnerParameter(String key, String value);
}
