package ru.selnetec.configuration.proto;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by Dataset and its builder. dataset_id and revision are uint64 values held
 * in a signed long: 2^64-1 reads as -1, so print them with Long.toUnsignedString. Unset scalars
 * read as 0. getCachePolicyValue keeps numbers that CachePolicy does not know, while
 * getCachePolicy returns UNRECOGNIZED for them. getCacheParamsOrThrow throws
 * IllegalArgumentException for a missing key, and getCacheParams is a deprecated alias of
 * getCacheParamsMap.
 */
public interface DatasetOrBuilder extends
    // @@protoc_insertion_point(interface_extends:ru.selnetec.configuration.proto.Dataset)
    MessageOrBuilder {

  /**
   * <code>uint64 dataset_id = 1;</code>
   * @return The datasetId.
   */
  long getDatasetId();

  /**
   * <code>repeated .ru.selnetec.configuration.proto.DatasetRow rows = 2;</code>
   */
  java.util.List<DatasetRow> 
      getRowsList();
  /**
   * <code>repeated .ru.selnetec.configuration.proto.DatasetRow rows = 2;</code>
   */
  DatasetRow getRows(int index);
  /**
   * <code>repeated .ru.selnetec.configuration.proto.DatasetRow rows = 2;</code>
   */
  int getRowsCount();
  /**
   * <code>repeated .ru.selnetec.configuration.proto.DatasetRow rows = 2;</code>
   */
  java.util.List<? extends DatasetRowOrBuilder> 
      getRowsOrBuilderList();
  /**
   * <code>repeated .ru.selnetec.configuration.proto.DatasetRow rows = 2;</code>
   */
  DatasetRowOrBuilder getRowsOrBuilder(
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
   * <code>repeated string keys = 5;</code>
   * @return A list containing the keys.
   */
  java.util.List<String>
      getKeysList();
  /**
   * <code>repeated string keys = 5;</code>
   * @return The count of keys.
   */
  int getKeysCount();
  /**
   * <code>repeated string keys = 5;</code>
   * @param index The index of the element to return.
   * @return The keys at the given index.
   */
  String getKeys(int index);
  /**
   * <code>repeated string keys = 5;</code>
   * @param index The index of the value to return.
   * @return The bytes of the keys at the given index.
   */
  com.google.protobuf.ByteString
      getKeysBytes(int index);

  /**
   * <code>map&lt;string, string&gt; cache_params = 6;</code>
   */
  int getCacheParamsCount();
  /**
   * <code>map&lt;string, string&gt; cache_params = 6;</code>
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
   * <code>map&lt;string, string&gt; cache_params = 6;</code>
   */
  java.util.Map<String, String>
  getCacheParamsMap();
  /**
   * <code>map&lt;string, string&gt; cache_params = 6;</code>
   */
  String getCacheParamsOrDefault(
      String key,
      String defaultValue);
  /**
   * <code>map&lt;string, string&gt; cache_params = 6;</code>
   */
  String getCacheParamsOrThrow(
      String key);
}
