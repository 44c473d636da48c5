/*
 * Zips the feature files in a folder of the build's working directory and uploads the archive to
 * an Xray importer for a project key. call builds a client with getClient, using the same flow as
 * the exporter. The "type" parameter selects either a server client with a URL and credentials or
 * a cloud client with a token, and any missing value fails the build. It then resolves the source
 * folder, zips it (optionally filtered by the "modified" parameter) into the working directory,
 * uploads the archive and deletes it. Parameters and progress go to the build logger in named
 * activity blocks.
 */
package com.soldara.plugins.xrayteamcity.agent.buildprocess.impl;

import com.soldara.plugins.xrayteamcity.agent.buildprocess.XrayThreadBuildProcess;
import com.soldara.plugins.xrayteamcity.agent.utils.LogUtil;
import com.soldara.plugins.xrayteamcity.agent.utils.PathUtils;
import com.soldara.plugins.xrayteamcity.agent.utils.ZipUtils;
import com.soldara.xray.model.FileStream;
import com.soldara.xray.model.UploadResult;
import com.soldara.xray.service.XrayTestImporter;
import com.soldara.xray.service.impl.XrayTestImporterCloudImpl;
import com.soldara.xray.service.impl.XrayTestImporterImpl;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.agent.BuildProgressLogger;
import jetbrains.buildServer.agent.BuildRunnerContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.entity.ContentType;
import org.jetbrains.annotations.NotNull;

public class CucumberFeaturesImportTaskBuildProcessImpl extends XrayThreadBuildProcess {

    private final BuildRunnerContext buildRunnerContext;
    private final BuildProgressLogger logger;
    /**
     * Base name passed to ZipUtils.zip for the temporary archive written into the working
     * directory.
     */
    private static final String ZIP_NAME = "tests";

    public CucumberFeaturesImportTaskBuildProcessImpl(AgentRunningBuild agentRunningBuild, BuildRunnerContext buildRunnerContext) {
        this.buildRunnerContext = buildRunnerContext;
        this.logger = agentRunningBuild.getBuildLogger();
    }

    @Override
    public BuildFinishedStatus call() throws Exception {

        Optional<XrayTestImporter> client = getClient();

        if (!client.isPresent()) return BuildFinishedStatus.FINISHED_FAILED;

        String projectKey = getParameter("projectKey");
        String filesDirectory = getParameter("filesDirectory");
        String modified = getParameter("modified");

        // Unlike the exporter, there is no default folder here; if normalization yields an empty
        // string, the folder zipped is the working directory itself.
        filesDirectory = PathUtils.normalizePath(filesDirectory);

        filesDirectory = File.separator + filesDirectory;

        // Logs the relative form with its leading separator, before it is joined to the working
        // directory.
        logParameters(projectKey, filesDirectory, modified);

        String filesDirectoryAbsolutePath = buildRunnerContext.getWorkingDirectory() + filesDirectory;

        logger.activityStarted("Zipping Files", "Xray Zipping");

        // Arguments are the folder to pack, the folder the zip is written to, the base name and
        // the raw "modified" value; the result pairs a file name with an open stream over that
        // file.
        Optional<Pair<String, FileInputStream>> zipFile = ZipUtils.zip(logger,
                filesDirectoryAbsolutePath,
                buildRunnerContext.getWorkingDirectory().getAbsolutePath(),
                ZIP_NAME,
                modified);

        // A missing archive ends the build as failed before any upload is attempted.
        if (!zipFile.isPresent()) {
            logger.progressMessage("Could not create the zip file to import the tests.");
            return BuildFinishedStatus.FINISHED_FAILED;
        }

        logger.activityFinished("Zipping Files", "Xray Zipping");

        // The pair's left value becomes the uploaded file name and its right value the content
        // stream.
        UploadResult uploadResult = client.get().importFeatures(projectKey, new FileStream(zipFile.get().getLeft(),
                zipFile.get().getRight(), ContentType.APPLICATION_JSON));
        // Only the response message is logged; call returns success whatever that message says.
        LogUtil.log(logger, Pair.of("Import Files", "Xray Import"), Pair.of("Import Files", "Xray Import"), "Response: " + uploadResult.getMessage());

        // Deletion joins the working directory and the pair's file name, so it depends on the zip
        // having been written directly into the working directory as requested above.
        Files.deleteIfExists(Paths.get(buildRunnerContext.getWorkingDirectory() + "/" + zipFile.get().getLeft()));

        return BuildFinishedStatus.FINISHED_SUCCESS;
    }

    private void logParameters(String projectKey, String filesDirectory, String modified) {
        logger.activityStarted("Obtain Parameters", "Xray Parameters");
        logger.progressMessage("Project Key: " + projectKey);
        logger.progressMessage("Files Directory: " + filesDirectory);
        // The "modified" line is printed only when a non-blank value was supplied, since that
        // filter is optional.
        if (StringUtils.isNotBlank(modified)) {
            logger.progressMessage("Modified in the last hours: " + modified);
        }
        logger.activityFinished("Obtain Parameters", "Xray Parameters");
    }

    private String getParameter(@NotNull String parameterName) {
        return buildRunnerContext.getRunnerParameters().get(parameterName);
    }

    private Optional<XrayTestImporter> getClient() {
        String type = getParameter("type");
        String identifier = getParameter("identifier");
        String name = getParameter("name");

        // A blank identifier fails before the type is checked, so a bad type is reported only when
        // an identifier is present.
        if (StringUtils.isBlank(identifier)) {
            logger.progressMessage("Not found/Invalid Jira instance.");
            return Optional.empty();
        }

        if ("server".equals(type)) {
            return getServerClient(name, identifier);
        } else if ("cloud".equals(type)) {
            return getCloudClient(name, identifier);
        } else {
            logger.progressMessage("Wrong type found: " + type);
            return Optional.empty();
        }
    }

    private Optional<XrayTestImporter> getServerClient(String name, String identifier) {
        String url = getParameter("url");
        String username = getParameter("username");
        String password = getParameter("password");

        // All four server values must be non-blank; the password is read but left out of the
        // logged lines.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(url) || StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            logger.progressMessage("Not found Jira instance with identifier: " + identifier);
            return Optional.empty();
        }

        LogUtil.log(logger, Pair.of("Create Xray Importer Client", "Xray Importer"),
                Pair.of("Create Xray Importer Client", "Xray Importer"),
                "Identifier: " + identifier,
                "Jira Name: " + name,
                "Jira URL: " + url);

        return Optional.of(new XrayTestImporterImpl(url, username, password));
    }

    private Optional<XrayTestImporter> getCloudClient(String name, String identifier) {
        String token = getParameter("token");

        if (StringUtils.isBlank(token) || StringUtils.isBlank(name)) {
            logger.progressMessage("Impossible to get token.");
            return Optional.empty();
        }

        LogUtil.log(logger, Pair.of("Create Xray Importer Client", "Xray Importer"),
                Pair.of("Create Xray Importer Client", "Xray Importer"),
                "Identifier: " + identifier,
                "Jira Name: " + name);

        // The cloud importer always uses the same fixed service address, with the token as its
        // only credential.
        return Optional.of(new XrayTestImporterCloudImpl("https://xray.cloud.xpand-it.com", token));
    }
}
