/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.agent;

import java.io.File;
import java.util.Map;

/** One build step as the agent runs it. */
public interface BuildRunnerContext {
    Map<String, String> getRunnerParameters();

    File getWorkingDirectory();
}
