package ru.selnetec.screenbuilder;

/**
 * Строитель экрана
 */

public abstract class ScreenBuilderInterface {
    /**
     * id экрана для отрисовки
     */
    protected Integer screenId;
    /**
     * конфигурация для отрисовки
     */
    protected String config = "";

    /**
     * Конструктор
     *
     * @param id screen id
     * @param configuration string
     */
    ScreenBuilderInterface(Integer id, String configuration) {
        this.screenId = id;
        // A null configuration replaces the "" default, so config can be null.
        this.config = configuration;
    }
}
