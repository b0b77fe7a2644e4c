/*
 * Personalizes a key-injection smartcard applet and produces the PIN mailers for it.
 * PersonalizeApplet authenticates to an applet in the installed state and builds its data groups:
 * a PAN derived from the card's CPLC, the PIN parameters and HSM-encrypted PIN block for each PIN,
 * and a new MAC key. It stores them on the card and marks the applet initialized. It then
 * re-exports the MAC key under the ZMK, writes it to a file and can run a quality check before
 * printing the PINs through the HSM. The check generates a POS RSA key on the card, requests a
 * certificate and verifies the card's MAC over it in the HSM.
 */
package galtatra.etp.rkl.kis.perso;

import galtatra.etp.common.Pair;
import galtatra.etp.common.RubberByteArray;
import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.PersoDataGroup;
import galtatra.etp.common.crypto.SecurityLevel;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Key;
import galtatra.etp.common.smartcard.glogalplatform.GpCardInfo;
import galtatra.etp.rkl.kis.Common;
import galtatra.etp.rkl.kis.KeyInjectionSmartcardAPI;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class KisPersonalizer
{
    /**
     * ZMK is the zone master key that the MAC key is exported under after personalization, ZPK
     * encrypts each PIN block, and KEK_AS_ZMK wraps the MAC key that is written to the card.
     */
    private String             ZMK            = null;
    private String             ZPK            = null;
    private String             KEK_AS_ZMK     = null;

    public String               KEK            = null;
    /**
     * Only used when the HSM turns a generated PIN into an encrypted PIN block, so it must match
     * the format the applet expects in its PIN block data group.
     */
    private IPayShield9000.PinBlockFormat     PIN_BLOCK_FORMAT   = IPayShield9000.PinBlockFormat.PIN_FORMAT__X9_8_0;

    /**
     * Passed to Authenticate to set the secure channel protection for every command that follows
     * on the card.
     */
    private SecurityLevel GP_SEC_LEVEL      = SecurityLevel.SECURITY_LEVEL_NONE;
    private IPayShield9000 hsm = null;
    private KeyInjectionSmartcardAPI appletApi = null;
    private PersonalizationStatusCallback statusCallback = null;

    /**
     * Holds what is needed to print one mailer: the PAN, the clear PIN as the HSM returned it, and
     * four print fields (CPLC hex, PAN, 1-based PIN number, PIN total).
     */
    private class PinMailer
    {
        public  String      pan;
        public  byte[]      pin;
        public  String[]    info;

        public PinMailer(String pan, byte[] pin, String[] info)
        {
            this.pan = pan;
            this.pin = pin;
            this.info = info;
        }
    }
    /**
     * Has one slot per PIN. PersonalizeApplet fills the slots while it builds the data groups and
     * reads them again when it prints.
     */
    private PinMailer[] pinMailers = null;
    int totalAmountOfPins;


    /**
     * A negative amountOfPins makes the array allocation throw NegativeArraySizeException. Zero is
     * allowed and yields a card with only the PAN and MAC key data groups.
     */
    public KisPersonalizer(    IPayShield9000 hsm,
                               String zmk,
                               String zpk,
                               String kekAsZmk,
                               IPayShield9000.PinBlockFormat pinBlockFormat,
                               int amountOfPins,
                               SecurityLevel securityLevel,
                               PersonalizationStatusCallback persoStatusCallback)
    {
        this.hsm = hsm;
        ZMK = zmk;
        ZPK = zpk;
        KEK_AS_ZMK = kekAsZmk;
        PIN_BLOCK_FORMAT = pinBlockFormat;
        totalAmountOfPins = amountOfPins;
        pinMailers = new PinMailer[amountOfPins];
        GP_SEC_LEVEL = securityLevel;
        statusCallback = persoStatusCallback;
    }

    public PayShield9000Key PersonalizeApplet(KeyInjectionSmartcardAPI appletApi,
                                              boolean performQualityControl) throws Exception {

        changePersoStatus(PersonalizationStatusCallback.Status.APPLET_PERSONALIZING);

        // Must be set before checkPersonalizedApplet and its helpers run, because they use this
        // field rather than a parameter.
        this.appletApi = appletApi;   // Save for use in checkPersonalizedApplet()

        // if Applet is already personalized throw an Exception
        byte status = appletApi.GetStatus((byte) 0x00, (byte) 0x00);
        System.out.println("Applet status: " + status);

        // Check Applet status (STATUS_INSTALLED)
        if (status == Common.APP_STATUS_INSTALLED)
        {
            //Authenticate to generate sessionKey and secure channel protocol
            GpCardInfo cardInfo = appletApi.Authenticate(GP_SEC_LEVEL);
            // Reads the CPLC as one hexadecimal number, for example bytes 01 23 give "0123" and
            // then 291. A value above Long.MAX_VALUE makes parseLong throw NumberFormatException.
            long cplcLong = Long.parseLong(Util.byteArrayToHexString(cardInfo.cplc), 16);

            List<PersoDataGroup> dgs =  new ArrayList<PersoDataGroup>(6);

            // Pads to at least 12 decimal digits and treats the digits as hex nibbles, for example
            // 291 becomes "000000000291" and then the six bytes 00 00 00 00 02 91.
            String pan = String.format("%012d", cplcLong);
            PersoDataGroup panDG = new PersoDataGroup(Common.DGI_PAN,
                                                                    PersoDataGroup.DataType.DG_CLEAR_DATA);
            panDG.Data = Util.hexStringToByteArray(pan);
            dgs.add(panDG);

            // Each PIN adds two data groups, its parameters and then its block, so the card
            // receives them in pairs ordered by index.
            for (int i = 0; i < totalAmountOfPins; i++)
            {
                byte[] pin = null;

                pin = hsm.GenerateRandomPin(pan);
                // The PIN is kept in clear in pinMailers for printing, and the card only receives
                // the block encrypted under ZPK.
                byte[] pinBlock = hsm.TranslatePin2EncryptedPinBlock(pan, pin, PIN_BLOCK_FORMAT, ZPK);

                String[] printedInfo = { 	Util.byteArrayToHexString(cardInfo.cplc),
                                            pan,
                                            new String(String.format("%d", i + 1)),
                                            new String(String.format("%d", totalAmountOfPins))};

                pinMailers[i] = new PinMailer(pan, pin, printedInfo);

                PersoDataGroup pinPartsDG = new PersoDataGroup(Common.DGI_PIN_PARAMS,
                                                PersoDataGroup.DataType.DG_CLEAR_DATA);
                // The second byte is the PIN index cast to byte, so indexes above 127 wrap to
                // negative values.
                pinPartsDG.Data = new byte[2];
                pinPartsDG.Data[0] = Common.PIN_GROUP_GENERATE;
                pinPartsDG.Data[1] = (byte) i;
                dgs.add(pinPartsDG);

                // Pin Block DG
                PersoDataGroup pinDG = new PersoDataGroup(Common.DGI_PIN_BLOCK, PersoDataGroup.DataType.DG_PIN);
                // The HSM returns the block as hex characters, which are decoded here into raw
                // bytes with the platform default charset.
                pinDG.Data = Util.hexStringToByteArray(new String(pinBlock));           // byte[]
                dgs.add(pinDG);
            }

            // The generated ZAK carries two forms. KeyUnderEXP, under KEK_AS_ZMK, goes to the
            // card, and KeyUnderLMK is needed for the export and the MAC check that follow.
            PayShield9000Key macKey = null;

            // Generate ZAK under KEK_AS_ZMK
            macKey = hsm.GenerateKey(PayShield9000Key.KeyType.ZAK,
                                    PayShield9000Key.KeyLength.DOUBLE,
                                    PayShield9000Key.KeyType.ZMK,
                                    KEK_AS_ZMK,
                                    PayShield9000Key.ExportFormat.X9_17);


            // Generate ZAK DG
            PersoDataGroup macKeyDG =
                    new PersoDataGroup(Common.DGI_DES_KEY_MAC,
                                        PersoDataGroup.DataType.DG_KEYS_ECB);
            macKeyDG.Data = Util.hexStringToByteArray(macKey.KeyUnderEXP);           // byte[]
            // The MAC key group is added last, after the PAN and all PIN groups, and the whole
            // list is sent in one StoreData call.
            dgs.add(macKeyDG);

            // Transmit DataGroups to the smartcard
            appletApi.StoreData(dgs.toArray(new PersoDataGroup[dgs.size()]));

            // SetStatus (STATUS_INITIALIZED)
            appletApi.SetStatus(Common.APP_STATUS_INITIALIZED);

            // Export MAC key under ZMK
            macKey = hsm.ExportKey( PayShield9000Key.KeyType.ZAK,
                                    macKey.KeyUnderLMK,
                                    PayShield9000Key.KeyType.ZMK,
                                    ZMK,
                                    PayShield9000Key.ExportFormat.X9_17,
                                    1 );

            // Save MAC key to a file named after the CPLC
            saveMACKey(cardInfo.cplc, macKey);

            try
            {
                // Runs only after SetStatus, because the check requires the initialized state. If
                // it throws, no PINs are printed, but the card is already initialized and the key
                // file is already written.
                if (performQualityControl)
                {
                    changePersoStatus(PersonalizationStatusCallback.Status.QUALITY_CONTROL);
                    System.out.println("Quality Control...");
                    checkPersonalizedApplet(macKey);
                }

                changePersoStatus(PersonalizationStatusCallback.Status.PIN_PRINTING);

                // Print PIN's
                hsm.SetPrintFormat(">L>L>L>L>L" +
                        ">012" + "CPLC:" + ">018^0" +
                        ">L" +
                        ">012" + "PAN:" + ">018^1" +
                        ">L" +
                        ">012" + "PIN" + ">018^2" +
                        ">020" + "of" + ">023^3" +
                        ">L>L>L" +
                        ">050" + "^P" +
                        ">F");
                // Prints one mailer per PIN in index order, using the pan, PIN and print fields
                // captured during personalization.
                for (int i = 0; i < totalAmountOfPins; i++)
                {
                    hsm.PrintPin(pinMailers[i].pan,
                                pinMailers[i].pin,
                                pinMailers[i].info);
                }

            } catch (Exception ex) {
                throw ex;
            }

            return macKey;
        } else {
            // Any status other than installed is rejected before authentication, so a card that
            // was already personalized is never written twice.
            throw new Exception("Personalization could not be started because the applet's status in not STATUS_INSTALLED");
        }
    }

    /**
     * Runs on the same card session as PersonalizeApplet and reuses the applet API saved there.
     */
    private void checkPersonalizedApplet(PayShield9000Key macKey) throws Exception
    {
        // Get applet status. It should be STATUS_INITIALIZED
        byte status = appletApi.GetStatus((byte) 0x00, (byte) 0x00);
        System.out.println("Applet status: "
                + status);
        if (status != Common.APP_STATUS_INITIALIZED) // STATUS_INITIALIZED
        {
            throw new Exception("Applet is not INITIALIZED");
        }

        // Generate POS RSA key
        KeyInjectionSmartcardAPI.RsaKey posRsaKey = GeneratePosRsaKey();

        // Generate CERTIFICATE REQUEST & check it
        byte[] posSN = Util.hexStringToByteArray("1234567890");
        // The pair's right element is passed as the CPLC and its left element as the MAC.
        Pair<byte[], byte[]> authData = GenerateCertificateRequest(posRsaKey, posSN);
        VerifyCertificateRequest(posRsaKey, posSN, authData.getR(), authData.getL(), macKey.KeyUnderLMK);
    }

    /**
     * Runs a three-step exchange with the card. The card's session RSA key wraps a fresh DES key,
     * the card returns the POS private exponent encrypted under that key, and the exponent is
     * decrypted here.
     */
    private KeyInjectionSmartcardAPI.RsaKey GeneratePosRsaKey() throws Exception
    {
        // Generate SESSION RSA key
        System.out.println("Generating SESSION RSA key...");
        KeyInjectionSmartcardAPI.RsaKey sessionRsaKey = appletApi.GenerateSessionRsaKey();

        System.out.println("Session RSA:");
        System.out.println("	Modulus: " + Util.byteArrayToHexString(sessionRsaKey.modulus));
        System.out.println("	Pub.Exp: " + Util.byteArrayToHexString(sessionRsaKey.publicExponent));

        // Generate DES key for POS RSA exponent
        KeyGenerator keygen = KeyGenerator.getInstance("DESede");
        // 112 bits gives a two-key triple-DES key. Its 24-byte encoding is K1 K2 K1.
        keygen.init(112);
        SecretKey sessionDesKey = keygen.generateKey();

        SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance("DESede");
        DESedeKeySpec sessionDesKeySpec = (DESedeKeySpec) desKeyFactory.getKeySpec(sessionDesKey, DESedeKeySpec.class);
        byte[] sessionDesKeyValue = sessionDesKeySpec.getKey();
        System.out.println("Session DES key generated");

        // Encrypt session DES key by session RSA key
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKey rsaPublicKey = (RSAPublicKey) rsaKeyFactory.generatePublic(
                new RSAPublicKeySpec(new BigInteger(sessionRsaKey.modulus), new BigInteger(sessionRsaKey.publicExponent)));

        rsaCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
        // Only the first 16 bytes (K1 and K2) are encrypted, since the third part repeats the
        // first.
        byte[] encryptedSK =  rsaCipher.doFinal(sessionDesKeyValue, 0, 16);

        // Generate POS RSA key
        System.out.println("Generating POS RSA key...");
        KeyInjectionSmartcardAPI.RsaKey posRsaKey = appletApi.GeneratePosRsaKey(encryptedSK);

        System.out.println("POS RSA:");
        System.out.println("Modulus: " + Util.byteArrayToHexString(posRsaKey.modulus));
        System.out.println("Pub.Exp: " + Util.byteArrayToHexString(posRsaKey.publicExponent));
        System.out.println("Encrypted Private Exponent:\n         " + Util.byteArrayToHexString(posRsaKey.privateExponent));

        // Decrypt POS RSA private exponent by session DES key
        Cipher desCipher = Cipher.getInstance("DESede/ECB/NoPadding");
        desCipher.init(Cipher.DECRYPT_MODE, sessionDesKey);
        // With NoPadding, the encrypted exponent's length must be a multiple of 8 bytes, or
        // doFinal throws IllegalBlockSizeException.
        byte[] posRsaPrivateExponent = desCipher.doFinal(posRsaKey.privateExponent);

        // Replaces the encrypted exponent in the returned key object, so callers receive the clear
        // private exponent.
        posRsaKey.privateExponent = posRsaPrivateExponent;
        System.out.println("CLEAR Private Exponent decrypted");

        return posRsaKey;
    }

    /**
     * The request data is the serial number, then the modulus, then the public exponent, each
     * appended as raw bytes with no length fields.
     */
    private Pair<byte[], byte[]> GenerateCertificateRequest(KeyInjectionSmartcardAPI.RsaKey posRsaKey, byte[] posSN) throws Exception
    {
        RubberByteArray certReqData = new RubberByteArray();
        certReqData.Add(posSN);
        certReqData.Add(posRsaKey.modulus);
        certReqData.Add(posRsaKey.publicExponent);

        System.out.println("CSR data: " + Util.byteArrayToHexString(certReqData.get()));

        System.out.println("Generating CERTIFICATE REQUEST...");
        return appletApi.GenerateCertRequest(certReqData.get());
    }

    /**
     * Rebuilds the data the card is expected to have MACed, CPLC first followed by the request
     * fields, and checks it in the HSM with the MAC key given under the LMK.
     */
    private void VerifyCertificateRequest(KeyInjectionSmartcardAPI.RsaKey posRsaKey, byte[] posSN, byte[] cplc, byte[] mac, String key)
            throws PayShield9000Exception, IOException
    {
        RubberByteArray data = new RubberByteArray();
        data.Add(cplc);
        data.Add(posSN);
        data.Add(posRsaKey.modulus);
        data.Add(posRsaKey.publicExponent);

        //Add padding 1-n*DES block to calculate and verify mac
        byte paddingLength = (byte) ((8 - (data.get().length & 7)) & 7);
        // Pads with zero bytes up to a multiple of 8. For example 37 bytes gives 37&7=5 and 8-5=3
        // bytes of padding, while 40 bytes gives 8&7=0 and no padding.
        data.Add(new byte[paddingLength]);

        if (!hsm.VerifyMac(false, PayShield9000Key.KeyType.ZAK, key, data.get(), mac))
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_WRONG_DATA, "Certificate request MAC does not verify");
    }

    /**
     * A null callback is allowed, and status changes are then silently skipped.
     */
    private void changePersoStatus(PersonalizationStatusCallback.Status s)
    {
        if (statusCallback != null) {
            statusCallback.changeStatus(s);
        }
    }

    /**
     * Writes the CPLC through hexToAscii, the MAC key under ZMK and its check value, separated by
     * semicolons. The strings are encoded in the platform default charset.
     */
    private void saveMACKey(byte[] cplc, PayShield9000Key macKey) throws IOException {
        FileOutputStream out = null;
        String cplcHex = Util.byteArrayToHexString(cplc);
        try
        {
            // The file is named from the CPLC in hex with .txt added and is created in the working
            // directory. An existing file of that name is overwritten.
            out = new FileOutputStream(cplcHex + ".txt");
            out.write(Util.hexToAscii(cplc));
            out.write(';');
            out.write(macKey.KeyUnderEXP.getBytes());
            out.write(';');
            out.write(macKey.KCV.getBytes());

            // Setting out to null after a successful close keeps the finally block from closing it
            // again. On an IOException the stream is closed quietly there and the error is
            // rethrown.
            out.close();
            out = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();

            throw e;
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }


}
