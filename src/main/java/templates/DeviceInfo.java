/*
 * Gathers device and mobile cell details and serves them as fields. init reads build properties
 * and a stored device UID into an insertion-ordered map. It then reads the GSM cell location,
 * either at once or after a runtime location permission is granted. fillMccMnc, setLac and setCid
 * fill the cell values, and addGeoLocationToDeviceInfo adds them to the map only when all four are
 * known. getField returns single values or the whole map joined as text.
 */
package templates;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;

public class DeviceInfo extends ExtElement {

    /**
     * Local storage key from which the device UID is read.
     */
    private static final String COOKIE_DEVICE_UID = "device_uid";
    private static final String COOKIE_PHONE = "phone";
    private static final String TAG = "DeviceInfo";
    /**
     * Request code passed to requestPermissions and matched in the callback's switch.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 123;
    /**
     * Field indices served by getField; indices without a case keep the base class value.
     */
    private static final int INFO_INDEX = 0;
    private static final int MODEL_INDEX = 1;
    private static final int OS_VERSION_INDEX = 2;
    private static final int APP_VERSION_INDEX = 3;
    private static final int DEVICE_UID_INDEX = 4;
    private static final int MCC_INDEX = 5;
    private static final int MNC_INDEX = 6;
    private static final int LAC_INDEX = 7;
    private static final int CID_INDEX = 8;
    private static final int CELL_GEO_LOCATION = 9;
    /**
     * Labels used as map keys and printed in the info text.
     */
    private static final String MANUFACTURER_KEY = "Manufacturer";
    private static final String DEVICE_MCC_KEY = "MCC";
    private static final String DEVICE_MNC_KEY = "MNC";
    private static final String DEVICE_CID_KEY = "CID";
    private static final String DEVICE_LAC_KEY = "LAC";
    private static final String MODEL_KEY = "Model";
    private static final String OS_VERSION_KEY = "OS version";
    private static final String APPLICATION_VERSION_KEY = "Application version";
    private static final String DEVICE_UID_KEY = "Device UID";
    private static final String PHONE_NUMBER_KEY = "Phone number";
    private static final String EMPTY_STRING_CHARS = "";
    private String mModel;
    private String mManufacturer;
    private String mOsVersion;
    private String mAppVersion;
    private String mDeviceUID;
    /**
     * Insertion-ordered, so the text lists the device entries first, then MCC, MNC, CID and LAC
     * when they were added.
     */
    private LinkedHashMap<String, String> mDeviceInfo;
    /**
     * Cell values stay null until read; null means unknown and keeps the cell entries out of
     * mDeviceInfo.
     */
    private Integer mMcc = null;
    private Integer mMnc = null;
    private Integer mCid;
    private Integer mLac;
    private TelephonyManager mTelephonyManager;
    private CellLocation mGsmCellLocation = null;
    private String mGeoLocationCoorinates;
    private ActivityCompat.OnRequestPermissionsResultCallback mTelephonyPermissionsResult;

    public DeviceInfo(Context context, Element element, Configuration config) {
        super(context, element, config);
        init();
    }

