/*
 * Static helpers over a Maven project model. They merge managed and declared plugins into one
 * effective map, look up session projects by id, and compute test report directories.
 * getTestReportDirs walks the known test plugins, reads the reports-directory parameter from each
 * present plugin's top-level and per-execution configuration, and falls back to a default
 * subdirectory of the resolved build directory. All computed paths go through unifyPath, so they
 * use forward slashes.
 */
package com.jetbrains.maven.watcher.util;

import com.jetbrains.maven.watcher.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Build;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.model.PluginManagement;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MavenUtil {
    /**
     * Keys are matched against the keys of getEffectivePluginsAsMap; iteration follows insertion
     * order, surefire then failsafe.
     */
    private static final Map<String, TestPluginDescriptor> TEST_PLUGIN_INFO;
    private static final String DEFAULT_SUREFIRE_REPORTS_DIR = "surefire-reports";

    static {
        Map<String, TestPluginDescriptor> info = new LinkedHashMap<String, TestPluginDescriptor>();
        info.put("org.apache.maven.plugins:maven-surefire-plugin",
                new TestPluginDescriptor(DEFAULT_SUREFIRE_REPORTS_DIR, "reportsDirectory"));
        info.put("org.apache.maven.plugins:maven-failsafe-plugin",
                new TestPluginDescriptor("failsafe-reports", "reportsDirectory"));

        TEST_PLUGIN_INFO = Collections.unmodifiableMap(info);
    }

    /**
     * Holds the default report subdirectory name and the configuration element that can override
     * it.
     */
    private static class TestPluginDescriptor {
        @NotNull private final String myDefaultReportsDir;
        @NotNull private final String myReportsDirParamName;

        private TestPluginDescriptor(@NotNull String defaultReportsDir, @NotNull String reportsDirParamName) {
            myDefaultReportsDir = defaultReportsDir;
            myReportsDirParamName = reportsDirParamName;
        }
    }

    @NotNull
    public static Collection<Plugin> getEffectivePlugins(@NotNull MavenProject project) {
        return new ArrayList<Plugin>(getEffectivePluginsAsMap(project).values());
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public static Map<String, Plugin> getEffectivePluginsAsMap(@NotNull MavenProject project) {
        PluginManagement pluginManagement = project.getPluginManagement();
        // Copying into a new map keeps the putAll below from writing into the map the model
        // returned.
        final Map<String, Plugin> plugins =
                pluginManagement != null ? new HashMap<String, Plugin>(pluginManagement.getPluginsAsMap()) : new HashMap<String, Plugin>();
        // Build plugins are added after managed ones, so for an equal key the declared plugin
        // replaces the managed entry.
        plugins.putAll(project.getBuild().getPluginsAsMap());
        return plugins;
    }

    @NotNull
    public static List<String> getGoals(@NotNull MavenSession session) {
        return session.getGoals();
    }

    @Nullable
    public static MavenProject findProjectById(@NotNull String mavenProjectId, @NotNull MavenSession session) {
        MavenProject project = null;
        List<MavenProject> mavenProjects = session.getSortedProjects();

        for (MavenProject mavenProject : mavenProjects) {
            if (mavenProject.getId().equals(mavenProjectId)) {
                project = mavenProject;
                break;
            }
        }
        return project;
    }

    @NotNull
    public static MavenProject getProjectById(@NotNull MavenSession session, @NotNull String mavenProjectId) {
        final MavenProject project = findProjectById(mavenProjectId, session);
        if (project == null) throw new RuntimeException("Couldn't find project with id: " + mavenProjectId);
        return project;
    }

    @NotNull
    public static Collection<String> getTestReportDirs(@NotNull MavenProject project) {
        Logger.debug("Determining test reports directories for project " + project.getId());
        Logger.debug("project build directory: " + project.getBuild().getDirectory());
        Logger.debug("project base directory: " + project.getBasedir());
        // getResolvedBuildDirectory needs a base directory, so without one no paths are computed,
        // and not even the default directory is returned.
        if (project.getBasedir() == null) {
            Logger.debug("project base directory is unknown. Cannot determine test report directories");
            return Collections.emptyList();
        }

        // A set removes repeats: surefire with no configuration and no executions yields
        // target/surefire-reports, the same string that is added as the default below.
        final Collection<String> result = new HashSet<String>();
        final Map<String, Plugin> effectivePlugins = getEffectivePluginsAsMap(project);
        for (Map.Entry<String, TestPluginDescriptor> entry : TEST_PLUGIN_INFO.entrySet()) {
            final Plugin testPlugin = effectivePlugins.get(entry.getKey());
            if (testPlugin != null) {
                // The plugin-level configuration and each execution's configuration are handled
                // the same way; a missing configuration yields the plugin's default directory.
                result.add(calculateReportsDirPath(entry.getValue(), project, (Xpp3Dom) testPlugin.getConfiguration()));
                for (PluginExecution execution : testPlugin.getExecutions()) {
                    result.add(calculateReportsDirPath(entry.getValue(), project, (Xpp3Dom) execution.getConfiguration()));
                }
            }
        }
        Logger.debug("report directories found in plugin configuration: " + result.size());

        // Added in every case, even when neither test plugin is declared.
        result.add(getSubTargetDir(project, DEFAULT_SUREFIRE_REPORTS_DIR));   // default path

        return result;
    }

    @NotNull
    private static String calculateReportsDirPath(@NotNull TestPluginDescriptor desc,
                                                  @NotNull MavenProject project,
                                                  @Nullable Xpp3Dom conf) {
        String result;
        if (conf == null) {
            Logger.debug("plugin configuration not present, using default path");
            result = getSubTargetDir(project, desc.myDefaultReportsDir);
        } else {
            Xpp3Dom reportDirElem = conf.getChild(desc.myReportsDirParamName);
            if (reportDirElem == null) {
                Logger.debug("reports dir path not present, using default path");
                result = getSubTargetDir(project, desc.myDefaultReportsDir);
            } else {
                // The configured value is not resolved against the base directory, so a relative
                // setting stays relative, unlike the default paths.
                result = unifyPath(new File(reportDirElem.getValue()));
            }
        }
        Logger.debug("calculated reports directory: " + result);
        return result;
    }

    @NotNull
    private static String getSubTargetDir(@NotNull MavenProject project, @NotNull String child) {
        // With base directory /p and no build directory, child surefire-reports gives
        // /p/target/surefire-reports.
        return unifyPath(new File(getResolvedBuildDirectory(project), child).getAbsoluteFile());
    }

    @NotNull
    private static String getResolvedBuildDirectory(@NotNull MavenProject project) {
        final File baseDir = project.getBasedir(); // assuming baseDir is not null
        assert baseDir != null;
        final Build build = project.getBuild();
        String buildDir = build != null ? build.getDirectory() : null;
        if (buildDir == null) {
            return unifyPath(new File(baseDir.getAbsoluteFile(), "target"));
        } else {
            // Only the literal ${project.basedir} is substituted; for example
            // ${project.basedir}/out with base directory /p becomes /p/out, and other expressions
            // are left as written.
            return buildDir.replace("${project.basedir}", unifyPath(baseDir.getAbsoluteFile()));
        }
    }

    public static String unifyPath(File file) {
        // Only backslashes are changed; segments such as ".." are kept.
        return file.getPath().replace('\\', '/');
    }
}
