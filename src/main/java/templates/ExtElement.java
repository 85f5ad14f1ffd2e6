/*
 * Base class for interface elements built from configuration. Each instance wraps a protobuf
 * Element and its Configuration, owns a list of child elements and a view, and keeps string values
 * in an integer-keyed field map. Values arrive through bindings: updateElements walks the
 * configuration's bindings in order and resolves each one through getData, which reads a literal
 * value, the first row of a dataset, a cookie or another element's field. It passes each binding's
 * position and value to setBindingValue, then recurses into the children. update() drives a full
 * refresh: it locks the screen, collects datasets, then unlocks and calls updateElements on the UI
 * thread. Margin and padding strings use a shorthand of one to four values in top, right, bottom,
 * left order, converted from dp to pixels.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.orhanobut.logger.Logger;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.selnetec.configuration.proto.Action;
import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.logix.Logix;
import ru.selnetec.managers.ActionManager;
import ru.selnetec.managers.IActionManager;
import ru.selnetec.screenbuilder.DatasetCollector;
import ru.selnetec.utils.Visual;

/**
 * Родительский класс для всех возможных элементов программного интерфейса. Расширяет
 * интерфейс IBindings. Предусматривает реализацию методов
 * 1) Метод init() - специфическая для каждого элемента инициализация
 * 2) Изменение значений выравнивания и отступов установленных родительским элементом
 * 3) Доступ к своему свойству Element
 * 4) Доступ и установка своего виджета
 * 5) Определение и добавление дочерних элементов
 * 6) Установка родительского выравнивания
 * 7) Получение окружения - Context
 * 8) Добавление отступов
 * 9) Хранение значений элемента, переданных родительским элементом
 * 10) Специфическая для родительского элемента инициализация
 * 11) Реализация обработки событий
 * 12) Установка для значений биндингов
 */
public abstract class ExtElement implements IBindings {

    private static final String TAG = "ExtElement";

    public abstract void failBinding(Binding binding);

    /**
     * Element-specific setup hook; being package-private and abstract, only subclasses in this
     * package can implement it.
     */
    abstract void init();

    protected Context mContext;

    protected Configuration mConfiguration;
    protected Element mElement;
    /**
     * Child elements in insertion order; updateElements, rebindingElements and onDestroy recurse
     * through this list depth-first.
     */
    private ArrayList<ExtElement> mChildren;
    /**
     * Выравнивание элемента относительно родителя
     */
    protected int mAlign;

    /**
     * Список значений, переданных родителем
     */
    protected List<String> mElementValueList;

    /**
     * Widget created by the subclass; setPadding dereferences it without a check, so it must be
     * assigned before setPadding is called, while postBuild tolerates null.
     */
    public View mView;

    /**
     * Boxed so that null means not yet set; the setters take a primitive int.
     */
    protected Integer mVerticalRelativeAlign;
    protected Integer mHorizontalRelativeAlign;

    private ViewGroup.MarginLayoutParams mMarginLayoutParams;

    /**
     * Pixel values already converted from dp; margins start at 0 and setMargins only stores them
     * here without applying them to the view.
     */
    protected int mMarginTop, mMarginRight, mMarginBottom, mMarginLeft;
    protected int mPaddingTop, mPaddingRight, mPaddingBottom, mPaddingLeft;

    /**
     * Values written by setBindingValue and setField, keyed by binding position; type-3 bindings
     * of other elements read them through getField.
     */
    private HashMap<Integer, String> mFields = new HashMap<>();

    protected Dataset mDataset;

    /**
     * Datasets keyed by dataset number; setPoolDataset keeps the caller's map itself, and
     * updateElements hands the same map to every child.
     */
    protected ConcurrentHashMap<Integer, Dataset> mPoolDataset;
    /**
     * Key passed to DatasetCollector.collect and to the cache manager's getDataset when this
     * element's data is fetched.
     */
    private String mDatasetHashKey = null;
    private boolean mIsCachedDatasetActual = true;

    private HashMap<Integer, String> fields = new HashMap<>();

