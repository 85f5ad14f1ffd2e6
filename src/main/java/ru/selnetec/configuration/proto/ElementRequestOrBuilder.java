/*
 * Common read view of a message and its builder, adding nothing beyond MessageOrBuilder's generic
 * accessors.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.MessageOrBuilder;

public interface ElementRequestOrBuilder extends
    // @@protoc_insertion_point(interface_extends:ru.selnetec.configuration.proto.ElementRequest)
    MessageOrBuilder {
}
