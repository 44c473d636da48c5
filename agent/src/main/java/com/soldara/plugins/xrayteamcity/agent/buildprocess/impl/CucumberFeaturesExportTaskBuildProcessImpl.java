/*
 * Downloads feature files from an Xray exporter and unpacks them into a folder under the build's
 * working directory. call first builds a client through getClient, which uses the "type" runner
 * parameter to choose between two clients: a server client built from a URL, username and
 * password, or a cloud client built from a token. Any missing input gives an empty Optional and a
 * failed build. It then resolves the target folder, downloads the archive as a stream and hands it
 * to ZipUtils.unzip, logging each step through the logger taken from the running build.
 */
package com.soldara.plugins.xrayteamcity.agent.buildprocess.impl;

import com.soldara.plugins.xrayteamcity.agent.buildprocess.XrayThreadBuildProcess;
import com.soldara.plugins.xrayteamcity.agent.utils.LogUtil;
import com.soldara.plugins.xrayteamcity.agent.utils.PathUtils;
import com.soldara.plugins.xrayteamcity.agent.utils.ZipUtils;
import com.soldara.xray.service.XrayExporter;
import com.soldara.xray.service.impl.XrayExporterCloudImpl;
import com.soldara.xray.service.impl.XrayExporterImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.agent.BuildProgressLogger;
import jetbrains.buildServer.agent.BuildRunnerContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class CucumberFeaturesExportTaskBuildProcessImpl extends XrayThreadBuildProcess {

    /**
     * Source of both the runner parameters read by getParameter and the working directory that
     * anchors the unzip target.
     */
    private final BuildRunnerContext buildRunnerContext;
    private final BuildProgressLogger logger;

    public CucumberFeaturesExportTaskBuildProcessImpl(AgentRunningBuild agentRunningBuild, BuildRunnerContext buildRunnerContext) {
        this.buildRunnerContext = buildRunnerContext;
        this.logger = agentRunningBuild.getBuildLogger();
    }

    @Override
    public BuildFinishedStatus call() throws Exception {
        Optional<XrayExporter> client = getClient();

        // An empty client means the reason was already logged inside getClient, so the build only
        // needs to fail here.
        if (!client.isPresent()) return BuildFinishedStatus.FINISHED_FAILED;

        String issues = getParameter("issues");
        String filter = getParameter("filter");
        String filePath = getParameter("file_path");

        filePath = PathUtils.normalizePath(filePath);

        // A blank result falls back to "features"; for example, an empty file_path on a Unix agent
        // ends up as "<working dir>/features" after the next two steps.
        if (StringUtils.isBlank(filePath)) {
            filePath = "features";
        }

        // The leading separator lets the path be appended straight onto the working directory
        // below; the log shows this relative form.
        filePath = File.separator + filePath;

        LogUtil.log(logger, Pair.of("Obtain Parameters", "Xray Parameters"),
                Pair.of("Obtain Parameters", "Xray Parameters"),
                "Issues: " + issues,
                "Filter: " + filter,
                "File Path: " + filePath);

        filePath = buildRunnerContext.getWorkingDirectory() + filePath;

        try {
            logger.activityStarted("Download Features", "Xray Download Features");
            // The third argument is the string "true", built by concatenating the boolean literal
            // with an empty string.
            InputStream file = client.get().downloadFeatures(issues, filter, true + "");
            logger.progressMessage("Download successful.");
            logger.activityFinished("Download Features", "Xray Download Features");

            logger.activityStarted("Unzip File", "Xray Unzip File");
            ZipUtils.unzip(logger, file, filePath);
            logger.activityFinished("Unzip File", "Xray Unzip File");
        } catch (IOException e) {
            logger.progressMessage("Error unzip file.");
            return BuildFinishedStatus.FINISHED_FAILED;
        }

        logger.progressMessage("Unzip successful to " + filePath);

        return BuildFinishedStatus.FINISHED_SUCCESS;
    }

    private Optional<XrayExporter> getClient() {
        String type = getParameter("type");
        String identifier = getParameter("identifier");
        String name = getParameter("name");

        // A blank identifier is rejected before the type is examined, so a bad type is reported
        // only when an identifier exists.
        if (StringUtils.isBlank(identifier)) {
            logger.progressMessage("Not found/Invalid Jira instance.");
            return Optional.empty();
        }

        // The comparison is exact and case-sensitive; null or any other value falls through to the
        // error branch.
        if ("server".equals(type)) {
            return getServerClient(name, identifier);
        } else if ("cloud".equals(type)) {
            return getCloudClient(name, identifier);
        } else {
            logger.progressMessage("Wrong type found: " + type);
            return Optional.empty();
        }
    }

    private Optional<XrayExporter> getServerClient(String name, String identifier) {
        String url = getParameter("url");
        String username = getParameter("username");
        String password = getParameter("password");

        // All four values must be non-blank; the password is read here but is not among the values
        // logged below.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(url) || StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            logger.progressMessage("Not found Jira instance with identifier: " + identifier);
            return Optional.empty();
        }

        LogUtil.log(logger, Pair.of("Create Xray Exporter Client", "Xray Exporter"),
                Pair.of("Create Xray Exporter Client", "Xray Exporter"),
                "Identifier: " + identifier,
                "Jira Name: " + name,
                "Jira URL: " + url);

        return Optional.of(new XrayExporterImpl(url, username, password));
    }

    private Optional<XrayExporter> getCloudClient(String name, String identifier) {
        String token = getParameter("token");

        if (StringUtils.isBlank(token) || StringUtils.isBlank(name)) {
            logger.progressMessage("Impossible to get token.");
            return Optional.empty();
        }

        LogUtil.log(logger, Pair.of("Create Xray Exporter Client", "Xray Exporter"),
                Pair.of("Create Xray Exporter Client", "Xray Exporter"),
                "Identifier: " + identifier,
                "Jira Name: " + name);

        // The cloud client always targets the same fixed service address and authenticates with
        // the token alone.
        return Optional.of(new XrayExporterCloudImpl("https://xray.cloud.xpand-it.com", token));
    }

    private String getParameter(@NotNull String parameterName) {
        // Returns null when the parameter is absent, because this is a plain map lookup.
        return buildRunnerContext.getRunnerParameters().get(parameterName);
    }
}
