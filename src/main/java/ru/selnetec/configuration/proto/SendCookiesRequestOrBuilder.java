/*
 * Read-only view of a send-cookies request and its builder, exposing a string-to-string cookie map
 * by count, key lookup, default-returning or throwing getters, and the whole map.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.MessageOrBuilder;

import java.util.Map;

public interface SendCookiesRequestOrBuilder extends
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
