/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.web.openapi;

/** Where the host serves the plug-in's buildServerResources. */
public class PluginDescriptor {
    private final String resourcesPath;

    public PluginDescriptor(String resourcesPath) {
        this.resourcesPath = resourcesPath.endsWith("/") ? resourcesPath : resourcesPath + "/";
    }

    public String getPluginResourcesPath() { return resourcesPath; }

    public String getPluginResourcesPath(String relativePath) {
        return resourcesPath + (relativePath.startsWith("/") ? relativePath.substring(1) : relativePath);
    }
}
