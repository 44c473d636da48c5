/*
 * Runs each agent step end to end against an Xray server that setUp starts with fixed server and
 * cloud credentials. setUp also loads the agent's Spring descriptor and keys its runners by type.
 * run() drives one runner with a recording logger and the work folder. The tests then check the
 * returned status, the logged lines, and the files the Xray server stored in folders named by
 * issue key, such as P-1.
 */
package com.soldara.plugins.xrayteamcity.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldara.xray.service.impl.XrayCloudClientImpl;
import com.soldara.xray.standin.XrayStandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentBuildRunner;
import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.agent.BuildProcess;
import jetbrains.buildServer.agent.BuildProgressLogger;
import jetbrains.buildServer.agent.BuildRunnerContext;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The build steps on the agent, through the runners the agent descriptor creates, against the Xray
 * stand-in server.
 */
class AgentPluginJobsTest {

    /**
     * The smallest JUnit report: one suite with one case and no failure. Every results file the
     * tests write holds this content.
     */
    private static final String JUNIT = "<testsuite name=\"s\"><testcase name=\"t\"/></testsuite>";

    @TempDir
    File dir;

    /**
     * work is the steps' working folder. xrayData is where the Xray server keeps what it receives,
     * so an empty or absent xrayData means nothing was uploaded.
     */
    private File work;
    private File xrayData;
    private XrayStandInServer xray;
    private String xrayUrl;
    private final Map<String, AgentBuildRunner> runners = new HashMap<>();
    /**
     * Every progress message of every run in the current test, in order; activity boundaries are
     * not recorded.
     */
    private final List<String> log = new ArrayList<>();

    @BeforeEach
    void setUp() throws IOException {
        work = new File(dir, "work");
        work.mkdirs();
        xrayData = new File(dir, "xray");
        xray = XrayStandInServer.start(0, xrayData, "admin", "secret", "client", "cloudSecret");
        xrayUrl = "http://127.0.0.1:" + xray.getPort();
        // Set for each test and cleared in tearDown, because system properties outlive the test
        // that sets them.
        System.setProperty("xray.cloud.url", xrayUrl);
        // Each runner is indexed by the type its runner info reports, so run(type, ...) reaches
        // the runner the agent would pick for that type.
        new GenericXmlApplicationContext("classpath:META-INF/build-agent-plugin-xray.xml").getBeansOfType(AgentBuildRunner.class)
                .values().forEach(runner -> runners.put(runner.getRunnerInfo().getType(), runner));
    }

    @AfterEach
    void tearDown() {
        xray.stop();
        System.clearProperty("xray.cloud.url");
    }

    private BuildFinishedStatus run(String type, Map<String, String> parameters) throws RunBuildException {
        BuildProgressLogger logger = new BuildProgressLogger() {
            public void progressMessage(String message) {
                log.add(message);
            }

            public void activityStarted(String name, String activityType) {
            }

            public void activityFinished(String name, String activityType) {
            }
        };
        // The lambda acts as the running build and gives only the recording logger. The context
        // gives the step's parameters and the work folder.
        BuildProcess process = runners.get(type).createBuildProcess(() -> logger, new BuildRunnerContext() {
            public Map<String, String> getRunnerParameters() {
                return parameters;
            }

            public File getWorkingDirectory() {
                return work;
            }
        });
        process.start();
        // Blocks until the step ends. A step that throws surfaces here as RunBuildException, which
        // the refused-upload test expects.
        return process.waitFor();
    }

    /**
     * These are the parameters a server-instance step carries at run time. The pairs in more are
     * put afterwards, so they override these defaults.
     */
    private Parameters server(String... more) {
        return parameters("identifier", "srv", "type", "server", "name", "Jira", "url", xrayUrl, "username", "admin",
                "password", "secret").andThen(more);
    }

    private Parameters cloud(String... more) {
        // The token is fetched from the Xray server with the cloud client credentials before the
        // step runs.
        return parameters("identifier", "cld", "type", "cloud", "name", "Cloud",
                "token", new XrayCloudClientImpl(xrayUrl, "client", "cloudSecret").getNewToken()).andThen(more);
    }

    private static Parameters parameters(String... pairs) {
        return new Parameters().andThen(pairs);
    }

    private static class Parameters extends HashMap<String, String> {
        /**
         * Reads the pairs two at a time. A later pair replaces an earlier one with the same key,
         * and an odd count fails with ArrayIndexOutOfBoundsException on the last key.
         */
        Parameters andThen(String... pairs) {
            for (int i = 0; i < pairs.length; i += 2) {
                put(pairs[i], pairs[i + 1]);
            }
            return this;
        }
    }

