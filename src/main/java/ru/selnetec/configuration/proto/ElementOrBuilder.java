package ru.selnetec.configuration.proto;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by Element and its builder. element_id and revision are uint64 values held
 * in a signed long, so values above Long.MAX_VALUE read as negative. Unset scalars read as 0.
 * getCachePolicyValue keeps unknown enum numbers, which getCachePolicy reports as UNRECOGNIZED.
 * getCacheParamsOrThrow throws IllegalArgumentException when the key is absent.
 */
public interface ElementOrBuilder extends
    // @@protoc_insertion_point(interface_extends:ru.selnetec.configuration.proto.Element)
    MessageOrBuilder {

  /**
   * <code>uint64 element_id = 1;</code>
   * @return The elementId.
   */
  long getElementId();

  /**
   * <code>repeated .ru.selnetec.configuration.proto.Configuration configurations = 2;</code>
   */
  java.util.List<Configuration> 
      getConfigurationsList();
  /**
   * <code>repeated .ru.selnetec.configuration.proto.Configuration configurations = 2;</code>
   */
  Configuration getConfigurations(int index);
  /**
   * <code>repeated .ru.selnetec.configuration.proto.Configuration configurations = 2;</code>
   */
  int getConfigurationsCount();
  /**
   * <code>repeated .ru.selnetec.configuration.proto.Configuration configurations = 2;</code>
   */
  java.util.List<? extends ConfigurationOrBuilder> 
      getConfigurationsOrBuilderList();
  /**
   * <code>repeated .ru.selnetec.configuration.proto.Configuration configurations = 2;</code>
   */
  ConfigurationOrBuilder getConfigurationsOrBuilder(
      int index);

  /**
   * <code>.ru.selnetec.configuration.proto.CachePolicy cache_policy = 3;</code>
   * @return The enum numeric value on the wire for cachePolicy.
   */
  int getCachePolicyValue();
  /**
   * <code>.ru.selnetec.configuration.proto.CachePolicy cache_policy = 3;</code>
   * @return The cachePolicy.
   */
  CachePolicy getCachePolicy();

  /**
   * <code>uint64 revision = 4;</code>
   * @return The revision.
   */
  long getRevision();

  /**
   * <code>map&lt;string, string&gt; cache_params = 5;</code>
   */
  int getCacheParamsCount();
  /**
   * <code>map&lt;string, string&gt; cache_params = 5;</code>
   */
  boolean containsCacheParams(
      String key);
  /**
   * Use {@link #getCacheParamsMap()} instead.
   */
  @Deprecated
  java.util.Map<String, String>
  getCacheParams();
  /**
   * <code>map&lt;string, string&gt; cache_params = 5;</code>
   */
  java.util.Map<String, String>
  getCacheParamsMap();
  /**
   * <code>map&lt;string, string&gt; cache_params = 5;</code>
   */
  String getCacheParamsOrDefault(
      String key,
      String defaultValue);
  /**
   * <code>map&lt;string, string&gt; cache_params = 5;</code>
   */
  String getCacheParamsOrThrow(
      String key);
}
