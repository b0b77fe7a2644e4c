/*
 * Stands in for the payShield 9000 host commands that 003_etp's PayShield9000Connector sends
 * (fields as the connector builds and parses them). The LMK is the identity: a key "under LMK"
 * is the clear key in hex, a private RSA key "under LMK" is its clear PKCS#8 encoding and a PIN
 * "under LMK" is its clear digits followed by one 'F'. Other commands are refused with error 68.
 */
package stubs.hsm;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import static stubs.Crypto.*;

public class PayShieldCommands {

    /** Key that MACs RSA public keys (EO/EY); stands in for LMK pair 36-37. */
    static final byte[] PUBLIC_KEY_MAC_KEY = unhex("0123456789ABCDEFFEDCBA9876543210");

    static final SecureRandom random = new SecureRandom();
    private final Scp02Messaging scp02 = new Scp02Messaging();
    private volatile String printFormat = "";

    /** A refusal: the reply carries this error code and no data. */
    static class HsmError extends RuntimeException {
        final String code;

        HsmError(String code) {
            super(code);
            this.code = code;
        }
    }

    /** Takes the command (code and fields) and returns the reply (code, error code, data). */
    public byte[] execute(byte[] cmd) {
        String code = new String(cmd, 0, 2, StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String err;
        try {
            err = run(code, new Req(cmd), out);
        } catch (HsmError e) {
            err = e.code;
            out.reset();
        } catch (RuntimeException | GeneralSecurityException e) {
            // Any other failure is answered with error 15 whatever its cause, where a real
            // payShield reports a code for the particular fault.
            err = "15";
            out.reset();
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(cmd[0]);
        reply.write(cmd[1] + 1);
        reply.writeBytes(err.getBytes(StandardCharsets.ISO_8859_1));
        reply.writeBytes(out.toByteArray());
        return reply.toByteArray();
    }

    private String run(String code, Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        switch (code) {
            case "NO": // status; mode 01 asks the PCI HSM compliance: 0 = not compliant
                rq.str(2);
                put(out, "0");
                return "00";
            case "B2": { // echo: length (4H) and message as sent
                int n = rq.hexInt(4);
                rq.bytes(n);
                out.writeBytes(Arrays.copyOfRange(rq.b, 2, rq.p));
                return "00";
            }
            case "N0":
                out.writeBytes(randomBytes(rq.dec(3)));
                return "00";
            case "PA":
                printFormat = rq.restString();
                return "00";
            case "PE":
                printPin(rq);
                return "00";
            case "JA":
                return generatePin(rq, out);
            case "JG":
                return pinToPinBlock(rq, out);
            case "CA":
                return translatePin(rq, out);
            case "A0":
                return generateKey(rq, out);
            case "A8":
                return exportKey(rq, out);
            case "A6":
            case "BY":
                return importKey(code, rq, out);
            case "M0":
            case "M2":
                return cipher(code.equals("M0"), rq, out);
            case "M6":
            case "M8":
                return mac(code.equals("M6"), rq, out);
            case "EI":
                return generateRsa(rq, out);
            case "EW":
                return sign(rq, out);
            case "EO":
                return macPublicKey(rq, out);
            case "EY":
                return verify(rq, out);
            case "IC":
                return scp02.establish(rq, out);
            case "IE":
                return scp02.prepareApdu(rq, out);
            default:
                return "68"; // command not served
        }
    }

    // ---------------------------------------------------------------- DES keys

    private String generateKey(Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        String mode = rq.str(1);
        if (!mode.equals("0") && !mode.equals("1"))
            throw new HsmError("15"); // IPEK derivation (A/B) is not served
        rq.str(3); // key type
        String scheme = rq.str(1);
        // The key type read above changes nothing here, while a real HSM uses it to pick the LMK
        // pair that encrypts the key; only the scheme letter sets the length: 24 bytes for T or Y,
        // 16 for U or X, 8 otherwise.
        byte[] key = newDesKey(scheme.equals("T") || scheme.equals("Y") ? 24 : scheme.equals("U") || scheme.equals("X") ? 16 : 8);
        put(out, scheme + hex(key));
        if (mode.equals("1")) {
            if (rq.peek() == ';')
                rq.str(2); // ;1 = the exporting key is a TMK
            byte[] zmk = rq.key(false);
            put(out, rq.str(1) + hex(ecb(true, zmk, key)));
        }
        put(out, kcv(key));
        return "00";
    }

    private String exportKey(Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        rq.str(3); // key type
        if (rq.peek() == ';')
            rq.str(2);
        byte[] zmk = rq.key(false);
        byte[] key = rq.key(false);
        String scheme = rq.str(1);
        if (rq.has(1))
            throw new HsmError("15"); // GISKE fields are not served
        put(out, scheme + hex(ecb(true, zmk, key)) + kcv(key));
        return "00";
    }

    private String importKey(String code, Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        if (code.equals("A6"))
            rq.str(3); // key type
        byte[] zmk = rq.key(false);
        byte[] key = ecb(false, zmk, rq.key(false));
        String scheme = rq.has(1) ? rq.str(1) : key.length == 8 ? "" : key.length == 16 ? "U" : "T";
        put(out, scheme + hex(key) + kcv(key));
        return "00";
    }

    private String cipher(boolean encrypt, Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        String mode = rq.str(2);
        rq.str(2); // input / output format: binary
        String type = rq.str(3);
        if (type.endsWith("09"))
            throw new HsmError("15"); // BDK (DUKPT) is not served
        byte[] key = rq.key(true);
        byte[] iv = mode.equals("00") ? null : unhex(rq.str(16));
        int n = rq.hexInt(4);
        byte[] data = rq.bytes(n);
        if (n % 8 != 0 || !(mode.equals("00") || mode.equals("01")))
            throw new HsmError("15");
        byte[] res = iv == null ? ecb(encrypt, key, data) : cbc(encrypt, key, iv, data);
        if (iv != null)
            put(out, hex(Arrays.copyOfRange(encrypt ? res : data, n - 8, n)));
        put(out, String.format("%04X", res.length));
        out.writeBytes(res);
        return "00";
    }

    /** Mode 0 (single block) only; algorithm 1 = ISO 9797-1 alg. 1 (3DES CBC-MAC), 3 = alg. 3 (X9.19). */
    private String mac(boolean generate, Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        if (!rq.str(1).equals("0"))
            throw new HsmError("15");
        boolean hexInput = rq.str(1).equals("1");
        int macChars = rq.str(1).equals("1") ? 16 : 8;
        String alg = rq.str(1);
        String padding = rq.str(1);
        rq.str(3); // key type
        byte[] key = rq.key(true);
        byte[] msg = rq.bytes(rq.hexInt(4));
        byte[] data = hexInput ? unhex(new String(msg, StandardCharsets.ISO_8859_1)) : msg;
        data = padding.equals("0") ? data : pad(data, padding.equals("2"));
        if (data.length % 8 != 0)
            throw new HsmError("15");
        byte[] zero = new byte[8];
        byte[] m = alg.equals("1") ? cbcMac(key, data) : alg.equals("3") ? retailMac(key, zero, data) : null;
        if (m == null)
            throw new HsmError("15");
        String mac = hex(m).substring(0, macChars);
        if (generate) {
            put(out, mac);
            return "00";
        }
        return rq.str(macChars).equalsIgnoreCase(mac) ? "00" : "01";
    }

    // ---------------------------------------------------------------- PINs

    private String generatePin(Req rq, ByteArrayOutputStream out) {
        rq.str(12); // account number
        int len = rq.has(2) ? rq.dec(2) : 4;
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < len; i++)
            pin.append(random.nextInt(10));
        put(out, pin + "F");
        return "00";
    }

    private String pinToPinBlock(Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        byte[] zpk = rq.key(true);
        String format = rq.str(2);
        String account = rq.str(format.equals("04") ? 18 : 12);
        String pin = clearPin(rq.restString());
        put(out, hex(ecb(true, zpk, pinBlock(format, pin, account))));
        return "00";
    }

    private String translatePin(Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        byte[] srcKey = rq.key(true);
        byte[] dstKey = rq.key(true);
        rq.str(2); // maximum PIN length
        byte[] block = unhex(rq.str(16));
        String srcFormat = rq.str(2);
        String dstFormat = rq.str(2);
        String account = rq.str(dstFormat.equals("04") ? 18 : 12);
        String pin = pinFromBlock(srcFormat, ecb(false, srcKey, block), account);
        put(out, String.format("%02d", pin.length()) + hex(ecb(true, dstKey, pinBlock(dstFormat, pin, account))) + dstFormat);
        return "00";
    }

    private void printPin(Req rq) {
        rq.str(1); // document type
        String account = rq.str(12);
        String rest = rq.restString();
        int f = rest.indexOf('F');
        String pin = clearPin(rest.substring(0, f + 1));
        String[] fields = rest.substring(f + 1).split(";", -1);
        // The mailer goes to standard output after a header line, instead of to a printer attached
        // to the HSM.
        System.out.println("---- PIN mailer for account " + account + " ----");
        System.out.println(render(printFormat, pin, fields));
    }

    /** Print format: >L new line, >F form feed, >nnn column, ^P the PIN, ^0..^9 the given fields. */
    static String render(String format, String pin, String[] fields) {
        StringBuilder page = new StringBuilder(), line = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            char d = i + 1 < format.length() ? format.charAt(i + 1) : 0;
            if (c == '>' && (d == 'L' || d == 'F')) {
                page.append(line).append('\n');
                line.setLength(0);
                i++;
            } else if (c == '>' && i + 3 < format.length() && format.substring(i + 1, i + 4).chars().allMatch(Character::isDigit)) {
                int col = Integer.parseInt(format.substring(i + 1, i + 4));
                while (line.length() < col)
                    line.append(' ');
                i += 3;
            } else if (c == '^' && d == 'P') {
                line.append(pin);
                i++;
            } else if (c == '^' && Character.isDigit(d)) {
                line.append(d - '0' < fields.length ? fields[d - '0'] : "");
                i++;
            } else {
                line.append(c);
            }
        }
        return page.append(line).toString();
    }

