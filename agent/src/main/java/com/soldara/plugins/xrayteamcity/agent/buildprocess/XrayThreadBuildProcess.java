package com.soldara.plugins.xrayteamcity.agent.buildprocess;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.agent.BuildProcess;

/**
 * Base of the Xray build processes: start() runs the subclass's call() on its own thread, and
 * waitFor() gives back the status it returned. An exception thrown by call() reaches the caller of
 * waitFor() as a RunBuildException; an interrupted process finishes as INTERRUPTED.
 */
public abstract class XrayThreadBuildProcess implements BuildProcess, Callable<BuildFinishedStatus> {

    private FutureTask<BuildFinishedStatus> task;

    @Override
    public void start() throws RunBuildException {
        task = new FutureTask<>(this);
        new Thread(task, getClass().getSimpleName()).start();
    }

    @Override
    public boolean isInterrupted() {
        return task.isCancelled();
    }

    @Override
    public boolean isFinished() {
        return task.isDone();
    }

    @Override
    public void interrupt() {
        task.cancel(true);
    }

    @Override
    public BuildFinishedStatus waitFor() throws RunBuildException {
        try {
            return task.get();
        } catch (CancellationException e) {
            return BuildFinishedStatus.INTERRUPTED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return BuildFinishedStatus.INTERRUPTED;
        } catch (ExecutionException e) {
            throw new RunBuildException(String.valueOf(e.getCause().getMessage()), e.getCause());
        }
    }
}
