package galtatra.etp.common.crypto.payshield9000;

import galtatra.etp.common.crypto.CipherMode;
import galtatra.etp.common.crypto.PaddingMode;
import galtatra.etp.common.crypto.PersoDataGroup;
import galtatra.etp.common.crypto.SecurityLevel;

import java.io.IOException;
import java.util.List;

/**
 * Declares the HSM operations and the code enums their requests and replies use; every operation
 * may fail with PayShield9000Exception or IOException.
 */
public interface IPayShield9000 {

    //
    // Types declaration
    //

    /**
     * Wrapper for data required to initialize secure channel
     */
    class SmartCardSecureChannelParams {

        /**
         * ExternalAuthenticateCommand is allocated by the constructor; the four session keys start
         * null and stay null until assigned.
         */
        public byte[] ExternalAuthenticateCommand;
        public PayShield9000Key SkENC;
        public PayShield9000Key SkMAC;
        public PayShield9000Key SkDEK;
        public PayShield9000Key SkRMAC;

        /**
         * @param commandLength size of the external authenticate command buffer
         */
        public SmartCardSecureChannelParams(int commandLength) {
            // The buffer is zero-filled at the requested length; zero gives an empty array and a
            // negative length throws NegativeArraySizeException.
            ExternalAuthenticateCommand = new byte[commandLength];
        }
    }

    /**
     * PayShield 9000 PCI-HSM compliance status
     */
    enum PciHsmComplianceStatus {
        /**
         * Declaration order does not follow the codes (1, 0, 2), so ordinal() is not the code; use
         * toInt() and fromCode().
         */
        PCI_HSM_COMPLIANCE__YES(1),
        PCI_NSM_COMPLIANCE__NO_INCLUDING_KEY_SEPARATION(0),
        PCI_NSM_COMPLIANCE__NO_EXCLUDING_KEY_SEPARATION(2);

        private int code;

        PciHsmComplianceStatus(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }

        /**
         * Inverse of toInt() for 0 to 2; any other code throws EX_INTERNAL_ERROR rather than
         * returning null.
         */
        public static PciHsmComplianceStatus fromCode(int code) throws PayShield9000Exception {
            switch (code) {
                case 0:
                    return PCI_NSM_COMPLIANCE__NO_INCLUDING_KEY_SEPARATION;
                case 1:
                    return PCI_HSM_COMPLIANCE__YES;
                case 2:
                    return PCI_NSM_COMPLIANCE__NO_EXCLUDING_KEY_SEPARATION;
                default:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Unsupported PCI HSM Compliance Status!");
            }
        }
    }


    /**
     * PayShield 9000 PIN-block format
     */
    enum PinBlockFormat {
        /**
         * The leading zeros make these octal literals; 01 to 05 equal their decimal values, but a
         * code written as 08 or 09 would not compile.
         */
        PIN_FORMAT__X9_8_0(01),
        PIN_FORMAT__DOCUTEL_ATM(02),
        PIN_FORMAT__DIEBOLD_IBM_ATM(03),
        PIN_FORMAT__PLUS_NETWORK(04),
        PIN_FORMAT__ISO_9564_1(05),
        PIN_FORMAT__EMV_96(34),
        PIN_FORMAT__MC_PAY_NOW(35),
        PIN_FORMAT__VISA_AMEX_NEW_PIN(41),
        PIN_FORMAT__VISA_AMEX_ANY_PIN(42),
        PIN_FORMAT__ISO_9564_3(47);

        private int code;

        PinBlockFormat(int code) {
            this.code = code;
        }

        PinBlockFormat(String thalesCode) {
            this(Integer.parseInt(thalesCode));
        }

        public int toInt() {
            return code;
        }

        @Override
        public String toString() {
            // Always at least two digits, zero-padded: code 1 gives "01", code 34 gives "34".
            return String.format("%02d", toInt());
        }

