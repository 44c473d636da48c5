/*
 * Starts the host on a free port with a fresh temporary data folder for each test, then drives the
 * plug-in's admin tab and step edit pages over HTTP; the request helper posts its varargs as
 * name/value pairs and puts the status code before the body, reading the error stream for codes of
 * 400 and above.
 */
package jetbrains.buildServer.standin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's pages as the host renders them from the plug-in's own models.
 */
class PluginPagesTest {

    @TempDir
    File dataDir;

    private Host host;

    @BeforeEach
    void startHost() throws Exception {
        host = Host.start(0, dataDir);
    }

    @AfterEach
    void stopHost() throws Exception {
        host.stop();
    }

    private String request(String path, String... form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return connection.getResponseCode() + " " + IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    @Test
    void adminTabShowsTheSavedInstancesWithScrambledSecrets() throws IOException {
        String page = request("/admin/admin.html?item=XrayTeamCity");
        String identifier = page.replaceAll("(?s).*name=\"jiraInstances\\[0]\\.identifier\" value=\"([^\"]+)\".*", "$1");

        assertTrue(request("/xray/adminSettings.html", "jiraInstances[0].identifier", identifier, "jiraInstances[0].type", "server",
                "jiraInstances[0].name", "Local Jira", "jiraInstances[0].url", "http://jira", "jiraInstances[0].username", "admin",
                "jiraInstances[0].password", "plainSecret").startsWith("302"));

        page = request("/admin/admin.html?item=XrayTeamCity");
        assertTrue(page.startsWith("200") && page.contains("value=\"Local Jira\"") && page.contains("value=\"http://jira\""), page);
        assertTrue(!page.contains("plainSecret"), page);
    }

    @Test
    void editPagesRenderAndSaveAValidStep() throws IOException {
        for (String type : new String[]{"XRAY_IMPORT_TASK", "CUCUMBER_FEATURE_EXPORT_TASK", "CUCUMBER_FEATURE_IMPORT_TASK"}) {
            String page = request("/admin/editRunType.html?runType=" + type);
            assertTrue(page.startsWith("200") && page.contains("name=\"prop:jiraInstancesNames\""), page);
        }

        String refused = request("/admin/editRunType.html?runType=CUCUMBER_FEATURE_IMPORT_TASK",
                "prop:jiraInstancesNames", "not_found", "prop:projectKey", "P", "prop:filesDirectory", "features", "prop:modified", "x");
        assertTrue(refused.contains("Must be an integer.") && refused.contains("value=\"features\""), refused);

        String saved = request("/admin/editRunType.html?runType=CUCUMBER_FEATURE_IMPORT_TASK",
                "prop:jiraInstancesNames", "unknown", "prop:projectKey", "P", "prop:filesDirectory", "features");
        assertTrue(saved.contains("An invalid Jira instance is defined."), saved);
        assertEquals(1, new File(dataDir, "steps").list().length);
    }
}
