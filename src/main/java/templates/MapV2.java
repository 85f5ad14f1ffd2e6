/*
 * Shows a set of shops as markers on a map, as a searchable list grouped by distance, and as a
 * sliding detail panel for one chosen shop, all centred on the device location; each dataset row
 * becomes one MapPoint child. Construction inflates the layout and starts a chain of background
 * tasks. These resolve the location, then build the list, the slider, the detail panel and the map
 * in that order, because each later step reads fields the earlier ones fill. findNearestShops is
 * the shared source for the nearest shop, the list and the panel, and it writes each shop's
 * distance onto the child itself. The flags mapTrackingEnabled and mapCameraSystemMotion are
 * shared by location callbacks, map gestures and taps, and together they decide whether the camera
 * follows the user. When the network is absent at construction, the map is hidden, the list opens
 * and the slider is locked expanded until onNetworkStateChanged sees a connection.
 */
package templates;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.orhanobut.logger.Logger;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Text;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.DatasetRow;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.threading.BackgroundTask;
import ru.selnetec.threading.TaskManager;
import ru.selnetec.ui.view.list.Child;
import ru.selnetec.ui.view.list.Group;
import ru.selnetec.ui.view.list.IChildAdapter;
import ru.selnetec.ui.view.list.MtsExpandableListAdapter;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.MtsDialog;
import ru.selnetec.utils.UtilDisplay;
import ru.selnetec.utils.UtilLocation;
import ru.selnetec.utils.UtilNetwork;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * A configurable template element that also receives location updates, slide events from the
 * sliding panel, and row binding requests for the list through fillConvertView.
 */
