/*
 * Realm cache record for one protobuf dataset. setData copies a proto Dataset into the record and
 * checks its cache parameters. getDatasetObject parses the stored bytes back into a proto. The
 * payload holds the whole serialized proto, and the id, revision, policy number, hash, user id and
 * expiry sit beside it as separate fields. The nested CacheStatusEnum gives names to the integer
 * kept in cache_status.
 */
package ru.selnetec.net.cache.model;

import com.orhanobut.logger.Logger;

import io.realm.RealmObject;

import java.util.Date;
import java.util.Map;

import ru.selnetec.configuration.proto.CachePolicy;

public class Dataset extends RealmObject {

    private static final String TAG = "Dataset";
    /**
     * setData never fills this key; it is only assigned through setId.
     */
    @io.realm.annotations.PrimaryKey
    private String id;

    private long dataset_id;
    /**
     * Holds the CachePolicy wire number rather than the enum, as written by setCachePolicyType.
     */
    private int cachePolicyType;
    private String user_id;
    private long revision;
    private byte[] payload;
    private String hash;
    private long load_time;
    /**
     * Epoch milliseconds. setData sets it to the current time plus the ttl parameter, and leaves
     * it unchanged when ttl is missing or can't be parsed as a long.
     */
    private long expire_date;
    private String status;
    /**
     * Integer code of a CacheStatusEnum value; turn it back into a name with
     * CacheStatusEnum.valueOf(int).
     */
    private int cache_status;


    /**
     * Keys that setData looks up in the proto's cache params map.
     */
    public static final String CACHE_POLICY = "cache-policy";
    public static final String USE_USER_ID_KEY = "use-user-id";
    public static final String USE_KEY = "use-key";
    public static final String TTL_KEY = "ttl";

    public long getLoad_time() {
        return load_time;
    }

    public void setLoad_time(long load_time) {
        this.load_time = load_time;
    }

    public long getDataset_id() {
        return dataset_id;
    }

    public void setDataset_id(long dataset_id) {
        this.dataset_id = dataset_id;
    }

    public int getCachePolicyType() {
        return cachePolicyType;
    }