        /**
         * Maps ISO format numbers to device codes: 0 gives 01, 1 gives 05, 2 gives 34, 3 gives 47.
         * Any other number throws.
         */
        public static PinBlockFormat fromISO(int isoCode) throws PayShield9000Exception {
            switch (isoCode) {
                case 0:
                    return PIN_FORMAT__X9_8_0;
                case 1:
                    return PIN_FORMAT__ISO_9564_1;
                case 2:
                    return PIN_FORMAT__EMV_96;
                case 3:
                    return PIN_FORMAT__ISO_9564_3;
                default:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Unsupported ISO PIN-block format!");
            }
        }

        /**
         * Inverse of fromISO() for those four formats; every other format returns -1 instead of
         * throwing, so callers must check for it.
         */
        public int toISO() {
            switch (this) {
                case PIN_FORMAT__X9_8_0:
                    return 0;
                case PIN_FORMAT__ISO_9564_1:
                    return 1;
                case PIN_FORMAT__EMV_96:
                    return 2;
                case PIN_FORMAT__ISO_9564_3:
                    return 3;
                default:
                    return -1;
            }
        }
    }


    /**
     * PayShield 9000 Secure Channel Method
     */
    enum SecureChannelMethod {
        /**
         * Code 3 has no constant, so fromCode(3) throws like any other unknown code.
         */
        SEC_CH__GP_SCP02_i15_Keys_Derived(0x00),
        SEC_CH__GP_SCP02_i15_Keys_Provided(0x01),
        SEC_CH__PayPass_MagStripe(0x02),
        SEC_CH__GP_SCP02_i55_Keys_Derived(0x04),
        SEC_CH__GP_SCP02_i55_Keys_Provided(0x05);

        private int code;

        SecureChannelMethod(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }

        /**
         * Takes only the first character of the decimal code, which is correct while every code is
         * a single digit: 5 gives '5'. A code of 10 or more would yield just its first digit.
         */
        public char toChar() {
            return String.format("%d", code).charAt(0);
        }

        /**
         * Inverse of toInt(); 3 and any value outside 0 to 5 throw EX_INTERNAL_ERROR.
         */
        public static SecureChannelMethod fromCode(int code) throws PayShield9000Exception {
            switch (code) {
                case 0:
                    return SEC_CH__GP_SCP02_i15_Keys_Derived;
                case 1:
                    return SEC_CH__GP_SCP02_i15_Keys_Provided;
                case 2:
                    return SEC_CH__PayPass_MagStripe;
                case 4:
                    return SEC_CH__GP_SCP02_i55_Keys_Derived;
                case 5:
                    return SEC_CH__GP_SCP02_i55_Keys_Provided;
                default:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Unsupported Secure Channel Method!");
            }
        }
    }


    /**
     * RSA Key usage
     */
    enum RsaKeyUsage {
        /**
         * get() returns these explicit values; they equal ordinal() only because they run 0 to 4
         * in declaration order.
         */
        SIGNATURE_ONLY(0),
        KEY_MANAGEMENT_ONLY(1),
        BOTH_SIGNATURE_AND_KEY_MANAGEMENT(2),
        ICC_KEY(3),
        GENERAL_PURPOSE_DECRYPTION_OF_DATA(4);

        private int val;

        RsaKeyUsage(int val) {
            this.val = val;
        }

        public int get() {
            return this.val;
        }
    }


    /**
     * Public-Key Encoding Rule
     */
    enum PublicKeyEncodingRule {
        /**
         * Values start at 1, so get() is ordinal() plus one; pass get(), not ordinal().
         */
        UNSIGNED(1),
        COMPLEMENT_OF_TWO(2);

        private int val;

        PublicKeyEncodingRule(int val) {
            this.val = val;
        }

        public int get() {
            return this.val;
        }
    }


    /**
     * RSA Hash Algorithm
     */
    enum HashAlgorithm {
        /**
         * Values run 1 to 8 in declaration order; get() is the value to send, and this enum offers
         * no reverse lookup.
         */
        SHA_1(1),
        MD5(2),
        ISO_10118_2(3),
        NO_HASH(4),
        SHA_224(5),
        SHA_256(6),
        SHA_384(7),
        SHA_512(8);

