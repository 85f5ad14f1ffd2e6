package ru.selnetec.configuration.proto;

import com.google.protobuf.MessageOrBuilder;

/**
 * Because element is a message field, hasElement tells unset apart from an empty Element.
 */
public interface ElementResponseOrBuilder extends
    // @@protoc_insertion_point(interface_extends:ru.selnetec.configuration.proto.ElementResponse)
    MessageOrBuilder {

  /**
   * @return Whether the element field is set.
   */
  boolean hasElement();
  /**
   * @return The element.
   */
  Element getElement();

  /**
   * When element is unset, this returns the default instance, never null.
   */
  ElementOrBuilder getElementOrBuilder();
}
