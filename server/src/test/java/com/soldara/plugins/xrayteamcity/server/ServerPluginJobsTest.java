/*
 * Loads the plug-in's server descriptor as a child of a Spring context that holds the host's
 * services as singletons. Every page, controller, run type and extension the plug-in registers
 * therefore lands in objects this test keeps. The tests then work through those registrations:
 * admin controllers are called with mock requests, edit-page validators with built forms, and the
 * build-start processor with hand-made steps. The config file under the temp folder and the Xray
 * server show the effects. Tests that need existing instances write the file before loading the
 * plug-in.
 */
package com.soldara.plugins.xrayteamcity.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldara.plugins.xrayteamcity.server.beans.JiraInstanceBean;
import com.soldara.plugins.xrayteamcity.server.beans.JiraInstancesFormBean;
import com.soldara.xray.standin.XrayStandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jetbrains.buildServer.controllers.ActionErrors;
import jetbrains.buildServer.controllers.BasePropertiesBean;
import jetbrains.buildServer.controllers.admin.AdminPage;
import jetbrains.buildServer.controllers.admin.projects.BuildRunnerBean;
import jetbrains.buildServer.controllers.admin.projects.BuildTypeForm;
import jetbrains.buildServer.controllers.admin.projects.EditRunTypeControllerExtension;
import jetbrains.buildServer.serverSide.BuildStartContextProcessor;
import jetbrains.buildServer.serverSide.RunType;
import jetbrains.buildServer.serverSide.RunTypeRegistry;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.serverSide.SRunnerContext;
import jetbrains.buildServer.serverSide.ServerPaths;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.serverSide.crypt.EncryptUtil;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The server-side jobs, through the plug-in's own Spring descriptor loaded under the stand-in host
 * objects, against the Xray stand-in server.
 */
class ServerPluginJobsTest {

    /**
     * A fresh folder for each test. It is both the data folder given to ServerPaths and the parent
     * of the Xray server's storage.
     */
    @TempDir
    File dataDir;

    private XrayStandInServer xray;
    private String xrayUrl;
    /**
     * Registered as host singletons in loadPlugin. The plug-in registers into these objects, and
     * the tests look up its parts here.
     */
    private final PagePlaces pagePlaces = new PagePlaces();
    private final WebControllerManager controllers = new WebControllerManager();
    private final RunTypeRegistry runTypes = new RunTypeRegistry();
    private final SBuildServer buildServer = new SBuildServer();

    @BeforeEach
    void startXray() throws IOException {
        // These credentials match the ones writeConfig puts in the file, so connections made for
        // the srv and cld instances succeed.
        xray = XrayStandInServer.start(0, new File(dataDir, "xray"), "admin", "secret", "client", "cloudSecret");
        xrayUrl = "http://127.0.0.1:" + xray.getPort();
        System.setProperty("xray.cloud.url", xrayUrl);
    }

    @AfterEach
    void stopXray() {
        xray.stop();
        // Cleared so the URL does not leak into later tests.
        System.clearProperty("xray.cloud.url");
    }

    private File configFile() {
        // Where the tests expect the plug-in to keep its configuration, relative to the data
        // folder given to ServerPaths.
        return new File(dataDir, "config/xray-config.xml");
    }

    private void loadPlugin() {
        GenericApplicationContext host = new GenericApplicationContext();
        host.getBeanFactory().registerSingleton("serverPaths", new ServerPaths(dataDir.getPath()));
        host.getBeanFactory().registerSingleton("pagePlaces", pagePlaces);
        host.getBeanFactory().registerSingleton("pluginDescriptor", new PluginDescriptor("/plugins/xray/"));
        host.getBeanFactory().registerSingleton("webControllerManager", controllers);
        host.getBeanFactory().registerSingleton("runTypeRegistry", runTypes);
        host.getBeanFactory().registerSingleton("buildServer", buildServer);
        // The host must be refreshed before the child starts, and setParent must come before load
        // and refresh, so the plug-in's beans can resolve these services while they are created.
        host.refresh();
        GenericXmlApplicationContext plugin = new GenericXmlApplicationContext();
        plugin.setParent(host);
        plugin.load("classpath:META-INF/build-server-plugin-xray.xml");
        // Refreshing starts the plug-in. Only after this do the registrations and the config file
        // checked by the tests exist.
        plugin.refresh();
    }

