/*
 * Formats named messages with key/value parameters into single-line "##teamcity[name key='value'
 * ...]" strings and hands each one to Logger.print. Every key and value is escaped character by
 * character through a fixed map, so quotes, brackets, pipes and line breaks inside them cannot end
 * the quoted value or the message early. sendInternal puts a "tc:tags" parameter first and then
 * delegates to send.
 */
package com.jetbrains.maven.watcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ServiceMessageSenderImpl implements ServiceMessageSender {
  private static final Map<Character, String> ESCAPE_MAP;

  static {
    Map<Character, String> escapeMap = new HashMap<Character, String>();
    escapeMap.put('\'', "|'");
    escapeMap.put('\n', "|n");
    escapeMap.put('\r', "|r");
    escapeMap.put('\u0085', "|x");
    escapeMap.put('\u2028', "|l");
    escapeMap.put('\u2029', "|p");
    escapeMap.put('|', "||");
    escapeMap.put('[', "|[");
    escapeMap.put(']', "|]");
    ESCAPE_MAP = Collections.unmodifiableMap(escapeMap);
  }


  /**
   * LinkedHashMap keeps insertion order, so the tag is written first; if messageParams also holds
   * "tc:tags", putAll replaces its value but the entry stays first.
   */
  public void sendInternal(@NotNull String messageName, @NotNull Map<String, ?> messageParams) {
    LinkedHashMap<String, Object> taggedParams = new LinkedHashMap<String, Object>();
    taggedParams.put("tc:tags", "tc:internal");
    taggedParams.putAll(messageParams);
    send(messageName, taggedParams);
  }

  public void send(@NotNull String messageName, @NotNull Map<String, ?> messageParams) {
    final StringBuilder msg = new StringBuilder(100);

    // Each parameter is followed by a space, so the output ends "' ]"; for example "message" with
    // text "a'b" becomes ##teamcity[message text='a|'b' ].
    msg.append("##teamcity[").append(messageName).append(' ');

    // Values must be non-null, since toString is called on each one.
    for (Map.Entry<String, ?> entry : messageParams.entrySet()) {
      msg.append(escape(entry.getKey()))
      .append("='")
      .append(escape(entry.getValue().toString()))
      .append("' ");
    }

    msg.append(']');

    Logger.print(msg.toString());
  }

  private String escape(String original) {
    // Every replacement is two characters, so twice the input length is the largest possible
    // output.
    final StringBuilder b = new StringBuilder(original.length() * 2);
    for (int i = 0; i < original.length(); i++) {
      char curChar = original.charAt(i);
      String replacement = ESCAPE_MAP.get(curChar);
      if (replacement != null) {
        b.append(replacement);
      } else {
        b.append(curChar);
      }
    }

    return b.toString();
  }
}
