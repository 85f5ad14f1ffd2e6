/*
 * Acts as the root container of a configured screen. It stores screen-level settings from
 * bindings, fetches the screen's datasets on update, and answers field queries about load time and
 * data freshness. update locks the screen, collects datasets with the strategy the render type
 * picks, and on load unlocks, refreshes child elements and removes the datasets on the UI thread.
 * getField formats the load time and derives a relevance code from each pooled dataset's cache
 * status.
 */
package templates;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;

import com.orhanobut.logger.Logger;
import com.yandex.metrica.YandexMetrica;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;
import ru.selnetec.screenbuilder.DatasetCollector;

public class Screen extends LinearLayout {

    public static final int IS_MAIN_SCREEN = 1;
    public static final int IS_NOT_MAIN_SCREEN = 0;
    /**
     * setBindingValue accepts ids 0, 1, MAIN_SCREEN, FIELD_SCREEN_TIMING,
     * FIELD_SCREEN_DATASETS_TIMING and FIELD_RENDER_TYPE; SCREEN_TIMING and SCREEN_DATASETS_TIMING
     * share the values 7 and 8 with the FIELD_ constants.
     */
    public static final int MAIN_SCREEN = 5;
    public static final int SCREEN_TIMING = 7;
    public static final int SCREEN_DATASETS_TIMING = 8;
    public static final int FIELD_DATA_RELEVANCE = 11;
    public static final int FIELD_RENDER_TYPE = 12;
    /**
     * Render type strings read by update; "4" leads to the same cache-then-net collection as "3"
     * and as any unknown or empty value.
     */
    public static final String RENDER_TYPE_NET = "1";
    public static final String RENDER_TYPE_CACHE = "2";
    public static final String RENDER_TYPE_CACHE_NET = "3";
    public static final String RENDER_TYPE_CACHE_NET_NOT_EMPTY = "4";
    public static final int FIELD_SCREEN_TIMING = 7;
    public static final int FIELD_SCREEN_DATASETS_TIMING = 8;
    private static final String TAG = "Screen";
    private static final String SCREEN_TIMING_ERROR = "SCREEN_TIMING_ERROR";
    private static final String DATE_TIMING_FORMAT = "%d.%03d";
    /**
     * Codes getField returns for FIELD_DATA_RELEVANCE: "0" both cache and net, "1" net only, "2"
     * cache only, "-1" neither.
     */
    private static final String RELEVANCE_CACHE_NET = "0";
    private static final String RELEVANCE_NET = "1";
    private static final String RELEVANCE_CACHE = "2";
    private static final String RELEVANCE_NOT_FOUND = "-1";

    /**
     * Empty until property 12 is bound, which makes update fall to the default cache-and-net
     * collection.
     */
    private String mRenderType = "";
    private int isMainScreen = IS_NOT_MAIN_SCREEN;

    private long mScreenTiming;
    private long mScreenDatasetsTiming;

    public Screen(Context context, Element element, Configuration configuration) {

        super(context, element, configuration);
        buildLayoutParams();

    }

