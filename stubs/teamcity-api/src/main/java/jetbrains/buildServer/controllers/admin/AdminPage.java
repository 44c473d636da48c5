/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.controllers.admin;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PositionConstraint;
import jetbrains.buildServer.web.util.SessionUser;

/** A tab of the administration area; the host puts the signed-in user's permissions in a request attribute. */
public abstract class AdminPage {
    public static final String PERMISSIONS_ATTRIBUTE = "permissions";

    private final PagePlaces pagePlaces;
    private String pluginName;
    private String includeUrl;
    private String tabTitle;

    protected AdminPage(PagePlaces pagePlaces) {
        this.pagePlaces = pagePlaces;
    }

    public void register() { pagePlaces.addAdminPage(this); }

    public boolean isAvailable(HttpServletRequest request) { return true; }

    public void fillModel(Map<String, Object> model, HttpServletRequest request) { }

    public abstract String getGroup();

    protected boolean checkHasGlobalPermission(HttpServletRequest request, Permission permission) {
        return SessionUser.getUser(request).isPermissionGrantedGlobally(permission);
    }

    public String getPluginName() { return pluginName; }
    public void setPluginName(String pluginName) { this.pluginName = pluginName; }
    public String getIncludeUrl() { return includeUrl; }
    public void setIncludeUrl(String includeUrl) { this.includeUrl = includeUrl; }
    public String getTabTitle() { return tabTitle; }
    public void setTabTitle(String tabTitle) { this.tabTitle = tabTitle; }
    public void setPosition(PositionConstraint position) { }
}
