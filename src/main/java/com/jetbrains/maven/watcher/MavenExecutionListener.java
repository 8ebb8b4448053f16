/*
 * Callbacks for the build events of one session, which MavenExecutionMulticast calls on each
 * listener subscribed to that session.
 */
package com.jetbrains.maven.watcher;

import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Maven execution events of one session, as MavenExecutionMulticast hands them on.
 */
public interface MavenExecutionListener {
  void projectStarted(@NotNull MavenProject project);

  void projectFinished(@NotNull MavenProject project);

  /**
   * The multicast follows this at once with projectFinished for the same project, so a failed
   * project still gets its finish callback.
   */
  void projectError(@NotNull MavenProject project, @NotNull Throwable cause);

  void sessionEnded();

  void mojoSucceeded(@NotNull MavenProject project, @NotNull MojoExecution mojoExecution);

  void mojoFailed(@NotNull MavenProject project, @NotNull MojoExecution mojoExecution, @Nullable Throwable cause);
}