    /**
     * Children and the value list start empty and margins start at 0; no view is created here.
     */
    public ExtElement(Context context, Element element, Configuration configuration) {
        mContext = context;
        mElement = element;
        mConfiguration = configuration;
        mChildren = new ArrayList<>();
        mElementValueList = new ArrayList<>();
        mMarginBottom = 0;
        mMarginLeft = 0;
        mMarginRight = 0;
        mMarginTop = 0;
    }

    public Element getElement() {
        return mElement;
    }

    /**
     * Выравнивание элемента, переданное родительским элементом
     */
    public int getAlign() {
        return mAlign;
    }

    public View getView() {
        return mView;
    }

    public void addChild(ExtElement extElement) {
        mChildren.add(extElement);
    }

    public List<ExtElement> getChildren() {
        return mChildren;
    }

    public List<String> getElementValueList() {
        return mElementValueList;
    }

    /**
     * Appends, so repeated calls accumulate values instead of replacing earlier ones.
     */
    public void addElementValue(List<String> values) {
        mElementValueList.addAll(values);
    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataset) {
        // A null result, such as an unknown cookie or an unresolved element, leaves the previous
        // field value in place instead of clearing it.
        String data = getData(binding, dataset);
        if (data != null) setField(index, data);
    }

    public void setParentAlign(int parentAlign) {
        mAlign = parentAlign;
    }

    public void setMargins(String elementIndents) {
        if (elementIndents == null) {
            return;
        }

        Resources r = mContext.getResources();
        // Tokens must be separated by single spaces; two spaces in a row produce an empty token,
        // which fails to parse.
        String[] indents = elementIndents.split(" ");
        int[] intIndents = new int[4];
        // Any parse failure, or a fifth token overflowing intIndents, returns early and leaves the
        // previous margins untouched, so the switch only sees one to four tokens.
        try {
            int i = 0;
            for (String indent : indents) {
                intIndents[i] = Visual.dptopx(r, Float.parseFloat(indent));
                i++;
            }
        } catch (Exception e) {
            return;
        }

        // Shorthand: "8 16" gives top and bottom 8 dp and right and left 16 dp, each in pixels;
        // three values set top, then left and right together, then bottom.
        switch (indents.length) {
            case 1:
                mMarginTop = intIndents[0];
                mMarginRight = intIndents[0];
                mMarginBottom = intIndents[0];
                mMarginLeft = intIndents[0];
                break;
            case 2:
                mMarginTop = intIndents[0];
                mMarginRight = intIndents[1];
                mMarginBottom = intIndents[0];
                mMarginLeft = intIndents[1];
                break;
            case 3:
                mMarginTop = intIndents[0];
                mMarginRight = intIndents[1];
                mMarginBottom = intIndents[2];
                mMarginLeft = intIndents[1];
                break;
            case 4:
                mMarginTop = intIndents[0];
                mMarginRight = intIndents[1];
                mMarginBottom = intIndents[2];
                mMarginLeft = intIndents[3];
                break;
        }
    }

