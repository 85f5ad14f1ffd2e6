/*
 * Shows bound dataset rows as map points inside a WebView that loads an HTML page from the app's
 * assets, and keeps the map centred on the device location. setDataset turns each row into a
 * MapPoint child. Once all points are ready, or a 3-second timer fires first, initYandexMap
 * configures the WebView and initMainMap pushes centre, points and zoom into a YandexMapInterface
 * object exposed to the page's JavaScript before loading the HTML. Bindings set the base URL,
 * asset file name, zoom and centre, and some of them trigger a load themselves. Network and GPS
 * location updates feed currentLocation, which overrides any bound centre and reloads the page.
 */
package templates;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.DatasetRow;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;
import ru.selnetec.threading.BackgroundTask;
import ru.selnetec.threading.TaskManager;
import ru.selnetec.utils.TimerManager;
import ru.selnetec.utils.UtilLocation;
import ru.selnetec.utils.YandexMapInterface;

/**
 * Acts as both the element and the LocationListener passed to LocationManager, so
 * removeUpdates(this) on detach stops every update it requested, whichever provider it came from.
 */
public class YandexMapWebView extends ExtElement implements LocationListener {

    private static final String TAG = "YandexMapWebView";

    /**
     * Binding indices dispatched by setBindingValue; each index selects one setter for the bound
     * string.
     */
    private static final int PADDING = 0;
    private static final int MARGIN = 1;
    private static final int API_URL = 2;
    private static final int APP_GOOGLE_PLAY_NAME = 3;
    private static final int SOURCE_HTML_FILE_NAME = 4;
    private static final int MAP_ZOOM = 5;
    private static final int MAP_CENTER_LAT = 6;
    private static final int MAP_CENTER_LONG = 7;
    private static final int ROUTE_TARGET_LAT = 8;
    private static final int ROUTE_TARGET_LONG = 9;

    /**
     * Minimum time in milliseconds and minimum distance in metres between updates, passed to every
     * requestLocationUpdates call here.
     */
    private static final int LOCATION_UPDATE_FQ = 10000;
    private static final int LOCATION_UPDATE_DISTANCE = 10;

    /**
     * Request code for the permission dialog; the callback in init compares against the same value
     * written as a literal.
     */
    private static final int REQUEST_GET_LOCATION = 121;

    /**
     * Base URL for loadDataWithBaseURL; it stays empty, and initMainMap refuses to load, until
     * setFullWebViewPath sees a non-empty apiUrl.
     */
    private String fullWebViewPath = "";

    /**
     * Delay in milliseconds before the timer started in setDataset forces the map to load, even if
     * some points' icons have not finished loading.
     */
    private static final int MAP_TIMEOUT = 3000;

    private int mapZoom = 16;
    /**
     * Boxed so that null means not yet bound; invalidate only loads once both are non-null.
     */
    private Double mapCenterLat;
    private Double mapCenterLong;
    private double routeTargetLat;
    private double routeTargetLong;

    /**
     * Name under which yandexMapInterface is visible to the page's JavaScript.
     */
    private static final String YANDEX_MAP_INTERFACE_CLASS_NAME = "YandexMapInterface";

    private String apiUrl;
    private String appGooglePlayName;
    private String sourceHtmlFile;
    private String sourceHtmlText;

    private static final String YANDEX_MAP_WAIT_FOR_POINTS = "YANDEX_MAP_WAIT_FOR_POINTS";

    /**
     * Last known device position; when set, it wins over the bound or default centre in
     * initMainMap and setMapNewPostion.
     */
    private LatLng currentLocation;

    private LocationManager locationManager;
    private YandexMapInterface yandexMapInterface;

    /**
     * Keeps the dataset and timer paths from loading the map twice; it is set only when
     * initYandexMap actually runs, not when a call to it is posted.
     */
    private boolean isMapInitialized = false;

    private ActivityCompat.OnRequestPermissionsResultCallback locationGetListener;

    /**
     * init runs right after the superclass constructor, so the WebView, the permission request and
     * the location subscription all happen when the element is created.
     */
    YandexMapWebView(Context iContext, Element iElement, Configuration iConfig) {
        super(iContext, iElement, iConfig);

        init();
    }

