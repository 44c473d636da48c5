/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.web.util;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.controllers.admin.AdminPage;
import jetbrains.buildServer.users.SUser;

/** The signed-in user of a request: the host puts the user's permissions in a request attribute; none there, none granted. */
public class SessionUser {

    private SessionUser() { }

    public static SUser getUser(HttpServletRequest request) {
        Object permissions = request.getAttribute(AdminPage.PERMISSIONS_ATTRIBUTE);
        return permission -> permissions instanceof Collection && ((Collection<?>) permissions).contains(permission);
    }
}