    /** Identity LMK: the PIN under LMK is the clear PIN with a trailing 'F'. */
    private static String clearPin(String lmkPin) {
        String pin = lmkPin.endsWith("F") ? lmkPin.substring(0, lmkPin.length() - 1) : lmkPin;
        if (pin.length() < 4 || pin.length() > 12 || !pin.chars().allMatch(Character::isDigit))
            throw new HsmError("20");
        return pin;
    }

    /** ISO 9564 format 0 (payShield format 01) only. */
    static byte[] pinBlock(String format, String pin, String account) {
        if (!format.equals("01"))
            throw new HsmError("23");
        StringBuilder field = new StringBuilder("0" + Integer.toHexString(pin.length()).toUpperCase() + pin);
        while (field.length() < 16)
            field.append('F');
        return xor(unhex(field.toString()), unhex("0000" + account));
    }

    static String pinFromBlock(String format, byte[] clearBlock, String account) {
        if (!format.equals("01"))
            throw new HsmError("23");
        String field = hex(xor(clearBlock, unhex("0000" + account)));
        int len = Integer.parseInt(field.substring(1, 2), 16);
        if (field.charAt(0) != '0' || len < 4 || len > 12
                || !field.substring(2, 2 + len).chars().allMatch(Character::isDigit)
                || !field.substring(2 + len).chars().allMatch(ch -> ch == 'F'))
            throw new HsmError("20");
        return field.substring(2, 2 + len);
    }

