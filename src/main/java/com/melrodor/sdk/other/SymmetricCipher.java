/*
 * Encrypts and decrypts byte arrays with AES-128 in CBC mode with PKCS5 padding. setKey must run
 * first; it hashes the given bytes with SHA-256 and keeps the first 16 bytes as the key. encrypt
 * puts a fresh random 16-byte IV in front of the ciphertext, and decrypt reads the IV back from
 * those first 16 bytes.
 */
package com.melrodor.sdk.other;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode under one key (the first 16 bytes of the key text's SHA-256). Each message
 * starts with its random IV.
 */
public class SymmetricCipher {

    private SecretKeySpec key;

    public void setKey(byte[] keyBytes) throws Exception {
        key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyBytes), 16), "AES");
    }

    public byte[] encrypt(byte[] data) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(data);
        byte[] out = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }

    public byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
        // Skips the 16 IV bytes, so a 48-byte message leaves 32 bytes of ciphertext, which is two
        // AES blocks.
        return cipher.doFinal(data, 16, data.length - 16);
    }
}
