/*
 * Holds a map's center, zoom and point data on the Java side and exposes them as JSON strings
 * through methods marked @JavascriptInterface, so that page script in a WebView can read them. The
 * setters fill the state before the page asks for it. The center becomes an object keyed "0", "1"
 * and so on: {55.7, 37.6} gives {"0":55.7,"1":37.6}, and a null center gives {}. The zoom becomes
 * {"0":10} by default.
 */
package ru.selnetec.utils;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import templates.ExtElement;
import templates.MapPoint;

public class YandexMapInterface {

    private double[] mapCenter;
    private int mapZoom;
    private List<Map<String,String>> mapPoints;

    public YandexMapInterface(){
        this.mapPoints = new ArrayList<>();
        this.mapZoom = 10;
    }

    @JavascriptInterface
    public String getMapCenter() throws JSONException {

        JSONObject json = new JSONObject();
        if(this.mapCenter != null){
            for (int i = 0; i < this.mapCenter.length; i++) {
                json.put(Integer.toString(i), this.mapCenter[i]);
            }
        }
        return json.toString();
    }

    /**
     * mapPoints is created in the constructor and never set to null, so this always returns a JSON
     * array, which is empty until points are added.
     */
    @JavascriptInterface
    public String getMapPoints() throws JSONException {
        Gson gson = new Gson();

        if(this.mapPoints != null){
            return gson.toJson(this.mapPoints);
        }
        return null;
    }

    @JavascriptInterface
    public String getZoom() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("0", this.mapZoom);
        return json.toString();
    }

    public void setMapCenter(double[] mapCenter){
        this.mapCenter = mapCenter;
    }

    /**
     * Appends to any points already stored rather than replacing them. Every element must be a
     * MapPoint, or the cast throws.
     */
    public void setMapPoints(List<ExtElement> points){
        for (Object point : points) {
            this.mapPoints.add(((MapPoint) point).getPointData());
        }
    }

    public void setMapZoom(int mapZoom) {
        this.mapZoom = mapZoom;
    }
}
