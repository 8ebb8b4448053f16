/*
 * Builds a three-module project in a temporary folder, runs the mvn on the PATH with the watcher
 * on maven.ext.class.path, and searches the captured console log and the XML report with regular
 * expressions. The first test checks project start and finish messages for every module, the
 * compilation block for the failing module, and the goals and dependencies in the default report.
 * The second test checks that a report path given as a property is used and that its missing
 * folder is created.
 */
package com.jetbrains.maven.watcher;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the real mvn with the freshly built watcher on maven.ext.class.path, on a project of three
 * modules: b depends on a and on a test-scoped library, c fails to compile under
 * maven-compiler-plugin 2.5.1.
 */
public class WatcherEndToEndTest {
  /**
   * Every module pom starts with this, so a, b and c inherit groupId demo and version 1 and get
   * ids such as demo:a:jar:1.
   */
  private static final String PARENT = "<parent><groupId>demo</groupId><artifactId>root</artifactId><version>1</version></parent>";

  @Rule
  public TemporaryFolder myFolder = new TemporaryFolder();

  private File writeProject() throws IOException {
    final File root = myFolder.newFolder("root");
    // The root pom has pom packaging and lists the modules a, b, c. Its properties set source and
    // target 8 for the modules that keep the default compiler.
    write(root, "pom.xml", "<groupId>demo</groupId><artifactId>root</artifactId><version>1</version><packaging>pom</packaging>"
        + "<properties><maven.compiler.source>8</maven.compiler.source><maven.compiler.target>8</maven.compiler.target></properties>"
        + "<modules><module>a</module><module>b</module><module>c</module></modules>");
    write(root, "a/pom.xml", PARENT + "<artifactId>a</artifactId>");
    write(root, "a/src/main/java/a/A.java", "package a; public class A {}");
    write(root, "b/pom.xml", PARENT + "<artifactId>b</artifactId><dependencies>"
        + "<dependency><groupId>demo</groupId><artifactId>a</artifactId><version>1</version></dependency>"
        + "<dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>4.13.2</version><scope>test</scope></dependency>"
        + "</dependencies>");
    // c pins the older compiler plugin with its own source and target. C.java assigns a String to
    // an int, so c fails at compile time.
    write(root, "c/pom.xml", PARENT + "<artifactId>c</artifactId><build><plugins><plugin>"
        + "<artifactId>maven-compiler-plugin</artifactId><version>2.5.1</version>"
        + "<configuration><source>1.8</source><target>1.8</target></configuration></plugin></plugins></build>");
    write(root, "c/src/main/java/c/C.java", "package c; public class C { int x = \"s\"; }");
    return root;
  }

  private static void write(File root, String path, String text) throws IOException {
    final File file = new File(root, path);
    file.getParentFile().mkdirs();
    // Only pom files are wrapped in a project element with modelVersion 4.0.0; sources are written
    // as given.
    if (path.endsWith("pom.xml")) {
      text = "<project><modelVersion>4.0.0</modelVersion>" + text + "</project>";
    }
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String mvn(File dir, String... args) throws Exception {
    // The classes folder or jar that Watcher was loaded from is what Maven gets as its extension
    // path.
    final File watcher = new File(Watcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    // -B runs Maven in batch mode, which keeps interactive output out of the log so the
    // line-anchored patterns can match.
    final List<String> command = new ArrayList<String>(Arrays.asList("mvn", "-B", "-Dmaven.ext.class.path=" + watcher));
    command.addAll(Arrays.asList(args));
    final File log = new File(dir, "mvn.log");
    // stderr goes into the same log file. The exit code is ignored, since c fails the build.
    // waitFor makes sure the log is complete before it is read.
    new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start().waitFor();
    return read(log);
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static void assertFinds(String regex, String text) {
    // MULTILINE makes ^ and $ match at each line of the log, not only at its ends.
    assertTrue("no match for " + regex + " in:\n" + text, Pattern.compile(regex, Pattern.MULTILINE).matcher(text).find());
  }

  @Test
  public void buildPrintsServiceMessagesAndWritesTheReport() throws Exception {
    final File root = writeProject();
    final String output = mvn(root, "package");

    // Every module, c included, must have both messages; c's projectFinished comes through the
    // failure path.
    for (String module : new String[]{"a", "b", "c"}) {
      final String id = Pattern.quote("demo:" + module + ":jar:1");
      // The path is quoted because on Windows its backslashes would otherwise be regex escapes.
      final String reports = Pattern.quote(new File(root, module + "/target/surefire-reports").getPath());
      assertFinds("^##teamcity\\[projectStarted tc:tags='tc:internal' projectId='" + id + "' groupId='demo' artifactId='"
          + module + "' testReportsDir0='" + reports + "' \\]$", output);
      assertFinds("^##teamcity\\[projectFinished tc:tags='tc:internal' projectId='" + id + "' \\]$", output);
    }
    // The message text starts with Compilation failure, then the escaped newline |n, then compiler
    // output that mentions C.java.
    assertFinds("^##teamcity\\[compilationStarted compiler='Compiler' \\]\n"
        + "##teamcity\\[message text='Compilation failure\\|n.*C\\.java.*' status='ERROR' \\]\n"
        + "##teamcity\\[compilationFinished compiler='Compiler' \\]$", output);

    // All whitespace is stripped, so the pretty-printer's indentation and line breaks don't affect
    // the match.
    final String report = read(new File(root, "target/maven-build-info.xml")).replaceAll("\\s", "");
    assertFinds("<goals><goal>package</goal></goals>", report);
    // b lists a first with the default compile scope, then junit with test scope. The pattern
    // stops there, so more dependencies may follow.
    assertFinds("<artifactId>b</artifactId><version>1</version><dependencies>"
        + "<dependency><groupId>demo</groupId><artifactId>a</artifactId><version>1</version><type>jar</type><scope>compile</scope></dependency>"
        + "<dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>4.13.2</version><type>jar</type><scope>test</scope></dependency>",
        report);
  }

  @Test
  public void reportGoesWhereThePropertySaysAndItsFolderIsMade() throws Exception {
    // The reports folder doesn't exist yet, so the test fails unless the report writer creates it.
    final File report = new File(myFolder.getRoot(), "reports/build.xml");
    // Only clean runs, and the goal is still recorded in a report outside the project.
    mvn(writeProject(), "clean", "-Dcom.jetbrains.maven.watcher.report.file=" + report);
    assertFinds("<goal>clean</goal>", read(report));
  }
}