    @Override
    public void setBindingValue(int propertyId, Binding binding, Dataset dataset) {
        String value = getData(binding, dataset);
        switch (propertyId) {
            case 0:

                // A missing or malformed colour keeps the current background.
                try {
                    mView.setBackgroundColor(Color.parseColor("#" + value));
                } catch (Exception ignore) {

                }

                return;

            case 1:

                // Held weakly so the pending image request does not by itself keep the view
                // reachable; if it has been collected, the drawable is dropped.
                final WeakReference<View> weakReference = new WeakReference<>(mView);


                if (null != value && !value.isEmpty()) {

                    // A non-numeric id throws NumberFormatException out of this method, as this
                    // case has no try block; an empty or null value skips the request.
                    final int id = Integer.parseInt(value);

                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object image) {



                            final BitmapDrawable b = new BitmapDrawable(mContext.getResources(), (Bitmap) image);

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    final View bgView = weakReference.get();

                                    // setBackground exists from API 16, so older devices get no
                                    // background image.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                                        if (null != bgView) {
                                            bgView.setBackground(b);
                                        }
                                    }

                                }
                            });


                        }

                        @Override
                        public void failure() {

                        }
                    });


                }

                return;

            case FIELD_RENDER_TYPE:

                // Null becomes empty so the string switch in update never sees null, which would
                // throw.
                mRenderType = (value == null) ? "" : value;

                return;
            case MAIN_SCREEN:

                try {

                    // Any integer is stored as given; an unparseable value falls back to
                    // IS_NOT_MAIN_SCREEN.
                    setIsMainScreen(Integer.parseInt(value));

                } catch (Exception ex) {
                    setIsMainScreen(IS_NOT_MAIN_SCREEN);
                    ex.printStackTrace();
                }

                return;

            case FIELD_SCREEN_TIMING:
                try {
                    // An unparseable value keeps the previous timing.
                    setScreenTiming(Long.parseLong(value));
                } catch (Exception ignore) {

                }

                return;

            case FIELD_SCREEN_DATASETS_TIMING:
                try {
                    setScreenDatasetsTiming(Long.parseLong(value));
                } catch (Exception ignore) {

                }
                return;

        }
    }

    private void buildLayoutParams() {

        // The RelativeLayout type is what a RelativeLayout parent reads; the view fills that
        // parent in both directions.
        android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);

        mView.setLayoutParams(layoutParams);

    }

    public void setIsMainScreen(int isMainScreen) {
        this.isMainScreen = isMainScreen;
    }

    public int getIsMainScreen() {
        return isMainScreen;
    }

    public void setScreenTiming(long screenTiming) {
        this.mScreenTiming = screenTiming;
    }

    public void setScreenDatasetsTiming(long screenDatasetsTiming) {
        this.mScreenDatasetsTiming = screenDatasetsTiming;
    }

    @Override
    public void update() {

        // Locked before collection starts and unlocked only in onLoad, so the screen stays locked
        // until the collector reports a load.
        Logix.getInstance().getScreenManager().lockScreen();

        DatasetCollector collector = new DatasetCollector() {
            @Override
            public void onLoad() {

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Logix.getInstance().getScreenManager().unlockScreen();
                        // Elements are refreshed from the pooled datasets before removeDatasets
                        // runs, all on the UI thread; mContext must be an Activity for this post.
                        updateElements(getPoolDataset());
                        removeDatasets();
                    }
                });
            }
        };

        // "2" reads only the cache, "1" only the network, and every other value cache then
        // network.
        switch (mRenderType) {
            case Screen.RENDER_TYPE_CACHE:
                collector.collect(mElement, getDatasetHashKey(), DatasetCollector.CollectionType.COLLECTOR_CACHE);
                break;
            case Screen.RENDER_TYPE_NET:
                collector.collect(mElement, getDatasetHashKey(), DatasetCollector.CollectionType.COLLECTOR_NET);
                break;
            case Screen.RENDER_TYPE_CACHE_NET:
                collector.collect(mElement, getDatasetHashKey(), DatasetCollector.CollectionType.COLLECTOR_CACHE_NET);
                break;
            case Screen.RENDER_TYPE_CACHE_NET_NOT_EMPTY:
                collector.collect(mElement, getDatasetHashKey(), DatasetCollector.CollectionType.COLLECTOR_CACHE_NET);
                break;
            default:
                collector.collect(mElement, getDatasetHashKey(), DatasetCollector.CollectionType.COLLECTOR_CACHE_NET);
                break;
        }

    }

    @Override
    @SuppressLint("DefaultLocale")
    public String getField(int field) {

        // Every field except these two returns the superclass value unchanged.
        String value = super.getField(field);

        switch (field) {
            case FIELD_SCREEN_TIMING:
                try {

                    // The value is read as milliseconds and split into whole seconds and leftover
                    // milliseconds: 12345 gives "12.345" and 5 gives "0.005". It reads
                    // super.getField, not mScreenTiming.
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(value));

                    return String.format(DATE_TIMING_FORMAT, seconds,
                            TimeUnit.MILLISECONDS.toMillis(Long.parseLong(value)) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(value))));
                } catch (Exception ex) {
                    // A null or non-numeric value is reported through YandexMetrica and logged,
                    // and the field reads "-1".
                    YandexMetrica.reportError(SCREEN_TIMING_ERROR, ex);

                    Logger.d(TAG, "getField: error calculate load time - " + ex.getMessage());
                }
                return "-1";
            case FIELD_DATA_RELEVANCE: {
                boolean haveNet = false;
                boolean haveCache = false;

                // An empty pool leaves both flags false, giving RELEVANCE_NOT_FOUND.
                for (Integer datasetId : mPoolDataset.keySet()) {
                    int datasetStatus = Logix.getInstance().getCacheManager().getDatasetCacheStatus(datasetId);

                    switch (ru.selnetec.net.cache.model.Dataset.CacheStatusEnum.valueOf(datasetStatus)) {
                        case CACHED_ACTUAL:
                        case CACHED_NOT_ACTUAL:
                        case CACHED_NOT_ACTULIZED:
                            haveCache = true;
                            break;
                        // There is no break here, so CACHED_ACTUALIZED sets both flags,
                        // NOT_CACHED_ACTULIZED sets only haveNet, and statuses not listed set
                        // neither.
                        case CACHED_ACTUALIZED:
                            haveCache = true;
                        case NOT_CACHED_ACTULIZED:
                            haveNet = true;
                            break;
                    }
                    // Once both flags are set, no later dataset can change the result, so the loop
                    // stops; for example a CACHED_ACTUAL dataset followed by a
                    // NOT_CACHED_ACTULIZED one gives "0".
                    if (haveNet && haveCache)
                        break;
                }

                if (haveNet && haveCache) {
                    //use cache and net
                    return RELEVANCE_CACHE_NET;
                } else {
                    if (haveCache) {
                        // cache only
                        return RELEVANCE_CACHE;
                    } else {
                        if (haveNet) {
                            // net only
                            return RELEVANCE_NET;
                        } else
                            return RELEVANCE_NOT_FOUND;
                    }
                }
            }
        }
        return value;
    }
}
