package org.apache.maven.plugin;

/**
 * Test stand-in for the class that maven-compiler-plugin 2.x throws; ErrorReporter knows it by name.
 */
public class CompilationFailureException extends Exception {
  public CompilationFailureException(String message) {
    super(message);
  }
}