    @Override
    void init() {
        mDeviceInfo = new LinkedHashMap<>();

        mManufacturer = Build.MANUFACTURER;
        mModel = Build.MODEL;
        // For example, release 9 on SDK 28 gives 9 (28).
        mOsVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
        // The application version is a fixed literal rather than read from the package.
        mAppVersion = "3.2.2 (149)";
        mDeviceUID = Logix.getInstance().getLocalStorage().getStringValue(COOKIE_DEVICE_UID);
        mTelephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));

        // Callback for the location permission request, registered with Logix under TAG before the
        // request is made.
        mTelephonyPermissionsResult = new ActivityCompat.OnRequestPermissionsResultCallback() {
            @Override
            @SuppressLint("MissingPermission")
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                switch (requestCode) {
                    case REQUEST_ACCESS_FINE_LOCATION:
                        // Cell data is read only when the first result is granted. An empty result
                        // array, as after a cancelled request, counts as denied.
                        if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                            try {
                                // The location is kept as a plain CellLocation. setLac and setCid
                                // test its type and yield null for non-GSM cells, and any
                                // exception leaves the previous value.
                                mGsmCellLocation = mTelephonyManager != null ? mTelephonyManager.getCellLocation() : null;
                            } catch (Exception e) {
                            }

                            // These three calls must run before addGeoLocationToDeviceInfo, which
                            // reads the fields they set.
                            fillMccMnc();
                            setLac();
                            setCid();
                            addGeoLocationToDeviceInfo();

                        } else {
                            // On denial a long toast is shown and no cell entries are added.
                            Toast.makeText(mContext, "Недостаточно прав для получения координат устройства", Toast.LENGTH_LONG).show();
                        }
                        break;
                }

            }
        };

        // Only non-empty values are added, so an absent build property or UID does not appear in
        // the info text.
        if (mManufacturer != null && !mManufacturer.equals(EMPTY_STRING_CHARS))
            mDeviceInfo.put(MANUFACTURER_KEY, mManufacturer);
        if (mModel != null && !mModel.equals(EMPTY_STRING_CHARS))
            mDeviceInfo.put(MODEL_KEY, mModel);
        if (!mOsVersion.equals(EMPTY_STRING_CHARS)) mDeviceInfo.put(OS_VERSION_KEY, mOsVersion);
        if (!mAppVersion.equals(EMPTY_STRING_CHARS))
            mDeviceInfo.put(APPLICATION_VERSION_KEY, mAppVersion);
        if (mDeviceUID != null && !mDeviceUID.equals(EMPTY_STRING_CHARS))
            mDeviceInfo.put(DEVICE_UID_KEY, mDeviceUID);

        // Runtime permission checks apply from API 23 (M). Below that, or when permission is
        // already granted, cell data is read at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ((Activity) mContext).checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logix.getInstance().addPermissionRequestListener(TAG, mTelephonyPermissionsResult);
            ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, DeviceInfo.REQUEST_ACCESS_FINE_LOCATION);
        } else { // permission already granted or not requested at runtime
            try {
                // Here the result is cast to GsmCellLocation. For another type the cast throws,
                // the catch leaves mGsmCellLocation null, and LAC and CID stay null.
                mGsmCellLocation = mTelephonyManager != null ? (GsmCellLocation) mTelephonyManager.getCellLocation() : null;
            } catch (Exception e) {
            }

            fillMccMnc();
            setLac();
            setCid();

            addGeoLocationToDeviceInfo();
        }
    }

    private void addGeoLocationToDeviceInfo() {
        // All four values must be known; otherwise none of the cell entries are added.
        if (mMnc != null && mMcc != null && mLac != null && mCid != null) {
            mDeviceInfo.put(DEVICE_MCC_KEY, Integer.toString(mMcc));
            mDeviceInfo.put(DEVICE_MNC_KEY, Integer.toString(mMnc));
            mDeviceInfo.put(DEVICE_CID_KEY, Integer.toString(mCid));
            mDeviceInfo.put(DEVICE_LAC_KEY, Integer.toString(mLac));
        }
    }

    private void fillMccMnc() {
        String networkOperator = null;
        if (mTelephonyManager != null) networkOperator = mTelephonyManager.getNetworkOperator();
        // A null manager or an empty operator returns early and keeps any earlier values.
        if (networkOperator == null || networkOperator.isEmpty()) {
            return;
        }
        try {
            // The first three characters are the MCC and the rest the MNC, so 25001 gives MCC 250
            // and MNC 1, because parseInt drops the leading zero. A string of exactly three
            // characters leaves the MNC null, and a shorter one makes both substrings throw,
            // leaving both null.
            mMcc = Integer.parseInt(networkOperator.substring(0, 3));
        } catch (Exception e) {
            mMcc = null;
        }

        try {
            mMnc = Integer.parseInt(networkOperator.substring(3));
        } catch (Exception e) {
            mMnc = null;
        }
    }

    private void setCid() {
        // Null when no GSM location was obtained.
        mCid =  mGsmCellLocation instanceof GsmCellLocation ? ((GsmCellLocation) mGsmCellLocation).getCid() : null;
    }

    private void setLac() {
        mLac = mGsmCellLocation instanceof GsmCellLocation ? ((GsmCellLocation) mGsmCellLocation).getLac() : null;
    }

    private String getDeviceInfoText(String listSeparator, String keyPairSeparator) {
        StringBuilder sb = new StringBuilder();
        int counter = 0;
        for (Map.Entry<String, String> entry : mDeviceInfo.entrySet()) {
            String tempString = entry.getKey() +
                    keyPairSeparator +
                    entry.getValue();
            // The list separator goes between entries but not after the last. For example, two
            // entries joined with a newline and " : " give Manufacturer : A, a newline, then Model
            // : B.
            if (counter < mDeviceInfo.size() - 1) {
                tempString += listSeparator;
            }
            sb.append(tempString);
            counter++;
        }
        return sb.toString();
    }

    @Override
    public String getField(int fieldIndex) {
        // Starts from the base class value, so unmatched indices return it unchanged.
        String result = super.getField(fieldIndex);
        switch (fieldIndex) {
            case INFO_INDEX:
                // The text reflects the map at call time, so cell entries appear only once the
                // permission path has filled them.
                result = getDeviceInfoText("\n", " : ");
                break;
            case MODEL_INDEX:
                result = mModel;
                break;
            case OS_VERSION_INDEX:
                result = mOsVersion;
                break;
            case APP_VERSION_INDEX:
                result = mAppVersion;
                break;
            case DEVICE_UID_INDEX:
                result = mDeviceUID;
                break;
            case MCC_INDEX:
                // Cell values come back as decimal strings, or null while unknown.
                result = mMcc != null ? Integer.toString(mMcc) : null;
                break;
            case MNC_INDEX:
                result = mMnc != null ? Integer.toString(mMnc) : null;
                break;
            case CID_INDEX:
                result = mCid != null ? Integer.toString(mCid) : null;
                break;
            case LAC_INDEX:
                result = mLac != null ? Integer.toString(mLac) : null;
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public void failBinding(Binding binding) {

    }

}
