/*
 * Converts between bytes and uppercase hex and offers two kinds of text protection.
 * readEncryptedTextFile reads a stream and, when the text starts with a tag, hex-decodes the rest
 * and XORs each byte with a fixed constant. encrypt and decrypt derive an AES key from a seed
 * string and produce or accept hex ciphertext. Both paths rely on the toByte and toHex helpers at
 * the end.
 */
package es.cylatro.android.lib.accessibility.util;

import android.util.Log;

import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils
{
    private final static String TEXT_FILE_ENCRYPT_TAG = "***CFENC***";

    /**
     * Reads chunks sized by available() until none are reported, decoding each chunk separately
     * with the platform charset. Text without the tag is returned unchanged, and null is returned
     * on any exception.
     */
    public static String readEncryptedTextFile(InputStream inputStream) {
        String text = "";
        try {
            while (inputStream.available() > 0) {
                byte[] data = new byte[inputStream.available()];
                inputStream.read(data);
                text += new String(data);
            }

            // Decrypt the string if it is encrypted
            if (text.startsWith(TEXT_FILE_ENCRYPT_TAG)) {
                // E.g. "***CFENC***4142" leaves "4142", which toByte turns into the two bytes 0x41
                // and 0x42 before the XOR.
                String strHex = text.substring(TEXT_FILE_ENCRYPT_TAG.length());
                byte[] buff = EncryptUtils.toByte(strHex);
                for (int i=0; i<buff.length; i++) {
                    // XOR with the same constant is its own inverse, so this loop would also turn
                    // plain bytes back into the stored form.
                    buff[i] = (byte)(buff[i] ^ 0x4E);
                }
                text = new String(buff);
            }
        } catch (Exception ex) {
            Log.v("EDIT", "readEncryptedTextFile EXCEPTION "+ex);
            text = null;
        }
        return text;
    }

    /**
     * Returns the ciphertext as uppercase hex, two characters per byte. decrypt expects exactly
     * that form together with the same seed.
     */
    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] rawKey = getRawKey(seed.getBytes());
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return toHex(result);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] rawKey = getRawKey(seed.getBytes());
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    /**
     * Produces a 128-bit AES key from a SHA1PRNG seeded with the seed bytes. decrypt can only
     * succeed if the same seed yields the same key here.
     */
    private static byte[] getRawKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }


    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // "AES" with no mode or padding takes the provider's default transformation, and decrypt
        // resolves it the same way.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        Log.v("EDIT", "Block size: " + cipher.getBlockSize() + " " + cipher.getAlgorithm());
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * Turns each pair of hex digits into one byte, and drops an odd trailing character, e.g. "0A1"
     * gives {0x0A}. byteValue wraps values above 127, so "FF" gives -1. A non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        }
        return result;
    }

    /**
     * Null gives an empty string. Otherwise it writes two uppercase digits per byte.
     */
    public static String toHex(byte[] buf) {
        if (buf == null) return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }
    private final static String HEX = "0123456789ABCDEF";
    private static void appendHex(StringBuffer sb, byte b) {
        // The mask after the shift removes sign extension, e.g. (byte)0xAB >> 4 is -6, masked to
        // 0xA for 'A', and b & 0x0f gives 'B', so the result is "AB".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
}
