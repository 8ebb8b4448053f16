/*
 * Pins how MavenUtil.getTestReportDirs collects test report folders from a hand-built
 * MavenProject. It covers reportsDirectory values set at plugin and at execution level, plugin
 * management, the default folder under the build directory, and a property in the build directory.
 * Results are compared as sets, so order and duplicates are not checked.
 */
package com.jetbrains.maven.watcher.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.model.PluginManagement;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.junit.Test;

public class MavenUtilTest {
  /**
   * BASE goes through the same unifyPath the code under test uses, so expected paths match on any
   * platform.
   */
  private static final String BASE = MavenUtil.unifyPath(new File("/p").getAbsoluteFile());

  private static MavenProject project() {
    final MavenProject project = new MavenProject();
    // Setting the pom file gives the project a base directory; without one the result is empty, as
    // the last test but one shows.
    project.setFile(new File(BASE, "pom.xml"));
    return project;
  }

  private static Plugin plugin(String artifactId, String reportsDirectory) throws Exception {
    final Plugin plugin = new Plugin();
    plugin.setArtifactId(artifactId);
    plugin.setConfiguration(configuration(reportsDirectory));
    return plugin;
  }

  private static Object configuration(String reportsDirectory) throws Exception {
    // A null reportsDirectory leaves the plugin with no configuration at all, rather than an empty
    // one.
    return reportsDirectory == null ? null : Xpp3DomBuilder.build(new StringReader(
        "<configuration><reportsDirectory>" + reportsDirectory + "</reportsDirectory></configuration>"));
  }

  private static void assertDirs(MavenProject project, String... expected) {
    assertEquals(new HashSet<String>(Arrays.asList(expected)), new HashSet<String>(MavenUtil.getTestReportDirs(project)));
  }

  @Test
  public void pluginAndExecutionConfigurationEachAddADirectoryBesideTheDefault() throws Exception {
    final MavenProject project = project();
    final Plugin surefire = plugin("maven-surefire-plugin", "/plugin-level");
    final PluginExecution execution = new PluginExecution();
    execution.setConfiguration(configuration("/execution-level"));
    surefire.addExecution(execution);
    project.getBuild().addPlugin(surefire);
    // Both configured folders are returned, and the default surefire folder is kept beside them.
    assertDirs(project, "/plugin-level", "/execution-level", BASE + "/target/surefire-reports");
  }

  @Test
  public void pluginManagementCountsUnlessTheBuildDeclaresThePluginAgain() throws Exception {
    final MavenProject project = project();
    final PluginManagement management = new PluginManagement();
    // Failsafe, which is only managed and has no configuration, still adds its default
    // failsafe-reports folder.
    management.addPlugin(plugin("maven-failsafe-plugin", null));
    management.addPlugin(plugin("maven-surefire-plugin", "/managed"));
    project.getBuild().setPluginManagement(management);
    // Declaring surefire again in the build hides the managed /managed setting, so only the
    // default surefire folder remains for it.
    project.getBuild().addPlugin(plugin("maven-surefire-plugin", null));
    assertDirs(project, BASE + "/target/failsafe-reports", BASE + "/target/surefire-reports");
  }

  @Test
  public void withoutTestPluginsOnlyTheDefaultDirectory() {
    // Even with no plugins at all, the default surefire folder under target is returned.
    assertDirs(project(), BASE + "/target/surefire-reports");
  }

  @Test
  public void withoutBaseDirectoryNoDirectories() {
    // A project with no pom file has no base directory, so no folder is returned.
    assertEquals(Collections.emptyList(), MavenUtil.getTestReportDirs(new MavenProject()));
  }

  @Test
  public void buildDirectoryHoldingProjectBasedirIsResolved() {
    final MavenProject project = project();
    // ${project.basedir} is replaced with BASE, so with this build directory the default folder
    // becomes BASE/out/surefire-reports.
    project.getBuild().setDirectory("${project.basedir}/out");
    assertDirs(project, BASE + "/out/surefire-reports");
  }
}
