/*
 * Read-only view of a post response and its builder: an int result and indexed Action entries,
 * readable as messages or OrBuilder views.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface PostResponseOrBuilder extends
        MessageOrBuilder {

  int getResult();

  List<Action>
      getActionsList();

  Action getActions(int index);

  int getActionsCount();

  List<? extends ActionOrBuilder>
      getActionsOrBuilderList();

  ActionOrBuilder getActionsOrBuilder(
      int index);
}
