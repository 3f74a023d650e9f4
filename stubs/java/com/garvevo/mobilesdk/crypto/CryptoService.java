// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.crypto.CryptoService: AES with a key made from the
// given key by SHA-256.
package com.garvevo.mobilesdk.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoService {
    private static CryptoService instance;

    private SecretKeySpec key;

    public static synchronized CryptoService getInstance() {
        if (instance == null) {
            instance = new CryptoService();
        }
        return instance;
    }

    public synchronized void setKey(final String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(final String text) throws CryptoException {
        return run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] decrypt(final byte[] data) throws CryptoException {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private synchronized byte[] run(final int mode, final byte[] data) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, this.key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " the data.", e);
        }
    }
}
