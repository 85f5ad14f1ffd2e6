/*
 * Starts and cancels a fingerprint scan from a bound run flag. Scans only run on Android 6.0 (API
 * 23) or newer and only when a sensor is present. `FingerHelper` reports back through `setState`,
 * which maps the result to "success" or "error" and writes it to field 1. Destroying the element
 * cancels any scan in progress.
 */
package templates;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.orhanobut.logger.Logger;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.utils.FingerHelper;
import ru.selnetec.utils.ITouchCallback;

class Authentication extends ExtElement implements ITouchCallback {

    private static final String TAG = "Authentication";

    private FingerHelper fingerHelper;

    /**
     * These constants are the binding field numbers handled in `setBindingValue`.
     */
    private static final int FIELD_RUN          = 0,
                             FIELD_STATUS       = 1,
                             FIELD_TYPE         = 2;

    private boolean run;
    private String state;
    private int type;

    @Override
    public void setPassed(boolean passed) {

    }

    public Authentication(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
    }

    @Override
    void init() {

    }

    @Override
    public void setBindingValue(int field, Binding val, Dataset dataset) {
        super.setBindingValue(field, val, dataset);

        String value = getData(val, dataset);

        switch (field) {
            case FIELD_RUN:
                // Only the exact text "1" starts a scan. Any other value stops it.
                setRun(value.equals("1"));
                break;
            case FIELD_STATUS:
                // Status is an output. It is written by `setState`, and incoming values are
                // ignored.
                break;
            case FIELD_TYPE:
                try {
                    // A non-numeric type is logged, and the previous type is kept.
                    setType(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    Logger.d(TAG, "setBindingValue: type exception");
                }
                break;
        }
    }

    @Override
    public void failBinding(Binding val) {

    }

    /**
     * Acts on a change and on every stop. initFingerPrint always returns false, so run drops back to false
     * right after starting, and the next "1" starts a new scan.
     */
    public void setRun(boolean run) {
        if (this.run != run || !run) {
            this.run = run;
            if (run) {
                this.run = initFingerPrint();
            } else {
                if (fingerHelper != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        fingerHelper.cancel();
                    }
                }
            }
        }
    }

    /**
     * Each call with a sensor present creates a new helper and replaces the reference to the old
     * one. Below API 23, or without a sensor, nothing starts.
     */
    private boolean initFingerPrint() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Check whether the device has a fingerprint sensor
            if (FingerHelper.isPresent(mContext)) {
                fingerHelper = new FingerHelper();
                fingerHelper.initFingerPrint(mContext, this);
            }
        }
        return false;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void setState(String state) {
        // Any other state string leaves the previous state in place, which may still be null, and
        // that value is still written to field 1.
        if(state.equals("touchid_success")){
            this.state = "success";
        } else if (state.equals("touchid_error")) {
            this.state = "error";
        }
        setField(1, this.state);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancel();
    }

    /**
     * The annotation only silences the lint check. `fingerHelper` is non-null only on API 23 or
     * newer, because `initFingerPrint` creates it only there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void cancel() {
        if (fingerHelper != null) {
            fingerHelper.cancel();
        }
    }
}
