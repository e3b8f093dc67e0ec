package com.melrodor.sdk.other;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with two keys: one gives the cipher key (its SHA-256's first 16 bytes), the
 * other the IV (its MD5).
 */
public class DualKeyCipher {

    private SecretKeySpec key;
    private IvParameterSpec iv;

    public void setKeys(byte[] keyBytes, byte[] ivBytes) throws Exception {
        key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyBytes), 16), "AES");
        iv = new IvParameterSpec(MessageDigest.getInstance("MD5").digest(ivBytes));
    }

    public byte[] encrypt(byte[] data) throws Exception {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    public byte[] decrypt(byte[] data) throws Exception {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher.doFinal(data);
    }
}
