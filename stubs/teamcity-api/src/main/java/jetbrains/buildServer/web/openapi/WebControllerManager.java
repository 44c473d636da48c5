/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.web.openapi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.servlet.mvc.Controller;

/** Keeps the controllers registered on it by request path. */
public class WebControllerManager {
    private final Map<String, Controller> controllers = new LinkedHashMap<>();

    public synchronized void registerController(String path, Controller controller) {
        controllers.put(path, controller);
    }

    public synchronized Controller findController(String path) {
        return controllers.get(path);
    }
}
