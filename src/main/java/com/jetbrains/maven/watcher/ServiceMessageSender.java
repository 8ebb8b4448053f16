package com.jetbrains.maven.watcher;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Prints service messages, one whole line each, on standard output.
 */
public interface ServiceMessageSender {
  void send(@NotNull String messageName, @NotNull Map<String, ?> messageParams);

  /**
   * Sends the message with tc:tags='tc:internal' in front of the given params.
   */
  void sendInternal(@NotNull String messageName, @NotNull Map<String, ?> messageParams);
}