        private int val;

        HashAlgorithm(int val) {
            this.val = val;
        }

        public int get() {
            return this.val;
        }
    }


    /**
     * LMK translation mode affecting LMK variants and LMK keys
     */
    enum LmkTranslationMode {

        /**
         * This mode causes the translation of LMKs (TMK-CBCs and host
         * secrets) on update from old format to Variant 3, key binding and
         * enhanced TDEA key parity. In this mode, all LMK sets of the host
         * secrets and TMK CBCs will be translated except for LMK set 8.
         * LMK 08-09 will not be translated.
         */
        LMK_TRANSLATION_MODE__MIGRATE_ONLY,

        /**
         * This mode prevents all LMK updates on the first Note: All
         * Variant 3 key binding checks ON and FORCED reboot and results
         * in all keys under asymmetric LMK having to be re-crypted to the
         * updated values supplied. If the LMK values match the current
         * values, no key recrypting will take place. If new LMK values are
         * entered then each stored key in the system that is encrypted
         * under the updated LMK will be decrypted using the old LMK and
         * then re-encrypted using the updated LMK values imported during
         * the startup process. Additionally all host secrets loaded to LPGs
         * will be re-encrypted and CAM keys will also be updated to the
         * new LMK. For this reason, after a reboot using this mode, the
         * payShield Configuration software must be used to bring the
         * payShield up to date with host secrets again (e.g. through a
         * configuration restore or through secret resharing). Note: In this
         * mode, LMKs that were previously in variant format will be de-
         * variant’d and re-variant’d under the imported LMK. LMK pairs
         * 08-09 will be checked if imported or if operator attempting to
         * change any of the old LMK Schemes from A,B,C,D E.
         * In this mode, Variant 3 key binding checks are enforced for all
         * newly created keys encrypted under asymmetric LMKs.
         */
        LMK_TRANSLATION_MODE__RECRYPT_ONLY,

        /**
         * This mode causes the translation of LMKs (TMK-CBCs and host
         * secrets) on update from old format to Variant 3, key binding and
         * enhanced TDEA key parity. In this mode, all LMK sets of the
         * host secrets and TMK CBCs will be translated except for LMK set
         * 8. LMK 08-09 will not be translated.
         * This mode prevents all LMK updates on the first Note: All
         * Variant 3 key binding checks ON and FORCED reboot and results
         * in all keys under asymmetric LMK having to be re-crypted to the
         * updated values supplied. If the LMK values match the current
         * values, no key recrypting will take place. If new LMK values are
         * entered then each stored key in the system that is encrypted
         * under the updated LMK will be decrypted using the old LMK and
         * then re-encrypted using the updated LMK values imported during
         * the startup process. Additionally all host secrets loaded to LPGs
         * will be re-encrypted and CAM keys will also be updated to the
         * new LMK. For this reason, after a reboot using this mode, the
         * payShield Configuration software must be used to bring the
         * payShield up to date with host secrets again (e.g. through a
         * configuration restore or through secret resharing).
         * Note: In this mode, LMKs that were previously in variant format
         * will be de-variant’d and re-variant’d under the imported LMK.
         * LMK pairs 08-09 will be checked if imported or if operator
         * attempting to change any of the old LMK Schemes from A,B,C,D E.
         * In this mode, Variant 3 key binding checks are enforced for all
         * newly created keys encrypted under asymmetric LMKs.
         */
        LMK_TRANSLATION_MODE__MIGRATE_AND_RECRYPT;

    }


    //
    // API methods
    //

    byte[] Echo(byte[] data) throws PayShield9000Exception, IOException;

    void SetPrintFormat(String format) throws PayShield9000Exception, IOException;

    PciHsmComplianceStatus RetrievePciHsmComplianceStatus() throws IOException, PayShield9000Exception;

