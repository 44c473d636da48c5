/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.log;

import com.intellij.openapi.diagnostic.Logger;

public class Loggers {
    public static final Logger SERVER = new Logger("jetbrains.buildServer.SERVER");

    private Loggers() { }
}