    private File write(String path, String content) throws IOException {
        File file = new File(work, path);
        // Creates any missing parent folders, so a path such as reports/a.xml works in an empty
        // work folder.
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    @Test
    void resultsImportUploadsEveryMatchingFileIntoTheFirstTestExecution() throws Exception {
        write("reports/a.xml", JUNIT);
        write("reports/b.xml", JUNIT);
        // c.xml lies outside reports, so the pattern below matches two files.
        write("other/c.xml", JUNIT);

        // The leading slash in filePath still resolves inside the work folder, and
        // importSameExecution sends both reports into one execution.
        assertEquals(BuildFinishedStatus.FINISHED_SUCCESS, run("XRAY_IMPORT_TASK", server("xrayFormat", "JUNIT",
                "filePath", "/reports/*.xml", "projectKey", "P", "importSameExecution", "true")));

        assertTrue(log.contains("Uploaded a total of 2 files."), log.toString());
        assertArrayEquals(new String[]{"P-1"}, xrayData.list());
        // Both files sit in the single execution P-1.
        assertEquals(2, new File(xrayData, "P-1").list().length);
    }

    @Test
    void multipartImportSendsInlineJsonAsTheTestExecutionFields() throws Exception {
        write("results.xml", JUNIT);

        // info names which parameter holds the JSON. The project key CLD comes only from that
        // JSON, since no projectKey is given.
        assertEquals(BuildFinishedStatus.FINISHED_SUCCESS, run("XRAY_IMPORT_TASK", cloud("xrayFormatCloud", "JUNIT_MULTIPART",
                "filePath", "results.xml", "info", "jsonContentMultipart",
                "jsonContentMultipart", "{\"fields\":{\"project\":{\"key\":\"CLD\"}}}")));

        String[] uploaded = new File(xrayData, "CLD-1").list();
        // File.list has no fixed order, so the names are sorted before comparing.
        Arrays.sort(uploaded);
        assertArrayEquals(new String[]{"1-results.xml", "2-multipart.json"}, uploaded);
    }

    @Test
    void featuresImportedFromAFolderAreExportedBackIntoTheWorkingDirectory() throws Exception {
        write("features/login.feature", "Feature: login");
        write("features/sub/logout.feature", "Feature: logout");

        // Two features, one of them in a subfolder, become FT-1 and FT-2. The import must not
        // leave its tests.zip behind in the work folder.
        assertEquals(BuildFinishedStatus.FINISHED_SUCCESS, run("CUCUMBER_FEATURE_IMPORT_TASK",
                server("projectKey", "FT", "filesDirectory", "features")));
        assertFalse(new File(work, "tests.zip").exists());

        // Exports through the cloud instance the features that were imported through the server
        // instance, writing them to exported/<key>.feature.
        assertEquals(BuildFinishedStatus.FINISHED_SUCCESS, run("CUCUMBER_FEATURE_EXPORT_TASK",
                cloud("issues", "FT-1;FT-2", "file_path", "exported")));
        List<String> exported = new ArrayList<>();
        for (String key : Arrays.asList("FT-1", "FT-2")) {
            exported.add(FileUtils.readFileToString(new File(work, "exported/" + key + ".feature"), StandardCharsets.UTF_8));
        }
        // Which key got which feature is not fixed, so the contents are compared sorted.
        exported.sort(null);
        assertEquals(Arrays.asList("Feature: login", "Feature: logout"), exported);
    }

    @Test
    void aStepWithAMissingCredentialOrAnUnknownTypeFailsBeforeAnyUpload() throws Exception {
        write("results.json", "{}");
        // One parameter set satisfies all three step types, so each run below fails only through
        // the one value it overrides.
        String[] step = {"xrayFormat", "XRAY_JSON", "xrayFormatCloud", "XRAY_JSON", "filePath", "results.json",
                "projectKey", "P", "filesDirectory", ".", "issues", "P-1"};
        // For each type, an empty password, a blank token and an empty identifier each end as
        // FINISHED_FAILED rather than throwing.
        for (String type : runners.keySet()) {
            assertEquals(BuildFinishedStatus.FINISHED_FAILED, run(type, server(step).andThen("password", "")), type);
            assertEquals(BuildFinishedStatus.FINISHED_FAILED, run(type, cloud(step).andThen("token", " ")), type);
            assertEquals(BuildFinishedStatus.FINISHED_FAILED, run(type, server(step).andThen("identifier", "")), type);
        }
        // An instance type of "other", and the XUNIT format for results import, also end as
        // FINISHED_FAILED.
        assertEquals(BuildFinishedStatus.FINISHED_FAILED, run("CUCUMBER_FEATURE_IMPORT_TASK", server(step).andThen("type", "other")));
        assertEquals(BuildFinishedStatus.FINISHED_FAILED, run("XRAY_IMPORT_TASK", server(step).andThen("type", "other")));
        assertEquals(BuildFinishedStatus.FINISHED_FAILED, run("XRAY_IMPORT_TASK", server(step).andThen("xrayFormat", "XUNIT")));
        // No run reached the upload: the data folder is absent or empty.
        assertFalse(xrayData.exists() && xrayData.list().length > 0);
    }

    @Test
    void anUploadTheServerRefusesFailsTheBuildWithItsMessage() throws Exception {
        write("results.xml", JUNIT);

        // No projectKey is given, so the server refuses the upload. Unlike the cases above, this
        // ends in an exception carrying the server's message.
        RunBuildException error = assertThrows(RunBuildException.class, () -> run("XRAY_IMPORT_TASK",
                server("xrayFormat", "JUNIT", "filePath", "*.xml")));
        assertTrue(error.getMessage().contains("No project given"), error.getMessage());
        assertTrue(log.contains("Could not import results.xml"), log.toString());
    }
}
