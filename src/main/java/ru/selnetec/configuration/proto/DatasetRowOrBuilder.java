package ru.selnetec.configuration.proto;

import com.google.protobuf.MessageOrBuilder;

/**
 * Each row holds its values as an ordered list of strings. getFieldsBytes returns the UTF-8 bytes
 * of a single entry. Index getters throw for indices outside the range 0 to count minus one.
 */
public interface DatasetRowOrBuilder extends
    // @@protoc_insertion_point(interface_extends:ru.selnetec.configuration.proto.DatasetRow)
    MessageOrBuilder {

  /**
   * <code>repeated string fields = 1;</code>
   * @return A list containing the fields.
   */
  java.util.List<String>
      getFieldsList();
  /**
   * <code>repeated string fields = 1;</code>
   * @return The count of fields.
   */
  int getFieldsCount();
  /**
   * <code>repeated string fields = 1;</code>
   * @param index The index of the element to return.
   * @return The fields at the given index.
   */
  String getFields(int index);
  /**
   * <code>repeated string fields = 1;</code>
   * @param index The index of the value to return.
   * @return The bytes of the fields at the given index.
   */
  com.google.protobuf.ByteString
      getFieldsBytes(int index);
}
