package ru.selnetec.screenbuilder;

import ru.selnetec.configuration.proto.Binding;

/**
 * интерфейс успешной подготовки bindings
 *
 */

public interface Callback {
    /**
     * Called only on success; this interface declares no failure method.
     */
    void success(Binding binding);
}
