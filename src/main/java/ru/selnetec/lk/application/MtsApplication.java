/*
 * Sets up process-wide services at startup: multidex first, then AppMetrica analytics and push,
 * Crashlytics, a default Realm configuration and a default uncaught-exception handler. A crash on
 * any thread goes through handleUncaughtException, which posts an ErrorRequest through the Logix
 * cache manager and ends the process from that request's callbacks. A static field keeps the
 * instance reachable without a Context, and activate points the Logix singleton at the current
 * activity.
 */
package ru.selnetec.lk.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.support.v4.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.google.protobuf.GeneratedMessageV3;
import com.orhanobut.logger.Logger;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.push.YandexMetricaPush;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import ru.selnetec.configuration.proto.ErrorRequest;
import ru.selnetec.configuration.proto.ErrorResponse;
import ru.selnetec.lk.BuildConfig;
import ru.selnetec.logix.Logix;
import ru.selnetec.net.cache.CacheListener;
import ru.selnetec.utils.AppConfigurationLog;

public class MtsApplication extends Application {

    private static final String TAG = MtsApplication.class.getSimpleName();

    /**
     * Set in the constructor, so it is non-null before attachBaseContext and onCreate run.
     */
    private static Application app;

    public MtsApplication() {
        app = this;
    }

    /**
     * Casts the application context, so it throws ClassCastException if the process runs a
     * different Application class.
     */
    public static MtsApplication get(Context context) {
        return (MtsApplication) context.getApplicationContext();
    }

    public static Application getInstance() {
        return app;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so that classes in secondary dex files can be loaded by
        // everything onCreate starts.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        YandexMetricaConfig.Builder builder = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").withLogs();
        try {
            // Only checks whether BuildConfig declares TRACKER_ID; when it does not, the
            // reflection error is logged and startup goes on, and the builder is unchanged either
            // way.
            BuildConfig.class.getField("TRACKER_ID");
        } catch (NoSuchFieldException e) {
            Logger.t("PARTNER_YANDEX_ERROR").d(e.getMessage());
            e.printStackTrace();
        }
        // AppMetrica's own crash reporting is off, so unhandled exceptions reach it only through
        // the explicit report in the handler below.
        builder.withCrashReporting(false);

        YandexMetricaConfig config = builder.build();

        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);

        YandexMetricaPush.init(getApplicationContext());
        // Any failure while starting Crashlytics is swallowed so that it cannot stop application
        // startup.
        try {
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
        }

        Realm.init(app);
        RealmConfiguration.Builder realmConfig = new RealmConfiguration.Builder();
        // When the stored schema no longer matches the model classes, Realm deletes the local
        // database file instead of migrating it, so cached data is lost after such a change.
        realmConfig.deleteRealmIfMigrationNeeded();
        Realm.setDefaultConfiguration(realmConfig.build());

        // Replaces any previously installed default handler without chaining to it, and the
        // AppMetrica report runs only after handleUncaughtException returns.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);
                YandexMetrica.reportUnhandledException(ex);
            }
        });
    }

    /**
     * Binds the shared Logix instance to this activity, which serves as both its activity and its
     * context.
     */
    public void activate(FragmentActivity pActivity) {
        Logix logix = Logix.getInstance(pActivity);
        logix.setActivity(pActivity);
        logix.setContext(pActivity);
    }

    /**
     * Builds an ErrorRequest from the thread id and the third stack frame (index 2, when present), then sends
     * it. The process exits with code 1 whether the send succeeds or fails.
     */
    public void handleUncaughtException(final Thread thread, final Throwable e) {
        e.printStackTrace();
        Logger.t(TAG).d("handleUncaughtException");
        Logger.t(TAG).e(e,"");
        ErrorRequest.Builder info = ErrorRequest.newBuilder();
        info.putInfo("thread_id", Long.toString(thread.getId()));
        if (e.getStackTrace().length > 2) {
            info.putInfo("class_name", e.getStackTrace()[2].getClassName());
            info.putInfo("method_name", e.getStackTrace()[2].getMethodName());
            info.putInfo("line_number", Integer.toString(e.getStackTrace()[2].getLineNumber()));
        }
        // An exception without a message falls back to toString, which gives at least the class
        // name.
        info.putInfo("message", e.getMessage() != null ? e.getMessage() : e.toString());

        final ErrorRequest errorRequest = info.build();


        final ErrorResponse.Builder requestBuilder = ErrorResponse.newBuilder();
        // Exiting is left to the listener callbacks, so the process stays alive until the cache
        // manager calls one of them.
        Logix.getInstance().getCacheManager().sendRequest(new CacheListener(errorRequest, requestBuilder) {
            @Override
            public void onSuccess(GeneratedMessageV3 response) {
                if (response instanceof ErrorResponse) {
                    System.exit(1);
                } else
                    System.exit(1);

            }

            @Override
            public void onFailure() {
                Logger.t("CRASH_SEND_FAIL").e("Can`t send crash info message.");
                System.exit(1);
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppConfigurationLog.write(newConfig);
    }
}
