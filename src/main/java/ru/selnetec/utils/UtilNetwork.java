package ru.selnetec.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.selnetec.logix.Logix;

/**
 * Network state of the device; the no-argument checks use the context Logix holds.
 */
public class UtilNetwork {

    /** "a.b.c.d" as 4 bytes; anything else gives an empty array. */
    public static byte[] asBytes(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4) {
            return new byte[0];
        }
        byte[] bytes = new byte[4];
        try {
            for (int i = 0; i < 4; i++) {
                int part = Integer.parseInt(parts[i]);
                if (part < 0 || part > 255) {
                    return new byte[0];
                }
                bytes[i] = (byte) part;
            }
        } catch (NumberFormatException e) {
            return new byte[0];
        }
        return bytes;
    }

    /** Connected or connecting. */
    public static boolean isConnected() {
        NetworkInfo info = getNetworkInfo(Logix.getInstance().getContext());
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isConnecting() {
        NetworkInfo info = getNetworkInfo(Logix.getInstance().getContext());
        return info != null && info.getState() == NetworkInfo.State.CONNECTING;
    }

    public static boolean isConnectedMobile() {
        NetworkInfo info = getNetworkInfo(Logix.getInstance().getContext());
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = getNetworkInfo(Logix.getInstance().getContext());
        return info != null && info.isConnected();
    }

    /** Type name of the active network, e.g. "WIFI" or "MOBILE (LTE)"; "NONE" without one. */
    public static String getNetworkName(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null) {
            return "NONE";
        }
        String subtype = info.getSubtypeName();
        return subtype == null || subtype.isEmpty() ? info.getTypeName() : info.getTypeName() + " (" + subtype + ")";
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
