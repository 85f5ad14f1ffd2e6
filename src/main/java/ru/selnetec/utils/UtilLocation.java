/*
 * Reads the device's last known position, choosing between the GPS and network fixes by their age
 * and by whether a mobile data connection is active. It also opens settings screens, measures and
 * formats distances, starts turn-by-turn navigation and parses coordinate strings. The distance
 * methods wrap LatLng values in Location objects, measure them with Location.distanceTo, cut the
 * result to whole metres and add a metre or kilometre suffix. Every member is static, and the
 * class holds only constants.
 */
package ru.selnetec.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.orhanobut.logger.Logger;

import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class UtilLocation {
    private static final String TAG = "UtilLocation";

    /**
     * These ages are passed to UtilDate.isExpired, in whatever unit that method uses.
     * LOCATION_EXPIRED is the hard limit for a GPS fix, and LOCATION_GPS_EXPIRED is the softer
     * limit that still allows a fix when there is no mobile connection.
     */
    private static final int LOCATION_GPS_EXPIRED = 600;
    private static final int LOCATION_WIFI_EXPIRED = 60;
    private static final int LOCATION_EXPIRED = 3600;



    /**
     * The GPS fix is tried first, and only while the GPS provider is enabled; otherwise location
     * stays null and the network path is taken. A network fix is kept when mobile data is
     * connected. Off mobile it must also pass isAccuracyLocation, which rejects network-provider
     * fixes in that case. Returns null when neither source gives an acceptable fix.
     */
    public static Location getCurrentLocation(LocationManager a_locationManager) {
        Location location = null;

        if (a_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = a_locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // isAccuracyLocation returns false for null, so a disabled GPS provider or a missing GPS
        // fix also falls through to the network provider.
        if (!isAccuracyLocation(location)){
            location =  a_locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(location!=null){
                if(UtilNetwork.isConnectedMobile()){
                    Logger.t(TAG).i("getCurrentLocation: from mobile");
                } else if(!isAccuracyLocation(location)){
                    location =null;
                    Logger.t(TAG).i("getCurrentLocation: network location is bad");
                }
            }
        } else {
            Logger.t(TAG).i("getCurrentLocation: gps");
        }

        if (location == null) Logger.t(TAG).i("getCurrentLocation: null");

        return location;
    }

    /**
     * Returns true for a GPS fix younger than LOCATION_GPS_EXPIRED. It also returns true for a GPS
     * fix between the two limits, but only when mobile data is not connected. A network fix passes
     * only while mobile data is connected. Null, a missing provider, any other provider name, or a
     * GPS fix older than LOCATION_EXPIRED all give false.
     */
    private static boolean isAccuracyLocation(Location a_location){
        if (a_location != null && a_location.getProvider()!= null) {
            if (a_location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                Logger.t( TAG).i("isAccuracyLocation: GPS");
                // The long limit is checked first, so a very old fix is rejected whatever the
                // connection type.
                if(UtilDate.isExpired(a_location.getTime(),LOCATION_EXPIRED)) {
                    Logger.t( TAG).i("isAccuracyLocation: GPS: long expired: false");
                    return false;
                }
                if(UtilDate.isExpired(a_location.getTime(),LOCATION_GPS_EXPIRED)) {
                    Logger.t( TAG).i("isAccuracyLocation: GPS: expired");
                    if(UtilNetwork.isConnectedMobile())
                    {
                        Logger.t( TAG).i("isAccuracyLocation: GPS: expired: mobile: false");
                        return false;
                    }
                    else
                    {
                        Logger.t( TAG).i("isAccuracyLocation: GPS: expired: true");
                        return true;
                    }
                }
                Logger.t( TAG).i("isAccuracyLocation: GPS: true");
                return true;
            }

            if (a_location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                Logger.t( TAG).i("isAccuracyLocation: NETWORK");
                if(UtilNetwork.isConnectedMobile())
                {
                    Logger.t( TAG).i("isAccuracyLocation: NETWORK: mobile: true");
                    return true;
                }
            }

            // Reached by network fixes while mobile is off, as well as by unknown providers; both
            // end in false.
            Logger.t( TAG).i("isAccuracyLocation: undefined provider");
        }

        Logger.t( TAG).i("isAccuracyLocation: false");
        return false;
    }

    private static boolean isGpsEnabled(LocationManager a_locationManager) {
        return a_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Opens the top-level system settings screen rather than the location screen that
     * openGPSLocationSettings opens.
     */
    public static void openLocationSettings(Context a_context){
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        a_context.startActivity(intent);
    }

    public static void openGPSLocationSettings(Context a_context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        a_context.startActivity(intent);

    }

    /**
     * Does nothing when GPS is already enabled. Otherwise it sends the user to the location source
     * settings screen.
     */
    public static void checkGps(Context a_context,
                                LocationManager a_locationManager) {

        if (!isGpsEnabled(a_locationManager)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            a_context.startActivity(intent);
            return;
        }
    }

    public static String getDistance(LatLng a_from, LatLng a_to) {
        // The provider name is left empty because the object only carries coordinates for
        // distanceTo.
        Location locationFrom = new Location("");
        locationFrom.setLatitude(a_from.latitude);
        locationFrom.setLongitude(a_from.longitude);

        Location locationTo = new Location("");
        locationTo.setLatitude(a_to.latitude);
        locationTo.setLongitude(a_to.longitude);

        return getDistance(locationFrom, locationTo);
    }

    public static String getDistance(LatLng a_from, LatLng a_to, String meters, String kilometers) {
        Location locationFrom = new Location("");
        locationFrom.setLatitude(a_from.latitude);
        locationFrom.setLongitude(a_from.longitude);

        Location locationTo = new Location("");
        locationTo.setLatitude(a_to.latitude);
        locationTo.setLongitude(a_to.longitude);

        return getDistance(locationFrom, locationTo, meters, kilometers);
    }

    private static String getDistance(Location a_from, Location a_to) {
        return formatDistance(calcDistance(a_from, a_to));
    }

    private static String getDistance(Location a_from, Location a_to, String meters, String kilometers) {
      return formatDistance(calcDistance(a_from, a_to), meters, kilometers);
    }

    public static int calcDistance(LatLng a_from, LatLng a_to) {
        Location locationFrom = new Location("");
        locationFrom.setLatitude(a_from.latitude);
        locationFrom.setLongitude(a_from.longitude);

        Location locationTo = new Location("");
        locationTo.setLatitude(a_to.latitude);
        locationTo.setLongitude(a_to.longitude);

        return calcDistance(locationFrom, locationTo);
    }

    private static int calcDistance(Location a_from, Location a_to) {
        // distanceTo returns metres as a float, and the int cast drops the fraction, so 1234.9 m
        // becomes 1234.
        return (int) a_from.distanceTo(a_to);
    }

    /**
     * Values up to 999 stay in metres, for example 999 gives "999 м.". Larger values are shown in
     * kilometres with at most one decimal, rounded by DecimalFormat using the default locale's
     * separator: 1234 gives "1.2 км." and 2000 gives "2 км.".
     */
    public static String formatDistance(int a_distance) {
        String distance = a_distance + " м.";

        if (a_distance > 999) {
            float fDistance = (float) a_distance / 1000;
            DecimalFormat decim = new DecimalFormat(".#");
            distance = decim.format(fDistance) + " км.";
        }

        return distance;
    }

    /**
     * Same thresholds and rounding as the other formatDistance, but the caller supplies the unit
     * words. For example, 1500 with "km" gives "1.5 km".
     */
    private static String formatDistance(int a_distance, String meters, String kilometers) {
        String distance = a_distance + " "+ meters;

        if (a_distance > 999) {
            float fDistance = (float) a_distance / 1000;
            DecimalFormat decim = new DecimalFormat(".#");
            distance = decim.format(fDistance) + " " + kilometers;
        }

        return distance;
    }

    /**
     * If the named navigator package has an activity for the route action, it gets the destination
     * in lat_to and lon_to extras. Otherwise a google.navigation URI aimed at the maps package is
     * used.
     */
    public static void openNavigator(Activity a_context, LatLng a_point) {
        Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        intent.setPackage("ru.yandex.yandexnavi");

        PackageManager pm = a_context.getPackageManager();
        List<ResolveInfo> services =
                pm.queryIntentActivities(intent, 0);

        if (services != null && services.size() > 0) {
            intent.putExtra("lat_to", a_point.latitude);
            intent.putExtra("lon_to", a_point.longitude);
        } else {
            intent = null;
        }

        // Reached only when no activity matched the navigator intent.
        if (intent == null) {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" +
                    a_point.latitude + "," + a_point.longitude);

            intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            intent.setPackage("com.google.android.apps.maps");
        }

        // Any failure to start the chosen activity, such as the maps app not being installed, is
        // swallowed, so the call just does nothing.
        try {
            a_context.startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Splits a_coord on a_delimiter, or on "," when a_delimiter is null, and parses the two parts
     * as latitude then longitude. For example, "55.75,37.62" gives LatLng(55.75, 37.62). Returns
     * null when the part count is not two, when either part is not a number, or when splitting
     * fails.
     */
    public static LatLng getLatLong(Context a_context, String a_coord, String a_delimiter) {

        LatLng place = null;

        String[] coord = null;
        try {
            // String.split treats the delimiter as a regular expression, which is why an invalid
            // pattern is caught. Trailing empty parts are dropped, so "55.7," gives one part and
            // triggers the count toast.
            coord = a_coord.split(a_delimiter == null ? "," : a_delimiter);
            if(coord.length != 2) Toast.makeText(a_context, "Count coordinates must be 2, but " + coord.length + " was found", Toast.LENGTH_SHORT).show();
        } catch (PatternSyntaxException e) {
            Toast.makeText(a_context, "Can`t parse coordinates!", Toast.LENGTH_SHORT).show();
        } catch (Exception e){

        }

        // Other exceptions from splitting, such as a null a_coord, leave coord null and end here
        // without a toast.
        if(coord == null || coord.length != 2) return null;

        double latitude;
        double longitude;
        try {
            // Double.parseDouble ignores surrounding whitespace, so "55.7, 37.6" also parses.
            latitude = Double.parseDouble(coord[0]);
            longitude = Double.parseDouble(coord[1]);
        } catch (NumberFormatException e) {
            return null;
        }

        place = new LatLng(latitude, longitude);

        return place;
    }
}