    @Override
    void init() {
        mView = new WebView(mContext);
        yandexMapInterface = new YandexMapInterface();

        // Assigned before checkGeoLocationPermossions so that the listener registered with Logix
        // there is already non-null; only a first grant result of GRANTED continues to
        // setLocation.
        locationGetListener = new ActivityCompat.OnRequestPermissionsResultCallback() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                Logger.d(TAG, "PERMISSION_GET");
                if (requestCode == 121) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setLocation();
                    }
                }

            }
        };
        // Also assigns locationManager, which the attach listener below relies on being non-null.
        checkGeoLocationPermossions();

        // Updates are requested again on each attach and removed on detach, so fixes arrive only
        // while the view is attached; each provider has its own try, so a failure of one, such as
        // a missing permission, does not skip the other.
        mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_FQ, LOCATION_UPDATE_DISTANCE, YandexMapWebView.this);
                } catch (Exception e) {
                    Logger.t(TAG).e(e.fillInStackTrace(), "");
                }
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_FQ, LOCATION_UPDATE_DISTANCE, YandexMapWebView.this);
                } catch (Exception e) {
                    Logger.t(TAG).e(e.fillInStackTrace(), "");
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (locationManager != null) {
                    locationManager.removeUpdates(YandexMapWebView.this);
                }
            }
        });
    }

    /**
     * Builds one MapPoint per row from the first child configuration, each given a single-row copy
     * of the dataset under the same id. A point becomes a child only when both its balloon and
     * route icons are available, either at once or after both load callbacks report true. Example:
     * with 3 rows, the add that brings getChildren() to 3 posts initYandexMap to the main thread.
     */
    @Override
    public void setDataset(Dataset pDataset) {
        super.setDataset(pDataset);

        if(pDataset!=null) {

            for(DatasetRow dRow : pDataset.getRowsList())   {

                Dataset.Builder builder = Dataset.newBuilder();
                builder.addRows(dRow);
                builder.setDatasetId(pDataset.getDatasetId());
                final Dataset rowDataset = builder.build();
                List<Dataset> sameNamedDatasets = new ArrayList<>();
                sameNamedDatasets.add(builder.build());

                // Child configuration 0 is the template for every point; the single-row dataset is
                // registered with the builder under the original dataset id.
                ElementBuilder eleBuilder = new ElementBuilder(mConfiguration.getChildren(0), mContext, mPoolDataset);
                eleBuilder.addDataset(pDataset.getDatasetId(), rowDataset);

                final MapPoint mPoint = (MapPoint) eleBuilder.build();
                // Icons already present: the point is added now and, if it was the last row, the
                // map is started.
                if (mPoint.getBaloonContentIcon() != null && mPoint.getRouteButtonIcon() != null) {
                    addChild(mPoint);
                    if (pDataset.getRowsCount() == getChildren().size() && !isMapInitialized) {
                        Handler handler = new Handler(mContext.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                initYandexMap();
                            }
                        });
                    }
                }else {
                    // The flags live in this per-point listener, so each point tracks its own two
                    // icons; a false result leaves its flag false, and the point is not added
                    // unless a later call reports true, leaving the timer to load the map without
                    // it.
                    mPoint.setPointsLoadListener(new MapPoint.PointsLoadListener() {
                        boolean ballonIconUpload = false;
                        boolean routeIconUpload = false;

                        @Override
                        public void balloonImageIsLoad(boolean result) {
                            ballonIconUpload = result;
                            checkForAdd();
                        }

                        @Override
                        public void routeImageIsLoad(boolean result) {
                            routeIconUpload = result;
                            checkForAdd();
                        }

                        private void checkForAdd() {
                            if(ballonIconUpload && routeIconUpload) {
                                addChild(mPoint);
                                if (pDataset.getRowsCount() == getChildren().size() && !isMapInitialized) {

                                    Handler handler = new Handler(mContext.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            initYandexMap();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            // запускаем таймер после добавления в контейнер. если он не будет отменен в течении MAP_TIMEOUT принудительно запускаем загрузку карты
            TimerManager.addSingleTask(YANDEX_MAP_WAIT_FOR_POINTS, MAP_TIMEOUT, new TimerManager.ITimerCallback() {
                @Override
                public void onTimerEvent(String name) {
                    // WebView calls must run on the main thread, so the forced load is posted to
                    // the main looper of Logix's context rather than run on the timer's thread.
                    Handler handler = new Handler(Logix.getInstance().getContext().getMainLooper());

                    if (!isMapInitialized) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                initYandexMap();
                            }
                        });

                    }
                }
            });

        }

    }

    /**
     * Dispatches by binding index; every setter is wrapped, so a bad value such as a non-numeric
     * zoom leaves the previous value in place.
     */
    @Override
    public void setBindingValue(int i, Binding b, Dataset d) {
        super.setBindingValue(i, b, d);

        String data = getData(b, d);
        switch (i) {
            case PADDING:
                try {
                    setPadding(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MARGIN:
                try {
                    setMargins(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Order matters: the URL is only combined into fullWebViewPath when
            // APP_GOOGLE_PLAY_NAME is bound after it.
            case API_URL:
                try {
                    setApiUrl(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case APP_GOOGLE_PLAY_NAME:
                try {
                    setAppGooglePlayName(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case SOURCE_HTML_FILE_NAME:
                try {
                    setSourceHtmlFile(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MAP_ZOOM:
                try {
                    setMapZoom(Integer.parseInt(data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Each centre coordinate triggers a full page load through invalidate once the other
            // one is also set.
            case MAP_CENTER_LAT:
                try {
                    setMapCenterLat(Double.parseDouble(data));
                } catch (Exception e) {
                    // invalid coordinate is silently ignored
                }
                break;
            case MAP_CENTER_LONG:
                try {
                    setMapCenterLong(Double.parseDouble(data));
                } catch (Exception e) {
                    // invalid coordinate is silently ignored
                }
                break;
            case ROUTE_TARGET_LAT:
                try {
                    setRouteTargetLat(Double.parseDouble(data));
                } catch (Exception e) {
                    // invalid coordinate is silently ignored
                }
                break;
            // Binding the route target longitude starts initYandexMap whatever the value of
            // isMapInitialized.
            case ROUTE_TARGET_LONG:
                try {
                    setRouteTargetLong(Double.parseDouble(data));
                } catch (Exception e) {
                    // invalid coordinate is silently ignored
                }
                break;
        }
    }

    /**
     * Failed bindings are ignored, so the matching setting keeps its current value.
     */
    @Override
    public void failBinding(Binding b) {
    }

    private void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    private void setAppGooglePlayName(String appGooglePlayName) {
        this.appGooglePlayName = appGooglePlayName;

        setFullWebViewPath();
    }

    /**
     * Example: apiUrl "x" and name "y" give "x.y"; an empty name gives just "x"; a null or empty
     * apiUrl leaves the previous path untouched.
     */
    private void setFullWebViewPath() {
        if (apiUrl != null && !apiUrl.equals("")) {
            fullWebViewPath = apiUrl;

            if(appGooglePlayName != null && !appGooglePlayName.equals("")) {
                fullWebViewPath += "." + appGooglePlayName;
            }
        }
    }

    private void setSourceHtmlFile(String sourceHtmlFile) {
        this.sourceHtmlFile = sourceHtmlFile;
    }

    private void setMapZoom(int mapZoom) {
        this.mapZoom = mapZoom;
    }

    private void setMapCenterLat(double mapCenterLat) {
        this.mapCenterLat = mapCenterLat;
        invalidate();
    }

    /**
     * Reloads the page with the new centre, but only once both coordinates are known.
     */
    private void invalidate() {
        if(this.mapCenterLat != null && this.mapCenterLong != null)
            initMainMap();
    }

    private void setMapCenterLong(double mapCenterLong) {
        this.mapCenterLong = mapCenterLong;
        invalidate();
    }

    private void setRouteTargetLat(double routeTargetLat) {
        this.routeTargetLat = routeTargetLat;
    }

    private void setRouteTargetLong(double routeTargetLong) {
        this.routeTargetLong = routeTargetLong;

        initYandexMap();
    }

    /**
     * Sets the flag first so dataset or timer posts that check it later skip the load, then
     * enables JavaScript and DOM storage before initMainMap loads the page.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initYandexMap() {
        setIsMapInitialized(true);

        WebSettings webSettings = ((WebView) mView).getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        initMainMap();
    }

    @SuppressLint("AddJavascriptInterface")
    private void initMainMap() {
        if (currentLocation != null) {
            mapCenterLat = currentLocation.latitude;
            mapCenterLong = currentLocation.longitude;
        }else {
            // The default is used when either coordinate is not bound; both must be non-null by
            // the time they are unboxed below.
            if (mapCenterLat == null || mapCenterLong == null) {
                setDefaultMapCenter();
            }
        }

        // Values are set on the interface before the page loads, so they are already in place when
        // the page starts.
        yandexMapInterface.setMapCenter(new double[]{mapCenterLat, mapCenterLong});
        yandexMapInterface.setMapPoints(getChildren());
        yandexMapInterface.setMapZoom(mapZoom);

        ((WebView) mView).addJavascriptInterface(yandexMapInterface, YANDEX_MAP_INTERFACE_CLASS_NAME);

        // Without a base URL nothing is loaded, though the interface above has already been
        // updated and attached.
        if (fullWebViewPath.isEmpty()) {
            Toast.makeText(mContext, "Не указана ссылка для апи Yandex карты.", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Reads the whole asset found under yandex_map/ into memory, using a buffer sized by
            // available().
            InputStream fileInputStream = mContext.getAssets().open("yandex_map/" + sourceHtmlFile);
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            fileInputStream.close();

            // Decoded with the platform default charset, while the load below declares UTF-8.
            sourceHtmlText = new String(buffer);

            ((WebView) mView).setWebViewClient(new WebViewClient());
            ((WebView) mView).setWebChromeClient(new WebChromeClient());

            ((WebView) mView).setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cmsg)
                {
                    // Forwards the page's console output, with its line and source, to the app
                    // log.
                    Logger.d("MyApplication", cmsg.message() + " -- From line "
                            + cmsg.lineNumber() + " of "
                            + cmsg.sourceId() );
                    return super.onConsoleMessage(cmsg);
                }
            });

            ((WebView) mView).loadDataWithBaseURL(fullWebViewPath, sourceHtmlText, "text/html", "UTF-8", null);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a fixed coordinate string through UtilLocation. If it yields a point, the second
     * setter makes both coordinates non-null, so invalidate runs initMainMap once from inside this
     * call before the outer initMainMap continues.
     */
    private void setDefaultMapCenter() {
        LatLng latLng = UtilLocation.getLatLong(mContext, "55.753559,37.609218", null);

        if (latLng != null) {
            setMapCenterLat(latLng.latitude);
            setMapCenterLong(latLng.longitude);
        }
    }


    /**
     * Every fix goes through locationRefresh, which ends in a page reload.
     */
    @Override
    public void onLocationChanged(Location location) {
        Logger.d(TAG, "onLocationChanged: " + location);
        locationRefresh(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.d(TAG, "onStatusChanged: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.d(TAG, "onProviderEnabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.d(TAG, "onProviderDisabled: " + provider);
    }

    /**
     * Asks for permission only when neither fine nor coarse access is granted; with either one
     * granted it subscribes to both providers directly, each in its own try.
     */
    private void checkGeoLocationPermossions() {
        locationManager = (LocationManager) mContext.getSystemService(mContext.LOCATION_SERVICE);

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logix.getInstance().addPermissionRequestListener(TAG, locationGetListener);
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_GET_LOCATION);
        } else {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_FQ, LOCATION_UPDATE_DISTANCE, this);
            } catch (Exception e) {
                Logger.t(TAG).e(e.fillInStackTrace(), "");
            }

            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_FQ, LOCATION_UPDATE_DISTANCE, this);
            } catch (Exception e) {
                Logger.t(TAG).e(e.fillInStackTrace(), "");
            }
        }
    }

    /**
     * Runs after a grant and needs both permissions, otherwise it asks again. After subscribing,
     * it seeds currentLocation from UtilLocation.getCurrentLocation so the next load centres on
     * it.
     */
    private void setLocation() {
        int fine = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fine == PackageManager.PERMISSION_GRANTED && coarse == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationMgr = getLocationManager();
            Logger.d(TAG, "ACCESS_LOCATION_GRANTED");
            try {
                locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getLocationUpdateFq(), getLocationUpdateDistance(), this);
            } catch (Exception e) {
                Logger.d(TAG, "NETWORK_FAIL_LOCATION");
            }
            try {
                locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, getLocationUpdateFq(), getLocationUpdateDistance(), this);
            } catch (Exception e) {
                Logger.d(TAG, "GPS_FAIL_LOCATION");
            }
            initLocation(null);
        } else {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_GET_LOCATION);
        }
    }

    private LocationManager getLocationManager() {
        return locationManager;
    }

    private static int getLocationUpdateFq() {
        return LOCATION_UPDATE_FQ;
    }

    private static int getLocationUpdateDistance() {
        return LOCATION_UPDATE_DISTANCE;
    }

    /**
     * A null argument means asking UtilLocation for a current fix; when none is available,
     * currentLocation keeps its previous value.
     */
    private void initLocation(Location loc) {
        Location location = loc == null ? UtilLocation.getCurrentLocation(locationManager) : loc;
        if (location != null) {
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * exec does no work; the task only serves to run postExec, which updates the position and the
     * interface centre and then reloads the page once TaskManager runs it.
     */
    @SuppressLint("StaticFieldLeak")
    private void locationRefresh(final Location loc) {
        BackgroundTask task = new BackgroundTask() {

            @Override
            protected Boolean exec() {
                return null;
            }

            @Override
            protected void postExec(Boolean result) {
                initLocation(loc);

                setMapNewPostion();

                initMainMap();
            }
        };
        TaskManager.getInstance().setupTask(task);
    }

    /**
     * Copies the current position into the centre fields before sending it to the interface; if no
     * position is known, the existing centre is sent as it is.
     */
    private void setMapNewPostion() {
        if (yandexMapInterface != null) {
            if (currentLocation != null) {
                mapCenterLat = currentLocation.latitude;
                mapCenterLong = currentLocation.longitude;
            }

            yandexMapInterface.setMapCenter(new double[]{mapCenterLat, mapCenterLong});
        }
    }

    /**
     * Setting false lets the next dataset or timer trigger load the map again.
     */
    public void setIsMapInitialized(boolean isMapInitialized) {
        this.isMapInitialized = isMapInitialized;
    }
}
