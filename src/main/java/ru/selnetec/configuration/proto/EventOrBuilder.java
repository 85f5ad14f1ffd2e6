/*
 * Read-only accessors shared by an event message and its builder: an int type, plus indexed lists
 * of Binding and Action entries, each readable as messages or as OrBuilder views.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface EventOrBuilder extends
        MessageOrBuilder {

  int getType();

  List<Binding> 
      getBindingsList();

  Binding getBindings(int index);

  int getBindingsCount();

  List<? extends BindingOrBuilder> 
      getBindingsOrBuilderList();

  BindingOrBuilder getBindingsOrBuilder(
      int index);

  List<Action> 
      getActionsList();

  Action getActions(int index);

  int getActionsCount();

  List<? extends ActionOrBuilder> 
      getActionsOrBuilderList();

  ActionOrBuilder getActionsOrBuilder(
      int index);
}
