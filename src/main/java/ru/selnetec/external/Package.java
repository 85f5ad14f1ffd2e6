/*
 * Opens another installed app by package name, or its store details page when the app has no
 * launch intent.
 */
package ru.selnetec.external;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zendesk.util.CollectionUtils;

import ru.selnetec.logix.Logix;

public class Package {

    private static final String HTTPS_PLAY_GOOGLE_COM_STORE_APPS_DETAILS = "https://play.google.com/store/apps/details?id=";

    public static void runParams(final String... params) {

        final Context context = Logix.getInstance().getContext();

        // Only a non-empty params array is acted on, and only params[0] is read.
        if (CollectionUtils.isNotEmpty(params)) {
            final String packageName = params[0];
            final Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // No launch intent means the package is absent or has no launcher activity; the store
            // URL is then built by appending the package name to the details query prefix.
            if (launchIntentForPackage != null) {
                context.startActivity(launchIntentForPackage);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(HTTPS_PLAY_GOOGLE_COM_STORE_APPS_DETAILS + packageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
