package ru.selnetec.utils.logcat;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The logcat program is the system property lk.logcat, "logcat" when unset (a host without
 * logcat sets another program printing a log). Zips this app's logcat into logs/log.zip of the cache dir, which the FileProvider
 * "ru.selnetec.lk.provider" serves (cache-path ".").
 */
public class LogCat {
    private static final String TAG = "LogCat";
    private static final String LOG_DIR = "logs";
    private static final String ZIP_NAME = "log.zip";
    private static final String LOG_NAME = "log.txt";

    private static LogCat sInstance;

    private final Context mContext;

    private LogCat(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized LogCat getInstance(Activity activity) {
        if (sInstance == null) sInstance = new LogCat(activity);
        return sInstance;
    }

    /** The zip (with a device and app version line first if asked), or null when the log is empty. */
    public File getZippedLogFile(boolean withDeviceInfo) {
        String log = readLog();
        if (log.isEmpty()) return null;
        File dir = new File(mContext.getCacheDir(), LOG_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File zip = new File(dir, ZIP_NAME);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(LOG_NAME));
            if (withDeviceInfo) out.write(deviceInfo().getBytes(StandardCharsets.UTF_8));
            out.write(log.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        } catch (Exception e) {
            Logger.t(TAG).d("getZippedLogFile: " + e.getMessage());
            return null;
        }
        return zip;
    }

    private String readLog() {
        StringBuilder log = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{System.getProperty("lk.logcat", "logcat"), "-d", "-v", "threadtime"});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) log.append(line).append('\n');
            }
            process.waitFor();
        } catch (Exception e) {
            Logger.t(TAG).d("readLog: " + e.getMessage());
        }
        return log.toString();
    }

    private String deviceInfo() {
        String version = "";
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), " + mContext.getPackageName() + " " + version + "\n\n";
    }
}
