/*
 * Shows a scrolling list of office items, one child element per dataset row, ordered and grouped
 * by distance from the device. setDataset has the adapter build a MapOffice for each row, then
 * shopsLoad computes distances from currentLocation, sorts them when the sort type is 0, sets
 * group headings and hands the list back to the adapter. currentLocation starts from a fixed
 * coordinate and is replaced by the last known fix once permission is available; each
 * onLocationChanged then recomputes the list. Location updates are registered with this object as
 * listener, either in init or after the permission callback, and removed in onDestroy.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.DatasetRow;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;
import ru.selnetec.threading.BackgroundTask;
import ru.selnetec.threading.TaskManager;
import ru.selnetec.utils.UtilLocation;

class MapOfficeLayout extends ExtElement implements LocationListener {

    private static final String SHOPS_TEXT_GROUP_NEAREST = "Ближайший к вам";
    /**
     * Both format strings take the distance bound in kilometres; setShopsWithGroupsTitle passes 3,
     * which matches its 3000 metre split.
     */
    private static final String SHOPS_TEXT_GROUP_CATEGORY = "Не далее %1$s км ";
    private static final String SHOPS_TEXT_GROUP_OTHERS = "Далее %1$s км ";
    /**
     * Both permission requests use this code, and locationGetListener acts only on it.
     */
    private static final int REQUEST_GET_LOCATION = 122;
    /**
     * Passed to requestLocationUpdates as the minimum time between updates in milliseconds and the
     * minimum movement in metres.
     */
    private static final int LOCATION_UPDATE_FQ = 10000;
    private static final int LOCATION_UPDATE_DISTANCE = 10;
    /**
     * Binding indices handled in setBindingValue.
     */
    private static final int PADDING = 0;
    private static final int MARGIN = 1;
    /**
     * Sort type 0 sorts offices by distance; any other value, such as 1, keeps the order the
     * adapter's pool already has.
     */
    private static final int SORT_TYPE = 2;
    private static final int DEFAULT_SORT_TYPE = 0;
    private static final int SERVER_SORT_TYPE = 1;
    private static final String TAG = "MapOfficeLayout";

    /**
     * Starts at 0, so offices are sorted by distance unless a binding sets another value.
     */
    private int mSortType;

    private final RecyclerView listView;
    private RecyclerViewAdapter adapter;
    private LocationManager locationManager;
    /**
     * While this is null, findNearestShops computes no distances and does no sorting, and no
     * headings are set.
     */
    private LatLng currentLocation;
    private ActivityCompat.OnRequestPermissionsResultCallback locationGetListener;
    private List<ExtElement> poolChild = new ArrayList<>();

    public MapOfficeLayout(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        listView = new RecyclerView(context);
        listView.setNestedScrollingEnabled(true);
        // Keeps up to three off-screen item views attached to the list.
        listView.setItemViewCacheSize(3);
        // The RecyclerView becomes this element's view before init attaches the adapter and starts
        // location handling.
        mView = listView;
        init();
    }

    @Override
    void init() {
        adapter = new RecyclerViewAdapter();
        listView.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(mContext) {
        };
        listView.setLayoutManager(manager);
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setHasFixedSize(true);

        // grantResults follows the requested array, fine location at index 0 and coarse at index
        // 1.
        locationGetListener = new ActivityCompat.OnRequestPermissionsResultCallback() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                Logger.d(TAG, "PERMISSION_GET");
                if (requestCode == REQUEST_GET_LOCATION && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                    setLocation();
                }
            }
        };

        // The fixed coordinate is set first so distances can be computed before any fix arrives;
        // checkGeoLocationPermossions then either asks for permission or registers for updates at
        // once.
        setDefaultLocation();
        checkGeoLocationPermossions();
    }

    @Override
    public void setBindingValue(int ndx, Binding bind, Dataset dataset) {
        super.setBindingValue(ndx, bind, dataset);
        String data = getData(bind, dataset);
        switch (ndx) {
            case PADDING:
                try {
                    setPadding(data);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
                break;
            case MARGIN:
                try {
                    setMargins(data);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
                break;
            case SORT_TYPE:
                try {
                    setSortType(Integer.parseInt(data));
                } catch (Exception ignore) {
                    setSortType(DEFAULT_SORT_TYPE);
                    ignore.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void setDataset(Dataset dataset) {
        super.setDataset(dataset);
        if (dataset != null && dataset.getRowsCount() < 7) {
            buildLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        if (dataset != null && dataset.getRowsCount() > 20) {
            buildLayoutParams((Integer) null);
        }

        adapter.setDataset(dataset);

        shopsLoad(null);
    }

    /**
     * A null height means the screen height in pixels; any other value, such as WRAP_CONTENT, is
     * used as-is. Existing params are changed in place and cast to MarginLayoutParams; without
     * params, new full-width LinearLayout params are made. The base class margins are applied
     * again on every call.
     */
    private void buildLayoutParams(Integer mHegth) {
        int h = mContext.getResources().getDisplayMetrics().heightPixels;
        if (mHegth != null) {
            h = mHegth;
        }
        ViewGroup.MarginLayoutParams mslp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
        if (mView.getLayoutParams() == null) {
            mslp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
        } else {
            mslp.height = h;
        }
        mslp.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(mslp);
    }

    /**
     * Asks for permission only when both fine and coarse location are denied; otherwise it
     * registers for network and GPS updates at once, each in its own try so a failing provider
     * does not stop the other.
     */
    private void checkGeoLocationPermossions() {
        // Stored for setLocation, initLocation and onDestroy, which all read this field.
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Registered under this key before the request. It calls setLocation only for request
            // code 122 with either permission granted.
            Logix.getInstance().addPermissionRequestListener("MapOfficeLayout", locationGetListener);
            ActivityCompat.requestPermissions(((Activity) mContext), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_GET_LOCATION);
        } else {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_FQ, LOCATION_UPDATE_DISTANCE, this);
            } catch (Exception ex) {
                Logger.t(TAG).e(ex.fillInStackTrace(), "");
            }

            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_FQ, LOCATION_UPDATE_DISTANCE, this);
            } catch (Exception ex) {
                Logger.t(TAG).e(ex.fillInStackTrace(), "");
            }
        }
    }

    /**
     * Like checkGeoLocationPermossions, this needs fine or coarse granted. If both are
     * missing it asks again and returns.
     */
    private void setLocation() {

        int locationFinePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        int locationCoarsePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (locationFinePermission != PackageManager.PERMISSION_GRANTED && locationCoarsePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity) mContext), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_GET_LOCATION);
            return;
        }
        // Uses the manager stored by checkGeoLocationPermossions before the request whose callback
        // leads here.
        LocationManager locationManager = getLocationManager();
        Logger.d(TAG, "ACCESS_LOCATION_GRANTED");

        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getLocationUpdateFq(), getLocationUpdateDistance(), this);
        } catch (Exception ex) {
            Logger.d(TAG, "NETWORK_FAIL_LOCATION");
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getLocationUpdateFq(), getLocationUpdateDistance(), this);
        } catch (Exception ex) {
            Logger.d(TAG, "GPS_FAIL_LOCATION");
        }

        // Takes the last known fix straight away instead of waiting for the first update.
        initLocation(null);
    }

    /**
     * A null argument falls back to UtilLocation.getCurrentLocation; if that also gives null,
     * currentLocation keeps its earlier value, such as the fixed coordinate.
     */
    private void initLocation(Location loc) {
        if (loc == null) {
            loc = UtilLocation.getCurrentLocation(this.locationManager);
        }
        if (loc != null) {
            currentLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
        }
    }

    private LocationManager getLocationManager() {
        return locationManager;
    }

    private void setDefaultLocation() {
        // Parses a fixed coordinate pair; if the parser returns null, currentLocation stays null.
        LatLng defLocation = UtilLocation.getLatLong(mContext, "55.753559,37.609218", null);
        if (defLocation != null) {
            currentLocation = new LatLng(defLocation.latitude, defLocation.longitude);
        }
    }

    /**
     * Stores on each office its straight-line distance in metres from cl, from
     * Location.distanceTo. With cl null, distances keep their earlier values and nothing is
     * sorted. Sorting is ascending: offices at 500, 4000 and 1200 m come out as 500, 1200, 4000.
     */
    private List<MapOffice> findNearestShops(final LatLng cl, String searchText) {
        // The provider name is not used; this object only carries the coordinates for distanceTo.
        Location curLocation = new Location("");
        if (cl != null) {
            curLocation.setLatitude(cl.latitude);
            curLocation.setLongitude(cl.longitude);
        }
        List<MapOffice> shortRangeToMe = new ArrayList<>();
        for (MapOffice lf : adapter.getPoolChild()) {
            Location loc = new Location("");
            loc.setLatitude(lf.getLatitude());
            loc.setLongitude(lf.getLongitude());
            if (cl != null) {
                lf.setDistance(curLocation.distanceTo(loc));
            }
            // offices are only listed while no search text of 3 or more characters is given
            if (searchText == null || searchText.length() < 3) {
                shortRangeToMe.add(lf);
            }
        }
        if (cl != null && mSortType == DEFAULT_SORT_TYPE) {
            Collections.sort(shortRangeToMe, new Comparator<MapOffice>() {
                @Override
                public int compare(MapOffice o1, MapOffice o2) {
                    // Equal distances give 0, and Collections.sort is stable, so such offices keep
                    // their pool order.
                    return o1.getDistance().equals(o2.getDistance())
                            ? 0 : o1.getDistance() > o2.getDistance()
                            ? 1 : -1;
                }

                @Override
                public boolean equals(Object obj) {
                    return false;
                }
            });
        }
        return shortRangeToMe;
    }

    /**
     * Returns null, not an empty list, when there are no offices or no dataset. With a location,
     * the first office gets the nearest heading, the first later office within 3000 m gets the 3
     * km heading, the first one beyond gets the further heading, and the rest hide theirs. For
     * example, 500, 1200, 4000 and 5000 m give nearest, 3 km, further, hidden.
     */
    private List<MapOffice> setShopsWithGroupsTitle(String searchText) {
        List<MapOffice> sortedShops = findNearestShops(currentLocation, searchText);
        if (sortedShops == null || mDataset == null || sortedShops.size() == 0)
            return null;

        // Records headings already used: 0 for nearest, and 3000 and 3001 as markers for the two
        // distance groups.
        List<Integer> prevGroupTitle = new ArrayList<>();

        for (int ndx = 0; ndx < sortedShops.size(); ndx++) {
            MapOffice mapOffice = sortedShops.get(ndx);
            if (currentLocation != null) {
                Float distance = mapOffice.getDistance();
                TextView groupTitle = mapOffice.getGroupTitle();
                if (ndx == 0) {
                    groupTitle.setText(SHOPS_TEXT_GROUP_NEAREST);
                    prevGroupTitle.add(0);
                } else {
                    if (distance <= 3000 && !prevGroupTitle.contains(3000)) {
                        prevGroupTitle.add(3000);
                        groupTitle.setText(String.format(SHOPS_TEXT_GROUP_CATEGORY, 3));
                    } else if (distance > 3000 && !prevGroupTitle.contains((3001))) {
                        prevGroupTitle.add(3001);
                        groupTitle.setText(String.format(SHOPS_TEXT_GROUP_OTHERS, 3));
                    } else {
                        groupTitle.setVisibility(View.GONE);
                    }
                }
            }
        }
        return sortedShops;
    }

    @SuppressLint("StaticFieldLeak")
    private void shopsLoad(final String searchText) {
        TaskManager.getInstance().setupTask(new BackgroundTask() {

            List<MapOffice> sorted = new ArrayList<>();

            @Override
            protected Boolean exec() {
                return true;
            }

            @Override
            protected void postExec(Boolean aBoolean) {
                sorted = setShopsWithGroupsTitle(searchText);
                if (sorted != null && sorted.size() > 0) {
                    adapter.setPoolChild(sorted);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onLocationChanged(final Location location) {
        TaskManager.getInstance().setupTask(new BackgroundTask() {
            List<MapOffice> sorted = new ArrayList<>();

            @Override
            protected Boolean exec() {
                initLocation(location);
                return null;
            }

            @Override
            protected void postExec(Boolean aBoolean) {
                sorted = setShopsWithGroupsTitle(null);
                if (sorted != null) {
                    adapter.setPoolChild(sorted);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Only stores the value; the new order shows on the next shopsLoad or location change.
     */
    public void setSortType(int mSortType) {
        this.mSortType = mSortType;
    }

    /**
     * Static getters read by setLocation; they return the same constants
     * checkGeoLocationPermossions passes directly.
     */
    public static float getLocationUpdateDistance() {
        return LOCATION_UPDATE_DISTANCE;
    }


    public static long getLocationUpdateFq() {
        return LOCATION_UPDATE_FQ;
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the location updates requested for both providers when the screen is torn down.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Holds one prebuilt MapOffice per row. Because the view type equals the position,
     * onCreateViewHolder takes the element at that index, and each row gets its own holder.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        private Dataset dataset;

        private List<MapOffice> poolChild = new ArrayList<>();

        class ViewHolder extends  RecyclerView.ViewHolder {

            private ExtElement element;

            public ViewHolder(ExtElement view) {
                super(view.getView());
                element = view;
                // The view is this office's own, so the holder must never be reused for another
                // office; a new holder wraps the right office after every change.
                setIsRecyclable(false);
            }

            /**
             * Copies every field of other into the holder's element; for an element bound at its
             * own position this copies it onto itself.
             */
            public void bindData(ExtElement other) {
                for (int field : other.getFields().keySet()) {
                    element.setField(field, other.getField(field));
                }
            }
        }

        public RecyclerViewAdapter() {
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            if (poolChild.size() > 0) {
                // viewType is the position from getItemViewType, so this is the office for that
                // row.
                ExtElement mChildLayout = poolChild.get(viewType);
                mChildLayout.buildLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ViewHolder(mChildLayout);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (poolChild != null && poolChild.get(position) != null) {
                holder.bindData(poolChild.get(position));
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return poolChild != null ? poolChild.size() : 0;
        }

        public void setDataset(Dataset dataset) {
            this.dataset = dataset;
            fillPoolChild();
        }

        /**
         * Wraps each row in a one-row dataset and puts it, under the parent dataset's id, into a
         * copy of the screen's dataset pool. The element built from the first child configuration
         * then binds to that row alone. Three rows give three elements, each seeing its own row
         * under the same id.
         */
        private void fillPoolChild() {
            poolChild = new ArrayList<>();
            if (dataset.getRowsCount() > 0) {
                for (int i = 0; i < dataset.getRowsCount(); i++) {
                    DatasetRow row = dataset.getRows(i);
                    Dataset.Builder newDataset =   Dataset.newBuilder();
                    newDataset.addRows(row);
                    final Dataset mDataset =  newDataset.build();
                    // A copy of the pool keyed by the parent dataset id holds this row, so the
                    // screen's pool keeps the whole dataset.
                    ConcurrentHashMap<Integer, Dataset> poolDatasets = new ConcurrentHashMap<>();
                    if (MapOfficeLayout.this.mPoolDataset != null) {
                        poolDatasets.putAll(MapOfficeLayout.this.mPoolDataset);
                    }
                    poolDatasets.put((int) dataset.getDatasetId(), mDataset);

                    ExtElement poolElement = new ElementBuilder(mConfiguration
                            .getChildren(0), mContext, poolDatasets).build();

                    poolElement.buildLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

                    // The child configuration must build a MapOffice, or this cast throws. The pool
                    // was emptied above, so a new dataset replaces the old offices.
                    poolChild.add((MapOffice) poolElement);
                }
            }
        }

        public List<MapOffice> getPoolChild() {
            return poolChild;
        }

        /**
         * Replaces the list; the callers in this class call notifyDataSetChanged right after.
         */
        public void setPoolChild(List<MapOffice> poolChild) {
            this.poolChild = poolChild;
        }
    }
}
