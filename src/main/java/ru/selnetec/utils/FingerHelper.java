package ru.selnetec.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.orhanobut.logger.Logger;

/**
 * Runs one fingerprint scan and reports "touchid_success", "touchid_failed" (finger not
 * recognised, the scan goes on) or "touchid_error" (the scan ended) to its ITouchCallback.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerHelper {
    private static final String TAG = "FingerHelper";

    private CancellationSignal mCancellationSignal;

    /** True when the device has a fingerprint sensor with at least one enrolled finger. */
    public static boolean isPresent(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        try {
            FingerprintManager manager = context.getSystemService(FingerprintManager.class);
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            Logger.t(TAG).d("isPresent: " + e.getMessage());
            return false;
        }
    }

    public void initFingerPrint(Context context, final ITouchCallback callback) {
        if (!isPresent(context)) return;
        cancel();
        final CancellationSignal signal = new CancellationSignal();
        mCancellationSignal = signal;
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        try {
            manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    callback.setPassed(true);
                    callback.setState("touchid_success");
                }

                @Override
                public void onAuthenticationFailed() {
                    callback.setPassed(false);
                    callback.setState("touchid_failed");
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // A scan stopped by cancel() is not reported.
                    if (signal.isCanceled()) return;
                    callback.setPassed(false);
                    callback.setState("touchid_error");
                }
            }, null);
        } catch (SecurityException e) {
            Logger.t(TAG).d("initFingerPrint: " + e.getMessage());
            callback.setPassed(false);
            callback.setState("touchid_error");
        }
    }

    public void cancel() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }
}