    PayShield9000Key GenerateComponent(PayShield9000Key.KeyType keyType, PayShield9000Key.KeyLength keyLength) throws PayShield9000Exception, IOException;

    PayShield9000Key GenerateComponent(PayShield9000Key.KeyType keyType, PayShield9000Key.KeyLength keyLength, int componentNumber, int totalComponentsAmount) throws PayShield9000Exception, IOException;

    PayShield9000Key GenerateComponent(PayShield9000Key.KeyType keyType, PayShield9000Key.KeyLength keyLength, String printFormat, String printFields) throws PayShield9000Exception, IOException;

    PayShield9000Key GenerateKey(PayShield9000Key.KeyType keyType, PayShield9000Key.KeyLength keyLength) throws PayShield9000Exception, IOException;

    PayShield9000Key GenerateKey(PayShield9000Key.KeyType keyType, PayShield9000Key.KeyLength keyLength, PayShield9000Key.KeyType kekKeyType, String kek, PayShield9000Key.ExportFormat exportFormat) throws PayShield9000Exception, IOException;

    PayShield9000Key GenerateKey(PayShield9000Key.KeyType keyType, PayShield9000Key.KeyLength keyLength, PayShield9000Key.KeyType masterKeyType, String masterKey, String diversificationData, PayShield9000Key.KeyType exportKeyType, String exportKey, PayShield9000Key.ExportFormat exportFormat) throws PayShield9000Exception, IOException;

    PayShield9000Key ExportKey(PayShield9000Key.KeyType keyType, String key, PayShield9000Key.KeyType kekKeyType, String kek, PayShield9000Key.ExportFormat exportFormat, int keyVersion) throws PayShield9000Exception, IOException;

    PayShield9000Key ExportKeyUnderKEK(PayShield9000Key.KeyType keyType, String key, String kek, PayShield9000Key.ExportFormat exportFormat) throws PayShield9000Exception, IOException;

    PayShield9000Key ImportKey(PayShield9000Key.KeyType keyType, String key, PayShield9000Key.ExportFormat exportFormat, String kek) throws PayShield9000Exception, IOException;

    PayShield9000Key CreateKeyFromComponents(PayShield9000Key.KeyType keyType, String[] components) throws PayShield9000Exception, IOException;

    /**
     * The overload without ksn differs only in taking no KSN; the KSN is passed as a String,
     * unlike the byte[] data.
     */
    byte[] Encrypt(byte[] data, PaddingMode paddingMode, CipherMode cipherMode, PayShield9000Key.KeyType keyType, String key) throws PayShield9000Exception, IOException;

    byte[] Encrypt(byte[] data, PaddingMode paddingMode, CipherMode cipherMode, PayShield9000Key.KeyType keyType, String key, String ksn) throws PayShield9000Exception, IOException;

    byte[] Decrypt(byte[] data, PaddingMode paddingMode, CipherMode cipherMode, PayShield9000Key.KeyType keyType, String key) throws PayShield9000Exception, IOException;

    byte[] Decrypt(byte[] data, PaddingMode paddingMode, CipherMode cipherMode, PayShield9000Key.KeyType keyType, String key, String ksn) throws PayShield9000Exception, IOException;

    /**
     * Source and destination each take their own cipher mode, key type and key.
     */
    byte[] Recrypt(
            byte[] data,
            CipherMode sourceCipherMode,
            PayShield9000Key.KeyType sourceKeyType,
            String sourceKey,
            CipherMode destCipherMode,
            PayShield9000Key.KeyType destKeyType,
            String destKey
    ) throws PayShield9000Exception, IOException;

    /**
     * Source and destination each name their own PIN block format and encryption key; one account
     * number serves both.
     */
    byte[] RecryptPin(
            byte[] encryptedPinBlock,
            PinBlockFormat sourcePinBlockFormat,
            String sourcePinEncryptionKey,
            String accountNumber,
            PinBlockFormat destinationPinBlockFormat,
            String destinationPinEncryptionKey
    ) throws PayShield9000Exception, IOException;

