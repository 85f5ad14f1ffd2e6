package ru.selnetec.screenbuilder;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;

import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.BlankActivity;
import ru.selnetec.logix.Logix;

import templates.ElementBuilder;
import templates.ExtElement;

/**
 * Строитель экрана
 */
public class ScreenBuilder extends ScreenBuilderInterface {
    /**
     * Created lazily on first use, with screen id 0 and null config.
     */
    private static ScreenBuilder screenBuilder;
    public static final String SCREEN_ID = "SCREEN_ID";
    private static final String TAG = "ScreenBuilder";

    private ScreenBuilder() {
        super(0,null);
    }

    /**
     * Конструктор с параметрами
     *
     * @param screenId id экрана для отрисовки
     * @param config конфигурация экрана
     */
    private ScreenBuilder(Integer screenId, String config) {
        super(screenId, config);
    }

    /**
     * одиночка
     *
     * @return Screenbuilder
     */
    public static ScreenBuilder getInstance() {
        // Every caller shares the same instance, so its screenId and config are never per-screen.
        if (screenBuilder == null) {
            screenBuilder = new ScreenBuilder();
        }
        return screenBuilder;
    }

    /**
     * @param context context
     * @param element id экрана
     * @return intent
     */

    public Intent build(Context context, int element) {
        // BlankActivity reads the screen id back from the SCREEN_ID extra.
        Intent intent = new Intent(context, BlankActivity.class);
        intent.putExtra(SCREEN_ID, element);
        return intent;
    }

    /**
     * Возвращает view экрана
     * 
     *
     * @param element id для получения из Logix
     * @return view
     */
    public ExtElement build(LayoutInflater lf,int  element) {
        ElementBuilder builder = new ElementBuilder();
        // The screen is taken from Logix by id and built in the inflater's context.
        builder.setContext(lf.getContext());
        builder.setElement(Logix.getInstance().getScreen(element));
        return builder.build();
    }

    /**
     * Заглушка: всегда возвращает null
     * 
     * @param screenId id screen
     * @return null
     */
    public static Element getScreen(int screenId) {
        return null;
    }
}
