/*
 * Ties a Maven session's lifecycle events to build reporting. start stores the session and
 * subscribes a listener to the multicast. The listener sends project start and finish as internal
 * service messages, passes project errors to ErrorReporter, and feeds mojo results and finished
 * projects into the shared DependencyCollector. When the session ends, it writes the build-info
 * report. start must run before sessionEnded, because onBuildFinished reads the stored session.
 * The collector gathers data across the session's projects and is cleared after each report
 * attempt.
 */
package com.jetbrains.maven.watcher;

import com.jetbrains.maven.watcher.reporter.MavenBuildInfoReporter;
import com.jetbrains.maven.watcher.util.MavenUtil;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Watcher {
  private static final String DEFAULT_MAVEN_BUILD_REPORT_NAME = "maven-build-info.xml";
  /**
   * When this system property is set, its value is the report path; otherwise the default name is
   * placed in the first sorted project's build directory.
   */
  private static final String MAVEN_BUILD_INFO_REPORT_NAME_PROP = "com.jetbrains.maven.watcher.report.file";
  
  @NotNull
  private MavenExecutionMulticast myMulticast;
  private final ServiceMessageSender mySender;
  private final ErrorReporter myErrorReporter;
  /**
   * Filled by the mojo and project-finished callbacks, read by MavenBuildInfoReporter, and cleared
   * only in onBuildFinished.
   */
  private final DependencyCollector myCollector = new DependencyCollector();
  @Nullable private MavenSession mySession;

  public Watcher(@NotNull MavenExecutionMulticast multicast) {
    this(multicast, new ServiceMessageSenderImpl());
  }

  public Watcher(@NotNull MavenExecutionMulticast multicast, @NotNull ServiceMessageSender sender) {
    myMulticast = multicast;
    myErrorReporter = new ErrorReporter(sender);
    mySender = sender;
  }

  public void start(@NotNull final MavenSession session) {
    mySession = session;
    myMulticast.subscribe(session, new MavenExecutionListener() {
      public void projectStarted(@NotNull MavenProject project) {
        onProjectStarted(project);
      }

      public void projectFinished(@NotNull MavenProject project) {
        onProjectFinished(project);
      }

      public void projectError(@NotNull MavenProject project, @NotNull Throwable cause) {
        myErrorReporter.reportError(cause);
      }

      public void sessionEnded() {
        onBuildFinished();
      }

      @Override
      public void mojoSucceeded(@NotNull MavenProject project, @NotNull MojoExecution mojoExecution) {
        myCollector.addArtifactDependencies(project);
      }

      @Override
      public void mojoFailed(@NotNull MavenProject project, @NotNull MojoExecution mojoExecution, @Nullable Throwable cause) {
        myCollector.addArtifactDependencies(project);
      }
    });
  }

  private void onProjectStarted(@NotNull MavenProject project) {
    final String mavenProjectId = project.getId();
    Logger.print("project started: " + mavenProjectId);

    Map<String, Object> params = new LinkedHashMap<String, Object>();
    params.put("projectId", mavenProjectId);
    params.put("groupId", project.getGroupId());
    params.put("artifactId", project.getArtifactId());
    final Collection<String> reportsDirs = MavenUtil.getTestReportDirs(project);
    // Keys are numbered in the collection's iteration order, for example testReportsDir0 and
    // testReportsDir1 for two directories; the collection is a HashSet, so which directory gets
    // which number is not fixed.
    int i = 0;
    for (String reportsDir : reportsDirs) {
      params.put("testReportsDir" + i++, reportsDir);
    }
    mySender.sendInternal("projectStarted", params);
  }

  private void onProjectFinished(@NotNull MavenProject project) {
    myCollector.addArtifactDependencies(project);
    
    Map<String, Object> params = new LinkedHashMap<String, Object>();
    params.put("projectId", project.getId());
    mySender.sendInternal("projectFinished", params);
  }

  private void onBuildFinished() {
    try {
      MavenSession session = mySession;
      // mySession is set only by start; the assert is checked only when assertions are enabled.
      assert session != null;

      final String reportPath = System.getProperty(MAVEN_BUILD_INFO_REPORT_NAME_PROP);
      // With no property and a first project whose build directory is /p/target, the report goes
      // to /p/target/maven-build-info.xml.
      final File reportFile = reportPath != null
          ? new File(reportPath)
          : new File(session.getSortedProjects().get(0).getBuild().getDirectory(), DEFAULT_MAVEN_BUILD_REPORT_NAME);
      new MavenBuildInfoReporter(session, myCollector).generateReport(reportFile);
    } finally {
      // Clearing in finally means the next session starts with an empty collector even if report
      // generation throws.
      myCollector.reset();
    }
  }

}
