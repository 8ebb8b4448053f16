package com.jetbrains.maven.watcher.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WatcherUtil {
  /**
   * Example: asMap("text", "t", "status", "ERROR") gives {text=t, status=ERROR}, in the order given.
   */
  @NotNull
  public static Map<String, String> asMap(@NotNull String... keysAndValues) {
    final Map<String, String> map = new LinkedHashMap<String, String>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }
}
