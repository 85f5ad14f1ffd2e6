/*
 * Encrypts files with OpenPGP to a public key read from an app asset, and checks files for
 * ASCII-armored message markers. The constructor registers the BouncyCastle provider if it is
 * missing and loads the key once; encryptFile then uses that key for every call. Encryption
 * ZIP-compresses the source into a literal-data packet in memory, encrypts it with TripleDES for
 * the key, and can wrap the output in ASCII armor. verifyFile only scans the text for the BEGIN
 * and END marker lines.
 */
package ru.selnetec.utils;

import android.content.Context;

import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

public class FileEncryptor {

    private static final String TAG = "FileEncryptor";

    /**
     * Key file name, looked up under the "certificates/" asset folder.
     */
    private final String mDefaultPublicKeyName = "mgts-log-pub.asc";
    private final Context mContext;
    /**
     * Stays null when the key could not be read in the constructor; encryptFile passes it on as it
     * is.
     */
    private PGPPublicKey mPublicKey;

    public FileEncryptor(Context mContext) {
        // The provider is added only when absent, so creating several instances does not register
        // it more than once.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        this.mContext = mContext;
        // Any failure loading the key, including the no-encryption-key case below, is printed and
        // swallowed, so construction always succeeds.
        try {
            mPublicKey = readPublicKey();
        } catch (Exception e) {
            mPublicKey = null;
            e.printStackTrace();
        }
    }

    private PGPPublicKey readPublicKey() throws IOException, PGPException {
        // getDecoderStream accepts the key file in either armored or binary form.
        InputStream keyInputStream =
                PGPUtil.getDecoderStream(mContext.getAssets()
                                                 .open("certificates/" + mDefaultPublicKeyName));
        PGPPublicKeyRingCollection keyRingCollection;
        try {
            keyRingCollection =
                    new PGPPublicKeyRingCollection(keyInputStream, new BcKeyFingerprintCalculator());
        } finally {
            keyInputStream.close();
        }

        boolean found = false;

        PGPPublicKey publicKey = null;

        // Takes the first key flagged for encryption, scanning rings and then keys in order; both
        // loops stop as soon as one is found.
        Iterator<PGPPublicKeyRing> rIt = keyRingCollection.getKeyRings();
        while (!found && rIt.hasNext()) {
            PGPPublicKeyRing kRing = rIt.next();

            Iterator<PGPPublicKey> kIt = kRing.getPublicKeys();
            while (!found && kIt.hasNext()) {
                PGPPublicKey key = kIt.next();

                if (key.isEncryptionKey()) {
                    publicKey = key;
                    found = true;
                }
            }
        }

        if (publicKey == null) {
            throw new IllegalArgumentException("Can't find encryption key in key ring.");
        }

        return publicKey;
    }

    /**
     * The whole source is compressed into memory first, then encrypted. Errors are thrown to the
     * caller; destFile may then already have been created or truncated.
     */
    public void encryptFile(File destFile, File sourceFile, boolean withIntegrityCheck,
                            boolean isArmored) throws IOException, PGPException {
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(destFile);
            OutputStream out = fileOut;
            if (isArmored) {
                out = new ArmoredOutputStream(out);
            }

            // The compressed packet is built fully in memory so that its length is known for
            // encryptedDataGenerator.open(out, length); memory use therefore grows with the size
            // of the source file.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            PGPCompressedDataGenerator comData =
                    new PGPCompressedDataGenerator(PGPCompressedData.ZIP);

            // The source is written as a BINARY literal-data packet into the compressor.
            PGPUtil.writeFileToLiteralData(comData.open(bOut), PGPLiteralData.BINARY, sourceFile);

            // Closing the compressor completes the compressed packet before its bytes are taken
            // below.
            comData.close();

            BcPGPDataEncryptorBuilder dataEncryptor =
                    new BcPGPDataEncryptorBuilder(PGPEncryptedData.TRIPLE_DES);
            dataEncryptor.setWithIntegrityPacket(withIntegrityCheck);
            // A new SecureRandom supplies the randomness for the session key.
            dataEncryptor.setSecureRandom(new SecureRandom());

            PGPEncryptedDataGenerator encryptedDataGenerator =
                    new PGPEncryptedDataGenerator(dataEncryptor);

            encryptedDataGenerator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(mPublicKey));

            byte[] bytes = bOut.toByteArray();
            OutputStream cOut = encryptedDataGenerator.open(out, bytes.length);
            cOut.write(bytes);

            // cOut is closed before out so that the encrypted packet is complete before the armor
            // footer is written.
            cOut.close();

            out.close();

            encryptedDataGenerator.close();

        } finally {
            // The file stream is closed again here on every path, and errors from this close are
            // ignored so they do not hide an earlier exception.
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns at the first line containing the END marker, with true only if a BEGIN marker was
     * seen on that line or earlier. A file with BEGIN but no END still returns true, and a read
     * error is logged and returns whatever had been found so far.
     */
    public boolean verifyFile(File fileToTest) {
        boolean success = false;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(fileToTest));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("BEGIN PGP MESSAGE")) {
                    success = true;
                }
                if (line.contains("END PGP MESSAGE")) {
                    reader.close();
                    return success;
                }
            }
            reader.close();
        } catch (IOException iOE) {
            Logger.t(TAG)
                  .e(iOE.fillInStackTrace(), "");
        }
        return success;
    }

    private static final String BEGIN_PGP_MESSAGE = "BEGIN PGP MESSAGE";
    private static final String END_PGP_MESSAGE = "END PGP MESSAGE";
}
