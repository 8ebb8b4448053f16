package com.jetbrains.maven.watcher;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

/**
 * print writes to standard output as it is; debug goes to Maven's own log, so it only shows when
 * Maven runs in debug mode (-X).
 */
public class Logger {
  private static final org.slf4j.Logger MAVEN_LOG = LoggerFactory.getLogger(Logger.class);

  public static void print(@NotNull String text) {
    System.out.println(text);
  }

  public static void debug(@NotNull String text) {
    MAVEN_LOG.debug(text);
  }
}
