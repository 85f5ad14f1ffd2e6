/*
 * Realm cache record for one protobuf element, keyed by element id. setData copies the id, policy,
 * revision and whole serialized element. Setting the policy also stamps expire_date as the current
 * time plus that policy's span. The payload is cloned on the way in and out, so callers never
 * share the stored array.
 */
package ru.selnetec.net.cache.model;

import io.realm.RealmObject;

import java.util.Date;

import ru.selnetec.configuration.proto.CachePolicy;

public class Element extends RealmObject {

    @io.realm.annotations.PrimaryKey
    private long element_id;
    private int cachePolicyType;
    private long revision;
    private byte[] payload;
    private long expire_date;

    public long getElement_id() {
        return element_id;
    }

    public void setElement_id(long element_id) {
        this.element_id = element_id;
    }

    public int getCachePolicyType() {
        return cachePolicyType;
    }

    /**
     * Stores the policy number and recomputes expire_date from the current time, so calling it
     * again restarts the expiry. For example, HOUR gives now plus 3,600,000 ms.
     */
    public void setCachePolicyType(CachePolicy type) {
        this.cachePolicyType = type.getNumber();
        Date dateNow = new Date();
        switch (type) {
            case FIVE_MINUTES:
                dateNow.setTime(dateNow.getTime() + 5 * 60 * 1000);
                this.setExpire_date(dateNow.getTime());
                break;
            case HALF_HOUR:
                dateNow.setTime(dateNow.getTime() + 30 * 60 * 1000);
                this.setExpire_date(dateNow.getTime());
                break;
            case HOUR:
                dateNow.setTime(dateNow.getTime() + 60 * 60 * 1000);
                this.setExpire_date(dateNow.getTime());
                break;
            case DAY:
                dateNow.setTime(dateNow.getTime() + 24 * 60 * 60 * 1000);
                this.setExpire_date(dateNow.getTime());
                break;
            case WEEK:
                // Seven days is 604,800,000 ms, which still fits in int arithmetic before being
                // added to the long time.
                dateNow.setTime(dateNow.getTime() + (7*24 * 60 * 60 * 1000));
                this.setExpire_date(dateNow.getTime());
                break;
            case MONTH:
                // The long literal is needed because 30 days, 2,592,000,000 ms, would overflow
                // int.
                dateNow.setTime(dateNow.getTime() + (30L*24 * 60 * 60 * 1000));
                this.setExpire_date(dateNow.getTime());
                break;
            case YEAR:
                dateNow.setTime(dateNow.getTime() + (365L*24*60*60 * 1000));
                this.setExpire_date(dateNow.getTime());
                break;
            // A policy without a listed span gets an expiry equal to the current time, so it is
            // already due.
            default:
                this.setExpire_date(dateNow.getTime());
                break;
        }
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    @SuppressWarnings("Since15")
    public byte[] getPayload() {
        // Returns a copy, so callers can't alter the stored bytes; with no payload set, the clone
        // call throws NullPointerException.
        return payload.clone();
    }

    @SuppressWarnings("Since15")
    public void setPayload(byte[] payload) {
        this.payload = payload.clone();
    }

    public long getExpire_date() {
        return expire_date;
    }

    public void setExpire_date(long expire_date) {
        this.expire_date = expire_date;
    }

    /**
     * The payload is the whole serialized element. If setExpire_date is called after this, it
     * replaces the expiry that setCachePolicyType computed.
     */
    public void setData(ru.selnetec.configuration.proto.Element element) {
        this.setElement_id(element.getElementId());
        this.setCachePolicyType(element.getCachePolicy());
        this.setRevision(element.getRevision());
        this.setPayload(element.toByteArray());
    }

    public Element() {

    }
}
