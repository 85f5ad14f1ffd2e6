// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics kit: crashes are not sent anywhere.
package com.crashlytics.android;

public class Crashlytics {
}
