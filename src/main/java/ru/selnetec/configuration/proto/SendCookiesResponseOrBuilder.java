/*
 * Read-only view of a send-cookies response that declares no fields of its own.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.MessageOrBuilder;

public interface SendCookiesResponseOrBuilder extends
        MessageOrBuilder {
}
