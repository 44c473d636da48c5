/* Stand-in for TeamCity's web UI: the pages and request routing that TeamCity gives its plug-ins. */
package jetbrains.buildServer.standin.host;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.mvc.Controller;

import jetbrains.buildServer.controllers.ActionErrors;
import jetbrains.buildServer.controllers.BasePropertiesBean;
import jetbrains.buildServer.controllers.admin.AdminPage;
import jetbrains.buildServer.controllers.admin.projects.BuildRunnerBean;
import jetbrains.buildServer.controllers.admin.projects.BuildTypeForm;
import jetbrains.buildServer.controllers.admin.projects.EditRunTypeControllerExtension;
import jetbrains.buildServer.serverSide.InvalidProperty;
import jetbrains.buildServer.serverSide.PropertiesProcessor;
import jetbrains.buildServer.serverSide.RunType;

/** Serves the index, the admin tab, the step edit pages, a build run, and the plug-in's controllers. */
class HostServlet extends HttpServlet {
    private static final String ADMIN_ITEM = "XrayTeamCity";
    private final Host host;
    private final Steps steps;

    HostServlet(Host host) {
        this.host = host;
        this.steps = new Steps(new File(host.dataDir, "steps"));
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setAttribute(AdminPage.PERMISSIONS_ATTRIBUTE, host.permissions);
        String path = request.getRequestURI().substring(request.getContextPath().length());
        Controller controller = host.controllers.findController(path);
        if (path.equals("/")) {
            index(response);
        } else if (path.equals("/admin/admin.html")) {
            admin(request, response);
        } else if (path.equals("/admin/editRunType.html")) {
            edit(request, response);
        } else if (path.equals("/runBuild.html") && "POST".equals(request.getMethod())) {
            // Posting here runs the saved steps at once and answers with the plain-text log,
            // unlike TeamCity, which puts a triggered build in its queue and shows the log in its
            // build pages.
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().print(Build.run(host, steps.all()));
        } else if (controller != null) {
            try {
                controller.handleRequest(request, response);
            } catch (Exception e) {
                throw new ServletException(e);
            }
        } else {
            getServletContext().getNamedDispatcher("default").forward(request, response);
        }
    }

    private void index(HttpServletResponse response) throws IOException {
        PrintWriter out = page(response, "TeamCity stand-in");
        out.println("<ul><li><a href=\"/admin/admin.html?item=" + ADMIN_ITEM + "\">Administration: " + ADMIN_ITEM + "</a></li>");
        for (RunType runType : host.runTypes.getRegisteredRunTypes()) {
            out.println("<li><a href=\"/admin/editRunType.html?runType=" + URLEncoder.encode(runType.getType(), "UTF-8")
                    + "\">Build step: " + esc(runType.getDisplayName()) + "</a></li>");
        }
        out.println("</ul><form method=\"post\" action=\"/runBuild.html\"><button type=\"submit\">Run build</button></form></body></html>");
    }

    private void admin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        AdminPage adminPage = host.pagePlaces.findAdminPage(request.getParameter("item"));
        if (adminPage == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!adminPage.isAvailable(request)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        Map<String, Object> model = new LinkedHashMap<>();
        adminPage.fillModel(model, request);
        model.forEach(request::setAttribute);
        PrintWriter out = page(response, "Administration: " + adminPage.getTabTitle());
        request.getRequestDispatcher(adminPage.getIncludeUrl()).include(request, response);
        out.println("</body></html>");
    }

    private void edit(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String type = request.getParameter("runType");
        RunType runType = type == null ? null : host.runTypes.findRunType(type);
        if (runType == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        EditRunTypeControllerExtension extension = host.server.getExtension(EditRunTypeControllerExtension.class, type);
        Map<String, String> properties = steps.get(type);
        BuildTypeForm form = new BuildTypeForm(new BuildRunnerBean(new BasePropertiesBean(properties)));
        Map<String, String> errors = new LinkedHashMap<>();
        String saved = null;
        if ("POST".equals(request.getMethod())) {
            properties.clear();
            for (String name : request.getParameterMap().keySet()) {
                if (name.startsWith("prop:")) {
                    properties.put(name.substring("prop:".length()), request.getParameter(name));
                }
            }
            ActionErrors actionErrors = extension == null ? null : extension.validate(request, form);
            if (actionErrors != null) {
                errors.putAll(actionErrors.getErrors());
            }
            PropertiesProcessor processor = runType.getRunnerPropertiesProcessor();
            Collection<InvalidProperty> invalid = processor == null ? null : processor.process(properties);
            if (invalid != null) {
                invalid.forEach(p -> errors.put(p.getPropertyName(), p.getInvalidReason()));
            }
            if (errors.isEmpty()) {
                steps.save(type, properties);
                saved = runType.describeParameters(properties);
            }
        }
        request.setAttribute("propertiesBean", form.getBuildRunnerBean().getPropertiesBean());
        request.setAttribute("errors", errors);
        if (extension != null) {
            Map<String, Object> model = new LinkedHashMap<>();
            extension.fillModel(request, form, model);
            model.forEach(request::setAttribute);
        }
        PrintWriter out = page(response, "Build step: " + runType.getDisplayName());
        if (saved != null) {
            out.println("<p>Saved.</p><pre id=\"description\">" + esc(saved) + "</pre>");
        }
        if (!errors.isEmpty()) {
            out.println("<ul id=\"errors\" style=\"color:red\">");
            errors.forEach((field, message) -> out.println("<li>" + esc(field) + ": " + esc(message) + "</li>"));
            out.println("</ul>");
        }
        out.println("<form method=\"post\" action=\"/admin/editRunType.html?runType=" + URLEncoder.encode(type, "UTF-8") + "\">");
        request.getRequestDispatcher(runType.getEditRunnerParamsJspFilePath()).include(request, response);
        out.println("<p><input type=\"submit\" value=\"Save\"></p></form><p><a href=\"/\">Back</a></p></body></html>");
    }

    private static PrintWriter page(HttpServletResponse response, String title) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html><html><head><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:2em}</style></head><body><h1>" + esc(title) + "</h1>");
        return out;
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