public class MapV2  extends ExtElement
        implements LocationListener, SlidingUpPanelLayout.PanelSlideListener, IChildAdapter {
    private final static String TAG = "ControllerShopdetails";
    /**
     * Multiplier on the visible latitude and longitude span in mapLoadShops; with 1 the margin
     * taken off the lower-left corner equals one full screen span.
     */
    private static final int MAP_SCREEN_BUFFER_SIZE = 1;
    /**
     * Zoom used when the last lookup found no location fix (locationCurrentCenter true); the next
     * constant is used once a fix exists.
     */
    private static final int MAP_DEFAULT_ZOOM = 10;
    private static final int MAP_DEFAULT_FIND_LOCATION_ZOOM = 16;
    /**
     * Request code for the location permission prompt; locationGetListener reacts only to results
     * carrying this code.
     */
    public static final int REQUEST_GET_LOCATION = 121;

    /**
     * Quiet time in milliseconds. Markers reload only after no scroll event for longer than this,
     * and slider setup waits this long when the list is already open at start.
     */
    private static final int MAP_LOAD_SHOPS_DELAY = 300;
    /**
     * Computed once when the class loads, from the display width in pixels with integer division,
     * for example 1080 / 16 = 67.
     */
    private static final int MAP_MARKER_SIZE = UtilDisplay.getDisplayWidth() / 16;

    private static final String LOCATION_NOTICE_TITLE = "Местоположение неизвестно";
    private static final String LOCATION_NOTICE_TEXT = "Для определения точного местоположения необходимо подключение к GPS или мобильному интернету!";
    private static final String LOCATION_NOTICE_BUTTON_SETTINGS = "Настройки";

    private static final String NAVBAR_TITLE_SHOPS = "Салоны-магазины МТС";
    private static final String NAVBAR_TITLE_SHOP  = "Салон-магазин МТС";

    private static final String SHOPS_TEXT_GROUP_NEAREST = "Ближайший салон-магазин";
    /**
     * Both patterns take a kilometre threshold in place of %1$s; shopsGetListGroups chooses the
     * threshold.
     */
    private static final String SHOPS_TEXT_GROUP_CATEGORY = "Не далее %1$s км ";
    private static final String SHOPS_TEXT_GROUP_OTHERS = "Далее %1$s км ";
    /**
     * Not final: binding property 5 overwrites it, and because it is static the new text reaches
     * every instance.
     */
    private static String shop_text_nearest = "Ближайший салон-магазин";

    private static final String MTS_SHOP_URL = "";
    private static final String MTS_SHOP_CONFIRM_TITLE = "Интернет-магазин МТС";
    private static final String MTS_SHOP_CONFIRM_TEXT = "Открыть страницу в браузере?";
    /**
     * Passed as the minimum time in milliseconds between location updates; the next constant is
     * the minimum distance in metres.
     */
    private static final int LOCATION_UPDATE_FQ = 10000;
    private static final int LOCATION_UPDATE_DISTANCE = 10;
    private static final int SHOPS_COUNT_LIMIT = 20;
    private static final int SHOPS_ANIMATION_DURATION = 500;
    /**
     * Evaluated once when the instance is built. Later network changes do not reset it; they only
     * reach onNetworkStateChanged.
     */
    private boolean modeInitOffline = !UtilNetwork.isNetworkConnected();

    private View navbar;
    private TextView navbarTitle;
    private View navbarContainerTitle;
    private View navbarContainerSearch;
    private EditText navbarSearch;
    private ImageView navbarButtonList;
    /**
     * Lets an emptied search field trigger exactly one unfiltered reload; further empty-text
     * events are ignored while this stays true.
     */
    private boolean navbarSearchCleared = true;

    private Typeface typeFaceLatoRegular;

    private SlidingUpPanelLayout slider;
    private ScrollView sliderScroll;

    private View shops;
    private ExpandableListView shopsList;
    private TextView shopsNotFound;
    private View shopsProgress;
    private Animation shopsAnimationUp;
    private Animation shopsAnimationDown;
    private RotateAnimation shopsProgressAnimation;

    private TextView shopTitleNearest;
    private TextView shopTitleAddress;
    private TextView shopSchedule;
    private TextView shopDescMain;
    private TextView shopDescDetailTitle;
    private TextView shopDescNearestsTitle;
    private ExpandableListView shopDescDetailList;
    private ExpandableListView shopDescNearestsList;
    private View shopDescNearestsSeparator;
    private View shopTrack;

    private TextView shopDistance;


    private MapView map;
    private View mapButtonLocation;
    private View mapButtonZoomPlus;
    private View mapButtonZoomMinus;
    private View mapButtonMtsShop;

    private MapShopsOverlay mapOverlay;
    /**
     * Marker id (a random UUID) to shop id; together with mapShops this resolves a tapped marker
     * back to its MapPoint.
     */
    private Map<String, Integer> mapMarkers = new HashMap<>();
    /**
     * Shop id to shop for every shop that has a marker; mapSetupMarker uses it to skip a shop that
     * is already drawn.
     */
    private SparseArray<MapPoint> mapShops = new SparseArray<>();
    private Drawable mapMarkerIcon = null;
    /**
     * When true, location updates move the camera. User drags, list picks and taps on a shop other
     * than the nearest turn it off; the location button turns it on.
     */
    private volatile boolean mapTrackingEnabled = true;
    /**
     * Set before a camera move made by code while tracking, so the next gesture-begin event clears
     * it instead of switching tracking off.
     */
    private volatile boolean mapCameraSystemMotion = false;
    /**
     * Height in pixels left for the map above the collapsed panel; mapLoadShops uses it as the
     * bottom screen edge.
     */
    private int mapHeight;

    private LocationManager locationManager;
    private LatLng locationCurrent;
    /**
     * True when the latest lookup found no location, which selects MAP_DEFAULT_ZOOM instead of the
     * closer zoom. locationCurrent keeps its older value in that case.
     */
    private boolean locationCurrentCenter;
    private LatLng locationNearestShop;

    private MapPoint shopNearest;
    private MapPoint shopCurrent;

    private String titleNavBar = "";
    private Bitmap pointerIcon = null;
    private Bitmap listIcon = null;
    private Overlay userPositionOverlay;

    private String unitMeters;
    private String unitKilometers;

    private boolean mapButtonsVisible = true;

    /**
     * init runs from the constructor, so the layout is inflated and location setup starts before
     * the caller gets the instance.
     */
    public MapV2(Context context, Element element, Configuration configuration){
        super(context, element, configuration);
        init();
    }

    /**
     * Acts only on a connected state. A hidden map is shown and the slider made draggable without
     * collapsing it, then the location is refreshed in a background task.
     */
    public void onNetworkStateChanged() {
        if (UtilNetwork.isNetworkConnected()) {
            Logger.i(TAG, "Network connected.");
            if (mapIsHidden()) {
                mapShow();
                sliderEnable(false);
            }
            locationRefresh(null);
        }
    }

    /**
     * Requests location permission if neither fine nor coarse is granted; otherwise it subscribes
     * this object to network and GPS updates. Each provider has its own try, so a failure on one
     * still subscribes the other. The navbar is set up directly; the rest runs as nested
     * background tasks whose postExec steps build the views in order.
     */
    private View initView(final View v) {
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                )
        {
            // The listener calls setLocation once the user answers; until then no updates are
            // requested.
            Logix.getInstance().addPermissionRequestListener("MapV2", locationGetListener);
            ActivityCompat.requestPermissions((Activity) mContext,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_GET_LOCATION);
        } else {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_FQ, getLocationUpdateDistance(), this);
            } catch (Exception ex) {
                Logger.t(TAG).e(ex.fillInStackTrace(), "");
            }
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_FQ, getLocationUpdateDistance(), this);
            } catch (Exception ex) {
                Logger.t(TAG).e(ex.fillInStackTrace(), "");
            }
        }

        initNavbar();

        TaskManager.getInstance().setupTask(new BackgroundTask() {
            @Override
            protected Boolean exec() {
                // The user-position overlay is still null before initMap, so this fills only
                // locationCurrent and shopNearest.
                initLocation(null);
                return null;
            }

            @Override
            protected void postExec(Boolean result) {
                initShops(v);

                // The offline start opens the list inside initShops. In that case slider setup is
                // held back by MAP_LOAD_SHOPS_DELAY milliseconds; otherwise it follows at once.
                final int DELAY1 = shopsIsOpened()? MAP_LOAD_SHOPS_DELAY : 0;

                TaskManager.getInstance().setupTask(new BackgroundTask() {
                    @Override
                    protected Boolean exec() {
                        try { Thread.sleep(DELAY1); }
                        catch (InterruptedException e) { e.printStackTrace(); }

                        return null;
                    }

                    @Override
                    protected void postExec(Boolean result) {
                        initSlider(v);
                        initNearestShop(v);

                        // initMap comes after initLocation, so the camera can centre on
                        // locationCurrent and the user marker can be drawn.
                        initMap(v);

                        try
                        {
                            // With a location the list is sorted nearest first, so index 0 is the
                            // nearest shop. With no children, get(0) throws and the exception is
                            // logged.
                            shopNearest = findNearestShops(locationCurrent, "").get(0);
                            shopSetup(shopNearest);
                        }
                        catch (IndexOutOfBoundsException ignored) {
                            Logger.t(TAG).e(ignored.fillInStackTrace(), "");
                        }
                    }
                });
            }
        });

        return v;
    }

    @Override
    public void setDataset(Dataset dataset) {
        super.setDataset(dataset);

        // Each dataset row becomes its own single-row dataset with the parent's id. It is built
        // through the first child template, and the result is cast to MapPoint, so that template
        // must build MapPoint elements. The points of an earlier dataset are dropped first.
        if(dataset != null){
            getChildren().clear();
            for (final DatasetRow datasetRow : dataset.getRowsList()){
                Dataset.Builder builder = Dataset.newBuilder();
                builder.addRows(datasetRow);
                builder.setDatasetId(dataset.getDatasetId());

                Dataset childDataset = builder.build();

                List<Dataset> list = new ArrayList<>();
                list.add(builder.build());

                // A copy of the pool takes the row, so the screen's pool keeps the whole dataset.
                ElementBuilder elementBuilder = new ElementBuilder(mConfiguration.getChildren(0), mContext, mPoolDataset != null ? new ConcurrentHashMap<>(mPoolDataset) : null);
                elementBuilder.addDataset(dataset.getDatasetId(), childDataset);
                addChild((MapPoint) elementBuilder.build());
            }
        }

        // Redraws the markers from the new children; before initMap this returns early, and
        // initMap loads them later.
        mapLoadShops();
    }

    private void initLocation (Location location) {
        long currentTimeMillis = System.currentTimeMillis();

        // Without a passed fix, the last one the location manager knows is used.
        if (location == null)
            location = UtilLocation.getCurrentLocation(locationManager);

        if (location != null) {
            locationCurrent = new LatLng(location.getLatitude(), location.getLongitude());
            locationCurrentCenter = false;
        } else {
            // locationCurrent is not cleared here, so an older fix stays in use, only with the
            // wider zoom.
            locationCurrentCenter = true;
        }
        Logger.i(TAG, "init location time: " + (System.currentTimeMillis() - currentTimeMillis));
        // Everything below needs a fix, old or new.
        if (locationCurrent != null){
            currentTimeMillis = System.currentTimeMillis();
            try
            {
                // Looked up with an empty filter, so the nearest shop ignores the search text.
                this.shopNearest = findNearestShops(this.locationCurrent, "").get(0);
            }
            catch (IndexOutOfBoundsException ignored)
            {
                Logger.t(TAG).e(ignored.fillInStackTrace(), "");
            }
            if (shopNearest!= null)
                locationNearestShop = new LatLng(shopNearest.getLatitude(), shopNearest.getLongitude());

            // This overlay holds only the user marker, so it is emptied before the new one is
            // added.
            if (userPositionOverlay != null && !userPositionOverlay.getOverlayItems().isEmpty()) {
                userPositionOverlay.clearOverlayItems();
            }
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_position);

            GeoPoint point = new GeoPoint(this.locationCurrent.latitude, this.locationCurrent.longitude);
            BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
            OverlayItem overlayItem = new OverlayItem(point, drawable);
            // the overlay is created together with the map
            if (userPositionOverlay != null)
                userPositionOverlay.addOverlayItem(overlayItem);

        }
    }

    /**
     * Returns the cached bar on repeat calls, so the listeners are attached only on the first
     * call.
     */
    private View initNavbar() {
        if (navbar != null)
            return navbar;

        navbar = mView.findViewById(R.id.map_navbar);
        navbarContainerTitle = navbar.findViewById(R.id.title_container);

        navbarTitle = (TextView) navbar.findViewById(R.id.title);
        navbarTitle.setTypeface(FontBuilder.load("Lato-Regular", mContext));

        navbarContainerSearch = navbar.findViewById(R.id.search_container);
        navbarSearch = (EditText) navbar.findViewById(R.id.search);
        navbarSearch.setTypeface(FontBuilder.load("Lato-Regular", mContext));

        navbarButtonList = (ImageView) navbar.findViewById(R.id.btn_list);

        navbarResetTitle();

        final ImageView btnPointer = (ImageView) navbar.findViewById(R.id.pointer);
        btnPointer.setColorFilter(0xFFE30613);
        // This listener is replaced below when the context is an AppCompatActivity, so it only
        // serves other contexts.
        btnPointer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!stateBack()) navbarSearchClose();
            }
        });
        if(mContext instanceof AppCompatActivity)
        {
            final AppCompatActivity activity = (AppCompatActivity) mContext;
            btnPointer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // stateBack returns true when it undid a step; the list and pointer icons then
                    // go back to their list-closed look. Otherwise nothing was open, and the
                    // pointer opens the left drawer, which needs a DrawerLayout with id
                    // drawer_layout in the activity.
                    if (stateBack())
                    {
                        if (listIcon == null) navbarButtonList.setImageResource(R.drawable.ic_list);
                        else navbarButtonList.setImageBitmap(listIcon);

                        btnPointer.setImageResource(R.drawable.ic_navigation_menu);
                        navbarSearchClose();

                    }
                    else
                    {
                        DrawerLayout drawer = (DrawerLayout) activity.findViewById(
                                R.id.drawer_layout);
                        drawer.openDrawer(Gravity.LEFT);
                    }
                }
            });
        }


        // Opens the search and turns the pointer into a back arrow.
        navbar.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateSearchOpen();
                btnPointer.setImageResource(R.drawable.ic_arrow_back_black_24dp);

            }
        });

        // Toggles the list. Once binding images have loaded, their bitmaps replace the resource
        // icons; InvalidateNavbarPointer makes the same choice when the images arrive.
        navbarButtonList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shopsIsOpened()) {
                    shopsClose();
                    if (listIcon == null)
                        navbarButtonList.setImageResource(R.drawable.ic_list);
                    else
                        navbarButtonList.setImageBitmap(listIcon);
                    btnPointer.setImageResource(R.drawable.ic_navigation_menu);
                } else {
                    shopsOpen(true);

                    if (listIcon == null)
                        navbarButtonList.setImageResource(R.drawable.shop_list_opened);
                    else
                        navbarButtonList.setImageBitmap(pointerIcon);

                    btnPointer.setImageResource(R.drawable.ic_arrow_back_black_24dp);
                }
            }
        });

        navbar.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateSearchClear();
            }
        });

        if (navbarSearch != null) {
            navbarSearch.addTextChangedListener(new TextWatcher() {
                protected boolean reload = false;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reload rules on the trimmed text: 3 or more characters reload with that
                    // filter, which matches the 3-character minimum in findNearestShops. Falling
                    // to empty after a search reloads once, unfiltered. One or two characters
                    // reload nothing, so going from "abc" back to "ab" keeps the list filtered by
                    // "abc".
                    String searchText = navbarSearch.getText().toString().trim();

                    boolean reload = false;
                    if (searchText.length() > 2) {
                        reload = true;
                        navbarSearchCleared = false;
                    } else if (searchText.length() == 0 && !navbarSearchCleared) {
                        reload = true;
                        navbarSearchCleared = true;
                    }

                    if (reload)
                        shopsLoad(searchText);
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });
        }

        // Offline at start, the list has no toggle button.
        if (modeInitOffline) {
            navbarHideButtonList();
        }

        return navbar;
    }

    /**
     * The views and the slide listener are bound once; every call resets the panel's scroll and
     * state.
     */
    private void initSlider(View v) {
        if (slider == null) {
            slider = (SlidingUpPanelLayout) v.findViewById(R.id.slider);
            sliderScroll = (ScrollView) v.findViewById(R.id.sliderScrollView);
            slider.addPanelSlideListener(this);
        }

        sliderReset();
    }

    /**
     * Binds the detail panel views and fills them with the nearest shop if one is known; later
     * selections go through shopSetup.
     */
    private void initNearestShop(View v) {
        shopTitleNearest = (TextView) v.findViewById(R.id.shopTitleNearest);
        shopTitleNearest.setTypeface(FontBuilder.load("Lato-Regular", mContext));

        shopTitleAddress = (TextView) v.findViewById(R.id.shopTitleAddress);
        shopTitleAddress.setTypeface(FontBuilder.load("Lato-Regular", mContext));

        shopSchedule = (TextView) v.findViewById(R.id.shopSchedule);
        shopSchedule.setTypeface(FontBuilder.load("Lato-Regular", mContext));

        shopDescMain = (TextView) v.findViewById(R.id.shopDescMain);
        shopDescMain.setTypeface(FontBuilder.load("Lato-Regular", mContext));

        shopTrack = v.findViewById(R.id.shopTrack);

        shopDistance = (TextView) v.findViewById(R.id.shopDistance);
        shopDistance.setTypeface(FontBuilder.load("Lato-Regular", mContext));

        View trackImage = v.findViewById(R.id.shopTrackImage);
        trackImage.setVisibility(View.VISIBLE);

        shopDescDetailTitle = (TextView) v.findViewById(R.id.shopDescDetailTitle);
        shopDescDetailTitle.setTypeface(FontBuilder.load("Lato-Regular", mContext));

        shopDescDetailList = (ExpandableListView) getView().findViewById(R.id.shopDescDetailList);

        shopDescNearestsSeparator = v.findViewById(R.id.shopDescNearestsSeparator);

        shopDescNearestsTitle = (TextView) v.findViewById(R.id.shopDescNearestsTitle);
        shopDescNearestsTitle.setTypeface(FontBuilder.load("Lato-Regular", mContext));

        shopDescNearestsList = (ExpandableListView) getView().findViewById(R.id.shopDescNearestsList);
        // Returning true consumes group clicks, so groups cannot be collapsed by tapping.
        shopDescNearestsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        if (shopNearest == null) {
            Logger.w(TAG, "initNearestShop: nearest shop undefined!");
            return;
        }

        shopSetup(shopNearest);
    }

    /**
     * Binds the list views, prepares the slide animations and loads the full list.
     */
    private void initShops(View v) {
        shops = v.findViewById(R.id.shops);
        shopsNotFound = (TextView) shops.findViewById(R.id.shopsNotFound);
        shopsNotFound.setTypeface(FontBuilder.load("Lato-Regular", mContext));

        shopsAnimationUp = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
        shopsAnimationUp.setDuration(SHOPS_ANIMATION_DURATION);
        shopsAnimationDown = AnimationUtils.loadAnimation(mContext, R.anim.slide_down);
        shopsAnimationDown.setDuration(SHOPS_ANIMATION_DURATION);

        shopsList = (ExpandableListView) shops.findViewById(R.id.shopsList);
        shopsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        // Offline at start, the list opens with a zero-length animation.
        if (modeInitOffline)
            shopsOpen(false);

        // A null filter lists every shop.
        shopsLoad(null);
    }

    /**
     * Sizes the map, draws the user marker in an overlay of its own, wires the map buttons and the
     * scroll listener, then loads the markers. The kit's own my-location layer is switched off, so
     * the user position is shown only through userPositionOverlay.
     */
    private void initMap(View v) {
        map = (MapView) v.findViewById(R.id.map);
        map.getMapController().getOverlayManager().getMyLocation().setEnabled(false);

        OverlayManager overlayManager = map.getMapController().getOverlayManager();
        overlayManager.getMyLocation().setEnabled(false);

        ViewGroup.LayoutParams mapParams = map.getLayoutParams();
        // Map height is the display height minus the collapsed panel height, for example 1920 -
        // 200 = 1720 px. The button layer gets the same height, so the buttons stay above the
        // panel.
        mapHeight = UtilDisplay.getDisplayHeight((Activity) mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.shops_slider_panel_height);
        mapParams.height = mapHeight;
        map.setLayoutParams(mapParams);

        RelativeLayout mapButtonsContainer = (RelativeLayout) v.findViewById(R.id.mapButtons);
        ViewGroup.LayoutParams mapButtonsParams = mapButtonsContainer.getLayoutParams();
        mapButtonsParams.height = mapHeight;
        mapButtonsContainer.setLayoutParams(mapButtonsParams);

        // Centres the camera before the overlay exists; this needs only locationCurrent and
        // returns early without it.
        mapSetupCurrentPosition();

        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_position);
        // The overlay is created and registered once; later calls only empty it.
        if (userPositionOverlay == null) {
            userPositionOverlay = new Overlay(map.getMapController());
            overlayManager.addOverlay(userPositionOverlay);
        } else {
            userPositionOverlay.clearOverlayItems();
        }
        if (locationCurrent != null) {
            GeoPoint point = new GeoPoint(locationCurrent.latitude, locationCurrent.longitude);
            BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
            OverlayItem overlayItem = new OverlayItem(point, drawable);
            userPositionOverlay.addOverlayItem(overlayItem);
        }

        mapButtonLocation = v.findViewById(R.id.mapButtonLocation);
        mapButtonLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i(TAG, "Enable tracking");
                // Turns tracking back on, so the next location update moves the camera too.
                mapTrackingEnabled = true;
                mapSetupCurrentPosition();
            }
        });

        mapButtonZoomPlus = v.findViewById(R.id.mapZoomPlus);
        mapButtonZoomPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zoom changes by one level per tap, in each direction.
                map.getMapController().setZoomCurrent(map.getMapController().getZoomCurrent() + 1);
            }
        });
        mapButtonZoomMinus = v.findViewById(R.id.mapZoomMinus);
        mapButtonZoomMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map.getMapController().setZoomCurrent(map.getMapController().getZoomCurrent() - 1);
            }
        });
        mapButtonMtsShop = v.findViewById(R.id.mapButtonMtsShop);
        mapButtonMtsShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Parsing and the dialog sit inside a try, and the browser start has its own,
                    // so a failure such as no app to handle the link is dropped silently.
                    final Uri link = Uri.parse(MTS_SHOP_URL);

                    MtsDialog.showOkCancelDialog(mContext, MTS_SHOP_CONFIRM_TITLE, MTS_SHOP_CONFIRM_TEXT,
                            null, null, new MtsDialog.MtsDialogListener() {
                        @Override
                        public void mtsDialogYes() {
                            try
                            {
                                Intent sendIntent = new Intent(Intent.ACTION_VIEW, link);
                                mContext.startActivity(sendIntent);
                            }
                            catch (Exception ignored){}
                        }

                        @Override
                        public void mtsDialogNo() {
                        }
                    });
                } catch (Exception ignored) { }
            }
        });

        // The listener reloads the markers after the user stops moving the map.
        map.getMapController().addMapListener(mapCreateListener());

        // Offline at start the map is hidden; onNetworkStateChanged shows it again.
        if (modeInitOffline) mapHide();

        mapLoadShops();
    }

    /**
     * Undoes one UI step and returns whether it did. If search is open, it closes; offline the
     * text is cleared at once, while online one task closes the list after 200 ms and a second
     * clears the text after 900 ms. Online with the list open, the list closes, the toggle returns
     * and the panel resets. Offline with the list closed, the list reopens, along with the search
     * bar if it holds text. Anything else returns false.
     */
    private boolean stateBack()
    {
        if (navbarSearchIsOpened())
        {
            navbarSearchClose();
            if (modeInitOffline)
            {
                stateSearchClear();
            } else
            {
                TaskManager.getInstance().setupTask(
                        new BackgroundTask()
                        {
                            @Override
                            protected Boolean exec()
                            {
                                try
                                {
                                    Thread.sleep(200);
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                return true;
                            }

                            @Override
                            protected void postExec(Boolean result)
                            {
                                if (MapV2.this.shopsIsOpened())
                                    shopsClose();
                            }
                        });
                TaskManager.getInstance().setupTask(
                        new BackgroundTask()
                        {
                            @Override
                            protected Boolean exec()
                            {
                                try
                                {
                                    Thread.sleep(900);
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                            @Override
                            protected void postExec(Boolean result)
                            {
                                // Clearing the text fires the TextWatcher, which reloads the
                                // unfiltered list if a search had been made.
                                stateSearchClear();
                            }
                        });
            }
        } else if(!modeInitOffline && shopsIsOpened())
        {
            shopsClose();
            navbarShowButtonList();
            sliderReset();
        }
        else if (modeInitOffline && !shopsIsOpened())
        {
            shopsOpen(true);
            if(!navbarSearchEmpty())
                navbarSearchOpen(false, false);

            return true;
        } else return false;
        return true;
    }

    /**
     * Search shows its results in the list, so the list is opened if it is closed.
     */
    private void stateSearchOpen()
    {
        navbarSearchOpen(true, true);

        if (!shopsIsOpened())
            shopsOpen(true);
    }

    private void stateSearchClear()
    {
        navbarSearchClear();
    }

    /**
     * Hides the list toggle and swaps the title for the search field. With showKeyboard, focus and
     * the soft keyboard follow after a 500 ms background wait. With clear, the text is emptied,
     * which may reload the list through the TextWatcher.
     */
    private void navbarSearchOpen(boolean showKeyboard, boolean clear)
    {
        navbarHideButtonList();

        navbarContainerTitle.setVisibility(View.GONE);
        navbarContainerSearch.setVisibility(View.VISIBLE);

        if (showKeyboard)
            TaskManager.getInstance().setupTask(new BackgroundTask()
                    {
                        @Override
                        protected Boolean exec()
                        {
                            try
                            {
                                Thread.sleep(500);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            return true;
                        }
                        @Override
                        protected void postExec(Boolean result)
                        {
                            navbarSearch.requestFocus();
                            // The input service comes from the Logix context rather than mContext.
                            InputMethodManager imm = (InputMethodManager) Logix.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(navbarSearch, 0);

                        }
                    });
        if (clear) navbarSearchClear();
    }

    /**
     * Reverses navbarSearchOpen; the list toggle returns only when the screen did not start
     * offline.
     */
    private void navbarSearchClose()
    {
        if (!modeInitOffline) navbarShowButtonList();
        navbarContainerTitle.setVisibility(View.VISIBLE);
        navbarContainerSearch.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) Logix.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(navbarContainerSearch.getWindowToken(), 0);
    }

    private void navbarSearchClear()
    {
        navbarSearch.setText("");
    }

    private boolean navbarSearchEmpty()
    {
        Editable et = navbarSearch.getText();

        return et == null || et.toString().trim().length() < 1;
    }

    /**
     * Search has no flag of its own: its state is read from the title container, which
     * navbarSearchOpen and navbarSearchClose keep opposite to the search container.
     */
    private boolean navbarSearchIsOpened()
    {
        return navbarContainerTitle.getVisibility() == View.GONE;
    }

    private void navbarHideButtonList()
    {
        if(navbarButtonList != null)
            navbarButtonList.setVisibility(View.GONE);
    }

    private void navbarShowButtonList()
    {
        navbarButtonList.setVisibility(View.VISIBLE);
    }

    private void navbarResetTitle()
    {
        if (navbarTitle != null)
            navbarTitle.setText(titleNavBar);
    }

    /**
     * Writes the same titleNavBar as navbarResetTitle, but has no null check, so initNavbar must
     * have run first.
     */
    private void navbarSetTitleShop()
    {
        navbarTitle.setText(titleNavBar);
    }

    /**
     * Scrolls the panel to the top and chooses its mode from the current network state: locked and
     * expanded when offline, draggable and collapsed when online.
     */
    private void sliderReset() {
        sliderScroll.scrollTo(0, 0);
        if (!UtilNetwork.isNetworkConnected()) sliderDisable(true); else sliderEnable(true);
    }

    /**
     * An anchor at 1.0 removes the middle stop; with touch off, the user cannot drag the panel
     * back down.
     */
    private void sliderDisable(boolean expand) {
        Logger.i(TAG, "Slider disable");
        slider.setAnchorPoint(1.0f);
        if (expand) slider.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        slider.setTouchEnabled(false);
    }

    private void sliderEnable(boolean collapse) {
        Logger.i(TAG, "Slider enable");
        // The panel's middle stop sits at 70% of its travel.
        slider.setAnchorPoint(0.7f);
        if (collapse) slider.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        slider.setTouchEnabled(true);
    }

    /**
     * Anchored, expanded and dragging states all count as open; a missing slider counts as closed.
     */
    private boolean sliderIsOpen() {
        return slider != null  && slider.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED;
    }

    private void sliderCollapse() {
        slider.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onPanelSlide(View view, float slideOffset) {
        // The flag makes each crossing of the 0.1 offset animate the buttons once. Sliding from
        // 0.05 to 0.15 hides them, and falling back to 0.08 shows them; exactly 0.1 changes
        // nothing.
        if (slideOffset > 0.1f && mapButtonsVisible) {
            mapHideButtons();
            mapButtonsVisible = false;
        } else if (slideOffset < 0.1f && !mapButtonsVisible) {
            mapShowButtons();
            mapButtonsVisible = true;
        }
    }

    @Override
    public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState currentState) { }

    public void onPanelHidden(View view) {}

    /**
     * Fills the detail panel for one shop. It returns early when the shop id equals the one
     * already shown, so the texts and distance are not refreshed for the same shop. Address and
     * hours are read as HTML, with the compact flag on API 24 and newer.
     */
    private void shopSetup(final MapPoint shop) {
        Logger.d(TAG, "shopSetup " + shop.getCityAddress());
        if (shopCurrent != null && shopCurrent.getShopId() == shop.getShopId())
            return;

        shopCurrent = shop;

        Spanned title;
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            title = Html.fromHtml(shop.getCityAddress(), Html.FROM_HTML_MODE_COMPACT);
        } else {
            title = Html.fromHtml(shop.getCityAddress());
        }
        shopTitleAddress.setText(title);

        Spanned schedule;
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            schedule = Html.fromHtml(shop.getOpeningHours(), Html.FROM_HTML_MODE_COMPACT);
        } else {
            schedule = Html.fromHtml(shop.getOpeningHours());
        }
        shopSchedule.setText(schedule);

        // The nearest label appears only when this shop is the current nearest one; its text comes
        // from binding property 5.
        if (shopNearest != null && shop.getShopId() == shopNearest.getShopId()) {
            if (locationCurrentCenter) {
                shopTitleNearest.setText(shop_text_nearest);
            } else {
                shopTitleNearest.setText(shop_text_nearest);
            }
            shopTitleNearest.setVisibility(View.VISIBLE);
        } else {
            shopTitleNearest.setVisibility(View.GONE);
        }

        // locationDistance returns an empty string without a fix; a formatted value that starts
        // with "0 " is replaced by a fixed "10 м" label.
        String distance = locationDistance(shop);
        if (distance == null) {
            distance = "";
        } else if (distance.startsWith("0 ")) {
            distance = "10 м";
        }
        shopDistance.setText(distance);

        List<Text> shopOptions = shopLoadOptions(shop.getOptions());

        if (shopOptions == null || shopOptions.isEmpty()) {
            shopDescMain.setVisibility(View.GONE);
        } else {
            shopDescMain.setText(null);
            shopDescMain.setVisibility(View.VISIBLE);
        }

        shopOptions = shopLoadOptions(shop.getAbilities());

        if (shopOptions == null || shopOptions.isEmpty()) {
            shopDescDetailTitle.setVisibility(View.GONE);
            shopDescDetailList.setVisibility(View.GONE);
        } else {
            shopDescDetailTitle.setVisibility(View.VISIBLE);
            shopDescDetailList.setVisibility(View.VISIBLE);
        }

        // Touching the track view opens the navigator toward this shop, and returning false passes
        // the event on. Slider touch is paused for 100 ms only if it was enabled, so a slider
        // locked by sliderDisable is not unlocked here.
        shopTrack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                UtilLocation.openNavigator((Activity) mContext, new LatLng(shop.getLatitude(), shop.getLongitude()));
                if (slider.isTouchEnabled())
                {
                    slider.setTouchEnabled(false);
                    TaskManager.getInstance().setupTask(new BackgroundTask()
                    {
                        @Override
                        protected Boolean exec()
                        {
                            try
                            {
                                Thread.sleep(100);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            return true;
                        }

                        @Override
                        protected void postExec(Boolean result)
                        {
                            slider.setTouchEnabled(true);
                        }
                    });
                }
                return false;
            }
        });

        // Runs last, after the panel texts are in place.
        shopLoadNearests(shop);
    }

    /**
     * Recomputes and stores distances on every child through findNearestShops, then keeps the
     * nearest-shops section hidden.
     */
    private void shopLoadNearests(MapPoint shop) {
        findNearestShops(locationCurrent, "");
        shopDescNearestsSeparator.setVisibility(View.GONE);
        shopDescNearestsTitle.setVisibility(View.GONE);
        shopDescNearestsList.setVisibility(View.GONE);
    }

    /**
     * A zero duration shows the list without a visible animation. With more than one row, the
     * first group is selected, which brings the list back to its top.
     */
    private void shopsOpen(boolean animate) {
        shopsAnimationUp.setDuration(animate ? SHOPS_ANIMATION_DURATION : 0);

        if (shopsList.getAdapter() != null && shopsList.getAdapter().getCount() > 1)
            shopsList.setSelectedGroup(0);

        shops.setVisibility(View.VISIBLE);
        shops.startAnimation(shopsAnimationUp);

        navbarResetTitle();
    }

    /**
     * Visibility goes to GONE before the slide-down animation starts. The shop title is set only
     * while the detail panel is open.
     */
    private void shopsClose() {
        shops.setVisibility(View.GONE);
        shops.startAnimation(shopsAnimationDown);

        if (sliderIsOpen())
        {
            navbarSetTitleShop();
        }
    }

    /**
     * False until initShops has bound the list.
     */
    private boolean shopsIsOpened() {
        return shops != null && shops.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the list and the not-found text and builds the groups off the UI thread. It then
     * installs a new adapter with every group expanded, or shows the not-found text when there are
     * no groups. Null and empty filters both list every shop.
     */
    private void shopsLoad(final String filter) {
        shopsList.setVisibility(View.GONE);
        shopsNotFound.setVisibility(View.GONE);
        shopsStartLoadAnimation();

        TaskManager.getInstance().setupTask(new BackgroundTask() {
            List<Group> groups = null;

            @Override
            protected Boolean exec() {
                groups = shopsGetListGroups(filter);
                return true;
            }

            @Override
            protected void postExec(Boolean result) {
                if (groups != null && groups.size() > 0 ) {
                    MtsExpandableListAdapter adapter = new MtsExpandableListAdapter(MapV2.this.mContext, groups, shopsList, "shops");
                    adapter.setShowArrows(false);
                    shopsList.setAdapter(adapter);
                    adapter.expandAllGroups();
                    shopsList.setVisibility(View.VISIBLE);
                    shopsNotFound.setVisibility(View.GONE);
                } else {
                    shopsList.setVisibility(View.GONE);
                    shopsNotFound.setVisibility(View.VISIBLE);
                }

                shopsStopLoadAnimation();
            }
        });
    }

    /**
     * Builds the list groups from findNearestShops; the result is empty when there are no shops or
     * no dataset. Without a location, one untitled group holds all shops in address order. With
     * one, shops come nearest first, and a new group starts whenever the distance band changes;
     * the bands are 3, 10, 30, 50 and 100 km, with 101 standing for anything farther. Distances of
     * 1200, 2800, 7500 and 140000 m give a 3 km group with two shops, a 10 km group with one and a
     * beyond-100 group with one.
     */
    private List<Group> shopsGetListGroups(String filter) {
        List<Group> groups = new ArrayList<>();
        List<MapPoint> shops = findNearestShops(locationCurrent, filter);
        if (shops == null || mDataset == null || shops.size() == 0) {
            return groups;
        }

        int distance = 0;
        int distancePrevios = 0;
        MapPoint shopNearest;

        Group group = null;

        if (locationCurrent == null) {
            group = new Group("");
            groups.add(group);
        }

        for (int i = 0; i < shops.size(); i++) {
            shopNearest = shops.get(i);

            if (locationCurrent != null ) {
                LatLng shopLocation = new LatLng(shopNearest.getLatitude(), shopNearest.getLongitude());
                // Distance is in metres, while the band thresholds are in kilometres.
                distance = UtilLocation.calcDistance(locationCurrent, shopLocation);

                int distanceThreshold = 0;
                if (distance < 3000) distanceThreshold = 3;
                else if (distance < 10000) distanceThreshold = 10;
                else if (distance < 30000) distanceThreshold = 30;
                else if (distance < 50000) distanceThreshold = 50;
                else if (distance < 100000) distanceThreshold = 100;
                else distanceThreshold = 101;

                // Shops arrive sorted by distance, so bands only grow and each band gets exactly
                // one group.
                if (distanceThreshold > 0 && distancePrevios != distanceThreshold) {
                    String title = String.format(SHOPS_TEXT_GROUP_CATEGORY, distanceThreshold);

                    // The open-ended band is titled with the 100 km limit.
                    if (distanceThreshold > 100)
                        title = String.format(SHOPS_TEXT_GROUP_OTHERS, 100);

                    if (locationCurrentCenter)
                        title += "";
                    distancePrevios = distanceThreshold;
                    group = new Group(title);
                    groups.add(group);
                }
            }

            // Every group's header is hidden, so group titles do not show in the list. Each row
            // binds through this object's fillConvertView.
            group.setHideGroupHeader(true);
            group.addChild(new Child(R.layout.block_shop_details_shops_child, shopNearest, this));
        }

        return groups;
    }

    private void shopsStartLoadAnimation() {
    }

    /**
     * Acts only while a progress view is visible, then drops the references so repeat calls do
     * nothing.
     */
    private void shopsStopLoadAnimation() {
        if (shopsProgress != null && shopsProgress.getVisibility() == View.VISIBLE) {
            shopsProgress.setVisibility(View.GONE);
            shopsProgress = null;
            if (shopsProgressAnimation != null) {
                shopsProgressAnimation.cancel();
                shopsProgressAnimation = null;
            }
        }
    }

    private List<Text> shopLoadOptions(Object options) {
        return null;
    }

    @Override
    public View fillConvertView(Object item, View convertView) {
        final MapPoint shop = (MapPoint) item;

        Typeface typeface = typeFaceLatoRegular;
        TextView tvTitle;

        tvTitle = (TextView) convertView.findViewById(R.id.groupTitle);
        tvTitle.setTypeface(typeface);
        if (shop.getGroupTitle() == null) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(shop.getGroupTitle());
        }

        Spanned title;

        if (shop.getCityAddress() != null) {
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                title = Html.fromHtml(shop.getCityAddress(), Html.FROM_HTML_MODE_COMPACT);
            } else {
                title = Html.fromHtml(shop.getCityAddress());
            }

            tvTitle = (TextView) convertView.findViewById(R.id.title);
            tvTitle.setTypeface(typeface);
            tvTitle.setText(title);
        }

        TextView tvSchedule = (TextView) convertView.findViewById(R.id.schedule);
        tvSchedule.setTypeface(typeface);
        if (shop.getOpeningHours() == null || shop.getOpeningHours().trim().length() <= 0) {
            tvSchedule.setVisibility(View.INVISIBLE);
        } else {
            try {
                if (android.os.Build.VERSION.SDK_INT >= 24) {
                    tvSchedule.setText(Html.fromHtml(shop.getOpeningHours(), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    tvSchedule.setText(Html.fromHtml(shop.getOpeningHours()));
                }
            } catch (Exception ignored) {
                Logger.t(TAG).e(ignored.fillInStackTrace(), "");
            }
            tvSchedule.setVisibility(View.VISIBLE);
        }

        TextView tvNames = (TextView) convertView.findViewById(R.id.metroNames);
        if (shop.getMetroString() == null || shop.getMetroString().trim().length() <= 0) {
            tvNames.setVisibility(View.GONE);
        } else {
            tvNames.setTypeface(typeface);
            tvNames.setText(shop.getMetroString());
            tvNames.setVisibility(View.VISIBLE);
        }

        final TextView tvDistance = (TextView) convertView.findViewById(R.id.distance);

        // Rows whose tag is the string "nearest" show no distance; the others format it in a
        // background task on every bind.
        if (shop.getTag() != null && shop.getTag() instanceof String && shop.getTag().equals("nearest")) {
            tvDistance.setVisibility(View.GONE);
        } else {
            TaskManager.getInstance().setupTask(new BackgroundTask() {
                String distance = null;

                @Override
                protected Boolean exec() {
                    distance = locationDistance(shop);
                    return null;
                }

                @Override
                protected void postExec(Boolean result) {
                    // Same substitution as in shopSetup: empty without a result, "10 м" for a
                    // value starting with "0 ".
                    if (distance == null) distance = "";
                    else if (distance.startsWith("0 ")) distance = "10 м";
                    tvDistance.setText(distance);
                    tvDistance.setVisibility(View.VISIBLE);
                }
            });
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops tracking, so later location updates do not pull the camera away from the
                // chosen shop.
                mapTrackingEnabled = false;

                shopSetup(shop);

                // The search bar closes at once; its text is cleared after 500 ms, which may
                // reload the unfiltered list through the TextWatcher.
                if (navbarSearchIsOpened()) {
                    navbarSearchClose();
                    TaskManager.getInstance().setupTask(new BackgroundTask()
                    {
                        @Override
                        protected Boolean exec()
                        {
                            try
                            {
                                Thread.sleep(500);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            return true;
                        }

                        @Override
                        protected void postExec(Boolean result)
                        {
                            stateSearchClear();
                        }
                    });
                }

                if (shopsIsOpened()) shopsClose();

                sliderReset();
                // Zoom follows locationCurrentCenter: the wider zoom without a fix, the closer one
                // with it.
                mapSetPosition(new LatLng(shop.getLatitude(), shop.getLongitude()), locationCurrentCenter ? MAP_DEFAULT_ZOOM : MAP_DEFAULT_FIND_LOCATION_ZOOM);
            }
        });

        return convertView;
    }

    /**
     * Reloads the markers once the map has stopped moving. Each begin event raises taskLastIndex
     * and starts a poller, which waits until more than MAP_LOAD_SHOPS_DELAY ms pass with no scroll
     * event. Only the poller whose index is still the latest reloads, and it then resets the
     * counter to 0. Example: a begin makes the index 1 and starts poller A; a second begin before
     * A finishes makes it 2 and starts B; A then finds 1 ≠ 2 and stops, and B reloads.
     */
    private OnMapListener mapCreateListener() {
        return new OnMapListener() {
            volatile int taskLastIndex = 0;
            volatile long timeLastScroll = 0;

            @Override
            public void onMapActionEvent(MapEvent mapEvent) {
                switch (mapEvent.getMsg()) {
                    // gesture begins
                    case 1:
                    case 7:
                        Logger.i(TAG, "SCROLL_BEGIN");
                        timeLastScroll = new Date().getTime();
                        // A begin right after a code-driven camera move only clears the flag; any
                        // other begin counts as a user drag and turns tracking off.
                        if (mapCameraSystemMotion) {
                            mapCameraSystemMotion = false;
                        } else {
                            Logger.i(TAG, "SCROLL_BEGIN: Disable tracking");
                            mapTrackingEnabled = false;
                        }

                        ++taskLastIndex;

                        final int index = taskLastIndex;
                        TaskManager.getInstance().setupTask(new BackgroundTask() {
                            @Override
                            protected Boolean exec() {
                                while (!mapScrollFinished()) {
                                    Logger.i(TAG, "SCROLL_BEGIN: Wait scroll end...");
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void postExec(Boolean booleen) {
                                if (index == taskLastIndex) {
                                    mapLoadShops();
                                    taskLastIndex = 0;
                                } else {
                                    Logger.i(TAG, "SCROLL_BEGIN: Task shops load is expired. Task canceled.");
                                }
                            }
                        });

                        break;

                    // gesture in progress
                    case 2:
                    case 8:
                        timeLastScroll = new Date().getTime();
                        break;

                    // gesture ends
                    case 3:
                    case 9:
                        Logger.i(TAG, "SCROLL_END");
                        // An end with no pending begin, for example after a reload has reset the
                        // counter to 0, is treated as a fresh begin, so a reload still follows.
                        if (taskLastIndex < 1) {
                            Logger.i(TAG, "SCROLL_END without begin! Begin called.");
                            // Calls this handler with message 1, which takes the begin branch and
                            // raises the counter to at least 1, so the recursion goes only one
                            // level deep.
                            onMapActionEvent(new MapEvent(1));
                        }
                        break;
                }
            }

            // Called from the poller's exec; timeLastScroll is volatile, so the poller sees the
            // latest time written by the event handler.
            boolean mapScrollFinished() {
                Date dateCurrent = new Date();
                long i = dateCurrent.getTime() - timeLastScroll;

                return (int) i > MAP_LOAD_SHOPS_DELAY;
            }
        };
    }

    private void mapHide() {
        map.setVisibility(View.GONE);
    }

    private void mapHideButtons() {
        UtilDisplay.animationHideView(mapButtonZoomPlus);
        UtilDisplay.animationHideView(mapButtonZoomMinus);
        UtilDisplay.animationHideView(mapButtonLocation);
        UtilDisplay.animationHideView(mapButtonMtsShop);
    }

    private void mapShowButtons() {
        UtilDisplay.animationShowView(mapButtonZoomPlus);
        UtilDisplay.animationShowView(mapButtonZoomMinus);
        UtilDisplay.animationShowView(mapButtonLocation);
        UtilDisplay.animationShowView(mapButtonMtsShop);
    }

    private void mapShow() {
        map.setVisibility(View.VISIBLE);
        map.getMapController().notifyRepaint();
    }

    private boolean mapIsHidden() {
        return map.getVisibility() == View.GONE;
    }

    /**
     * Does nothing without a fix; otherwise it picks the zoom by locationCurrentCenter and
     * animates to the user.
     */
    private void mapSetupCurrentPosition() {
        if (locationCurrent == null) {
            Logger.w(TAG, "mapSetupCurrentPosition: undefined current location!");
            return;
        }
        mapSetPosition(locationCurrent, locationCurrentCenter ? MAP_DEFAULT_ZOOM : MAP_DEFAULT_FIND_LOCATION_ZOOM);
    }

    /**
     * A null zoom keeps the current zoom. The system-motion flag is set only while tracking is on,
     * so the next begin event does not switch tracking off; with tracking already off, there is
     * nothing to keep on.
     */
    private void mapSetPosition(LatLng location, Integer zoom) {
        if (map == null) {
            Logger.w(TAG, "mapSetPosition: Map is not initialized!");
            return;
        }

        if (mapTrackingEnabled) {
            mapCameraSystemMotion = true;
        }

        if (zoom != null) {
            map.getMapController().setZoomCurrent(zoom);
        }

        map.getMapController().setPositionAnimationTo(new GeoPoint(location.latitude, location.longitude));
    }

    /**
     * Rebuilds every marker from the current children. The background step reads the viewport
     * corners, top-right at (width, 0) and bottom-left at (0, mapHeight), and fills sectorShops;
     * postExec then swaps the markers.
     */
    private void mapLoadShops() {
        if (map == null) {
            Logger.w(TAG, "mapLoadShops: Map is not initialized!");
            return;
        }

        TaskManager.getInstance().setupTask(new BackgroundTask() {
            List<MapPoint> sectorShops = null;

            @Override
            protected Boolean exec() {
                Logger.i(TAG, "Map shops loading ...");

                ScreenPoint point;

                point = new ScreenPoint();
                point.setX(map.getWidth());
                point.setY(0);
                GeoPoint geoPoint = map.getMapController().getGeoPoint(point);
                LatLng maxGp = new LatLng(geoPoint.getLat(), geoPoint.getLon());

                point = new ScreenPoint();
                point.setX(0);
                point.setY(mapHeight);
                geoPoint = map.getMapController().getGeoPoint(point);
                LatLng minGp = new LatLng(geoPoint.getLat(), geoPoint.getLon());

                int zoom = (int) map.getMapController().getZoomCurrent();

                // The buffer is the span times MAP_SCREEN_BUFFER_SIZE: with a top-right latitude
                // of 55.9 and a bottom-left one of 55.7, the buffer is 0.2 and minLatitude is
                // 55.5. Negative results are clamped to 0.
                double latitudeBuffer = (maxGp.latitude - minGp.latitude) * MAP_SCREEN_BUFFER_SIZE;
                double longitudeBuffer = (maxGp.longitude - minGp.longitude) * MAP_SCREEN_BUFFER_SIZE;
                double minLatitude = minGp.latitude - latitudeBuffer;
                if (minLatitude < 0) minLatitude = 0;

                double minLongitude = minGp.longitude - longitudeBuffer;
                if (minLongitude < 0) minLongitude = 0;

                sectorShops = new ArrayList<>();

                // Every MapPoint child is taken, whatever its position.
                for(ExtElement element : getChildren()){
                    if(element instanceof MapPoint)
                        sectorShops.add((MapPoint) element);
                }

                Logger.i(TAG, "SectorShops: " + (sectorShops == null ? 0 : sectorShops.size()) + " items");

                return true;
            }

            @Override
            protected void postExec(Boolean result) {
                // The old markers and both lookup maps are cleared first, because mapSetupMarker
                // skips shop ids still present in mapShops; otherwise no existing shop's marker
                // would be redrawn.
                if (mapOverlay != null) {
                    mapOverlay.clearOverlayItems();
                    mapMarkers.clear();
                    mapShops.clear();
                }

                if (sectorShops != null) {
                    for (MapPoint shop : sectorShops) {
                        mapSetupMarker(shop);
                    }
                    map.getMapController().notifyRepaint();
                }
            }
        });
    }

    /**
     * Adds one marker per shop id. The icon bitmap is decoded once and reused for every marker,
     * and the overlay is created and registered on first use.
     */
    private void mapSetupMarker(MapPoint shop) {
        if (map == null) {
            Logger.w(TAG, "mapSetupMarker: Map is not initialized!");
            return;
        }

        if (mapShops.get(shop.getShopId()) != null)
            return;

        if (mapMarkerIcon == null)
        {
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.map_marker);
            mapMarkerIcon = new BitmapDrawable(mContext.getResources(), bitmap);
        }

        if (mapOverlay == null) {
            mapOverlay = new MapShopsOverlay(map.getMapController());
            map.getMapController().getOverlayManager().addOverlay(mapOverlay);
        }

        MapShopsOverlayItem marker = new MapShopsOverlayItem(new GeoPoint(shop.getLatitude(), shop.getLongitude()), mapMarkerIcon);

        mapOverlay.addOverlayItem(marker);
        // Both maps are written together, keyed by the marker's own UUID and by shop id, for the
        // tap lookup in MapShopsOverlay.
        mapMarkers.put(marker.getId(), shop.getShopId());
        mapShops.put(shop.getShopId(), shop);
    }

    /**
     * Updates are ignored while tracking is off, so a shop the user picked stays in view.
     */
    @Override
    public void onLocationChanged(Location location) {
        Logger.i(TAG, "onLocationChanged");
        if (mapTrackingEnabled) {
            Logger.i(TAG, "onLocationChanged: new current location");
            locationRefresh(location);
        }
    }

    /**
     * Runs initLocation and the camera move in a background task and compares the nearest shop
     * before and after. It then refreshes the panel, and the list too when the nearest shop
     * changed or was unknown before.
     */
    private void locationRefresh(Location location) {
        TaskManager.getInstance().setupTask(new BackgroundTask() {
            boolean reloadShops = false;
            boolean reloadShop = false;

            @Override
            protected Boolean exec() {
                // Keeps the old nearest shop, because initLocation overwrites shopNearest.
                MapPoint shopNearestPrevious = shopNearest;
                initLocation(location);
                mapSetupCurrentPosition();

                reloadShop = true;
                if (shopNearest != null) {
                    MapPoint shopNearestUpdated = shopNearest;
                    // A change is judged by shop id, not by object identity.
                    if (shopNearestPrevious == null || shopNearestUpdated.getShopId() != shopNearestPrevious.getShopId()) {
                        Logger.i(TAG, "Location refreshed");

                        reloadShops = true;

                        if (shopCurrent != null && shopCurrent.getShopId() == shopNearestUpdated.getShopId())
                            reloadShop = true;
                    }
                }

                return null;
            }

            @Override
            protected void postExec(Boolean result) {
                // reloadShop is set to true on every run, so any refresh with a known nearest shop
                // rebuilds the panel. The list is rebuilt with the current search text only when
                // the nearest shop changed. shopSetup still returns early if that shop is already
                // the current one.
                if (reloadShop && shopNearest != null) {
                    Logger.i(TAG, "Reload shop");
                    shopSetup(shopNearest);
                }

                if (reloadShops) {
                    Logger.i(TAG, "Reload shops");
                    // Passes the current search text, so a filtered list stays filtered after the
                    // reload.
                    shopsLoad(navbarSearch.getText().toString().trim());
                }
            }
        });
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Returns an empty string without a fix; otherwise UtilLocation formats the distance with the
     * unit labels from binding properties 8 and 9, which stay null until bound.
     */
    private String locationDistance(MapPoint shop) {
        if (locationCurrent == null) {
            Logger.w(TAG, "locationDistance: undefined current location!");
            return "";
        }

        return UtilLocation.getDistance(locationCurrent, new LatLng(shop.getLatitude(), shop.getLongitude()), unitMeters, unitKilometers);
    }

    /**
     * Returns every child shop, never null. With a location, each shop's distance is written onto
     * the shared MapPoint and the list is sorted nearest first. Without one, the list is sorted by
     * city address. A filter shorter than 3 characters is ignored. Longer filters match
     * case-insensitively against the city address plus the metro string; a missing one counts as
     * empty.
     */
    private List<MapPoint> findNearestShops(LatLng location, String filter) {
        Location you = new Location("");
        if (location != null) {
            you.setLatitude(location.latitude);
            you.setLongitude(location.longitude);
        }

        List<MapPoint> shops = new ArrayList<>();

        // Every child is treated as a MapPoint; setDataset adds only MapPoint children.
        for (MapPoint shop : (List<MapPoint>) (List) getChildren()) {
            Location shopLocation = new Location("");
            shopLocation.setLatitude(shop.getLatitude());
            shopLocation.setLongitude(shop.getLongitude());
            if (location != null)
                shop.setDistance(you.distanceTo(shopLocation));

            String address = (shop.getCityAddress() != null ? shop.getCityAddress().toLowerCase() : "") + " "
                    + (shop.getMetroString() != null ? shop.getMetroString().toLowerCase() : "");
            // The lower-cased filter is matched against "address metro", so a search can hit
            // either part.
            if (filter != null && filter.length() >= 3 && !address.contains(filter.toLowerCase()))
                continue;

            shops.add(shop);
        }
        if (location != null)
            Collections.sort(shops, new Comparator<MapPoint>() {
                public boolean equals(Object object) {
                    return false;
                }

                @Override
                public int compare(MapPoint s1, MapPoint s2) {
                    // Ascending by stored distance, so the nearest shop comes first.
                    if (s1.getDistance() == s2.getDistance())
                        return 0;
                    else if (s1.getDistance() > s2.getDistance())
                        return 1;
                    else
                        return -1;
                }
            });
        else Collections.sort(shops, new Comparator<MapPoint>() {
            public boolean equals(Object object) {
                return false;
            }

            @Override
            public int compare(MapPoint s1, MapPoint s2) {
                // Without a location, shops are ordered by city address, compared as plain
                // strings.
                return s1.getCityAddress().compareTo(s2.getCityAddress());
            }
        });

        return shops;
    }

    /**
     * Marker that carries a random UUID id, which mapMarkers uses to find its shop.
     */
    class MapShopsOverlayItem extends OverlayItem {
        private String id = UUID.randomUUID().toString();

        public MapShopsOverlayItem(GeoPoint geoPoint, Drawable drawable) {
            super(geoPoint, drawable);
        }

        public String getId() {
            return id;
        }

        @Override
        public int compareTo(Object object) {
            return 0;
        }
    }

    /**
     * Overlay for the shop markers that turns a tap into a shop selection.
     */
    class MapShopsOverlay extends Overlay {

        public MapShopsOverlay(MapController mapController)
        {
            super(mapController);
        }

        @Override
        public int compareTo(Object object) {
            return 0;
        }

        @Override
        public boolean onSingleTapUp(float x, float y) {
            OverlayItem item = a(x, y);

            if (item != null && item instanceof MapShopsOverlayItem) {
                MapShopsOverlayItem obj = (MapShopsOverlayItem) item;
                Logger.i(TAG, "Marker click: " + obj.getId());
                // Tapped items not found in mapMarkers change nothing here; for a known marker,
                // the shop fills the panel and the camera moves to it.
                if (mapMarkers.containsKey(obj.getId())) {
                    int shopId = mapMarkers.get(obj.getId());
                    MapPoint shop = mapShops.get(shopId);
                    shopSetup(shop);
                    // Tracking stays on when the tapped shop is the nearest one; otherwise it is
                    // turned off.
                    if (shopNearest == null || shop.getShopId() != shopNearest.getShopId()) {
                        mapTrackingEnabled = false;
                    }
                    mapSetPosition(new LatLng(shop.getLatitude(), shop.getLongitude()), locationCurrentCenter ? MAP_DEFAULT_ZOOM : MAP_DEFAULT_FIND_LOCATION_ZOOM);
                }
            }

            // The tap is passed on to the base overlay in every case.
            return super.onSingleTapUp(x, y);
        }
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Subscribes to network and GPS updates when both fine and coarse permissions are granted,
     * each provider in its own try; otherwise it asks for both permissions again.
     */
    private void setLocation() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            LocationManager locationManager = getLocationManager();
            Logger.d(TAG, "ACCESS_LOCATION_GRANTED");
            try
            {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, getLocationUpdateFq(), getLocationUpdateDistance(), this);
            }
            catch(Exception ignored)
            {
                Logger.d(TAG, "NETWORK_FAIL_LOCATION");
            }
            try
            {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, getLocationUpdateFq(), getLocationUpdateDistance(), this);
            }
            catch(Exception ignored)
            {
                Logger.d(TAG, "GPS_FAIL_LOCATION");
            }
        }
        else
        {
            ActivityCompat.requestPermissions((Activity) mContext,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_GET_LOCATION);
        }
    }

    /**
     * Registered in initView under the key "MapV2". It acts only on this screen's request code,
     * and only when the first result, for fine location, was granted.
     */
    private ActivityCompat.OnRequestPermissionsResultCallback locationGetListener = new ActivityCompat.OnRequestPermissionsResultCallback()
    {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            Logger.d(TAG, "PERMISSION_GET");
            if(requestCode == REQUEST_GET_LOCATION)
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                MapV2.this.setLocation();
            }
        }
    };

    public static int getLocationUpdateDistance() {
        return LOCATION_UPDATE_DISTANCE;
    }

    public static int getLocationUpdateFq() {
        return LOCATION_UPDATE_FQ;
    }

    /**
     * Inflates the layout without a parent and hands it to initView; the list typeface is loaded
     * after that.
     */
    @Override
    void init() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.template_maps, null, false);
        initView(mView);
        typeFaceLatoRegular = FontBuilder.load("Lato-Regular", mContext);
    }

    /**
     * Applies a bound value by property number; other numbers are ignored.
     */
    @Override
    public void setBindingValue(int property, Binding binding, Dataset dataset) {
        switch (property){
            // navigation bar title
            case 4:
                setTitleNavBar(getData(binding, dataset));
                break;
            // nearest shop title
            case 5:
                shop_text_nearest = getData(binding, dataset);
                break;
            // pointer button image
            case 6:
                // The value must parse as an int image id; a parse failure or any other exception
                // is dropped. The callback holds only a weak reference to this object and applies
                // the bitmap on the UI thread, and only if the object is still reachable.
                try {
                    final WeakReference<MapV2> objectRef = new WeakReference<>(this);
                    int imageId = Integer.parseInt(getData(binding, dataset));
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            if (object != null) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MapV2 link = objectRef.get();
                                        if (link != null) {
                                            link.setPointerIcon((Bitmap) object);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure() { }
                    });
                } catch (Exception ignored) {}
                break;
            // list button image
            case 7:
                try {
                    final WeakReference<MapV2> objectRef = new WeakReference<>(this);
                    int imageId = Integer.parseInt(getData(binding, dataset));
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            if (object != null) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MapV2 link = objectRef.get();
                                        if (link != null) {
                                            link.setListIcon((Bitmap) object);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure() { }
                    });
                } catch (Exception ignored) {}
                break;
            // meters unit label
            case 8:
                setUnitMeters(getData(binding, dataset));
                break;
            // kilometers unit label
            case 9:
                setUnitKilometers(getData(binding, dataset));
                break;
            default:
                break;
        }
    }

    /**
     * Needs navbarTitle bound, which initNavbar does during construction.
     */
    private void setTitleNavBar(String titleNavBar) {
        this.titleNavBar = titleNavBar;
        navbarTitle.setText(titleNavBar);
    }

    private void setPointerIcon(Bitmap pointerIcon) {
        this.pointerIcon = pointerIcon;
        InvalidateNavbarPointer();
    }

    private void setListIcon(Bitmap listIcon) {
        this.listIcon = listIcon;
        InvalidateNavbarPointer();
    }

    private void setUnitMeters(String m) {
        this.unitMeters = m;
    }

    private void setUnitKilometers(String km) {
        this.unitKilometers = km;
    }

    /**
     * Picks the list button image for the current list state with the same choice as the button's
     * click handler, so a bitmap that arrives late matches what is on screen.
     */
    private void InvalidateNavbarPointer() {
        if (!shopsIsOpened()) {
            if (listIcon == null)
                navbarButtonList.setImageResource(R.drawable.ic_list);
            else
                navbarButtonList.setImageBitmap(listIcon);
        } else {

            if(listIcon==null)
                navbarButtonList.setImageResource(R.drawable.shop_list_opened);
            else
                navbarButtonList.setImageBitmap(pointerIcon);
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }
}
