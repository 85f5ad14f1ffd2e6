/*
 * Read-only accessors shared by an error-response message and its builder: a text message, as
 * String or as bytes, and an indexed list of Action entries.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface ErrorResponseOrBuilder extends
        MessageOrBuilder {

  String getMessage();

  ByteString
      getMessageBytes();

  List<Action> 
      getActionsList();

  Action getActions(int index);

  int getActionsCount();

  List<? extends ActionOrBuilder> 
      getActionsOrBuilderList();

  ActionOrBuilder getActionsOrBuilder(
      int index);
}
