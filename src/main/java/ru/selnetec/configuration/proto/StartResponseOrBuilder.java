/*
 * Read-only view of a start response: an optional Application message whose presence
 * hasApplication reports.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.MessageOrBuilder;

public interface StartResponseOrBuilder extends
        MessageOrBuilder {

  boolean hasApplication();

  Application getApplication();

  ApplicationOrBuilder getApplicationOrBuilder();
}
