/*
 * Abstract gateway to cached and network-loaded datasets, elements, screens and images, plus raw
 * request sending. Lookups either return cached values directly or report through ICallback,
 * CallbackDataset or IBindings listeners.
 */
package ru.selnetec.net.cache;

import android.graphics.Bitmap;

import java.util.Map;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.net.cache.model.Dataset;

import templates.IBindings;
import templates.ICallback;

public abstract class CacheManager {

    /**
     * ConditionManager turns this result into a string for dataset-state bindings with index 0.
     */
    public abstract String getDatasetStatus(int datasetId);

    /**
     * ConditionManager reads this for dataset-state bindings with index 2, through Logix's cache
     * manager.
     */
    public abstract long getDatasetLoadTime(int datasetId);

    public abstract void resetCacheDataset(int datasetId, String hashKey, String userId);

    public abstract void updateCachedParamsDataset(int datasetId,
                                                   String hashKey,
                                                   String userId,
                                                   Map<String, String> param);

    public abstract void getDataset(long datasetId, String hashKey, ICallback callback);

    public abstract void getDataset(long datasetId, String hashKey, final CallbackDataset callback);

    /**
     * Returns the model Dataset from the cache package, a different type from the proto Dataset
     * kept in ConditionManager's pool.
     */
    public abstract Dataset getCachedDatasetById(int datasetId, String hashKey);

    public abstract void getDataset(int index, String hashKey, Binding binding, IBindings listener);

    public abstract void getDatasetNet(long datasetId, String hashKey, IBindings listener);

    public abstract Element getElement(final int elementId, final ICallback callback);

    public abstract Element getScreen(final int screenId);

    /**
     * ConditionManager turns this result into a string for dataset-state bindings with index 3.
     */
    public abstract int getDatasetCacheStatus(final int datasetId);

    public abstract boolean sendRequest(CacheListener listener);
    /**
     * The overload without a timeout queues the request with no timer.
     */
    public abstract boolean sendRequest(CacheListener listener, int timeout);

    public abstract void reset();

    public abstract Bitmap getImage(int imageId, ICallback callback);

    public abstract void clearPool();

    /**
     * Callback на загрузку набора данных
     */
    public interface CallbackDataset {
        void success(Object object);
        void failure(long datasetId);
    }
}
