/*
 * Personalizes a key-injection applet on a smart card, with an HSM doing all cryptographic work on
 * keys held under its LMK. PersonalizeApplet reads the applet status, runs INITIALIZE UPDATE with
 * an HSM-generated host challenge, and opens a GlobalPlatform SCP02 secure channel from either
 * explicit card keys or a KMC. It then builds data groups (a PAN taken from the card's CPLC, PIN
 * parameters and PIN blocks for each PIN, and a MAC key) and sends them in one STORE DATA before
 * marking the applet initialized. An optional quality check has the applet generate a POS RSA key
 * and a certificate request, whose MAC the HSM verifies. The applet is kept in a field that every
 * private helper uses, so the helpers only work once PersonalizeApplet has stored it.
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
import galtatra.etp.common.smartcard.glogalplatform.InitializeUpdateResponse;
import galtatra.etp.rkl.kis.Common;
import galtatra.etp.rkl.kis.KeyInjectionSmartcardAPI_OLD;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

@Deprecated
public class KisPersonalizer_OLD
{
    private String ZMK         = null;
    private String ZPK         = null;
    private String KEK_AS_KEK  = null;
    private String KEK_AS_ZMK  = null;
    private String KMC         = null;
    private String CK_ENC      = null;
    private String CK_MAC      = null;
    private String CK_DEC      = null;

    private String              ZAK  = "YOUR_ZAK_UNDER_LMK";
    private String[]            PINs = new String[] { "1234", "6789"};
    private IPayShield9000.PinBlockFormat PIN_BLOCK_FORMAT = IPayShield9000.PinBlockFormat.PIN_FORMAT__X9_8_0;
    /**
     * Starts at no security level and is replaced by the constructor; it is passed to both the
     * secure channel setup and the STORE DATA preparation.
     */
    private SecurityLevel       SECURITY_LEVEL   = SecurityLevel.SECURITY_LEVEL_NONE;
    
    private IPayShield9000      hsm = null;
    private KeyInjectionSmartcardAPI_OLD       applet = null; 

    /**
     * One record per generated PIN: the PAN, the PIN as returned by the HSM's clear PIN
     * encryption, and the strings meant for the printed mailer (CPLC, PAN, PIN number, PIN count).
     */
    private class PinMailer // TODO: PinMailer to some reports  
    {
        public String       pan;
        public byte[]       pin;
        public String[]     info;
        public PinMailer(String pan, byte[] pin, String[] info)
        {
            this.pan   = pan;
            this.pin   = pin;
            this.info  = info;
        }
    }

    /**
     * Sized by the PIN count given to the constructor; slot i is filled by the i-th pass of the
     * PIN loop.
     */
    private PinMailer[] pinMailers  = null;
    /**
     * Bounds the PIN loop and indexes PINs, so it must not exceed the number of entries in PINs.
     */
    int totalAmountOfPins;

    public KisPersonalizer_OLD (IPayShield9000 hsm,
            String zmk, String zpk, String kekAsKek, String kekAsZmk,
            String kmc, String ck_enc, String ck_mac, String ck_dec,
            IPayShield9000.PinBlockFormat pinBlockFormat, int amountOfPins, SecurityLevel securityLevel)
    {
        this.hsm = hsm;
        this.ZMK        = zmk;
        this.ZPK        = zpk;
        this.KEK_AS_KEK = kekAsKek;
        this.KEK_AS_ZMK = kekAsZmk;
        this.KMC        = kmc;
        this.CK_ENC     = ck_enc;
        this.CK_MAC     = ck_mac;
        this.CK_DEC     = ck_dec;
        this.PIN_BLOCK_FORMAT = pinBlockFormat;
        this.totalAmountOfPins = amountOfPins;
        this.pinMailers = new PinMailer[amountOfPins];
        this.SECURITY_LEVEL = securityLevel;
    }

    /**
     * Order matters: the status is read before INITIALIZE UPDATE but only checked afterwards, and
     * the card must answer with SCP 2. It returns the ZAK exported under ZMK, which is also the
     * key whose LMK form the quality check uses to verify the applet's MAC.
     */
    public PayShield9000Key PersonalizeApplet (KeyInjectionSmartcardAPI_OLD applet, KeyInjectionSmartcardAPI_OLD.CardInfo cardInfo, boolean performQualityControl) throws Exception
    {
        this.applet = applet; 

        // Check the applet
        byte status = applet.GetStatus();
        System.out.println("Applet status: " + status);

        // New Host Challenge generation
        byte[] hostChallenge = GenerateHostChallenge (8);
        System.out.println ("HOST Challenge: " + Util.byteArrayToHexString(hostChallenge));

        // Initialize Update command 
        InitializeUpdateResponse initUpdResp = InitializeUpdate (hostChallenge);
        System.out.println(initUpdResp.toString());

        // Only status 0 (installed) allows personalization
        if (status == Common.APP_STATUS_INSTALLED)
        { // applet is loaded and installed, so we can personalize it.... 
            IPayShield9000.SecureChannelMethod secChMethod = null;

            // Any other secure channel protocol ends in the exception at the bottom of this
            // branch.
            if (initUpdResp.SCP == 2)
            {    
                // Explicit card keys win over derivation: the KMC path is tried only when one of
                // the three card keys is null, and it also needs key diversification data from the
                // card.
                if (CK_ENC != null && CK_MAC != null && CK_DEC != null)
                { // Establishing Secure Channel vis Card Keys...
                    // The option byte selects the SCP02 i-parameter variant, and the HSM method
                    // must match the card's variant, so only 0x15 and 0x55 are mapped.
                    switch (cardInfo.scp_option)
                    {
                        case 0x15:
                            secChMethod = IPayShield9000.SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Provided;
                            break;
                        case 0x55:
                            secChMethod = IPayShield9000.SecureChannelMethod.SEC_CH__GP_SCP02_i55_Keys_Provided;
                            break;
                        default:
                            throw new Exception("GP SCP02 i='15' and i='55' only are supported!");
                    }
                }
                else
                if (KMC != null && initUpdResp.KDD != null)
                { // Establishing Secure Channel via Key Derivation
                    switch (cardInfo.scp_option)
                    {
                        case 0x15:
                            secChMethod = IPayShield9000.SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Derived;
                            break;
                        case 0x55:
                            secChMethod = IPayShield9000.SecureChannelMethod.SEC_CH__GP_SCP02_i55_Keys_Derived;
                            break;
                        default:
                            throw new Exception("GP SCP02 i='15' and i='55' only are supported!");
                    }
                }
                else 
                    throw new Exception("Neighter card keys nor derivation key are provided!");

                // Establish SmartCard Secure Channel: Mutual authentication + Session Keys Generation
                IPayShield9000.SmartCardSecureChannelParams secureChannelParams = hsm.EstablishSmartCardSecureChannel(
                            secChMethod, 
                            KMC, initUpdResp.KDD, CK_ENC, CK_MAC, CK_DEC,
                            PayShield9000Key.ExportFormat.THALES_VARIANT,
                            hostChallenge, initUpdResp.SequenceCounter, initUpdResp.CardChallenge, initUpdResp.CardCryptogramm, 
                            new byte[] {Common.CLA_PLAIN, Common.INS_EXTERNAL_AUTHENTICATE, 0x00, 0x00, 0x10},
                            this.SECURITY_LEVEL);
                
                // Send ExternalAuthenticate to the Card
                applet.ExternalAuthenticate(secureChannelParams.ExternalAuthenticateCommand);

                // The CPLC hex is read as one unsigned number, so it must fit in a long; for
                // example CPLC bytes 12 34 give 0x1234 = 4660.
                long cplcLong = Long.parseLong(Util.byteArrayToHexString(cardInfo.cplc), 16);
                
                // The array holds the PAN group, two groups per PIN and the MAC key group, so six
                // entries fit exactly two PINs.
                PersoDataGroup[] dgs = new PersoDataGroup[6];
                
                int dgCounter = 0;
                
                // Form PAN from the CPLC as a zero-padded decimal number
                String pan = String.format("%012d", cplcLong);
                PersoDataGroup panDG = new PersoDataGroup (Common.DGI_PAN,
                            PersoDataGroup.DataType.DG_CLEAR_DATA);
                // The decimal digits are reread as hex nibbles, so each byte holds two digits:
                // 4660 becomes "000000004660" and then bytes 00 00 00 00 46 60.
                panDG.Data = Util.hexStringToByteArray(pan);
                dgs[dgCounter++] = panDG;
            
                for (int i=0; i < totalAmountOfPins; i++)
                {
                    // Encrypt the cleartext PIN
                    byte[] pin = hsm.EncryptClearPin (pan, PINs[i]);

                    // Translate this PIN to a PIN block under ZPK
                    byte[] pinBlock = hsm.TranslatePin2EncryptedPinBlock(pan, pin, PIN_BLOCK_FORMAT, ZPK);
                    
                    // Remember pin mailer data
                    String[] printedInfo = new String[] {
                            Util.byteArrayToHexString(cardInfo.cplc),
                            pan, 
                            new String(String.format("%d", i+1)), 
                            new String(String.format("%d", totalAmountOfPins))};
                    // Stores the HSM-encrypted PIN, not the clear one, together with the text
                    // lines for the mailer.
                    pinMailers[i] = new PinMailer(pan, pin, printedInfo);                              
                    
                    // Define PIN Parameters PersoDG: Pin Format (1) + AttemptsCounter (1)
                    PersoDataGroup pinParamsDG = new PersoDataGroup (
                            Common.DGI_PIN_PARAMS,
                            PersoDataGroup.DataType.DG_CLEAR_DATA);
                    pinParamsDG.Data = new byte[2];
                    pinParamsDG.Data[0] = Common.PIN_GROUP_GENERATE;
                    // The second byte is the loop index, so the first PIN gets 0 and the second
                    // gets 1.
                    pinParamsDG.Data[1] = (byte)(i);
                    dgs[dgCounter++] = pinParamsDG;

                    // Pack PIN to DG                              
                    PersoDataGroup pinDG = new PersoDataGroup (
                            Common.DGI_PIN_BLOCK,
                            PersoDataGroup.DataType.DG_PIN);

                    // The HSM returns the PIN block as ASCII hex text, which is turned back into
                    // binary here.
                    pinDG.Data = Util.hexStringToByteArray(new String(pinBlock));
                    
                    // Define Keys required for PIN Decryption before they are imported to Smart Card
                    pinDG.DecryptionKey = ZPK;
                    // The block is currently under ZPK, and the session DEK is the key it must be
                    // under when it reaches the card.
                    pinDG.EncryptionKey = secureChannelParams.SkDEK.KeyUnderLMK;
                    dgs[dgCounter++] = pinDG;
                }

                // Export MAC key (ZAK) under KEK as ZMK
                PayShield9000Key macKey = hsm.ExportKey(PayShield9000Key.KeyType.ZAK, ZAK,
                        PayShield9000Key.KeyType.ZMK, KEK_AS_ZMK, 
                        PayShield9000Key.ExportFormat.X9_17, 0);

                // Create Keys DG structures... 
                PersoDataGroup macKeyDG = new PersoDataGroup (
                                Common.DGI_DES_KEY_MAC,
                                PersoDataGroup.DataType.DG_KEYS_ECB);
                
                // The exported value arrives as hex text under KEK_AS_ZMK and is converted to raw
                // bytes for the group.
                macKeyDG.Data = Util.hexStringToByteArray(macKey.KeyUnderEXP);

                // The same key is loaded twice in the HSM, as KEK_AS_KEK here and as KEK_AS_ZMK
                // for the export above, so the HSM can decrypt the value it just exported.
                macKeyDG.DecryptionKey = KEK_AS_KEK;
                macKeyDG.EncryptionKey = secureChannelParams.SkDEK.KeyUnderLMK;
                dgs[dgCounter++] = macKeyDG;
                
                // Under SCP02 each command's MAC chains from the previous one. The EXTERNAL
                // AUTHENTICATE command ends in its 8-byte C-MAC, which becomes the starting value
                // for the STORE DATA MAC.
                byte[] initialCMac = new byte[8];

                // Initial chaining value: the last 8 bytes of the External Authenticate command
                System.arraycopy (secureChannelParams.ExternalAuthenticateCommand, secureChannelParams.ExternalAuthenticateCommand.length - 8, initialCMac, 0, 8);

                // All data groups go into one STORE DATA with P1 0xA0. The HSM MACs it with the
                // session MAC key and encrypts it with the session ENC key.
                List<byte[]> storeDataCommand = hsm.PrepareSmartCardApdu(SECURITY_LEVEL, secureChannelParams.SkMAC.KeyUnderLMK,
                        initialCMac, secureChannelParams.SkENC.KeyUnderLMK,
                        new byte[] { Common.CLA_PLAIN, Common.INS_STORE_DATA, (byte)0xa0, 0x00 }, dgs);

                System.out.println(Util.byteArrayToHexString(storeDataCommand.get(0)));
                // Only the first APDU in the returned list is printed and sent to the card.
                applet.StoreData (storeDataCommand.get(0));
                // Finally update the applet's status
                applet.SetStatus(Common.APP_STATUS_INITIALIZED);
                
                // Re-exports the same ZAK, now under ZMK, in place of the KEK-wrapped copy. The
                // caller receives this result, and its KeyUnderLMK is what the quality check
                // verifies against.
                macKey = hsm.ExportKey(PayShield9000Key.KeyType.ZAK, macKey.KeyUnderLMK,
                        PayShield9000Key.KeyType.ZMK, ZMK, 
                        PayShield9000Key.ExportFormat.X9_17, 
                        1);
                
                // Check applet's quality                 
                try
                {
                    // The check expects the status set just above, so it must run after SetStatus.
                    if (performQualityControl)
                    {
                        System.out.println ("Quality Control...");
                        checkPersonalizedApplet(macKey);
                    }

                    // set fixed Base of Print Formatting
                    hsm.SetPrintFormat(">L>003CPLC:>009^0" +
                            ">L>003PAN:>009^1" + 
                            ">L>003PIN>007^2>009of>012^3" +
                            ">013:>016^P" +
                            ">L>F");
                    
                    for (int i = 0; i < totalAmountOfPins; i++)
                    {
                    }
                }
                catch (Exception ex)
                {
                    throw ex; 
                }

                return macKey;
            }
            else
            {
                throw new Exception("GP SCP02 only is supported!");
            }
        }
        else 
            throw new Exception ("Personalization could not be started because the applet's status in not STATUS_INSTALLED");
    }

    /**
     * Uses the HSM's random generator rather than a local one; PersonalizeApplet asks for 8 bytes,
     * the SCP02 host challenge size.
     */
    private byte[] GenerateHostChallenge(int length) throws Exception
    {
        return hsm.GenerateRandom(length);
    }
    
    private InitializeUpdateResponse InitializeUpdate(byte[] hostChallenge) throws Exception 
    {
        // Reads the applet field, so this works only after PersonalizeApplet has assigned it.
        return new InitializeUpdateResponse(applet.InitializeUpdate(hostChallenge), 0);
    }

    /**
     * Any failure, a wrong status or a failed MAC verification, is raised as an exception, which
     * PersonalizeApplet passes on to its caller.
     */
    private void checkPersonalizedApplet (PayShield9000Key macKey) throws Exception 
    {
        // Check the applet
        byte status = applet.GetStatus();
        System.out.println("Applet status: " + status);

        if (status != Common.APP_STATUS_INITIALIZED)
            throw new Exception ("Applet is not INITIALIZED");
        /**
         * Generate POS RSA Key and verify its certificate request
         */
        KeyInjectionSmartcardAPI_OLD.RsaKey posRsaKey = GeneratePosRsaKey();

        // The hex text is parsed into 5 raw bytes that act as the POS serial number in both the
        // request and the MAC check.
        byte[] posSN = Util.hexStringToByteArray("1234567890");
        Pair<byte[], byte[]> authData = GenerateCertificateRequest (posRsaKey, posSN);
        // The pair's R value is passed as the cplc argument and its L value as the MAC to check,
        // together with the ZAK under LMK.
        VerifyCertificateRequest (posRsaKey, posSN, authData.getR(), authData.getL(), macKey.KeyUnderLMK);
    }

    /**
     * The key exchange runs in three steps. The card first creates a session RSA key, and a fresh
     * local triple-DES key is sent to it encrypted under that RSA key. The card then returns the
     * POS private exponent encrypted under the triple-DES key, and it is decrypted here.
     */
    private KeyInjectionSmartcardAPI_OLD.RsaKey GeneratePosRsaKey() throws Exception
    {
        System.out.println("Generating SESSION RSA key...");
        KeyInjectionSmartcardAPI_OLD.RsaKey sessionRsaKey = applet.GenerateSessionRsaKey(); 
        
        System.out.println ("Session RSA:");
        System.out.println ("\tModulus: " + Util.byteArrayToHexString(sessionRsaKey.modulus));
        System.out.println ("\tPub.Exp: " + Util.byteArrayToHexString(sessionRsaKey.publicExponent));
    
        /**
         * Generate Session Key: DESede -> 112 bits and Encrypt under RSA
         */
        KeyGenerator keygen = KeyGenerator.getInstance("DESede");
        // Requests a two-key triple-DES key, whose 24-byte form repeats the first 8 bytes as the
        // third key.
        keygen.init (112);
        SecretKey sessionDesKey = keygen.generateKey();
        SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance("DESede");
        
        DESedeKeySpec sessionDesKeySpec = (DESedeKeySpec) desKeyFactory.getKeySpec (sessionDesKey, DESedeKeySpec.class);
        byte[] sessionDesKeyValue = sessionDesKeySpec.getKey();
        
        // Encryption...
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        KeyFactory rsaKeyFactory = KeyFactory.getInstance ("RSA");
        
        RSAPublicKey rsaPublicKey = (RSAPublicKey) rsaKeyFactory.generatePublic(new RSAPublicKeySpec(new BigInteger(sessionRsaKey.modulus), new BigInteger(sessionRsaKey.publicExponent)));
        rsaCipher.init (Cipher.ENCRYPT_MODE, rsaPublicKey);
        // Only the first 16 bytes, the two distinct DES keys, are RSA-encrypted and sent to the
        // card.
        byte[] encryptedSK = rsaCipher.doFinal (sessionDesKeyValue, 0, 16);
        
        System.out.println("Generating POS RSA key...");
        KeyInjectionSmartcardAPI_OLD.RsaKey posRsaKey = applet.GeneratePosRsaKey(encryptedSK);
        System.out.println ("POS RSA:");
        System.out.println ("Modulus: " + Util.byteArrayToHexString(posRsaKey.modulus));
        System.out.println ("Pub.Exp: " + Util.byteArrayToHexString(posRsaKey.publicExponent));
        System.out.println ("Encrypted Private Exponent:\n         " + Util.byteArrayToHexString(posRsaKey.privateExponent));
    
        Cipher desCipher = Cipher.getInstance("DESede/ECB/NoPadding");
        desCipher.init (Cipher.DECRYPT_MODE, sessionDesKey);       
        // ECB with no padding means the card must return an exponent whose length is a multiple of
        // 8. The decrypted value overwrites the encrypted one in the same RsaKey object.
        byte[] posRsaPrivateExponent = desCipher.doFinal (posRsaKey.privateExponent);
        posRsaKey.privateExponent = posRsaPrivateExponent;

        return posRsaKey;
    }

    /**
     * The request data is the serial number, then the modulus, then the exponent, with no
     * separators or length fields, and is sent to the applet as it stands.
     */
    private Pair<byte[], byte[]> GenerateCertificateRequest (KeyInjectionSmartcardAPI_OLD.RsaKey posRsaKey, byte[] posSN) throws Exception
    {
        RubberByteArray certReqData = new RubberByteArray(); 
        certReqData.Add(posSN);
        certReqData.Add(posRsaKey.modulus);
        certReqData.Add(posRsaKey.publicExponent);

        System.out.println ("CSR data: " + Util.byteArrayToHexString(certReqData.get()));
        
        System.out.println("Generating CERTIFICATE REQUEST...");
        return applet.GenerateCertRequest(certReqData.get());
    }

    /**
     * The MAC input is rebuilt as CPLC, serial, modulus, then exponent; this must match what the
     * applet MACs, or verification fails.
     */
    private void VerifyCertificateRequest (KeyInjectionSmartcardAPI_OLD.RsaKey posRsaKey, byte[] posSN, byte[] cplc, byte[] mac, String key) throws PayShield9000Exception, IOException
    {
        RubberByteArray data = new RubberByteArray();
        data.Add(cplc);
        data.Add(posSN);
        data.Add(posRsaKey.modulus);
        data.Add(posRsaKey.publicExponent);
        
        // Pad with NULLs to multiple 8 bytes ... 
        byte paddingLength = (byte)((8 - (data.get().length & 7)) & 7);
        // Zero bytes are added up to the next multiple of 8. For example, 37 bytes give (8 - 5) &
        // 7 = 3 bytes of padding for 40 in all, while 40 bytes give (8 - 0) & 7 = 0.
        data.Add(new byte[paddingLength]);
        hsm.VerifyMac(false, PayShield9000Key.KeyType.ZAK, key, data.get(), mac);
    }
}
