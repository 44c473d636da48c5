/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.agent;

import jetbrains.buildServer.RunBuildException;

/** Creates the build process of one run type. */
public interface AgentBuildRunner {
    BuildProcess createBuildProcess(AgentRunningBuild runningBuild, BuildRunnerContext context) throws RunBuildException;

    AgentBuildRunnerInfo getRunnerInfo();
}
