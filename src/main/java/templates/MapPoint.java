/*
 * Holds one map point whose values come from numbered bindings: image ids for three icons,
 * coordinates, an id, and address, metro, working time, city and notice text. Image ids start
 * asynchronous loads through Logix, whose callbacks store the bitmaps; the balloon and route icons
 * also notify a PointsLoadListener. The values are read back through getters, as MarkerOptions for
 * a map, or as a string map with the bitmaps Base64-encoded by Visual.
 */
package templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.UtilRandom;
import ru.selnetec.utils.Visual;

public class MapPoint extends ExtElement {

    private int shopId;
    private int centerId;
    private float latitude;
    private float longitude;
    private String address;
    private String metro;
    private String worktime;
    private String tag;
    private String city;
    private float distance;
    private PointsLoadListener pointsLoadListener;
    private BitmapDrawable icon;

    private String notice;

    private Bitmap pointIcon;
    private Bitmap baloonContentIcon;
    private Bitmap routeButtonIcon;

    public MapPoint(Context context, Element elementDescription, Configuration configuration) {
        super(context, elementDescription, configuration);
        init();
    }

    @Override
    public void init() {};

    @Override
    public void setBindingValue(int ndx, Binding bind, Dataset dataset) {
        String data = getData(bind, dataset);
        try {
            switch (ndx) {
                case 0: {
                    int imageId = Integer.parseInt(data);
                    WeakReference<MapPoint> pointIconReference = new WeakReference<>(this);
                    // Stores the bitmap only for a non-null value; on failure the previous icon
                    // stays.
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object value) {
                            if (value != null && pointIconReference.get() != null) {
                                setPointIcon((Bitmap) value);
                            }
                        }

                        @Override
                        public void failure() {

                        }
                    });
                    break;
                }
                case 1:
                    latitude = Float.parseFloat(data);
                    break;
                case 2:
                    longitude = Float.parseFloat(data);
                    break;
                case 3:
                    try {
                        centerId = Integer.parseInt(data);
                    } catch (Exception xE) {
                        // A non-integer id gets a value from UtilRandom.getInt instead, and
                        // getShopId returns that.
                        centerId = UtilRandom.getInt();
                    }
                    break;
                case 4:
                    address = data;
                    break;
                case 5:
                    metro = data;
                    break;
                case 6:
                    worktime = data;
                    break;
                case 7:
                    city = data;
                    break;
                case 30: {
                    int imageId = Integer.parseInt(data);
                    WeakReference<MapPoint> baloonContentIconReference = new WeakReference<>(this);
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object value) {
                            if (value != null && baloonContentIconReference.get() != null) {
                                setBaloonContentIcon((Bitmap) value);
                            }
                        }

                        @Override
                        public void failure() {

                        }
                    });
                    break;
                }
                case 31: {
                    int imageId = Integer.parseInt(data);
                    WeakReference<MapPoint> routeButtonIconReference = new WeakReference<>(this);
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object value) {
                            if (value != null && routeButtonIconReference.get() != null) {
                                setRouteButtonIcon((Bitmap) value);
                            }
                        }

                        @Override
                        public void failure() {

                        }
                    });
                    break;
                }
                case 32:
                    setNotice(data);
                    break;
            }
        } catch (Exception xE) {
            // nothing to do here
        }

    }

    /**
     * Position comes from the stored floats and the title from the address.
     */
    public MarkerOptions buildMarkerOption() {
        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(latitude, longitude));
        options.title(address);
        return options;
    }

    public Object getOptions() {
        return null;
    };


    /**
     * Returns centerId, the value from binding 3.
     */
    public int getShopId() {
        return centerId;
    };

    public String getAddress() {
        return address;
    };

    public String getOpeningHours() {
        return worktime;
    };

    public float getLatitude() {
        return latitude;
    };

    public float getLongitude() {
        return longitude;
    };

    public String getMetroString() {
        return metro;
    };

    public String getTag() {
        return tag;
    };

    public float getDistance() {
        return distance;
    };

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * A city of two or more characters is put in front with a space: city "AB" and address "Main
     * 1" give "AB Main 1". A null or one-letter city gives the address alone.
     */
    public String getCityAddress() {
        if (city != null && city.length() >= 2) {
            return city + " " + address;
        } else {
            return address;
        }
    }

    /**
     * If encoding a bitmap throws, its key holds an empty string. Text fields not yet bound go in
     * as null values, and numbers are written with Float.toString and Integer.toString.
     */
    public Map<String, String> getPointData() {
        Map<String, String> out = new HashMap<>();
        String strIcon = "";
        try {
            strIcon = Visual.bitmapToBase64(pointIcon, true);
        } catch (Exception e) {

        }
        String strBalloon = "";
        try {
            strBalloon = Visual.bitmapToBase64(baloonContentIcon, true);
        } catch (Exception e) {

        }
        String strButton = "";
        try {
            strButton = Visual.bitmapToBase64(routeButtonIcon, true);
        } catch (Exception e) {

        }

        out.put("icon", strIcon);
        out.put("latitude", Float.toString(latitude));
        out.put("longitude", Float.toString(longitude));
        out.put("centerId", Integer.toString(centerId));
        out.put("address", address);
        out.put("metro", metro);
        out.put("worktime", worktime);
        out.put("distance", Float.toString(distance));
        out.put("city", city);
        out.put("baloon_content_icon", strBalloon);
        out.put("route_button_icon", strButton);
        out.put("notice", notice);
        return out;
    }

    @Override
    public void failBinding(Binding bind) {

    }

    public Object getAbilities() {
        return null;
    }

    public String getGroupTitle() {
        return null;
    }

    public void setPointIcon(Bitmap pointIcon) {
        this.pointIcon = pointIcon;
    }

    public Bitmap getBaloonContentIcon() {
        return baloonContentIcon;
    }

    /**
     * Tells the listener true when a bitmap was stored and false for null; a listener set after
     * the load does not get the call.
     */
    public void setBaloonContentIcon(Bitmap baloonContentIcon) {
        this.baloonContentIcon = baloonContentIcon;
        if (pointsLoadListener != null) {
            pointsLoadListener.balloonImageIsLoad(this.baloonContentIcon != null);
        }
    }

    public Bitmap getRouteButtonIcon() {
        return routeButtonIcon;
    }

    public void setRouteButtonIcon(Bitmap routeButtonIcon) {
        this.routeButtonIcon = routeButtonIcon;
        if (pointsLoadListener != null) {
            pointsLoadListener.routeImageIsLoad(this.routeButtonIcon != null);
        }
    }

    public void setPointsLoadListener(PointsLoadListener pointsLoadListener) {
        this.pointsLoadListener = pointsLoadListener;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    /**
     * Receives one call per balloon or route icon set, with whether a bitmap is present.
     */
    public interface PointsLoadListener {

        void balloonImageIsLoad(boolean isLoaded);

        void routeImageIsLoad(boolean isLoaded);
    }

}