    public void setCachePolicyType(CachePolicy type) {
        this.cachePolicyType = type.getNumber();
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getExpire_date() {
        return expire_date;
    }

    public void setExpire_date(long expire_date) {
        this.expire_date = expire_date;
    }

    /**
     * Flags parsed from the use-key and use-user-id parameters by the last setData call. They are
     * reset to 0 at its start and stay 0 when the parameter is absent or not an integer.
     */
    public int lUseKeyValue;
    public int lUseUserIdValue;
    public int getUseKeyValue() {
        return lUseKeyValue;
    }

    public int getUseUserIdValue() {
        return lUseUserIdValue;
    }

    /**
     * Returns true only when the params map is non-empty, any cache-policy entry equals 10, and
     * every value a flag asks for (the hash for use-key 1, the user id for use-user-id 1) is
     * non-null. Id, policy, revision and payload are written before any check, so a false result
     * can still leave the record changed.
     */
    public boolean setData(ru.selnetec.configuration.proto.Dataset dataset, String hash, String userID) {
        boolean result = false;
        lUseKeyValue = 0;
        lUseUserIdValue = 0;
        if (dataset == null)
            return result;

        setDataset_id(dataset.getDatasetId());
        setCachePolicyType(dataset.getCachePolicy());
        setRevision(dataset.getRevision());
        // Stores the full serialized proto, which getDatasetObject later parses back.
        setPayload(dataset.toByteArray());

        // One timestamp is taken up front and reused as the base for the ttl expiry.
        Date dateNow = new Date();

        // search use-key - return ERROR if 1, but hash is null from outside
        // search use-user-id - return ERROR if 1 && id == null from outside
        Map<String, String> mapCacheParam = dataset.getCacheParamsMap();

        if (mapCacheParam != null && mapCacheParam.size() > 0) {

            // Starts at 1, so an unparsable cache-policy value leaves a number other than 10 and
            // fails the check below.
            int policy = 1;
            for (Map.Entry<String, String> pairs : mapCacheParam.entrySet()) {
                String iKey = pairs.getKey();
                String iValueStr = pairs.getValue();

                if (iKey.equals(CACHE_POLICY)) {
                    try {
                        policy = Integer.parseInt(iValueStr);
                    }
                    catch (Exception x) {
                        Logger.t(TAG).d("setData: wrong cache policy type - " + iValueStr);
                        x.printStackTrace();
                    }
                    // Only policy 10 is accepted. For example, "5" returns false at once, and any
                    // entries not yet visited are skipped.
                    if (policy != 10) {
                        return result;
                    }
                }

                if (iKey.equals(TTL_KEY)) { //ttl
                    try {
                        long ttlMilSec = Long.parseLong(iValueStr);
                        // Example: ttl "60000" puts the expiry 60000 ms, one minute, after now.
                        this.setExpire_date(dateNow.getTime() + ttlMilSec);
                    } catch (Exception e) {
                        Logger.t(TAG).d("can`t get ttl value: " + e.getMessage());
                    }
                }

                if (iKey.equals(USE_KEY)) { //create key from params hash
                    try {
                        lUseKeyValue = Integer.parseInt(iValueStr);
                    }
                    catch (Exception e) {
                        Logger.t(TAG).d("can`t get use hash key param: " + e.getMessage());
                    }
                    // Any value other than 1, including one that failed to parse, clears the hash.
                    this.setHash(lUseKeyValue == 1 ? hash : null);
                }

                if (iKey.equals(USE_USER_ID_KEY)) { //cache user id
                    try {
                        lUseUserIdValue = Integer.parseInt(iValueStr);
                    }
                    catch (Exception e) {
                        Logger.t(TAG).d("can`t get use user-id param: " + e.getMessage());
                    }
                    // As with use-key, anything but 1 clears the user id.
                    this.setUser_id(lUseUserIdValue == 1 ? userID : null);
                }
            }
            // A flag of 1 requires the caller to have passed the matching hash or user id; a null
            // one rejects the record.
            if ((lUseKeyValue == 1 && getHash() == null) || (lUseUserIdValue == 1 && getUser_id() == null)) {
                return result;
            }
            result = true; //OK
        }
        // A null or empty params map skips the block above and returns false.
        return result;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public int getCache_status() {
        return cache_status;
    }

    public void setCache_status(int cache_status) {
        this.cache_status = cache_status;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public Dataset() {}

    /**
     * Rebuilds the proto from the stored payload. Any exception while parsing is logged and yields
     * null instead of propagating.
     */
    public ru.selnetec.configuration.proto.Dataset getDatasetObject() {
        ru.selnetec.configuration.proto.Dataset dataset;
        try {
            ru.selnetec.configuration.proto.Dataset.Builder builder = ru.selnetec.configuration.proto.Dataset.newBuilder();
            builder.mergeFrom(this.getPayload());
            dataset = builder.build();
        } catch (Exception e) {
            Logger.t("DATASET_MODEL_REALM").d("getDataset: can`t build dataset = " + this.getDataset_id() + " from cache, reason:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return dataset;
    }
    public enum CacheStatusEnum {
        CACHED_NOT_ACTUAL(0),       //не актуально
        CACHED_NOT_ACTULIZED(1),
        CACHED_ACTUAL(2),           //актуально
        CACHED_ACTUALIZED(3),       //актуализированный
        NOT_CACHED_ACTULIZED(4),    //не кэширован, актуализированный
        NOT_FOUND(-1);              //искать нечего (не нашли)

        private final int value;

        CacheStatusEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Decodes a stored cache_status code. Any code outside 0 to 4, -1 included, maps to
         * NOT_FOUND.
         */
        public static CacheStatusEnum valueOf(int code) {
            switch (code) {
                case 0: return CACHED_NOT_ACTUAL;
                case 1: return CACHED_NOT_ACTULIZED;
                case 2: return CACHED_ACTUAL;
                case 3: return CACHED_ACTUALIZED;
                case 4: return NOT_CACHED_ACTULIZED;
                default: return NOT_FOUND;
            }
        }

    }
}
