package com.soldara.plugins.xrayteamcity.agent.utils;

import jetbrains.buildServer.agent.BuildProgressLogger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Writes lines into the build log inside one activity block; each pair is (name, type).
 */
public class LogUtil {

    private LogUtil() {
    }

    public static void log(BuildProgressLogger logger, Pair<String, String> start, Pair<String, String> finish, String... lines) {
        logger.activityStarted(start.getLeft(), start.getRight());
        for (String line : lines) {
            logger.progressMessage(line);
        }
        logger.activityFinished(finish.getLeft(), finish.getRight());
    }
}
