/*
 * Runs a console test against a key-injection smart card applet: main powers on the first reader,
 * selects the applet, checks it is initialised and verifies PINs, then calls GeneratePosRsaKey and
 * passes its result to GenerateCertificateRequest. The static appletApi and desKeyFactory are set
 * in main and are used by both helpers, so the helpers work only after main has set them.
 * GeneratePosRsaKey wraps a fresh DESede session key under a card-generated session RSA key, and
 * uses that DES key to decrypt the POS private exponent the card returns.
 * GenerateCertificateRequest sends serial, modulus and exponent to the card and recomputes the
 * returned MAC locally for comparison by eye.
 */
package galtatra.etp.rkl.kis.test;

import galtatra.etp.common.ConsoleLogger;
import galtatra.etp.common.Pair;
import galtatra.etp.common.Util;
import galtatra.etp.common.smartcard.reader.SmartCardReader;
import galtatra.etp.common.smartcard.reader.SmartCardReaderException;
import galtatra.etp.common.smartcard.reader.SmartCardReaderLogged;
import galtatra.etp.rkl.kis.Common;
import galtatra.etp.rkl.kis.KeyInjectionSmartcardAPI;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class Kis_Test_ {

    /**
     * Key bytes for the local MAC check; its 16 bytes are expanded to a 24-byte DESede key in
     * GenerateCertificateRequest.
     */
    private static final byte[] MAC_KEY =        {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Set in main before either helper runs; both helpers send their commands through it.
     */
    private static KeyInjectionSmartcardAPI appletApi = null;
    private static SecretKeyFactory desKeyFactory;

    /**
     * Kept as a field so the finally block in main can power it off even when setup fails midway.
     */
    private static SmartCardReader reader = null;
    /**
     * Index into the list of readers; the first reader found is used.
     */
    private static final int readerNumber = 0;

    public static void main(String[] args) {
        try {
            // Init DES key factory
            desKeyFactory = SecretKeyFactory.getInstance("DESede");

            // Connect to applet
            reader = new SmartCardReaderLogged(SmartCardReader.GetReadersList()[readerNumber], new ConsoleLogger());
            byte[] atr = reader.PowerOn();
            log("ATR: ", atr);

            // Init applet api
            appletApi = new KeyInjectionSmartcardAPI(reader);
            // Init and Select must come before any other applet command, since GetStatus and the
            // key commands below are sent to the selected applet.
            appletApi.Init();
            appletApi.Select();

            // Applet state should be INITIALIZED
            byte status = appletApi.GetStatus((byte) 0, (byte) 0);
            System.out.println("Applet status: " + status);
            // Anything other than INITIALIZED stops the run here, so no keys are generated on a
            // card in another state.
            if (status != Common.APP_STATUS_INITIALIZED) {
                throw new Exception("Applet is not INITIALIZED");
            }

            // Verify PINS
            appletApi.VerifyPin(Common.PIN_GROUP_GENERATE, Util.hexStringToByteArray("6789"));
            appletApi.VerifyPin(Common.PIN_GROUP_GENERATE, Util.hexStringToByteArray("1234"));

            // Generate POS RSA key
            final KeyInjectionSmartcardAPI.RsaKey posRsaKey = GeneratePosRsaKey();

            // Generate Certificate REQUEST
            GenerateCertificateRequest(posRsaKey);

        }
        catch (Exception e) {
            // Any failure is printed and the run ends; the finally block still powers the card
            // off.
            e.printStackTrace();
        }
        finally {
            try {
                // reader stays null if the reader list lookup or the constructor threw, so
                // PowerOff is skipped then.
                if (reader != null) reader.PowerOff();
            }
            catch (SmartCardReaderException e) {
                e.printStackTrace();
            }
        }
    } //main

    private static KeyInjectionSmartcardAPI.RsaKey GeneratePosRsaKey() throws Exception {
        // Generate POS RSA Key
        // 1. Generate session RSA key
        System.out.println("Generating SESSION RSA key...");
        // The card returns only the public half of this session key, as modulus and exponent
        // bytes.
        final KeyInjectionSmartcardAPI.RsaKey sessionRsaKey = appletApi.GenerateSessionRsaKey();

        System.out.println("Session RSA:");
        System.out.println("Modulus: " + Util.byteArrayToHexString(sessionRsaKey.modulus));
        System.out.println("Pub.Exp: " + Util.byteArrayToHexString(sessionRsaKey.publicExponent));

        // 2. Generate session DES key
        final KeyGenerator keygen = KeyGenerator.getInstance("DESede");
        // A 112-bit key is requested, but getKeySpec still yields the 24-byte DESede key value.
        keygen.init(112);
        SecretKey sessionDesKey = keygen.generateKey();
        final DESedeKeySpec sessionDesKeySpec = (DESedeKeySpec) desKeyFactory.getKeySpec(sessionDesKey, DESedeKeySpec.class);
        final byte[] sessionDesKeyValue = sessionDesKeySpec.getKey();
        System.out.println("Session DES key: " + Util.byteArrayToHexString(sessionDesKeyValue));

        // 3. Encrypt session DES key with session RSA key
        final Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        final KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
        // Rebuilds the card's session public key from its raw modulus and exponent bytes.
        final RSAPublicKey rsaPublicKey = (RSAPublicKey) rsaKeyFactory.generatePublic(new RSAPublicKeySpec(new BigInteger(sessionRsaKey.modulus),
                                                                                                            new BigInteger(sessionRsaKey.publicExponent)));
        rsaCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);

        // Only the first 16 bytes of the key value are encrypted and sent, so the card receives
        // the key in 16-byte form.
        final byte[] encryptedSK = rsaCipher.doFinal(sessionDesKeyValue, 0, 128/8);

        // Generate POS RSA key
        System.out.println("Generating POS RSA key...");
        // The card returns the POS public key in clear and its private exponent encrypted under
        // the session DES key just sent.
        final KeyInjectionSmartcardAPI.RsaKey posRsaKey = appletApi.GeneratePosRsaKey(encryptedSK);

        System.out.println("POS RSA:");
        System.out.println("Modulus: " + Util.byteArrayToHexString(posRsaKey.modulus));
        System.out.println("Pub.Exp: " + Util.byteArrayToHexString(posRsaKey.publicExponent));
        System.out.println("Encrypted Private Exponent:\n         " + Util.byteArrayToHexString(posRsaKey.privateExponent));

        // Decrypt POS private exponent
        final Cipher desCipher = Cipher.getInstance("DESede/ECB/NoPadding");
        desCipher.init(Cipher.DECRYPT_MODE, sessionDesKey);
        final byte[] posRsaPrivateExponent = desCipher.doFinal(posRsaKey.privateExponent);
        // Overwrites the encrypted exponent in the returned object, so callers see the clear
        // value.
        posRsaKey.privateExponent = posRsaPrivateExponent;

        System.out.println("CLEAR Private Exponent:\n         " + Util.byteArrayToHexString(posRsaKey.privateExponent));

        return posRsaKey;
    }

    private static void GenerateCertificateRequest(KeyInjectionSmartcardAPI.RsaKey posRsaKey) throws Exception {
        final byte[] posSN = Util.hexStringToByteArray("40986102");

        // Request layout is serial number, then modulus, then public exponent, concatenated with
        // no length fields.
        final byte[] cerRequestData = new byte[posSN.length + posRsaKey.modulus.length + posRsaKey.publicExponent.length];
        int offset = 0;
        System.arraycopy(posSN, 0, cerRequestData, offset, posSN.length);
        offset += posSN.length;
        System.arraycopy(posRsaKey.modulus, 0, cerRequestData, offset, posRsaKey.modulus.length);
        offset += posRsaKey.modulus.length;
        System.arraycopy(posRsaKey.publicExponent, 0, cerRequestData, offset, posRsaKey.publicExponent.length);
        offset += posRsaKey.publicExponent.length;

        System.out.println("CSR data: " + Util.byteArrayToHexString(cerRequestData));

        System.out.println("Generating CERTIFICATE REQUEST...");
        final Pair<byte[], byte[]> authData = appletApi.GenerateCertRequest(cerRequestData);

        System.out.println("MAC: " + Util.byteArrayToHexString(authData.getL()));
        System.out.println("CPLC: " + Util.byteArrayToHexString(authData.getR()));

        // Check MAC
        System.out.println("Verifying MAC...");
        // Length of CPLC plus request data; offset equals the request length after the copies
        // above.
        final int dataLength = offset + authData.getR().length;
        // Pads up to the next multiple of 8, and by zero when already aligned: for 150 bytes 150 &
        // 7 = 6 and 8 - 6 = 2, giving 152; for 152 the result is (8 - 0) & 7 = 0.
        final byte paddingLength = (byte)((8 - (dataLength & 0x07)) & 0x07);
        final byte[] dataToVerify = new byte[dataLength + paddingLength];
        System.arraycopy(authData.getR(), 0, dataToVerify, 0, authData.getR().length);
        // The data is laid out with the CPLC first and the request after it; the trailing padding
        // bytes stay zero from array creation.
        System.arraycopy(cerRequestData, 0, dataToVerify, authData.getR().length, offset);

        System.out.println("AUT data: " + Util.byteArrayToHexString(dataToVerify));

        // Generate DES3 key
        final Cipher macCipher = Cipher.getInstance("DESede/CBC/NoPadding");
        final byte[] des3key = new byte[24];
        // Builds a 24-byte key as the 16 key bytes followed by their first 8 again, the K1 K2 K1
        // form that DESedeKeySpec needs.
        System.arraycopy(MAC_KEY, 0, des3key, 0, 16);
        System.arraycopy(MAC_KEY, 0, des3key, 16, 8);
        final DESedeKeySpec macKeySpec = new DESedeKeySpec(des3key);
        final SecretKey macKey = desKeyFactory.generateSecret(macKeySpec);

        System.out.println("MAC key: " + Util.byteArrayToHexString(macKeySpec.getKey()));

        // MAC
        macCipher.init(Cipher.ENCRYPT_MODE, macKey, new IvParameterSpec(Util.hexStringToByteArray("0000000000000000")));
        final byte[] mac = new byte[8];
        // CBC chains every block, so the last 8-byte cipher block is the MAC; the earlier blocks
        // are discarded.
        System.arraycopy(macCipher.doFinal(dataToVerify), dataToVerify.length - 8, mac, 0, mac.length);

        System.out.println("Calulated MAC:\n     " + Util.byteArrayToHexString(mac));
    }

    /**
     * Prints the prefix followed by the bytes as hex, through the single-argument overload.
     */
    private static void log(String prefix, byte[] message) {
        log(prefix + Util.byteArrayToHexString(message));
    }

    private static void log(String message) {
        System.out.println(message);
    }




} //Kis_Test_