    /** A config file with a server instance "srv" and a cloud instance "cld", secrets scrambled. */
    private void writeConfig() throws IOException {
        // Secrets are stored scrambled, as the admin tab saves them, and the URL points at this
        // test's Xray server.
        FileUtils.writeStringToFile(configFile(), "<configuration><instances>"
                + "<instance><identifier>srv</identifier><name>Jira Server</name><server><url>" + xrayUrl
                + "</url><username>admin</username><password>" + EncryptUtil.scramble("secret") + "</password></server></instance>"
                + "<instance><identifier>cld</identifier><name>Jira Cloud</name><cloud><clientId>client</clientId><clientSecret>"
                + EncryptUtil.scramble("cloudSecret") + "</clientSecret></cloud></instance>"
                + "</instances></configuration>", StandardCharsets.UTF_8);
    }

    private MockHttpServletResponse post(String path, String... parameters) throws Exception {
        // Posts as a user who may change server settings.
        return postAs(Collections.singleton(Permission.CHANGE_SERVER_SETTINGS), path, parameters);
    }

    private MockHttpServletResponse postAs(Set<Permission> permissions, String path, String... parameters) throws Exception {
        // The request method is POST, which the test-connection controller requires.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
        // The permission checks read the user's permissions from this attribute. Leaving it out,
        // or leaving it empty, means the user has none.
        request.setAttribute(AdminPage.PERMISSIONS_ATTRIBUTE, permissions);
        for (int i = 0; i < parameters.length; i += 2) {
            request.addParameter(parameters[i], parameters[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The controller is found by the exact path under which the plug-in registered it.
        controllers.findController(path).handleRequest(request, response);
        return response;
    }

    private List<JiraInstanceBean> adminTabInstances() {
        Map<String, Object> model = new HashMap<>();
        pagePlaces.findAdminPage("XrayTeamCity").fillModel(model, new MockHttpServletRequest());
        // xraySettings is the form bean the admin page puts in its model, and its list is what the
        // tab would show.
        return ((JiraInstancesFormBean) model.get("xraySettings")).getJiraInstances();
    }

    private static BuildTypeForm form(String... properties) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < properties.length; i += 2) {
            map.put(properties[i], properties[i + 1]);
        }
        // The pairs become the step's runner properties, which validate reads.
        return new BuildTypeForm(new BuildRunnerBean(new BasePropertiesBean(map)));
    }

    private Map<String, String> errors(String runType, BuildTypeForm form) {
        // Each run type has its own validating extension, looked up by run type.
        EditRunTypeControllerExtension extension = buildServer.getExtension(EditRunTypeControllerExtension.class, runType);
        ActionErrors errors = extension.validate(new MockHttpServletRequest(), form);
        return errors.getErrors();
    }

    @Test
    void startUpWritesConfigAndRegistersEveryBean() throws IOException {
        // The data folder starts empty, so the file checked below was written at start-up, with
        // one instance.
        loadPlugin();

        assertEquals(1, countInstances(FileUtils.readFileToString(configFile(), StandardCharsets.UTF_8)));
        assertNotNull(pagePlaces.findAdminPage("XrayTeamCity"));
        for (String path : Arrays.asList("/xray/addInstance.html", "/xray/deleteInstance.html", "/xray/testConnection.html",
                "/xray/adminSettings.html")) {
            assertNotNull(controllers.findController(path), path);
        }
        for (String type : Arrays.asList("XRAY_IMPORT_TASK", "CUCUMBER_FEATURE_EXPORT_TASK", "CUCUMBER_FEATURE_IMPORT_TASK")) {
            assertNotNull(runTypes.findRunType(type), type);
            assertNotNull(buildServer.getExtension(EditRunTypeControllerExtension.class, type), type);
        }
        // Exactly one build-start processor serves all three run types.
        assertEquals(1, buildServer.getExtensions(BuildStartContextProcessor.class).size());
    }

    @Test
    void adminTabListsTheInstancesOfTheFileToAdministratorsOnly() throws IOException {
        writeConfig();
        loadPlugin();
        AdminPage page = pagePlaces.findAdminPage("XrayTeamCity");

        List<JiraInstanceBean> instances = adminTabInstances();
        // Instances come back in file order, server first.
        assertEquals(Arrays.asList("Jira Server", "Jira Cloud"), instances.stream().map(JiraInstanceBean::getName).collect(Collectors.toList()));
        assertEquals(xrayUrl, instances.get(0).getUrl());
        // The bean holds the password scrambled, yet its decrypted getter gives the plain value.
        assertNotEquals("secret", instances.get(0).getPassword());
        assertEquals("secret", instances.get(0).getDecryptedPassword());
        assertEquals("cloudSecret", instances.get(1).getDecryptedClientSecret());

        MockHttpServletRequest request = new MockHttpServletRequest();
        // Without the permissions attribute the tab is hidden; with CHANGE_SERVER_SETTINGS it is
        // shown.
        assertFalse(page.isAvailable(request));
        request.setAttribute(AdminPage.PERMISSIONS_ATTRIBUTE, Collections.singleton(Permission.CHANGE_SERVER_SETTINGS));
        assertTrue(page.isAvailable(request));
    }

    @Test
    void addSaveAndDeleteInstances() throws Exception {
        loadPlugin();
        // Start-up made one instance, so adding one gives two.
        post("/xray/addInstance.html");
        List<JiraInstanceBean> instances = adminTabInstances();
        assertEquals(2, instances.size());

        // Plain typed secrets are posted, and the controller redirects back to the admin tab.
        MockHttpServletResponse saved = post("/xray/adminSettings.html",
                "jiraInstances[0].identifier", instances.get(0).getIdentifier(), "jiraInstances[0].type", "server",
                "jiraInstances[0].name", "Server", "jiraInstances[0].url", xrayUrl, "jiraInstances[0].username", "admin",
                "jiraInstances[0].password", "typedPassword",
                "jiraInstances[1].identifier", instances.get(1).getIdentifier(), "jiraInstances[1].type", "cloud",
                "jiraInstances[1].name", "Cloud", "jiraInstances[1].clientId", "client", "jiraInstances[1].clientSecret", "typedSecret");
        assertEquals("/admin/admin.html?item=XrayTeamCity", saved.getRedirectedUrl());
        String file = FileUtils.readFileToString(configFile(), StandardCharsets.UTF_8);
        assertTrue(file.contains("<url>" + xrayUrl + "</url>") && file.contains("<clientId>client</clientId>"), file);
        // The typed secrets appear nowhere in the file in plain form.
        assertFalse(file.contains("typedPassword") || file.contains("typedSecret"), file);

        // The page sends the scrambled values back unchanged: the saved secrets stay the same.
        instances = adminTabInstances();
        assertEquals("typedPassword", instances.get(0).getDecryptedPassword());
        // Only the name changes; the password sent is the scrambled value read back from the tab.
        post("/xray/adminSettings.html", "jiraInstances[0].identifier", instances.get(0).getIdentifier(),
                "jiraInstances[0].type", "server", "jiraInstances[0].name", "Renamed", "jiraInstances[0].url", xrayUrl,
                "jiraInstances[0].username", "admin", "jiraInstances[0].password", instances.get(0).getPassword());
        // Unscrambling the stored value gives the same password, so it was not scrambled a second
        // time.
        assertEquals("typedPassword", adminTabInstances().get(0).getDecryptedPassword());

        // Deletion is by identifier. The cloud instance goes, and the renamed server instance
        // stays.
        post("/xray/deleteInstance.html", "identifier", instances.get(1).getIdentifier());
        file = FileUtils.readFileToString(configFile(), StandardCharsets.UTF_8);
        assertEquals(1, countInstances(file));
        assertFalse(file.contains(instances.get(1).getIdentifier()));
    }

    @Test
    void adminControllersRefuseUsersWhoCannotChangeServerSettings() throws Exception {
        writeConfig();
        loadPlugin();
        // A snapshot of the file, used below to show that refused requests change nothing.
        String file = FileUtils.readFileToString(configFile(), StandardCharsets.UTF_8);
        Set<Permission> none = Collections.emptySet();

        // Every admin controller answers 403 to a user without CHANGE_SERVER_SETTINGS.
        assertEquals(403, postAs(none, "/xray/adminSettings.html", "jiraInstances[0].identifier", "srv",
                "jiraInstances[0].type", "server", "jiraInstances[0].name", "Changed", "jiraInstances[0].url", xrayUrl,
                "jiraInstances[0].username", "other", "jiraInstances[0].password", "other").getStatus());
        assertEquals(403, postAs(none, "/xray/deleteInstance.html", "identifier", "cld").getStatus());
        assertEquals(403, postAs(none, "/xray/addInstance.html").getStatus());
        assertEquals(file, FileUtils.readFileToString(configFile(), StandardCharsets.UTF_8));
        // Even correct credentials get 403 without the permission.
        assertEquals(403, postAs(none, "/xray/testConnection.html", "type", "server", "url", xrayUrl, "username", "admin",
                "password", EncryptUtil.scramble("secret")).getStatus());
    }

    @Test
    void testConnectionAnswersByTheCredentials() throws Exception {
        loadPlugin();
        // The password may be sent scrambled, and the controller answers 200 when it matches.
        assertEquals(200, post("/xray/testConnection.html", "type", "server", "url", xrayUrl, "username", "admin",
                "password", EncryptUtil.scramble("secret")).getStatus());
        assertEquals(400, post("/xray/testConnection.html", "type", "server", "url", xrayUrl, "username", "admin",
                "password", "wrong").getStatus());
        // The cloud secret is sent plain and checked by the Xray server together with the client
        // id.
        assertEquals(200, post("/xray/testConnection.html", "type", "cloud", "clientId", "client",
                "clientSecret", "cloudSecret").getStatus());
        assertEquals(400, post("/xray/testConnection.html", "type", "cloud", "clientId", "client",
                "clientSecret", "wrong").getStatus());

        MockHttpServletRequest getRequest = new MockHttpServletRequest("GET", "/");
        getRequest.setAttribute(AdminPage.PERMISSIONS_ATTRIBUTE, Collections.singleton(Permission.CHANGE_SERVER_SETTINGS));
        MockHttpServletResponse get = new MockHttpServletResponse();
        controllers.findController("/xray/testConnection.html").handleRequest(getRequest, get);
        // Only POST is handled: a GET from a permitted user gets 405.
        assertEquals(405, get.getStatus());
    }

    @Test
    void editPagesRefuseIncompleteStepsAndAcceptCompleteOnes() throws IOException {
        writeConfig();
        loadPlugin();

        // The server instance with JUNIT needs only filePath.
        assertEquals(Collections.singleton("filePath"), errors("XRAY_IMPORT_TASK",
                form("jiraInstancesNames", "srv", "xrayFormat", "JUNIT")).keySet());
        // When info names jsonContentMultipart, that field must hold the JSON.
        assertEquals(Collections.singleton("jsonContentMultipart"), errors("XRAY_IMPORT_TASK",
                form("jiraInstancesNames", "cld", "xrayFormatCloud", "JUNIT_MULTIPART", "filePath", "a.xml",
                        "info", "jsonContentMultipart")).keySet());
        // Once filePath is given, the same step passes.
        assertTrue(errors("XRAY_IMPORT_TASK", form("jiraInstancesNames", "srv", "xrayFormat", "JUNIT", "filePath", "*.xml")).isEmpty());

        // An export given only the instance fails under the form-wide key "global"; adding a
        // filter is enough to pass.
        assertEquals(Collections.singleton("global"), errors("CUCUMBER_FEATURE_EXPORT_TASK", form("jiraInstancesNames", "srv")).keySet());
        assertTrue(errors("CUCUMBER_FEATURE_EXPORT_TASK", form("jiraInstancesNames", "srv", "filter", "10")).isEmpty());

        // An unknown instance is reported on its own field, along with the two missing fields.
        assertEquals(new HashSet<>(Arrays.asList("jiraInstancesNames", "projectKey", "filesDirectory")),
                errors("CUCUMBER_FEATURE_IMPORT_TASK", form("jiraInstancesNames", "not_found")).keySet());
        // With a known instance and both fields given, no errors remain.
        assertTrue(errors("CUCUMBER_FEATURE_IMPORT_TASK", form("jiraInstancesNames", "srv", "projectKey", "P",
                "filesDirectory", "features")).isEmpty());
    }

    @Test
    void importFeaturesModifiedHoursMustBeAPositiveInteger() throws IOException {
        writeConfig();
        loadPlugin();
        for (String modified : Arrays.asList("0", "-3")) {
            // Zero and negative numbers parse, but they are refused as not positive.
            assertEquals("The integer must be a positive integer.", errors("CUCUMBER_FEATURE_IMPORT_TASK",
                    form("projectKey", "P", "filesDirectory", "f", "modified", modified)).get("modified"));
        }
        for (String modified : Arrays.asList("abc", "3000000000")) {
            // "3000000000" exceeds the int maximum of 2147483647, so it counts as not an integer,
            // just like "abc".
            assertEquals("Must be an integer.", errors("CUCUMBER_FEATURE_IMPORT_TASK",
                    form("projectKey", "P", "filesDirectory", "f", "modified", modified)).get("modified"));
        }
        assertTrue(errors("CUCUMBER_FEATURE_IMPORT_TASK", form("projectKey", "P", "filesDirectory", "f", "modified", "24")).isEmpty());
    }

    @Test
    void stepDescriptionsNameTheInstanceAndFormat() throws IOException {
        writeConfig();
        loadPlugin();
        String nl = System.lineSeparator();
        Map<String, String> cloudJunit = new HashMap<>();
        cloudJunit.put("jiraInstancesNames", "cld");
        cloudJunit.put("xrayFormatCloud", "JUNIT_MULTIPART");
        // The cloud format is shown with a space, and each description ends with a blank line.
        assertEquals("Jira instance: [CLOUD] Jira Cloud" + nl + "Format: JUNIT MULTIPART" + nl + nl,
                runTypes.findRunType("XRAY_IMPORT_TASK").describeParameters(cloudJunit));

        Map<String, String> server = Collections.singletonMap("jiraInstancesNames", "srv");
        assertEquals("Jira instance: [SERVER] Jira Server" + nl + nl,
                runTypes.findRunType("CUCUMBER_FEATURE_EXPORT_TASK").describeParameters(server));
        // Giving no instance name at all produces the invalid-instance text instead.
        assertEquals("An invalid Jira instance is defined." + nl + nl,
                runTypes.findRunType("CUCUMBER_FEATURE_IMPORT_TASK").describeParameters(Collections.emptyMap()));
    }

    @Test
    void buildStartGivesEachXrayStepItsInstanceAndOneTokenPerCloudInstance() throws IOException {
        writeConfig();
        loadPlugin();
        List<Step> steps = Arrays.asList(new Step("XRAY_IMPORT_TASK", "cld"), new Step("CUCUMBER_FEATURE_EXPORT_TASK", "cld"),
                new Step("CUCUMBER_FEATURE_IMPORT_TASK", "srv"));

        // The list handed over cannot be changed, but the steps' parameters can.
        buildServer.getExtensions(BuildStartContextProcessor.class).iterator().next()
                .updateParameters(() -> Collections.unmodifiableList(steps));

        Map<String, String> cloud = steps.get(0).parameters;
        // The processor fills type, name and token from the cld instance named by
        // jiraInstancesNames.
        assertEquals("cloud", cloud.get("type"));
        assertEquals("Jira Cloud", cloud.get("name"));
        assertNotNull(cloud.get("token"));
        // Both cloud steps carry the same token, so one token serves each cloud instance for the
        // build.
        assertEquals(cloud.get("token"), steps.get(1).parameters.get("token"));
        Map<String, String> server = steps.get(2).parameters;
        // The server step gets the password unscrambled from the file.
        assertEquals(Arrays.asList("srv", "server", xrayUrl, "admin", "secret"), Arrays.asList(server.get("identifier"),
                server.get("type"), server.get("url"), server.get("username"), server.get("password")));
    }

    private static int countInstances(String file) {
        // The pattern needs the closing bracket right after "instance", so <instances> is not
        // counted.
        Matcher matcher = Pattern.compile("<instance>").matcher(file);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /** One build step of a starting build, as the host hands it to the build-start processors. */
    private class Step implements SRunnerContext {
        private final RunType runType;
        /**
         * Starts with only the instance name. addRunnerParameter writes into this same map, which
         * the test reads afterwards.
         */
        private final Map<String, String> parameters = new HashMap<>();

        Step(String type, String instance) {
            // Looked up in the plug-in's registry, so a Step must be built after loadPlugin.
            runType = runTypes.findRunType(type);
            parameters.put("jiraInstancesNames", instance);
        }

        @Override
        public RunType getRunType() {
            return runType;
        }

        @Override
        public Map<String, String> getParameters() {
            // Returns the live map, so writes made through it are seen as well.
            return parameters;
        }

        @Override
        public void addRunnerParameter(String key, String value) {
            parameters.put(key, value);
        }
    }
}
