/*
 * Encodes and decodes byte payloads through an optional cipher step, optional compression and
 * Base64, with the steps chosen by bits of a flag byte. Three cipher objects are held: cipherTwo
 * takes its two keys from putPair, cipherThree gets a key in the constructor, and no key is set
 * here for cipherOne. encode applies the cipher, then compression, then Base64, and decode undoes
 * them in reverse, so both sides need the same flag. A cipher error is printed and the input
 * passes through that step unchanged.
 */
package com.melrodor.sdk.offerwall.manager;

import android.util.Base64;

import com.melrodor.sdk.other.BitUtil;
import com.melrodor.sdk.other.CompressionUtil;
import com.melrodor.sdk.other.DualKeyCipher;
import com.melrodor.sdk.other.SymmetricCipher;

public class PayloadCodec {

    private static PayloadCodec instance;

    private SymmetricCipher cipherOne;
    private DualKeyCipher cipherTwo;
    private SymmetricCipher cipherThree;

    public static PayloadCodec getInstance() {
        if (instance == null) {
            instance = new PayloadCodec();
        }
        return instance;
    }

    private PayloadCodec() {
        cipherOne = new SymmetricCipher();
        cipherTwo = new DualKeyCipher();
        cipherThree = new SymmetricCipher();

        try {
            cipherThree.setKey("YOUR_PAYLOAD_KEY".getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stage two always uses the keys from the most recent putPair call.
     */
    public void putPair(String key, String value) {
        try {
            cipherTwo.setKeys(key.getBytes("UTF-8"), value.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The bits of flag choose the cipher stage (bits 5-7) and compression (bit 0)
    public byte[] encode(byte flag, byte[] data) throws Exception {
        // Null or empty data is returned as it came, without Base64.
        if (data != null && data.length > 0) {
            byte[] codec = BitUtil.toBits(flag);
            // Bit 7 enables encryption. Within it, bit 6 selects the two-key cipher and takes
            // precedence over bit 5, which selects cipherOne. For example, bits 7 and 5 set with
            // bit 6 clear use cipherOne.
            if (codec[7] == 1) {
                if (codec[6] == 1) {
                    data = encryptStageTwo(data);
                } else if (codec[5] == 1) {
                    data = encryptStageOne(data);
                }
            }
            if (codec[0] == 1) {
                data = CompressionUtil.compress(data);
            }
            // Base64 runs last with NO_WRAP, so the output contains no line breaks.
            data = Base64.encode(data, Base64.NO_WRAP);
        }
        return data;
    }

    public byte[] decode(byte flag, byte[] data) throws Exception {
        if (data != null && data.length > 0) {
            byte[] codec = BitUtil.toBits(flag);
            // Base64 is removed first, then the data is decompressed, then decrypted, mirroring
            // encode.
            data = Base64.decode(data, Base64.NO_WRAP);
            if (codec[0] == 1) {
                data = CompressionUtil.decompress(data);
            }
            if (codec[7] == 1) {
                if (codec[6] == 1) {
                    data = decryptStageTwo(data);
                } else if (codec[5] == 1) {
                    data = decryptStageOne(data);
                }
            }
        }
        return data;
    }

    /**
     * Each stage helper returns its input unchanged if the cipher throws, so a failed step shows
     * only as a printed trace.
     */
    private byte[] encryptStageOne(byte[] data) {
        byte[] cipherBytes = data;
        try {
            cipherBytes = cipherOne.encrypt(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cipherBytes;
    }

    private byte[] decryptStageOne(byte[] data) {
        byte[] plainBytes = data;
        try {
            plainBytes = cipherOne.decrypt(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainBytes;
    }

    public byte[] encryptStageTwo(byte[] data) {
        byte[] cipherBytes = data;
        try {
            cipherBytes = cipherTwo.encrypt(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cipherBytes;
    }

    private byte[] decryptStageTwo(byte[] data) {
        byte[] plainBytes = data;
        try {
            plainBytes = cipherTwo.decrypt(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainBytes;
    }

    /**
     * Stage three cannot be selected through the flag; it is reached only by calling it directly.
     */
    public byte[] encryptStageThree(byte[] data) {
        byte[] cipherBytes = data;
        try {
            cipherBytes = cipherThree.encrypt(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cipherBytes;
    }

    public byte[] decryptStageThree(byte[] data) {
        byte[] plainBytes = data;
        try {
            plainBytes = cipherThree.decrypt(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainBytes;
    }
}