    public void setPadding(String elementPaddings) {
        if (elementPaddings == null) {
            return;
        }

        Resources r = mContext.getResources();
        String[] paddings = elementPaddings.split(" ");
        int[] int_paddings = new int[4];
        try {
            int i = 0;
            for (String key : paddings) {
                // The float is truncated to int before conversion, so "1.5" becomes 1 dp, whereas
                // setMargins keeps the fraction.
                int_paddings[i] = Visual.dptopx(r, (int) Float.parseFloat(key));
                i++;
            }
        } catch (Exception e) {
            return;
        }

        switch (paddings.length) {
            case 1:
                mPaddingTop = int_paddings[0];
                mPaddingRight = int_paddings[0];
                mPaddingBottom = int_paddings[0];
                mPaddingLeft = int_paddings[0];
                break;
            case 2:
                mPaddingTop = int_paddings[0];
                mPaddingRight = int_paddings[1];
                mPaddingBottom = int_paddings[0];
                mPaddingLeft = int_paddings[1];
                break;
            case 3:
                mPaddingTop = int_paddings[0];
                mPaddingRight = int_paddings[1];
                mPaddingBottom = int_paddings[2];
                mPaddingLeft = int_paddings[1];
                break;
            case 4:
                mPaddingTop = int_paddings[0];
                mPaddingRight = int_paddings[1];
                mPaddingBottom = int_paddings[2];
                mPaddingLeft = int_paddings[3];
                break;
        }

        // Reached only with one to four parsed values, since other counts return earlier; the
        // padding goes to the view at once.
        mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void buildLayoutParams(ViewGroup.LayoutParams layoutParams) {}

    public void setLayotParams(ViewGroup.MarginLayoutParams marginLayoutParams){
        mMarginLayoutParams = marginLayoutParams;
    }

    /**
     * @return отступы в порядке: слева, сверху, справа, снизу
     */
    public int[] getPaddingsOrMargins(String indents) {
        // Null gives an empty array rather than four zeros, so callers indexing into the result
        // must check its length first.
        if (indents == null) {
            return new int[0];
        }

        Resources r = mContext.getResources();
        String[] indentsList = indents.split(" ");
        int[] new_indents = new int[4];
        int i = 0;
        // Integer.parseInt rejects decimals such as "1.5"; a failing token stays 0 and the loop
        // continues, and a fifth token also throws inside the try and is swallowed.
        for (String key : indentsList) {
            try {
                new_indents[i] = Visual.dptopx(r, Integer.parseInt(key));
            } catch (Exception e) {
            }
            i++;
        }

        int[] result = new int[4];
        // Reorders the shorthand to left, top, right, bottom: "4 8" yields {8, 4, 8, 4} and "1 2 3
        // 4" yields {4, 1, 2, 3}, in converted pixels; more than four tokens yield all zeros.
        switch (indentsList.length) {
            case 1:
                result[0] = new_indents[0];
                result[1] = new_indents[0];
                result[2] = new_indents[0];
                result[3] = new_indents[0];
                break;
            case 2:
                result[0] = new_indents[1];
                result[1] = new_indents[0];
                result[2] = new_indents[1];
                result[3] = new_indents[0];
                break;
            case 3:
                result[0] = new_indents[1];
                result[1] = new_indents[0];
                result[2] = new_indents[1];
                result[3] = new_indents[2];
                break;
            case 4:
                result[0] = new_indents[3];
                result[1] = new_indents[0];
                result[2] = new_indents[1];
                result[3] = new_indents[2];
                break;
            default:
                result[0] = 0;
                result[1] = 0;
                result[2] = 0;
                result[3] = 0;
        }
        return result;
    }

    /**
     * Построение drawable border
     *
     * @param statusColor цвет избранного
     * @param strokeColor цвет бордера
     * @param leftPx      отступ слева в пикселях
     * @param topPx       отступ по верху в пикселях
     * @param rightPx     отступ справа в пикселях
     * @param bottomPx    отступ снизу в пикселях
     */
    @SuppressWarnings("SameParameterValue")
    protected Drawable buildBorderDrawable(
            int statusColor,
            int strokeColor,
            int leftPx,
            int topPx,
            int rightPx,
            int bottomPx) {
        // Stroke width is the widest side. Each side then gets a layer inset of its own width
        // minus that maximum, which is zero or negative and pushes that edge outward. Example:
        // left 2, top 4, right 4, bottom 2 gives a stroke of 4 and insets -2, 0, 0, -2, so only 2
        // px of stroke stays inside the bounds on the left and bottom.
        int normalizePaddings = Math.max(Math.max(leftPx, rightPx), Math.max(topPx, bottomPx));
        GradientDrawable backDrawable = new GradientDrawable();
        backDrawable.setShape(GradientDrawable.RECTANGLE);
        backDrawable.setColor(statusColor);
        backDrawable.setStroke(normalizePaddings, strokeColor);

        Drawable[] drawables = new Drawable[1];
        drawables[0] = backDrawable;
        LayerDrawable progressLayer = new LayerDrawable(drawables);

        // A zero side does not get a zero inset; its edge moves 100 px outside the bounds so that
        // its stroke lies beyond them.
        int left = leftPx != 0 ? leftPx - normalizePaddings : -100;
        int top = topPx != 0 ? topPx - normalizePaddings : -100;
        int right = rightPx != 0 ? rightPx - normalizePaddings : -100;
        int bottom = bottomPx != 0 ? bottomPx - normalizePaddings : -100;

        progressLayer.setLayerInset(0, left, top, right, bottom);
        return progressLayer;
    }

    /**
     * Построение drawable border
     *
     * @param statusColor  цвет избранного
     * @param strokeColor  цвет бордера
     * @param leftPx       отступ слева в пикселях
     * @param topPx        отступ по верху в пикселях
     * @param rightPx      отступ справа в пикселях
     * @param bottomPx     отступ снизу в пикселях
     * @param cornerRadius радиус скругления краев
     */
    @SuppressWarnings("SameParameterValue")
    protected Drawable buildBorderDrawable(
            int statusColor,
            int strokeColor,
            int leftPx,
            int topPx,
            int rightPx,
            int bottomPx,
            float cornerRadius) {
        // Same stroke width and inset scheme as the overload above, with corners rounded by
        // cornerRadius pixels.
        int normalizePaddings = Math.max(Math.max(leftPx, rightPx), Math.max(topPx, bottomPx));
        GradientDrawable backDrawable = new GradientDrawable();
        backDrawable.setShape(GradientDrawable.RECTANGLE);
        backDrawable.setColor(statusColor);
        backDrawable.setStroke(normalizePaddings, strokeColor);
        backDrawable.setCornerRadius(cornerRadius);

        Drawable[] drawables = new Drawable[1];
        drawables[0] = backDrawable;
        LayerDrawable progressLayer = new LayerDrawable(drawables);

        int left = leftPx != 0 ? leftPx - normalizePaddings : -100;
        int top = topPx != 0 ? topPx - normalizePaddings : -100;
        int right = rightPx != 0 ? rightPx - normalizePaddings : -100;
        int bottom = bottomPx != 0 ? bottomPx - normalizePaddings : -100;

        progressLayer.setLayerInset(0, left, top, right, bottom);
        return progressLayer;
    }

    /**
     * Построение drawable border градиент
     *
     * @param statusColor цвет избранного
     * @param strokeColor цвет бордера
     * @param leftPx      отступ слева в пикселях
     * @param topPx       отступ по верху в пикселях
     * @param rightPx     отступ справа в пикселях
     * @param bottomPx    отступ снизу в пикселях
     */
    @SuppressWarnings("SameParameterValue")
    protected Drawable buildBorderDrawable(
            int statusColor,
            int strokeColor,
            int leftPx,
            int topPx,
            int rightPx,
            int bottomPx,
            GradientDrawable.Orientation gradientOrientation,
            int[] colors) {
        // Builds two layers. The bottom layer is a fill: a linear gradient of colors along
        // gradientOrientation when both are given, otherwise a plain GradientDrawable with no
        // color set. A stroke-only rectangle sits on top, using the same width and per-side inset
        // scheme as the other overloads.
        int normalizePaddings = Math.max(Math.max(leftPx, rightPx), Math.max(topPx, bottomPx));
        GradientDrawable gradDrawable;
        if (gradientOrientation == null || colors == null) {
            gradDrawable = new GradientDrawable();
        } else {
            gradDrawable = new GradientDrawable(gradientOrientation, colors);
            gradDrawable.setCornerRadius(0f);
            gradDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            gradDrawable.setShape(GradientDrawable.RECTANGLE);
            gradDrawable.setGradientCenter(0.5f, 0.5f);
        }
        GradientDrawable strokeDrawable = new GradientDrawable();
        strokeDrawable.setShape(GradientDrawable.RECTANGLE);
        strokeDrawable.setStroke(normalizePaddings, strokeColor);

        Drawable[] drawables = new Drawable[2];
        drawables[0] = gradDrawable;
        drawables[1] = strokeDrawable;
        LayerDrawable progressLayer = new LayerDrawable(drawables);

        // Negative paddings become positive insets that shrink the fill on that side, and
        // non-negative paddings give 0. These are the fields setPadding writes, so the result
        // depends on whether that call has already run.
        progressLayer.setLayerInset(0,
                mPaddingLeft < 0 ? -mPaddingLeft : 0,
                mPaddingTop < 0 ? -mPaddingTop : 0,
                mPaddingRight < 0 ? -mPaddingRight : 0,
                mPaddingBottom < 0 ? -mPaddingBottom : 0);

        int left = leftPx != 0 ? leftPx - normalizePaddings : -100;
        int top = topPx != 0 ? topPx - normalizePaddings : -100;
        int right = rightPx != 0 ? rightPx - normalizePaddings : -100;
        int bottom = bottomPx != 0 ? bottomPx - normalizePaddings : -100;
        progressLayer.setLayerInset(1, left, top, right, bottom);
        return progressLayer;
    }

    protected Drawable buildShadowDrawable(int shadowColor, GradientDrawable.Orientation gradientOrientation) {
        // Linear fade from shadowColor to fully transparent in the given direction, drawn as a
        // sharp-cornered rectangle.
        int[] colors = {shadowColor, Color.TRANSPARENT};
        GradientDrawable gradient = new GradientDrawable(gradientOrientation, colors);
        gradient.setCornerRadius(0f);
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setGradientCenter(0.5f, 0.5f);

        return gradient;
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Обработчик события
     *
     * @param eventType Тип события
     */
    public void event(EventType eventType) {
        // Only the first event whose type matches is dispatched, and later events of the same type
        // are ignored; its actions are handed to the action manager with this element as their
        // source.
        for (Event event : mConfiguration.getEventsList()) {
            if (event.getType() == eventType.getNumber()) {
                IActionManager actionManager = Logix.getInstance().getActionManager();
                actionManager.putActions(event.getActionsList(), this);

                break;
            }
        }
    }

    /**
     * @param binding - биндинг
     * @return Тип биндинга = 0 -&gt; жестковбитое в конфигурационный файл value -&gt; возвращаем значение
     * value
     * Тип биндинга = 1 -&gt; из Dataset -&gt; возвращаем значение из Dataset
     * Тип биндинга = 2 -&gt; из cookie -&gt; возвращяем значение из cookie
     * Тип биндинга = 3 -&gt; из другого элемента -&gt; возвращяем значение в виде строки
     * </br>
     * Если Dataset не дает значения, то возвращается пустая строка
     */
    protected String getData(Binding binding, Dataset dataset) {
        String bindingData = null;
        if (binding.getType() == 0) {
            bindingData = binding.getValue();
        } else if (binding.getType() == 1 && dataset != null) {
            int index = binding.getIndex();
            if (dataset.getRowsCount() > 0) {
                try {
                    return dataset.getRows(0).getFields(index);
                } catch (Exception e) {
                    YandexMetrica.reportError(TAG, e);
                }
            }
            return "";
        } else if (binding.getType() == 2) {
            // The binding's value is used as the cookie name.
            bindingData = Logix.getInstance().getCookie(binding.getValue());
        } else if (binding.getType() == 3) {
            ExtElement element = null;
            try {
                // The binding value is parsed as the target element's id, and the binding index
                // selects that element's field; a non-numeric id or an unknown element gives null.
                element = ActionManager.findExtElement(Integer.parseInt(binding.getValue()));
            } catch (Exception ignored) {
            }

            if (element != null) bindingData = element.getField(binding.getIndex());
        }

        // Binding types other than 0 to 3 return null.
        return bindingData;
    }

    public String getData(Binding binding){
        // For type 1 the binding value names the dataset and is parsed without a guard, so a
        // non-numeric value throws here. A missing dataset or a null pool ends in getData(binding,
        // null), which returns null for type 1.
        if (binding.getType() == 1 && mPoolDataset != null) {
            Integer indexDataset = Integer.parseInt(binding.getValue());
            return mPoolDataset.containsKey(indexDataset) ?
                    getData(binding, mPoolDataset.get(indexDataset)) :
                    getData(binding, null);
        } else {
            return getData(binding, null);
        }
    }

    /**
     * Получить данные, установленные в конкретный индекс
     *
     * @param index - индекс
     * @return данные, установленные в конкретный индекс
     */
    public String getField(int index) {
        // An index that was never set returns null from the map, not an empty string.
        try {
            return mFields.get(index);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Получить данные из Dataset
     *
     * @param datasetIndex - номер Dataset
     * @param subIndex     - номер поля в Dataset.Row
     * @return Если Dataset есть в пуле Datasets и в нем есть строки -&gt; возвращает значение из
     * Dataset.Row
     * Иначе возвращает null.
     */
    public String getPostData(int datasetIndex, int subIndex) {
        // Works like a type-1 binding but with explicit dataset and field numbers; only row 0 is
        // read, and a missing pool, dataset or row gives null.
        if (mPoolDataset != null && mPoolDataset.containsKey(datasetIndex) &&
                mPoolDataset.get(datasetIndex).getRowsCount() > 0) {
            try {
                return mPoolDataset.get(datasetIndex).getRows(0).getFields(subIndex);
            } catch (Exception e) {
                YandexMetrica.reportError(TAG, e);
                return null;
            }
        }

        return null;
    }

    /**
     * Установить пул Datasets
     *
     * @param pool - пул Datasets
     */
    public void setPoolDataset(ConcurrentHashMap<Integer, Dataset> pool) {
        // A main dataset id of 0 means there is none. Otherwise the id is narrowed to int and, if
        // the pool holds it, becomes mDataset; pool must not be null in that case. The pool itself
        // is stored either way.
        int mainDatasetNum;
        if (mConfiguration.getMainDatasetId() != 0) {
            mainDatasetNum = (int)mConfiguration.getMainDatasetId();
            if(pool.containsKey(mainDatasetNum))
                setDataset(pool.get(mainDatasetNum));
        }
        mPoolDataset = pool;
    }

    public ConcurrentHashMap<Integer, Dataset> getPoolDataset() {
        return mPoolDataset;
    }

    /**
     * Блокирует экран, собирает Dataset'ы элемента из кэша и сети, затем обновляет элементы
     */
    public void update() {
        // The screen stays locked until the collector calls onLoad. mContext must be an Activity,
        // because the refresh is posted with runOnUiThread.
        Logix.getInstance().getScreenManager().lockScreen();
        DatasetCollector collector = new DatasetCollector() {
            @Override
            public void onLoad() {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logix.getInstance().getScreenManager().unlockScreen();
                        // The screen is unlocked before the subtree is rebound from the current
                        // pool.
                        updateElements(getPoolDataset());
                        removeDatasets();
                    }
                });
            }
        };
        // Collects the datasets for this element's Element, keyed by mDatasetHashKey, using the
        // cache-and-network collection type.
        collector.collect(mElement, mDatasetHashKey, DatasetCollector.CollectionType.COLLECTOR_CACHE_NET);
    }

    /**
     * Re-applies dataset and cookie bindings from the stored pool without replacing it, then
     * recurses into the children. Unlike updateElements, it skips type-3 bindings and raises no
     * event, and mPoolDataset must be set whenever a type-1 binding exists.
     */
    public void rebindingElements() {
        int index = 0;
        for (Binding binding : getConfiguration().getBindingsList()){
            if (binding.getType() == 1){
                Dataset dataset = mPoolDataset.get(Integer.parseInt(binding.getValue()));
                if (dataset != null){
                    setBindingValue(index, binding, dataset);
                }
            } else if (binding.getType() == 2){
                setBindingValue(index, binding, null);
            }
            // The counter advances for every binding, skipped or not, so it always equals the
            // binding's position in the configuration list, which subclasses switch on.
            index += 1;
        }

        // update all children
        for (ExtElement child : mChildren) {
            child.rebindingElements();
        }
    }

    /**
     * Обновление баиндингов элемента по имеющемуся пулу данных.
     *
     * @param pool - пул Datasets
     */
    public void updateElements(ConcurrentHashMap<Integer, Dataset> pool) {
        // update pool
        if (pool != null) setPoolDataset(pool);

        // update bindings
        int index = 0;
        // Type-0 literal bindings are not applied here. A type-1 binding whose dataset is missing
        // from pool keeps its previous value, and a null pool leaves all type-1 bindings untouched
        // and keeps the stored pool.
        for (Binding binding : getConfiguration().getBindingsList()) {
            if (binding.getType() == 1) {
                Dataset dataset = null;
                if (binding.getValue() != null && pool != null)
                    dataset = pool.get(Integer.parseInt(binding.getValue()));

                if (dataset != null) setBindingValue(index, binding, dataset);

            } else if (binding.getType() == 2) {
                setBindingValue(index, binding, null);
            } else if (binding.getType() == 3){
                setBindingValue(index, binding, null);
            }

            index += 1;
        }

        // update all children
        for (ExtElement child : mChildren) {
            // Children receive the same pool. After the subtree, the main dataset is refreshed and
            // the UPDATED event is raised; setDataset runs in a callback, so the event can fire
            // before mDataset changes.
            child.updateElements(pool);
        }

        // update main dataset
        updateMainDataset();

        // call event
        event(EventType.UPDATED);
    }

    /**
     * Дополнительное обновление данных по Dataset элемента
     */
    public void updateMainDataset(){
        // Fetches the main dataset by id and hash key from the cache manager and stores it on the
        // UI thread; results that are not a Dataset are dropped, and failures are only logged.
        if (mConfiguration.getMainDatasetId() != 0) {
            Logix.getInstance().getCacheManager().getDataset(mConfiguration.getMainDatasetId(), mDatasetHashKey, new ICallback() {
                @Override
                public void success(final Object object) {
                    if (object instanceof Dataset) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDataset((Dataset)object);
                            }
                        });
                    }
                }

                @Override
                public void failure() {
                    Logger.d(TAG, "failure: fail in main dataset");
                }
            });
        }
    }

    public void setDataset(final Dataset dataset){
        // Only stores the dataset; no binding is evaluated again here.
        mDataset = dataset;
    }

    /**
     * Получить окружение данного элемента
     *
     * @return окружение данного элемента
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Установка значения для определённого индекса
     *
     * @param index - индекс данных
     * @param data  - данные для установления
     */
    public void setField(int index, String data) {
        // Overwrites any earlier value at index; other elements' type-3 bindings read these
        // values.
        mFields.put(index, data);
    }

    public HashMap<Integer, String> getFields() {
        return mFields;
    }

    /**
     * Returns the actions of the first matching event, or null when none matches, so callers must
     * handle null.
     */
    protected List<Action> getActionsByEventType(int eventType) {
        for (Event event : mConfiguration.getEventsList()) {
            if (event.getType() == eventType)
                return event.getActionsList();
        }
        return null;
    }

    public Integer getHorizontalRelativeAlign() {
        return mHorizontalRelativeAlign;
    }

    public void setHorizontalRelativeAlign(int mHorizontalRelativeAlign) {
        this.mHorizontalRelativeAlign = mHorizontalRelativeAlign;
    }

    public Integer getVerticalRelativeAlign() {
        return mVerticalRelativeAlign;
    }

    public void setVerticalRelativeAlign(int mVerticalRelativeAlign) {
        this.mVerticalRelativeAlign = mVerticalRelativeAlign;
    }

    public void postBuild() {
        // A view without a click listener is made non-clickable; a view that has a listener, or a
        // missing view, is left unchanged.
        if(mView == null || mView.hasOnClickListeners()) return;
        mView.setClickable(false);
    }

    public String getDatasetHashKey() {
        return mDatasetHashKey;
    }

    public void setDatasetHashKey(String mHashKey) {
        this.mDatasetHashKey = mHashKey;
    }

    public void onDestroy(){
        // Only propagates down the tree, so a subclass that overrides this must call super to keep
        // its children notified.
        for(ExtElement child : mChildren) {
            child.onDestroy();
        }
    }
}
