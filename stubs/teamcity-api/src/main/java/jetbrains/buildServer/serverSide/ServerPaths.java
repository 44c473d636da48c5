/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.serverSide;

import java.io.File;

/** The server's data folder; configuration files live in its config folder. */
public class ServerPaths {
    private final File dataDirectory;

    public ServerPaths(String dataDirectory) {
        this.dataDirectory = new File(dataDirectory);
    }

    public String getConfigDir() {
        File config = new File(dataDirectory, "config");
        config.mkdirs();
        return config.getAbsolutePath();
    }
}
