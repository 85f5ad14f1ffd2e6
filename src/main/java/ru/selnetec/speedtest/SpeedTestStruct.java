package ru.selnetec.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import ru.selnetec.utils.UtilLocation;
import ru.selnetec.utils.UtilNetwork;

/**
 * One speed-test result with the device, network and place it was measured on. Speeds in Mbit/s.
 */
public class SpeedTestStruct {
    private float download_speed;
    private float upload_speed;
    private int rate;
    private int in_building;
    private int ping_time;
    private final String device_producer = Build.MANUFACTURER;
    private final String device_model = Build.MODEL;
    private String network_type = "";
    private double lat;
    private double lon;
    private String imei = "";

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public SpeedTestStruct(Context context) {
        try {
            network_type = UtilNetwork.getNetworkName(context);
        } catch (Exception ignored) {
        }
        try {
            Location location = UtilLocation.getCurrentLocation(
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            }
        } catch (Exception ignored) {
            // no location permission
        }
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (id != null) imei = id;
        } catch (Exception ignored) {
            // no phone-state permission, or not allowed since API 29
        }
    }

    public float getDownload_speed() {
        return download_speed;
    }

    public void setDownload_speed(float download_speed) {
        this.download_speed = download_speed;
    }

    public float getUpload_speed() {
        return upload_speed;
    }

    public void setUpload_speed(float upload_speed) {
        this.upload_speed = upload_speed;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getIn_building() {
        return in_building;
    }

    public void setIn_building(int in_building) {
        this.in_building = in_building;
    }

    public int getPing_time() {
        return ping_time;
    }

    public void setPing_time(int ping_time) {
        this.ping_time = ping_time;
    }

    public String getDevice_producer() {
        return device_producer;
    }

    public String getDevice_model() {
        return device_model;
    }

    public String getNetwork_type() {
        return network_type;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getImei() {
        return imei;
    }
}
