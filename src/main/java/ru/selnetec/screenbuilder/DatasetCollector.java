package ru.selnetec.screenbuilder;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;
import ru.selnetec.net.cache.CacheManager;

import templates.IBindings;

/**
 * сборщик datasets для element
 */

public class DatasetCollector implements CacheManager.CallbackDataset, IBindings {
    private static final String TAG = "DatasetCollector";
    /**
     * Пул загружаемых datasets
     */
    private List<Integer> datasets;
    /**
     * пул загруженных datasets
     */
    private ConcurrentHashMap<Integer,Dataset> poolDataset;

    /**
     * keyhash datasets
     */
    private String mDatasetHashKey;

    /**
     * конструктор
     */
    public DatasetCollector(){

    }

    /**
     * Конструктор принимает Element. Собирает binding. Загружает из сети.
     *
     * @param element для которого следует собрать Datasets
     */
    public DatasetCollector(Element element){
        datasets = new ArrayList<>();
        poolDataset = new ConcurrentHashMap<>();
        collect(element);
        load(CollectionType.COLLECTOR_NET);
    }

    /**
     * сбор и загрузка datasets element способом collectionType
     *
     * @param element    для которого следует собрать Datasets
     * @param hashKey    hashKey
     * @param collectionType тип сбора и загрузки
     */
    public void collect(Element element, String hashKey, CollectionType collectionType) {
        Logger.t(TAG).d("collect: hash key " + hashKey);
        this.mDatasetHashKey = hashKey;
        // Both collections are replaced, so a second collect drops earlier results; readers of
        // getPoolDataset should fetch it again.
        datasets = new ArrayList<>();
        poolDataset = new ConcurrentHashMap<>();
        collect(element);
        load(collectionType);
    }

    /**
     * Сбор id datasets из конфигураций элемента.
     *
     * @param element данные
     */
    private void collect(Element element) {
        // Ids are gathered from every configuration without duplicates; a main dataset id of 0
        // means none.
        for(Configuration configuration : element.getConfigurationsList()) {
            if(configuration.getDatasetIdsList()!=null) {
                loadBindingListForDatasetIds(configuration.getDatasetIdsList());
            }
            if(configuration.getMainDatasetId() != 0){
                loadBindingListForMainDataset(configuration.getMainDatasetId());
            }
        }

    }

    /**
     * Загрузка Datasets.
     *
     * @param collectionType способ сбора
     */
    private void load(CollectionType collectionType) {
        Logger.t(TAG).d("load: ");
            boolean nothingToLoad = datasets.isEmpty();
            // The loop walks a copy because synchronous callbacks remove ids from datasets during
            // the loop.
            for(Integer datasetId: new ArrayList<>(datasets)){
                switch (collectionType) {
                    case COLLECTOR_CACHE_NET:
                        // Cached objects fill the pool at once, but their ids stay pending until
                        // the cache manager calls back.
                        ru.selnetec.net.cache.model.Dataset dataset = Logix.getInstance().getCacheManager().getCachedDatasetById(datasetId, mDatasetHashKey);
                        if (dataset != null) {
                            if (dataset.getDatasetObject() != null) {
                                poolDataset.put(datasetId, dataset.getDatasetObject());
                            }
                        }
                        Logix.getInstance().getCacheManager().getDataset(datasetId, mDatasetHashKey, this);
                        break;
                    case COLLECTOR_CACHE:
                        // Missing cache entries count as failures, so the pending list still
                        // drains and onLoad is reached.
                        ru.selnetec.net.cache.model.Dataset result = Logix.getInstance().getCacheManager().getCachedDatasetById(datasetId, mDatasetHashKey);
                        if (result != null && result.getDatasetObject() != null) {
                            success(result.getDatasetObject());
                        }else{
                            failure(datasetId);
                        }
                        break;
                    case COLLECTOR_NET:
                        Logix.getInstance().getCacheManager().getDatasetNet(datasetId, mDatasetHashKey, this);
                        break;
                }
            }
        Logger.t(TAG).d("load: datasets in loading " + datasets.size());
            // Covers an element with no dataset ids; ids that resolve synchronously call onLoad from their callbacks.
            if(nothingToLoad){
                onLoad();
            }

    }

