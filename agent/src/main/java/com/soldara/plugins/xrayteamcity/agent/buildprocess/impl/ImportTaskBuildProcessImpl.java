/*
 * Uploads test result files from a build step to an Xray importer service chosen by the runner
 * parameters. call() turns the "type" parameter into a format name, looks up the matching
 * Endpoint, and builds a server or cloud importer client. JUnit, NUnit, TestNG and Robot endpoints
 * walk the working directory and upload each file matching a wildcard pattern separately,
 * optionally importing later files into the first Test Execution created. Other endpoints send one
 * request built from the endpoint's configurable fields. endpointSelected is set in call() and
 * read by every upload helper, so those helpers rely on call() having reached that point.
 */
package com.soldara.plugins.xrayteamcity.agent.buildprocess.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soldara.plugins.xrayteamcity.agent.buildprocess.XrayThreadBuildProcess;
import com.soldara.plugins.xrayteamcity.agent.utils.JsonUtils;
import com.soldara.plugins.xrayteamcity.agent.utils.LogUtil;
import com.soldara.plugins.xrayteamcity.agent.utils.PathUtils;
import com.soldara.plugins.xrayteamcity.common.EndpointUtils;
import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.Content;
import com.soldara.xray.model.DataParameter;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.FilePath;
import com.soldara.xray.model.Parameter;
import com.soldara.xray.model.QueryParameter;
import com.soldara.xray.model.UploadResult;
import com.soldara.xray.service.XrayImporter;
import com.soldara.xray.service.impl.XrayImporterCloudImpl;
import com.soldara.xray.service.impl.XrayImporterImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.agent.BuildProgressLogger;
import jetbrains.buildServer.agent.BuildRunnerContext;
import jetbrains.buildServer.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.entity.ContentType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportTaskBuildProcessImpl extends XrayThreadBuildProcess {
	private final BuildRunnerContext buildRunnerContext;
	private final BuildProgressLogger logger;
	/**
	 * Null until call() finds an endpoint; every method that builds or sends an upload reads it.
	 */
	private Endpoint endpointSelected;

	public ImportTaskBuildProcessImpl(final AgentRunningBuild agentRunningBuild, final BuildRunnerContext buildRunnerContext) {
		this.buildRunnerContext = buildRunnerContext;
		this.logger = agentRunningBuild.getBuildLogger();
	}

	@Override
	public BuildFinishedStatus call() throws Exception {
		final String endpointName;
		final String type = getParameter("type");

		// Format parameters store underscores in place of spaces, so "A_B" becomes "A B" before
		// the lookup by name.
		if("server".equals(type)) {
			endpointName = StringUtils.replace(getParameter("xrayFormat"),"_"," ");
		}else if ("cloud".equals(type)){
			endpointName = StringUtils.replace(getParameter("xrayFormatCloud"), "_", " ");
		}else {
			logger.progressMessage("Wrong type found, type is only compatible with Client or Cloud.");
			return BuildFinishedStatus.FINISHED_FAILED;
		}

		logger.progressMessage("Selected Format: " + endpointName);
		final Optional<Endpoint> lookupEndpoint = EndpointUtils.endpointLookupByName(endpointName);

		if (!lookupEndpoint.isPresent()) {
			logger.progressMessage("Unexpected endpoint.");
			return BuildFinishedStatus.FINISHED_FAILED;
		}
		endpointSelected = lookupEndpoint.get();

		// An empty result means getClientImporter has already logged why, so only the status is
		// returned here.
		final Optional<XrayImporter> client = getClientImporter();

		if (!client.isPresent()) {
			return BuildFinishedStatus.FINISHED_FAILED;
		}

		// Exceptions thrown while uploading propagate out of call(), so success is returned only
		// when every upload returned normally.
		uploadResults(client.get(), type);

		return BuildFinishedStatus.FINISHED_SUCCESS;
	}

	/**
	 * Map.get semantics apply, so a parameter that is not configured comes back as null rather
	 * than failing.
	 */
	private String getParameter(@NotNull final String parameterName) {
		return buildRunnerContext.getRunnerParameters().get(parameterName);
	}

	/**
	 * Callers pass only DataParameter instances, which makes the cast hold. FILEPATH is resolved
	 * against the working directory and uses the endpoint's results media type. INFO is resolved
	 * by getFilePathInfo and uses the info field media type. For any other value contentType stays
	 * null, so nothing is added to the map.
	 */
	private void setDataParameter(final Map<DataParameter, Content> data, final Parameter parameter) throws IOException {

		final DataParameter dataParameter = (DataParameter) parameter;
		String absolutePath;
		ContentType contentType = null;

		if (dataParameter.equals(DataParameter.FILEPATH)) {
			absolutePath = getFilePath(dataParameter);
			contentType = endpointSelected.getResultsMediaType();
		} else if (dataParameter.equals(DataParameter.INFO)) {
			absolutePath = getFilePathInfo(dataParameter);
			contentType = endpointSelected.getInfoFieldMediaType();
		} else {
			logger.progressMessage("Unexpected enumeration in DataParameter.");
			absolutePath = null;
		}

		// The entry is written only when a media type was chosen. absolutePath is assigned once in
		// each branch, so the lambda can capture it.
		Optional.ofNullable(contentType)
				.map(c -> new FilePath(absolutePath, c))
				.ifPresent(path -> data.put(dataParameter, path));
	}

	/**
	 * The enum key also serves as the runner parameter name. Blank values are skipped, so the
	 * request carries only fields the user filled in.
	 */
	private void setQueryParameter(final Map<QueryParameter, String> queryParameter, final Parameter parameter) {
		final QueryParameter query = (QueryParameter) parameter;
		final String value = getParameter(query.getKey());
		if (StringUtils.isNotBlank(value)) {
			logger.progressMessage("Parameter " + query.getKey() + " : " + value);
			queryParameter.put(query, value);
		}
	}

	/**
	 * The runner parameter named by the INFO key holds a mode, not a path. With
	 * "filePathMultipart" the path is read from the parameter of that name. With
	 * "jsonContentMultipart" the inline JSON is written to a file in the working directory and
	 * that file's path is returned. Any other mode returns null.
	 */
	private String getFilePathInfo(final DataParameter dataParameter) throws IOException {

		final String type = getParameter(dataParameter.getKey());
		String absolutePath = null;

		logger.progressMessage("Parameter " + dataParameter.getKey() + " type : " + type);

		if (StringUtils.equals(type, "filePathMultipart")) {
			String pathSet = getParameter("filePathMultipart");
			pathSet = PathUtils.normalizePath(pathSet);
			logger.progressMessage("Parameter " + dataParameter.getKey() + " file path: " + pathSet);
			// The normalized relative path is appended to the working directory with the platform
			// separator, e.g. /work and info.json give /work/info.json on Unix.
			absolutePath = buildRunnerContext.getWorkingDirectory() + File.separator + pathSet;
		} else if (StringUtils.equals(type, "jsonContentMultipart")) {
			final String json = getParameter("jsonContentMultipart");
			absolutePath = JsonUtils.createJsonFile(buildRunnerContext.getWorkingDirectory().getAbsolutePath(),
					"multipart", json);

		} else {
			logger.progressMessage("Unexpected type of Test Execution fields");
		}
		return absolutePath;
	}

	@NotNull
	private String getFilePath(final DataParameter dataParameter) {
		String pathSet = getParameter(dataParameter.getKey());
		pathSet = PathUtils.normalizePath(pathSet);
		logger.progressMessage("Parameter " + dataParameter.getKey() + " : " + pathSet);
		return buildRunnerContext.getWorkingDirectory() + File.separator + pathSet;
	}

	@Nullable
	private Optional<XrayImporter> getClientImporter() {
		final String type = getParameter("type");
		final String identifier = getParameter("identifier");
		final String name = getParameter("name");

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

	private Optional<XrayImporter> getServerClient(final String name, final String identifier) {
		final String url = getParameter("url");
		final String username = getParameter("username");
		final String password = getParameter("password");

		// All four values must be non-blank; if any one is missing, no client is built and the
		// identifier is logged so the misconfigured instance can be found.
		if (StringUtils.isBlank(name) || StringUtils.isBlank(url) || StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
			logger.progressMessage("Not found/Invalid Jira instance with identifier: " + identifier);
			return Optional.empty();
		}

		LogUtil.log(logger,
				Pair.of("Create Xray Importer Client", "Xray Importer"),
				Pair.of("Create Xray Importer Client", "Xray Importer"),
				"Identifier: " + identifier, "Jira Name: " + name, "Jira URL: " + url);

		return Optional.of(new XrayImporterImpl(url, username, password));
	}

	private Optional<XrayImporter> getCloudClient(final String name, final String identifier) {
		final String token = getParameter("token");


		// Cloud needs only a token and a name. The url parameter is not read on this path.
		if (StringUtils.isBlank(token) || StringUtils.isBlank(name)) {
			logger.progressMessage("Impossible to get token.");
			return Optional.empty();
		}

		LogUtil.log(logger,
				Pair.of("Create Xray Importer Client", "Xray Importer"),
				Pair.of("Create Xray Importer Client", "Xray Importer"),
				"Identifier: " + identifier, "Jira Name: " + name);

		// The cloud importer always targets a fixed base address with the token as its only
		// credential.
		return Optional.of(new XrayImporterCloudImpl("https://xray.cloud.xpand-it.com",token));
	}

	private void uploadResults(final XrayImporter xrayImporter, final String type) throws IOException {
		// For these four formats the file path parameter is a wildcard pattern, and each match is
		// uploaded as its own request. Every other endpoint gets a single request.
		if (Endpoint.JUNIT.equals(endpointSelected) ||
				Endpoint.NUNIT.equals(endpointSelected) ||
				Endpoint.TESTNG.equals(endpointSelected) ||
				Endpoint.ROBOT.equals(endpointSelected)) {
			uploadGlobExpressionEndpoints(xrayImporter, type);
		} else {
			uploadWithoutGlob(xrayImporter);
		}
	}

	private void uploadGlobExpressionEndpoints(final XrayImporter xrayImporter, final String type) throws IOException {
		// A missing pattern becomes empty rather than null, so the visitor's normalization always
		// receives a string.
		final String pattern = StringUtil.emptyIfNull(getParameter(DataParameter.FILEPATH.getKey()));

		logger.activityStarted("Upload Results", "Xray Upload");

		// Shared with the visitor, which increments it once per upload; the total is read here
		// after the walk.
		final AtomicInteger numberOfFiles = new AtomicInteger();
		// The whole tree under the working directory is walked, and visitFile is called once for
		// each file found.
		Files.walkFileTree(
				buildRunnerContext.getWorkingDirectory().toPath(),
				new UploadFilesVisitor(buildRunnerContext.getWorkingDirectory().toPath(), xrayImporter, pattern, numberOfFiles, type)
		);

		logger.progressMessage("Uploaded a total of " + numberOfFiles.get() + " files.");
		logger.activityFinished("Upload Results", "Xray Upload");
	}

	private void uploadWithoutGlob(final XrayImporter xrayImporter) throws IOException {
		logger.activityStarted("Obtain Parameters", "Xray Parameters");

		// Fresh maps per upload; EnumMap keeps entries ordered by enum declaration.
		final Map<DataParameter, Content> dataParameter = new EnumMap<>(DataParameter.class);
		final Map<QueryParameter, String> queryParameter = new EnumMap<>(QueryParameter.class);

		for (final Parameter parameter : endpointSelected.getConfigurableFields()) {
			if (parameter instanceof DataParameter) {
				setDataParameter(dataParameter, parameter);
			} else if (parameter instanceof QueryParameter) {
				setQueryParameter(queryParameter, parameter);
			} else {
				logger.progressMessage("Unexpected Parameter implementation.");
			}
		}

		logger.activityFinished("Obtain Parameters", "Xray Parameters");

		// One request carries everything collected above, and its response message is logged.
		final UploadResult uploadResult = xrayImporter.uploadResults(endpointSelected, dataParameter, queryParameter);
		LogUtil.log(logger,
				Pair.of("Upload Results", "Xray Upload"),
				Pair.of("Upload Results", "Xray Upload"),
				"Response: " + uploadResult.getMessage());
	}

	/**
	 * Matches each visited file against the glob and uploads it. It keeps the first Test Execution
	 * key between files so later uploads can reuse it.
	 */
	private class UploadFilesVisitor extends SimpleFileVisitor<Path> {
		private final Path workingDirectory;
		private final XrayImporter client;
		private final String glob;
		/**
		 * Stays null until the first upload returns a key while importSameExecution is "true";
		 * after that it is never overwritten.
		 */
		private String key = null;
		private AtomicInteger numberOfFiles;
		private final String type;

		UploadFilesVisitor(@NotNull final Path workingDirectory, @NotNull final XrayImporter client, @NotNull final String glob, @NotNull final AtomicInteger numberOfFiles, @NotNull final String type) {
			this.workingDirectory = workingDirectory;
			this.client = client;
			this.glob = PathUtils.normalizePath(glob);
			this.numberOfFiles = numberOfFiles;
			this.type = type;
		}


		@Override
		public FileVisitResult visitFile(final Path path, final BasicFileAttributes attrs) throws IOException {
			final ObjectMapper mapper = new ObjectMapper();
			final Path pathRelative = workingDirectory.relativize(path);
			if (FilenameUtils.wildcardMatch(FilenameUtils.separatorsToSystem(pathRelative.toString()), glob)) {

				logger.progressMessage("Uploading " + path.toFile());
				// The first matching file is uploaded with a null key; later files get whatever
				// key has been captured by then.
				final UploadResult result = uploadResults(client, path.toFile(), key);
				// Counted only after the upload returns; a failed upload rethrows, which ends the
				// walk before this line.
				numberOfFiles.incrementAndGet();

				logger.progressMessage("Response: " + result.getMessage());
				// Remember the first Test Execution key so the following files are imported into it
				if (key == null && StringUtils.equals("true", getParameter("importSameExecution"))) {
					if("server".equals(type)){
						// The server response nests the key under "testExecIssue", while the cloud
						// response carries "key" at its top level.
						final Map<String, Map<String, String>> map = mapper.readValue(result.getMessage(), Map.class);
						key = map.get("testExecIssue").get("key");
					}else if ("cloud".equals(type)){
						final Map<String, String> map = mapper.readValue(result.getMessage(), Map.class);
						key = map.get("key");
					}else {
						logger.progressMessage("Type incompatible with Server or Cloud.");
					}

				}
			}
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
			// A file that cannot be read is logged and skipped, so one unreadable entry does not
			// stop the remaining uploads.
			logger.progressMessage("Error visiting file" + file.toString());
			LogUtil.log(logger,
					Pair.of("Error Visiting File", "Error File"),
					Pair.of("Error Visiting File", "Error File"),
					exc.getMessage());

			return FileVisitResult.CONTINUE;
		}

		/**
		 * Builds a separate request for each file: query fields from the endpoint plus one
		 * FILEPATH entry with the results media type.
		 */
		private UploadResult uploadResults(@NotNull final XrayImporter client, @NotNull final File resultsFile,
										   @Nullable final String sameTestExecutionKey) {
			try {
				logger.activityStarted("Obtain Parameters", "Xray Parameters");

				final Map<QueryParameter, String> queryParameter = prepareQueryParameter(endpointSelected);

				logger.activityFinished("Obtain Parameters", "Xray Parameters");

				// A non-blank testExecKey parameter always wins, so the captured key is added only
				// when none was configured and chaining is enabled.
				if (StringUtils.isBlank(getParameter("testExecKey"))
						&& StringUtils.isNotBlank(sameTestExecutionKey)
						&& StringUtils.equals("true", getParameter("importSameExecution"))) {
					queryParameter.put(QueryParameter.TEST_EXEC_KEY, sameTestExecutionKey);
				}

				final Map<DataParameter, Content> dataParameter = new EnumMap<>(DataParameter.class);

				final String absolutePath = resultsFile.getAbsolutePath();
				final ContentType contentType = endpointSelected.getResultsMediaType();
				final FilePath filePath = new FilePath(absolutePath, contentType);

				dataParameter.put(DataParameter.FILEPATH, filePath);

				return client.uploadResults(endpointSelected, dataParameter, queryParameter);
			} catch (final XrayClientCoreGenericException e) {
				logger.progressMessage("Could not import " + resultsFile.getName());
				throw e;
			}
		}

		/**
		 * Collects only query fields; data fields are skipped because the file comes from the walk
		 * rather than from parameters.
		 */
		private Map<QueryParameter, String> prepareQueryParameter(final Endpoint endpointSelected) {
			final Map<QueryParameter, String> queryParameter = new EnumMap<>(QueryParameter.class);
			for (final Parameter parameter : endpointSelected.getConfigurableFields()) {
				if (parameter instanceof QueryParameter) {
					setQueryParameter(queryParameter, parameter);
				}
			}
			return queryParameter;
		}

	}
}
