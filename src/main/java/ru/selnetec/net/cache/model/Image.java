/*
 * Realm record holding raw image bytes under an int image id.
 */
package ru.selnetec.net.cache.model;

import io.realm.RealmObject;

public class Image extends RealmObject {

    @io.realm.annotations.PrimaryKey
    private int image_id;
    private byte[] payload;

    /**
     * Widens the stored int key to long.
     */
    public long getImage_id() {
        return image_id;
    }

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public Image() {

    }
}
