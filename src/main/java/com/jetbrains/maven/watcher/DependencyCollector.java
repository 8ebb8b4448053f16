package com.jetbrains.maven.watcher;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;

/**
 * The resolved artifacts of each project, gathered while the build runs. Later calls add to what
 * earlier ones recorded, since more scopes may be resolved by then.
 */
public class DependencyCollector {
  private final Map<String, Set<Artifact>> myDependencies = new HashMap<String, Set<Artifact>>();

  public synchronized void addArtifactDependencies(@NotNull MavenProject project) {
    Set<Artifact> dependencies = myDependencies.get(project.getId());
    if (dependencies == null) {
      dependencies = new LinkedHashSet<Artifact>();
      myDependencies.put(project.getId(), dependencies);
    }
    dependencies.addAll(project.getArtifacts());
  }

  @NotNull
  public synchronized Collection<Artifact> getDependencies(@NotNull MavenProject project) {
    final Set<Artifact> dependencies = myDependencies.get(project.getId());
    return dependencies != null ? new LinkedHashSet<Artifact>(dependencies) : Collections.<Artifact>emptySet();
  }

  public synchronized void reset() {
    myDependencies.clear();
  }
}
