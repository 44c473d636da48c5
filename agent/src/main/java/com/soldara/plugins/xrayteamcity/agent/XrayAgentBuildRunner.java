/*
 * Each runner object serves as both the agent runner and its own runner info for one run type
 * string, so the type it reports is the type its switch dispatches on. Each call to
 * createBuildProcess builds a fresh process bound to the given build and step context.
 */
package com.soldara.plugins.xrayteamcity.agent;

import com.soldara.plugins.xrayteamcity.agent.buildprocess.impl.CucumberFeaturesExportTaskBuildProcessImpl;
import com.soldara.plugins.xrayteamcity.agent.buildprocess.impl.CucumberFeaturesImportTaskBuildProcessImpl;
import com.soldara.plugins.xrayteamcity.agent.buildprocess.impl.ImportTaskBuildProcessImpl;
import com.soldara.plugins.xrayteamcity.common.XrayConstants;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentBuildRunner;
import jetbrains.buildServer.agent.AgentBuildRunnerInfo;
import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.BuildProcess;
import jetbrains.buildServer.agent.BuildRunnerContext;

import org.jetbrains.annotations.NotNull;

/**
 * Agent start of one Xray run type: the agent descriptor creates one per type, and each creates
 * the build process of its type.
 */
public class XrayAgentBuildRunner implements AgentBuildRunner, AgentBuildRunnerInfo {

    /**
     * Fixed at construction. Both getType and the switch in createBuildProcess read it, so one
     * instance only ever creates processes of one kind.
     */
    private final String runType;

    public XrayAgentBuildRunner(@NotNull String runType) {
        this.runType = runType;
    }

    @NotNull
    @Override
    public BuildProcess createBuildProcess(@NotNull AgentRunningBuild agentRunningBuild,
                                           @NotNull BuildRunnerContext buildRunnerContext) throws RunBuildException {
        switch (runType) {
            case XrayConstants.IMPORT_TASK:
                return new ImportTaskBuildProcessImpl(agentRunningBuild, buildRunnerContext);
            case XrayConstants.CUCUMBER_FEATURE_EXPORT_TASK:
                return new CucumberFeaturesExportTaskBuildProcessImpl(agentRunningBuild, buildRunnerContext);
            case XrayConstants.CUCUMBER_FEATURE_IMPORT_TASK:
                return new CucumberFeaturesImportTaskBuildProcessImpl(agentRunningBuild, buildRunnerContext);
            default:
                // A type that matches none of the three constants fails when the process is
                // created, before anything has started.
                throw new RunBuildException("Unknown Xray run type: " + runType);
        }
    }

    @NotNull
    @Override
    public AgentBuildRunnerInfo getRunnerInfo() {
        // Returning this keeps runner and info in one object.
        return this;
    }

    @NotNull
    @Override
    public String getType() {
        return runType;
    }

    @Override
    public boolean canRun(@NotNull BuildAgentConfiguration buildAgentConfiguration) {
        // No agent requirement is checked here, so any agent configuration is accepted.
        return true;
    }
}
