/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer;

public class RunBuildException extends Exception {
    public RunBuildException(String message) { super(message); }

    public RunBuildException(String message, Throwable cause) { super(message, cause); }
}
