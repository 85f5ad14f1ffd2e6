/*
 * Read-only view of a start request and its builder, with the same string-to-string cookie map
 * accessors as the send-cookies request: count, containment, default or throwing lookup, whole
 * map.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.MessageOrBuilder;

import java.util.Map;

public interface StartRequestOrBuilder extends
        MessageOrBuilder {

  int getCookiesCount();

  boolean containsCookies(
      String key);
  /**
   * Use {@link #getCookiesMap()} instead.
   */
  @Deprecated
  Map<String, String>
  getCookies();

  Map<String, String>
  getCookiesMap();

  String getCookiesOrDefault(
      String key,
      String defaultValue);

  String getCookiesOrThrow(
      String key);
}
