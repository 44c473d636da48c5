/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.agent;

public interface AgentBuildRunnerInfo {
    String getType();

    boolean canRun(BuildAgentConfiguration agentConfiguration);
}