    // ---------------------------------------------------------------- RSA

    private String generateRsa(Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        rq.str(1); // key usage
        int bits = rq.dec(4);
        boolean unsigned = rq.str(2).equals("01");
        BigInteger e = RSAKeyGenParameterSpec.F4;
        if (rq.has(4))
            e = new BigInteger(1, rq.bytes(rq.dec(4) / 8));
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(new RSAKeyGenParameterSpec(bits, e), random);
        KeyPair kp = g.generateKeyPair();
        java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) kp.getPublic();
        out.writeBytes(der(0x30, concat(derInt(pub.getModulus(), unsigned), derInt(pub.getPublicExponent(), unsigned))));
        byte[] priv = kp.getPrivate().getEncoded();
        put(out, String.format("%04d", priv.length));
        out.writeBytes(priv);
        return "00";
    }

    private String sign(Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        String alg = signatureAlgorithm(rq.dec(2));
        rq.str(4); // signature id 01 (RSA), pad mode 01 (PKCS#1 v1.5)
        byte[] msg = rq.bytes(rq.dec(4));
        rq.expect(';');
        rq.str(2); // 99: the private key follows
        byte[] key = rq.bytes(rq.dec(4));
        Signature s = Signature.getInstance(alg);
        s.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        s.update(msg);
        byte[] sig = s.sign();
        put(out, String.format("%04d", sig.length));
        out.writeBytes(sig);
        return "00";
    }

    private String macPublicKey(Req rq, ByteArrayOutputStream out) {
        rq.str(2); // encoding rule
        byte[] pub = rq.derElement();
        out.writeBytes(publicKeyMac(concat(pub, rq.rest())));
        out.writeBytes(pub);
        return "00";
    }

    private String verify(Req rq, ByteArrayOutputStream out) throws GeneralSecurityException {
        String alg = signatureAlgorithm(rq.dec(2));
        rq.str(4);
        byte[] sig = rq.bytes(rq.dec(4));
        rq.expect(';');
        byte[] msg = rq.bytes(rq.dec(4));
        rq.expect(';');
        byte[] mac = rq.bytes(4);
        byte[] pub = rq.derElement();
        if (!Arrays.equals(mac, publicKeyMac(concat(pub, rq.rest()))))
            return "01";
        Req key = new Req(pub);
        key.p = derHeaderLength(pub);
        BigInteger n = new BigInteger(1, key.derContent());
        BigInteger e = new BigInteger(1, key.derContent());
        Signature s = Signature.getInstance(alg);
        s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e)));
        s.update(msg);
        return s.verify(sig) ? "00" : "02";
    }

    private static String signatureAlgorithm(int hash) {
        switch (hash) {
            case 1: return "SHA1withRSA";
            case 2: return "MD5withRSA";
            case 5: return "SHA224withRSA";
            case 6: return "SHA256withRSA";
            case 7: return "SHA384withRSA";
            case 8: return "SHA512withRSA";
            default: throw new HsmError("15");
        }
    }

    private static byte[] publicKeyMac(byte[] data) {
        return Arrays.copyOf(cbcMac(PUBLIC_KEY_MAC_KEY, pad(data, true)), 4);
    }

    private static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        o.writeBytes(berLength(content.length));
        o.writeBytes(content);
        return o.toByteArray();
    }

    private static byte[] derInt(BigInteger v, boolean unsigned) {
        byte[] b = v.toByteArray();
        if (unsigned && b.length > 1 && b[0] == 0)
            b = Arrays.copyOfRange(b, 1, b.length);
        return der(0x02, b);
    }

    private static int derHeaderLength(byte[] der) {
        return (der[1] & 0x80) == 0 ? 2 : 2 + (der[1] & 0x7F);
    }

    // ---------------------------------------------------------------- request fields

    /** Reads the command's fields left to right; a short or malformed command gives error 15. */
    static final class Req {
        final byte[] b;
        int p = 2;

        Req(byte[] b) {
            this.b = b;
        }

        boolean has(int n) {
            return p + n <= b.length;
        }

        byte[] bytes(int n) {
            if (n < 0 || !has(n))
                throw new HsmError("15");
            p += n;
            return Arrays.copyOfRange(b, p - n, p);
        }

        String str(int n) {
            return new String(bytes(n), StandardCharsets.ISO_8859_1);
        }

        int dec(int n) {
            return Integer.parseInt(str(n));
        }

        int hexInt(int n) {
            return Integer.parseInt(str(n), 16);
        }

        byte peek() {
            return has(1) ? b[p] : 0;
        }

        void expect(char c) {
            if (bytes(1)[0] != c)
                throw new HsmError("15");
        }

        byte[] rest() {
            return bytes(b.length - p);
        }

        String restString() {
            return str(b.length - p);
        }

        /** Key scheme letter (U/X double, T/Y triple, Z or none single) and the key's hex. */
        byte[] key(boolean checkParity) {
            char s = (char) peek();
            int chars = 16;
            if (s == 'U' || s == 'X')
                chars = 32;
            else if (s == 'T' || s == 'Y')
                chars = 48;
            if (!Character.isDigit(s) && !(s >= 'A' && s <= 'F'))
                p++;
            byte[] key = unhex(str(chars));
            if (checkParity)
                for (byte x : key)
                    if (Integer.bitCount(x & 0xFF) % 2 == 0)
                        throw new HsmError("10");
            return key;
        }

        /** One whole DER element (tag, length, content). */
        byte[] derElement() {
            int start = p;
            derContent();
            return Arrays.copyOfRange(b, start, p);
        }

        byte[] derContent() {
            bytes(1);
            int len = bytes(1)[0] & 0xFF;
            if (len > 0x80)
                len = new BigInteger(1, bytes(len & 0x7F)).intValue();
            return bytes(len);
        }
    }

    // ---------------------------------------------------------------- crypto helpers

    static String kcv(byte[] key) throws GeneralSecurityException {
        return hex(ecb(true, key, new byte[8])).substring(0, 6);
    }

    static byte[] newDesKey(int len) {
        return oddParity(randomBytes(len));
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static void put(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
