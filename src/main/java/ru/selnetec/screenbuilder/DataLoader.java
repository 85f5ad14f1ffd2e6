package ru.selnetec.screenbuilder;

import com.orhanobut.logger.Logger;

import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.Dataconverter;

import templates.ICallback;

/**
 * Загрузка данных:
 * </p>данные загружаются из кэша,
 * </p>из сети,
 * </p>из кэша и обновляются из сети
 * <p>
 * </p>
 * 
 * Загружаемые данные
 *
 */

public class DataLoader implements ICallback {
    private static final String TAG = "DataLoader";
    /**
     * Id элемента
     */
    private int element_id;
    /**
     * Элемент для которого надо загрузить данные
     */
    private Element element;
    /**
     * Загрузчик datasets
     */
    private DatasetCollector datasetCollector;
    /**
     * Hash-ключ datasets
     */
    private String mHashKey = null;

    /**
     * Конструктор
     *
     * @param element_id код загружаемого элемента
     */
    public DataLoader(int element_id) {
        // Loading starts inside the constructor, so an overriding onLoad may run before a
        // subclass's own fields are initialized.
        this.element_id = element_id;
        load();
    }

    /**
     * Конструктор
     *
     * @param element_id код загружаемого элемента
     * @param hashKey    кэш-ключ
     */
    public DataLoader(int element_id, String hashKey) {

        this.element_id = element_id;
        this.mHashKey = hashKey;
        load();
    }

    /**
     * загрузка или получение данных.
     */

    private void load() {
        Logger.t(TAG).d("load: ");
        // This object is passed as the callback. A non-null return is handled at once, and a null
        // return leaves success to be called later with the element.
        Element element = Logix.getInstance().getElement(element_id, this);
        if (element != null) {
            success(element);
        }
    }

    /**
     * Загрузка данных.
     *
     * @param element -  Element
     */
    private void loadData(Element element) {
        Logger.t(TAG).d("loadData: ");
        // The collector's onLoad is routed to this loader's onLoad, so overriding onLoad here is
        // how callers learn the data is ready.
        datasetCollector = new DatasetCollector() {
            @Override
            public void onLoad() {
                super.onLoad();
                DataLoader.this.onLoad();
            }
        };
        Logix logix = Logix.getInstance();
        // Only the first configuration is read, so the element must have at least one.
        Configuration configuration = element.getConfigurations(0);
        String rendertype = "";
        if (configuration.getBindingsCount() >= 12) {
            // Any exception while reading binding 12 leaves rendertype empty, which selects the
            // default cache-and-network branch.
            try {
                rendertype = Dataconverter.getData(configuration.getBindings(12), null, logix.getScreenManager(), logix);
            } catch (Exception e) {

            }
        }
        Logger.t(TAG).d("loadData: rendertype "+rendertype);
        switch (rendertype){
            case "1" :
                datasetCollector.collect(element, mHashKey, DatasetCollector.CollectionType.COLLECTOR_NET);
                break;
            case "2" :
                datasetCollector.collect(element, mHashKey, DatasetCollector.CollectionType.COLLECTOR_CACHE);
                break;
            case "3" :
                datasetCollector.collect(element, mHashKey, DatasetCollector.CollectionType.COLLECTOR_CACHE_NET);
                // onLoad fires right after the cache pass, whatever the cache held. It can fire
                // again when the network results complete the set.
                onLoad();
                break;
            case "4" :
                datasetCollector.collect(element, mHashKey, DatasetCollector.CollectionType.COLLECTOR_CACHE_NET);
                // Like case 3, but the early onLoad fires only if the cache supplied at least one
                // dataset.
                if(!datasetCollector.getPoolDataset().isEmpty()) {
                    onLoad();
                }
                break;
            default:
                datasetCollector.collect(element, mHashKey, DatasetCollector.CollectionType.COLLECTOR_CACHE_NET);
        }

    }

    /**
     * получение элемента
     * @return element
     */
    public Element getElement() {
        return element;
    }

    /**
     * Если данные получены после загрузки из сети, то устанавливает загруженную модель данных
     *
     * @param o -
     */
    @Override
    public void success(Object o) {
        // An element already returned synchronously by load is kept, and the callback argument is
        // ignored.
        if (element == null) {
            this.element = (Element) o;
        }
        loadData(element);
    }

    /**
     * обработчик ошибки
     */
    @Override
    public void failure() {

    }

    /**
     * получить Datasets
     * @return Datasets
     */
    public DatasetCollector getDatasetCollector() {
        return datasetCollector;
    }

    /**
     * обратный вызов при окончании загрузки данных
     */
    public void onLoad() {

    }
}
