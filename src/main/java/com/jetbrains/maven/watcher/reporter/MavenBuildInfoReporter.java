/*
 * Writes an XML report with a buildInfo root holding goals and projects. Each project element
 * gives the project's coordinates and a dependencies list taken from the DependencyCollector. The
 * session and collector are fixed at construction, so a report reflects whatever the collector
 * holds when generateReport is called. Write failures come out as UncheckedIOException.
 */
package com.jetbrains.maven.watcher.reporter;

import com.jetbrains.maven.watcher.DependencyCollector;
import com.jetbrains.maven.watcher.util.MavenUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.WriterFactory;
import org.codehaus.plexus.util.xml.PrettyPrintXMLWriter;
import org.codehaus.plexus.util.xml.XMLWriter;
import org.jetbrains.annotations.NotNull;

/**
 * Writes the build info report: the session's goals and, for each project in sorted order, the
 * dependencies collected for it.
 */
public class MavenBuildInfoReporter {
  @NotNull private final MavenSession mySession;
  @NotNull private final DependencyCollector myCollector;

  public MavenBuildInfoReporter(@NotNull MavenSession session, @NotNull DependencyCollector collector) {
    mySession = session;
    myCollector = collector;
  }

  public void generateReport(@NotNull File reportFile) {
    // The path is made absolute first because a bare name such as report.xml has a null parent.
    // The mkdirs result is not checked, so a folder that can't be made shows up when the writer
    // opens the file.
    reportFile.getAbsoluteFile().getParentFile().mkdirs();
    // try-with-resources closes the writer on every path, both after a complete write and when an
    // exception is thrown.
    try (Writer writer = WriterFactory.newXmlWriter(reportFile)) {
      // A null doctype means no DOCTYPE line is written.
      final XMLWriter xml = new PrettyPrintXMLWriter(writer, "UTF-8", null);
      xml.startElement("buildInfo");
      xml.startElement("goals");
      for (String goal : MavenUtil.getGoals(mySession)) {
        writeElement(xml, "goal", goal);
      }
      xml.endElement();
      xml.startElement("projects");
      // Projects are listed in the session's sorted order, not in the order the modules were
      // declared.
      for (MavenProject project : mySession.getSortedProjects()) {
        xml.startElement("project");
        writeCoordinates(xml, project.getGroupId(), project.getArtifactId(), project.getVersion());
        xml.startElement("dependencies");
        // A project the collector never recorded still gets an empty dependencies element.
        for (Artifact artifact : myCollector.getDependencies(project)) {
          xml.startElement("dependency");
          writeCoordinates(xml, artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion());
          writeElement(xml, "type", artifact.getType());
          // classifier is written only when the artifact has one, so it is the only optional child
          // of a dependency.
          if (artifact.hasClassifier()) {
            writeElement(xml, "classifier", artifact.getClassifier());
          }
          writeElement(xml, "scope", artifact.getScope());
          xml.endElement();
        }
        xml.endElement();
        xml.endElement();
      }
      xml.endElement();
      xml.endElement();
    } catch (IOException e) {
      // The IOException becomes unchecked with the file named, so callers need not declare it.
      throw new UncheckedIOException("Couldn't write the build info report " + reportFile, e);
    }
  }

  private static void writeCoordinates(@NotNull XMLWriter xml, String groupId, String artifactId, String version) {
    writeElement(xml, "groupId", groupId);
    writeElement(xml, "artifactId", artifactId);
    writeElement(xml, "version", version);
  }

  private static void writeElement(@NotNull XMLWriter xml, @NotNull String name, @NotNull String text) {
    xml.startElement(name);
    xml.writeText(text);
    xml.endElement();
  }
}
