/*
 * Not a stand-in itself: the DES, MAC, SCP02 and hex/BER helpers that the payShield 9000 stand-in
 * (stubs.hsm) and the simulated card (stubs.card) both compute with, so that both sides of a
 * secure channel use the one piece.
 */
package stubs;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

    private Crypto() {
    }

    public static byte[] ecb(boolean encrypt, byte[] key, byte[] data) {
        return run("DESede/ECB/NoPadding", encrypt, desede(key), null, data);
    }

    public static byte[] cbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        return run("DESede/CBC/NoPadding", encrypt, desede(key), iv, data);
    }

    public static byte[] des(boolean encrypt, byte[] key8, byte[] block) {
        return run("DES/ECB/NoPadding", encrypt, new SecretKeySpec(Arrays.copyOf(key8, 8), "DES"), null, block);
    }

    private static byte[] run(String transformation, boolean encrypt, SecretKeySpec key, byte[] iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance(transformation);
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv == null)
                c.init(mode, key);
            else
                c.init(mode, key, new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec desede(byte[] key) {
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++)
            k[i] = key[key.length == 24 ? i : i % 16 % key.length];
        return new SecretKeySpec(k, "DESede");
    }

    /** ISO 9797-1 MAC algorithm 1 with 3DES, zero ICV. */
    public static byte[] cbcMac(byte[] key, byte[] data) {
        byte[] c = cbc(true, key, new byte[8], data);
        return Arrays.copyOfRange(c, c.length - 8, c.length);
    }

    /** ISO 9797-1 MAC algorithm 3 (X9.19 retail MAC) with a double-length key. */
    public static byte[] retailMac(byte[] key, byte[] icv, byte[] data) {
        byte[] h = icv.clone();
        for (int i = 0; i < data.length; i += 8)
            h = des(true, key, xor(h, Arrays.copyOfRange(data, i, i + 8)));
        return des(true, key, des(false, Arrays.copyOfRange(key, 8, 16), h));
    }

    /** ISO 9797-1 padding: method 2 (80 00..) or method 1 (zeros, none if aligned). */
    public static byte[] pad(byte[] data, boolean method2) {
        int n = method2 ? (data.length / 8 + 1) * 8 : (data.length + 7) / 8 * 8;
        byte[] r = Arrays.copyOf(data, n);
        if (method2)
            r[data.length] = (byte) 0x80;
        return r;
    }

    /** SCP02: 3DES-CBC (zero IV) of constant, sequence counter and 12 zero bytes; parity set. */
    public static byte[] sessionKey(byte[] cardKey, int constant, byte[] sequence) {
        byte[] d = new byte[16];
        d[0] = (byte) (constant >> 8);
        d[1] = (byte) constant;
        d[2] = sequence[0];
        d[3] = sequence[1];
        return oddParity(cbc(true, cardKey, new byte[8], d));
    }

    public static byte[] oddParity(byte[] key) {
        for (int i = 0; i < key.length; i++)
            if (Integer.bitCount(key[i] & 0xFF) % 2 == 0)
                key[i] ^= 1;
        return key;
    }

    public static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++)
            r[i] = (byte) (a[i] ^ b[i]);
        return r;
    }

    public static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts)
            n += p.length;
        byte[] r = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    /** BER length octets (short form, or 81 / 82 / 83 and the length). */
    public static byte[] berLength(int len) {
        if (len < 0x80)
            return new byte[] { (byte) len };
        if (len < 0x100)
            return new byte[] { (byte) 0x81, (byte) len };
        if (len < 0x10000)
            return new byte[] { (byte) 0x82, (byte) (len >> 8), (byte) len };
        return new byte[] { (byte) 0x83, (byte) (len >> 16), (byte) (len >> 8), (byte) len };
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        if (s.length() % 2 != 0)
            throw new IllegalArgumentException("odd number of hex digits: " + s);
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++)
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }
}
