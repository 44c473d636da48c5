/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.controllers;

import java.util.Map;

/** The properties of one build step as the edit page shows and submits them. */
public class BasePropertiesBean {
    private final Map<String, String> properties;

    public BasePropertiesBean(Map<String, String> properties) {
        this.properties = properties;
    }

    public Map<String, String> getProperties() { return properties; }
}