    private void loadBindingListForMainDataset(long datasetId) {
        // The long id is narrowed by cast; a value outside int range wraps.
        if(!datasets.contains((int)datasetId)) {
            datasets.add((int)datasetId);

        }
    }


    private void loadBindingListForDatasetIds(List<Long> datasetIdsList) {
        for(Long datasetId : datasetIdsList){
            if(!datasets.contains(datasetId.intValue())) {
                datasets.add(datasetId.intValue());
            }
        }
    }

    /**
     * загрузка Bindings.
     *
     * @param bindings Bindings
     */
    private void loadBindingList(List<Binding> bindings) {
        for (Binding binding : bindings) {
            if (binding.getType() == 1) {
                // Only type 1 bindings are read. Their value must parse as an int, otherwise
                // NumberFormatException is thrown.
                if(!datasets.contains(Integer.parseInt(binding.getValue()))) {
                    datasets.add(Integer.parseInt(binding.getValue()));
                }
            }
        }
    }

    /**
     * Получение загруженных datasets (properties)
     * @return datasets
     */
    public ConcurrentHashMap<Integer,Dataset> getPoolDataset() {
        return poolDataset;
    }

    /**
     * объект коллектор загрузился.
     * <p>
     * </p>
     * Если загрузилось все, что входило в список загрузки, то вызывается {@link #onLoad() Объект коллектор загрузился.}
     *
     * @param o dataset
     */
    @Override
    public void success(Object o) {
        Logger.t(TAG).d("success: ");
        Dataset dataset = (Dataset)o;
        // A null dataset is ignored: nothing leaves the pending list, and onLoad is not called.
        if(o!=null) {
            // The id comes from the dataset itself, not from the request that produced it.
            int datasetId=(int)dataset.getDatasetId();
            Logger.t(TAG).d("success: datasetId = " + datasetId);
            int index = datasets.indexOf(datasetId);
            if (index>=0){
                datasets.remove(index);
            }
            Logger.t(TAG).d("success: datasets in loading " + datasets.size());
            poolDataset.put(datasetId,dataset);
            if(datasets.size()==0){
                onLoad();
            }
        }
    }

    /**
     * Колбэк ошибки.
     * <p>
     * </p>
     * Убирает dataset из списка загрузки; если список опустел, вызывается {@link #onLoad()}.
     *
     * @param datasetId id dataset
     */
    @Override
    public void failure(long datasetId) {
        Logger.t(TAG).d("failure: datasetId = " + datasetId);
        int index = datasets.indexOf((int)datasetId);
        if (index>=0){
            datasets.remove(index);
        }
        Logger.t(TAG).d("failure: datasets in loading " + datasets.size());
        if(datasets.size()==0){
            onLoad();
        }
    }

    /**
     * Объект коллектор загрузился.
     */
    public void onLoad(){
        Logger.t(TAG).d("onLoad: ");
    }

    /**
     * Установка значения binding
     *
     * @param index binding
     * @param bind  binding
     * @param o     Возвращаемый объект
     */
    @Override
    public void setBindingValue(int index, Binding bind, Dataset o) {
        // index and bind are ignored; only the dataset goes to success.
        success(o);
    }

    /**
     * Если сборщик получил ошибку
     *
     * @param bind binding
     */
    @Override
    public void failBinding(Binding bind) {
        // The binding value must be a numeric dataset id, otherwise NumberFormatException is
        // thrown.
        failure(Integer.parseInt(bind.getValue()));
    }

    /**
     * удалить Dataset
     */
    public void removeDatasets(){
        // After this, getPoolDataset returns null until the next collect.
        poolDataset = null;
    }

    /**
     * Picks where collect takes data: cache then network, cache only, or network only.
     */
    public enum CollectionType {
        /**
         * сбор кэш и сеть
         */
        COLLECTOR_CACHE_NET,
        /**
         * сбор кэш
         */
        COLLECTOR_CACHE,
        /**
         * сбор сеть
         */
        COLLECTOR_NET
    }
}
