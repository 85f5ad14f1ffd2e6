/*
 * Computes MD5 and SHA-1 digests of the concatenation of its string arguments, encoded as UTF-8,
 * and returns them as lowercase hex. It also derives a device identifier by MD5-hashing the secure
 * ANDROID_ID setting, which is read through the Logix singleton's context. It wraps a RootBeer
 * root check and answers false if that check throws.
 */
package ru.selnetec.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.orhanobut.logger.Logger;
import com.scottyab.rootbeer.RootBeer;

import java.security.MessageDigest;
import java.util.Formatter;

import ru.selnetec.logix.Logix;

public class UtilSecurity {

    private static final String TAG = "UtilSecurity";

    private static final String ENCRYPT_CHARSET_NAME = "UTF-8";
    private static final String ALGORITHM_MD5 = "MD5";
    private static final String ALGORITM_SHA_1 = "SHA-1";

    /**
     * A null argument is appended as the text "null". Any failure, such as the digest being
     * unavailable, is logged and gives null. The result is 32 hex characters.
     */
    public static String getEncryptedStringMD5(String ... a_stringsToEncrypt){
        String md5Result = null;
        try {
            MessageDigest digester = MessageDigest.getInstance(ALGORITHM_MD5);
            digester.reset();

            StringBuilder stringToEncrypted = new StringBuilder();
            for(String s : a_stringsToEncrypt){
                stringToEncrypted.append(s);
            }

            digester.update(stringToEncrypted.toString().getBytes(ENCRYPT_CHARSET_NAME));
            byte[] md5sum = digester.digest();
            md5Result = byteToHex(md5sum);
            Logger.t(TAG).d("md5_hash = "+ md5Result);

        } catch (Exception e) {
            Logger.t(TAG).d("md5 hash error create: "+e.getMessage());
        }
        return md5Result;
    }

    /**
     * Behaves like the MD5 method but returns 40 hex characters, and returns null from inside the
     * catch.
     */
    public static String getEncryptedStringSHA1(String ... a_stringsToEncrypt){
        String encryptedString;
        try {
            MessageDigest digester = MessageDigest.getInstance(ALGORITM_SHA_1);

            StringBuilder stringToEncrypt = new StringBuilder();
            for(String s : a_stringsToEncrypt){
                stringToEncrypt.append(s);
            }
            byte[] sum = stringToEncrypt.toString().getBytes(ENCRYPT_CHARSET_NAME);
            digester.update(sum);

            encryptedString = byteToHex(digester.digest());
        } catch (Exception e){
            Logger.t(TAG).d("sha1 hash error create: "+e.getMessage());
            return null;
        }

        Logger.t(TAG).d("sha1_hash = "+ encryptedString);
        return encryptedString;
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, with negative bytes formatted unsigned,
     * so (byte)-1 gives "ff" and 5 gives "05".
     */
    private static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }

    /**
     * A null saved id counts as changed, since equals(null) is false.
     */
    public static boolean deviceIdIsChanged(String a_savedDeviceId){
        return !getCurrentDeviceId().equals(a_savedDeviceId);
    }

    /**
     * Depends on Logix.getInstance() already holding a context.
     */
    @SuppressLint("HardwareIds")
    public static String getCurrentDeviceId(){
        return UtilSecurity.getEncryptedStringMD5(Settings.Secure.getString(Logix.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * An exception from the root check is treated as not rooted.
     */
    public static boolean isDeviceRooted(Context a_context) {
        boolean isRooted;
        RootBeer rootBeer = new RootBeer(a_context);
        try {
            isRooted = rootBeer.isRooted();
            Logger.t(TAG).d("isDeviceRooted: "+isRooted);

        } catch (Exception a_e) {
            Logger.t(TAG).d("isDeviceRooted error: "+a_e.getMessage());
            isRooted = false;
        }
        return isRooted;
    }
}
