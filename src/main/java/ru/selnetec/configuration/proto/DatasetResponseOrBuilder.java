package ru.selnetec.configuration.proto;

import com.google.protobuf.MessageOrBuilder;

/**
 * Because dataset is a message field, unset can be told apart from empty.
 */
public interface DatasetResponseOrBuilder extends
    // @@protoc_insertion_point(interface_extends:ru.selnetec.configuration.proto.DatasetResponse)
    MessageOrBuilder {

  /**
   * @return Whether the dataset field is set.
   */
  boolean hasDataset();
  /**
   * @return The dataset.
   */
  Dataset getDataset();

  /**
   * When dataset is unset, this returns the default instance, never null.
   */
  DatasetOrBuilder getDatasetOrBuilder();
}
