/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.controllers;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/** A Spring controller whose work is done in doHandle. */
public abstract class BaseController extends AbstractController {

    protected BaseController() {
        setSupportedMethods((String[]) null);
    }

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return doHandle(request, response);
    }

    protected abstract ModelAndView doHandle(HttpServletRequest request, HttpServletResponse response) throws Exception;

    protected static boolean isPost(HttpServletRequest request) {
        return "POST".equals(request.getMethod());
    }

    protected void redirectTo(String url, HttpServletResponse response) {
        try {
            response.sendRedirect(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
