package ru.selnetec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.orhanobut.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Reads an older app version's refresh tokens: RSA-encrypted with the alias' AndroidKeyStore key,
 * Base64, in shared preferences under that alias.
 */
public class OldKeystoreHelper {
    private static final String TAG = "OldKeystoreHelper";
    private static final String TOKENS_PREFS_FILE = "refresh_tokens";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private final Context mContext;
    private final String mKeyStoreType;
    private KeyStore mKeyStore;

    public OldKeystoreHelper(Context context, String keyStoreType) {
        mContext = context;
        mKeyStoreType = keyStoreType;
    }

    /** Encrypted tokens by alias. */
    public Map<String, String> getRefreshTokens() {
        SharedPreferences prefs = mContext.getSharedPreferences(TOKENS_PREFS_FILE, Context.MODE_PRIVATE);
        Map<String, String> tokens = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) tokens.put(entry.getKey(), (String) entry.getValue());
        }
        return tokens;
    }

    public KeyStore getKeyStore() throws Exception {
        if (mKeyStore == null) {
            KeyStore keyStore = KeyStore.getInstance(mKeyStoreType);
            keyStore.load(null);
            mKeyStore = keyStore;
        }
        return mKeyStore;
    }

    /** True when the alias holds a private key. */
    public boolean checkKey(String alias) {
        try {
            boolean present = getKeyStore().isKeyEntry(alias);
            if (!present) Logger.t(TAG).d("checkKey: no key for " + alias);
            return present;
        } catch (Exception e) {
            Logger.t(TAG).d("checkKey: " + e.getMessage());
            return false;
        }
    }

    /** Decrypts with the alias' private key ("" on failure); deleteKey then drops key and stored token. */
    public String DecryptString(String alias, String cipherText, boolean deleteKey) {
        String result = "";
        try {
            PrivateKey privateKey = (PrivateKey) getKeyStore().getKey(alias, null);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
            result = new String(plain, StandardCharsets.UTF_8);
            if (deleteKey) {
                getKeyStore().deleteEntry(alias);
                mContext.getSharedPreferences(TOKENS_PREFS_FILE, Context.MODE_PRIVATE).edit().remove(alias).apply();
            }
        } catch (Exception e) {
            Logger.t(TAG).d("DecryptString: " + e.getMessage());
        }
        return result;
    }
}
