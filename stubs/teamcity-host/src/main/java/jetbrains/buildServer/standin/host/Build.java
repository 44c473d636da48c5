/* Stand-in for a TeamCity build: the server's start-up of the build and the agent running its steps. */
package jetbrains.buildServer.standin.host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentBuildRunner;
import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.agent.BuildProcess;
import jetbrains.buildServer.agent.BuildProgressLogger;
import jetbrains.buildServer.agent.BuildRunnerContext;
import jetbrains.buildServer.serverSide.BuildStartContextProcessor;
import jetbrains.buildServer.serverSide.RunType;
import jetbrains.buildServer.serverSide.SRunnerContext;

/** One build of the saved steps; its log ends with the build status. */
class Build implements AgentRunningBuild, BuildProgressLogger {
    private final StringBuilder log = new StringBuilder();

    /**
     * Steps run one after another inside this one process and request thread, and the whole log
     * comes back as one string, unlike TeamCity, where a separate build agent runs the steps and
     * streams the log to the server.
     */
    static String run(Host host, Map<String, Map<String, String>> saved) {
        Build build = new Build();
        List<SRunnerContext> steps = new ArrayList<>();
        saved.forEach((type, properties) -> steps.add(new Step(host.runTypes.findRunType(type), type, properties)));
        try {
            for (BuildStartContextProcessor processor : host.server.getExtensions(BuildStartContextProcessor.class)) {
                processor.updateParameters(() -> steps);
            }
            Map<String, AgentBuildRunner> runners = new HashMap<>();
            host.agentContexts.forEach(agent -> agent.getBeansOfType(AgentBuildRunner.class).values()
                    .forEach(runner -> runners.put(runner.getRunnerInfo().getType(), runner)));
            for (SRunnerContext step : steps) {
                String type = ((Step) step).type;
                build.activityStarted(type, "step");
                if (!runners.containsKey(type)) {
                    throw new RunBuildException("No agent runner for step type " + type);
                }
                host.agentWork.mkdirs();
                BuildProcess process = runners.get(type).createBuildProcess(build, new BuildRunnerContext() {
                    public Map<String, String> getRunnerParameters() { return step.getParameters(); }
                    public File getWorkingDirectory() { return host.agentWork; }
                });
                process.start();
                BuildFinishedStatus status = process.waitFor();
                build.activityFinished(type, "step");
                if (status != BuildFinishedStatus.FINISHED_SUCCESS) {
                    throw new RunBuildException("Step " + type + " finished with status " + status);
                }
            }
            build.progressMessage("Build status: SUCCESS");
        } catch (Exception e) {
            build.progressMessage("Build failed: " + e.getMessage() + (e.getCause() == null ? "" : " (cause: " + e.getCause() + ")"));
            build.progressMessage("Build status: FAILURE");
        }
        return build.log.toString();
    }

    @Override
    public BuildProgressLogger getBuildLogger() { return this; }

    @Override
    public synchronized void progressMessage(String message) { log.append(message).append('\n'); }

    @Override
    public void activityStarted(String activityName, String activityType) { progressMessage("[start] " + activityName); }

    @Override
    public void activityFinished(String activityName, String activityType) { progressMessage("[end] " + activityName); }

    /** A saved step of the starting build; its parameters are a copy of the saved properties. */
    private static class Step implements SRunnerContext {
        private final RunType runType;
        private final String type;
        private final Map<String, String> parameters;

        Step(RunType runType, String type, Map<String, String> properties) {
            this.runType = runType;
            this.type = type;
            this.parameters = new LinkedHashMap<>(properties);
        }

        public RunType getRunType() { return runType; }
        public Map<String, String> getParameters() { return parameters; }
        public void addRunnerParameter(String key, String value) { parameters.put(key, value); }
    }
}
