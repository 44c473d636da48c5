/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.bind.ServletRequestDataBinder;

/** Binds request fields such as jiraInstances[0].name onto a form bean with Spring's data binder. */
public class FormUtil {
    private FormUtil() { }

    public static void bindFromRequest(HttpServletRequest request, Object form) {
        new ServletRequestDataBinder(form).bind(request);
    }

    public static void removeAllFromSession(HttpSession session, Class[] formClasses) {
        for (Class formClass : formClasses) {
            session.removeAttribute(formClass.getName());
        }
    }
}
