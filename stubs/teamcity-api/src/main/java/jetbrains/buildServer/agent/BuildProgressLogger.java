/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.agent;

/** The build log. */
public interface BuildProgressLogger {
    void progressMessage(String message);

    void activityStarted(String activityName, String activityType);

    void activityFinished(String activityName, String activityType);
}
