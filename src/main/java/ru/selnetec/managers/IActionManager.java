/*
 * Contract for running a list of actions against an element, either queued or synchronously, and
 * for showing a screen by its string id.
 */
package ru.selnetec.managers;

import java.util.List;

import ru.selnetec.configuration.proto.Action;

import templates.ExtElement;

public interface IActionManager {
    void putActions(List<Action> actions, final ExtElement element);
    void syncexecute(List<Action> actions, final ExtElement extElement);
    void showScreen(String screenId);
}
