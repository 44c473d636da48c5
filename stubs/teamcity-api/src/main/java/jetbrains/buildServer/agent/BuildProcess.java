/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.agent;

import jetbrains.buildServer.RunBuildException;

/** The work of one build step on the agent. */
public interface BuildProcess {
    void start() throws RunBuildException;

    boolean isInterrupted();

    boolean isFinished();

    void interrupt();

    BuildFinishedStatus waitFor() throws RunBuildException;
}
