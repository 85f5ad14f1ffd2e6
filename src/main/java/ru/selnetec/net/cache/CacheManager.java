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
     * Returns status as a string; getDatasetCacheStatus returns it as an int.
     */
    public abstract String getDatasetStatus(int datasetId);

    public abstract long getDatasetLoadTime(int datasetId);

    public abstract void resetCacheDataset(int schemeId, String cacheName, String url);

    public abstract void updateCachedParamsDataset(int schemeId,
                                                   String cacheName,
                                                   String url,
                                                   Map<String, String> param);

    /**
     * A bare null callback matches this overload and the CallbackDataset one, so the call would
     * not compile without a cast.
     */
    public abstract void getDataset(long schemeId, String cacheName, ICallback callback);

    public abstract void getDataset(long schaemeId, String cacheName, final CallbackDataset callback);

    public abstract Dataset getCachedDatasetById(int providerId, String url);

    public abstract void getDataset(int schemeId, String cacheName, Binding datasetId, IBindings listener);

    public abstract void getDatasetNet(long schemeId, String cacheName, IBindings listener);

    public abstract Element getElement(final int attributesId, final ICallback callback);

    public abstract Element getScreen(final int idStackPage);

    public abstract int getDatasetCacheStatus(final int datasetId);

    public abstract boolean sendRequest(CacheListener listener);
    /**
     * The overload without priority lets the implementation choose one.
     */
    public abstract boolean sendRequest(CacheListener listener, int priority);

    public abstract void reset();

    public abstract Bitmap getImage(int imageId, ICallback callback);

    public abstract void clearPool();

    /**
     * Callback на загрузку набора данных
     */
    public interface CallbackDataset {
        void success(Object object);
        void failure(long schemeId);
    }
}
