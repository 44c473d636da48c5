/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.web.openapi;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.controllers.admin.AdminPage;

/** Keeps the admin pages registered on it. */
public class PagePlaces {
    private final List<AdminPage> adminPages = new ArrayList<>();

    public synchronized void addAdminPage(AdminPage page) { adminPages.add(page); }

    public synchronized AdminPage findAdminPage(String pluginName) {
        return adminPages.stream().filter(page -> page.getPluginName().equals(pluginName)).findFirst().orElse(null);
    }
}