    byte[] RecryptPinDUKPT(
            byte[] encryptedPinBlock,
            String bdk,
            String ksn,
            String pan,
            String zpk
    ) throws PayShield9000Exception, IOException;

    /**
     * VerifyMac below takes the same four inputs plus the expected MAC and reports the outcome as
     * a boolean.
     */
    byte[] CalculateMac(boolean useX9_19, PayShield9000Key.KeyType keyType, String macKey, byte[] data) throws PayShield9000Exception, IOException;

    boolean VerifyMac(boolean useX9_19, PayShield9000Key.KeyType keyType, String macKey, byte[] data, byte[] mac) throws PayShield9000Exception, IOException;

    byte[] tr31_GenerateAndExportIPEK() throws IOException, PayShield9000Exception;

    /**
     * Only the DES translation takes a translation mode; the RSA variants below take just the key
     * string.
     */
    String TranslateDesKeyFromLmkToLmk(LmkTranslationMode lmkTranslationMode, PayShield9000Key.KeyType keyType, String key)
            throws PayShield9000Exception, IOException;

    String TranslatePrivateRsaKeyFromLmkToLmk(String key) throws PayShield9000Exception, IOException;

    String TranslatePublicRsaKeyFromLmkToLmk(String key) throws PayShield9000Exception, IOException;

    /**
     * Returns a SmartCardSecureChannelParams holding the external authenticate command and the
     * session keys.
     */
    SmartCardSecureChannelParams EstablishSmartCardSecureChannel(
            SecureChannelMethod secureChannelMethod,
            String persoMK,
            byte[] kdd,
            String ckEnc,
            String ckMac,
            String ckDec,
            PayShield9000Key.ExportFormat derivedKeysFormat,
            byte[] hostChallenge,
            byte[] sequenceCounter,
            byte[] cardChallenge,
            byte[] cardCryptogram,
            byte[] initialApduHeader,
            SecurityLevel securityLevel
    ) throws PayShield9000Exception, IOException;

    List<byte[]> PrepareSmartCardApdu(
            SecurityLevel securityLevel,
            String skMac,
            byte[] initialCMac,
            String skEnc,
            byte[] initialApduHeader,
            PersoDataGroup[] dgs
    ) throws PayShield9000Exception, IOException;

    // Misc
    byte[] GenerateRandomPin(String accountNumber) throws PayShield9000Exception, IOException;

    byte[] EncryptClearPin(String pan, String pin) throws PayShield9000Exception, IOException;

    void PrintPin(String pan, byte[] pin, String[] additionalFieldsToPrint) throws PayShield9000Exception, IOException;

    byte[] TranslatePin2EncryptedPinBlock(
            String pan,
            byte[] pin,
            PinBlockFormat pinBlockFormat,
            String zpk
    ) throws PayShield9000Exception, IOException;

    byte[] GenerateRandom(int length) throws PayShield9000Exception, IOException;

    PayShield9000RsaKey GenerateRsaKey(
            RsaKeyUsage rsaKeyUsage,
            int keyLength,
            PublicKeyEncodingRule publicKeyEncodingRule
    ) throws PayShield9000Exception, IOException;

    /**
     * Adds publicExponent as a boxed Integer, so a caller can pass null.
     */
    PayShield9000RsaKey GenerateRsaKey(
            RsaKeyUsage rsaKeyUsage,
            int keyLength,
            PublicKeyEncodingRule publicKeyEncodingRule,
            Integer publicExponent
    ) throws PayShield9000Exception, IOException;

    byte[] RsaSignatureCalculate(
            byte[] dataToSign,
            byte[] rsaPrivateKey,
            HashAlgorithm hashAlgorithm
    ) throws PayShield9000Exception, IOException;

    void RsaSignatureValidate(
            byte[] data,
            byte[] signature,
            byte[] rsaPublicKey,
            HashAlgorithm hashAlgorithm
    ) throws PayShield9000Exception, IOException;
}
