package galtatra.etp.common.crypto.payshield9000;

import galtatra.etp.common.RubberByteArray;
import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.CipherMode;
import galtatra.etp.common.crypto.PaddingMode;
import galtatra.etp.common.crypto.PersoDataGroup;
import galtatra.etp.common.crypto.SecurityLevel;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Key.ExportFormat;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Key.KeyLength;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Key.KeyType;
import galtatra.etp.common.crypto.payshield9000.net.HsmRequestData;
import galtatra.etp.common.crypto.payshield9000.net.HsmResponseCollection;
import galtatra.etp.common.crypto.payshield9000.net.RealHsmBase;
import galtatra.etp.common.tlv.TLV;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps nothing between calls: each operation is a complete exchange, and within this class the
 * only fields written after construction are the two static diagnostic codes.
 */
public final class PayShield9000Connector implements IPayShield9000 {

    /**
     * Transport that Exchange hands every request to; the constructors store it without a check,
     * so a null here only fails on the first exchange, not at construction.
     */
    RealHsmBase realHSM;
    /**
     * Passed as the second argument of KeyType.toString wherever a key type code is written, so
     * the same KeyType can be encoded differently depending on this flag;
     * TranslateDesKeyFromLmkToLmk is the one place that passes another value.
     */
    private boolean enablePciCompliance = false;
    /**
     * Upper bound and padding width for EncryptClearPin: longer PINs are rejected and shorter ones
     * are right-padded with 'F', so while this is 5 the BA command carries a five-character PIN
     * field.
     */
    private int maxPinLength = 5;
    // <editor-fold defaultstate="collapsed" desc="DIAGNOSTICS">
    // Request and Response command values for debugging
    public static String HsmRequestCode = "";
    /**
     * Written by ValidateResponse: "00" on success, "FF" when the reply's command code does not
     * match, otherwise the reply's own two-character command code rather than the error code.
     */
    public static String HsmResponseCode = "";
    // </editor-fold>	
    private static byte[] messageHeader = {'1', '2', '3', '4'};
    /**
     * Both helpers copy and compare this many bytes of messageHeader, so it must not exceed the
     * array's length.
     */
    private static short messageHeaderLength = 4;

    // <editor-fold defaultstate="collapsed" desc="Constructors">    
    public PayShield9000Connector(RealHsmBase realHSM) {
        // Delegates with PCI compliance off, so key type codes are written in their default form.
        this(realHSM, false);
    }

    /**
     * Nothing else in this class assigns the flag, so it is fixed for the life of the connector.
     */
    public PayShield9000Connector(RealHsmBase realHSM, boolean enablePciCompliance) {
        this.realHSM = realHSM;
        this.enablePciCompliance = enablePciCompliance;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Echo()">
    /**
     * @param payload *
     * @return response
     * @throws PayShield9000Exception
     *
     * <pre>
     * <b>host command:</b>
     * +------+----+----+----+----+--------+
     * |Offset|  0 |  1 |  2 |  3 |    4+  |
     * +------+----+----+----+----+--------+
     * | Data |     Length     |  Contents | 
     * +------+----+----+----+----+--------+
     * 
     * Command code       B2               2
     * Payload length     As Specified   	4
     * Message            valid string  	var
     *
     * <b>response:</b>
     * +------+----+----+----+----+--------+
     * |Offset|  0 |  1 |  2 |  3 |  4 ... |
     * +------+----+----+----+----+--------+
     * | Data |     Length     |  Contents | 
     * +------+----+----+----+----+--------+
     * 
     * Response Command Code  B3          2
     * Payload Length         As Sent     4
     * Message                Same as Sent Details
     * 
     ************************************************************************** 
     */
    @Override
    public byte[] Echo(byte[] payload) throws PayShield9000Exception, IOException {
        // The frame is two bytes of command code, four characters of length, then the payload, so
        // its size is payload length plus 6; a 10-byte payload gives a 16-byte command.
        byte echoCommand[] = new byte[6 + payload.length];
        System.arraycopy("B2".getBytes(), 0, echoCommand, 0, 2);
        // The length field counts payload bytes and is rendered as four hexadecimal characters by
        // Util.intInHexToAsciiString.
        System.arraycopy(Util.intInHexToAsciiString(payload.length, 4).getBytes(), 0, echoCommand, 2, 4);
        System.arraycopy(payload, 0, echoCommand, 6, payload.length);
        // Whatever follows the reply's command code and error code is returned unparsed.
        return ValidateResponse(echoCommand, Exchange(echoCommand));
    }// </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="PerformDiagnostic()">
    /**
     * Runs the HSM diagnostics (host command NC).
     *
     * @param lmkId not in use
     *
     * @return diagnostic response data following the response code
     * @throws PayShield9000Exception
     */
    public String PerformDiagnostic(int lmkId) throws PayShield9000Exception, IOException {
        // The command is the two-letter code alone; lmkId is not sent and has no effect.
        byte[] command = "NC".getBytes();
        // The payload is decoded with the platform default charset.
        return new String(ValidateResponse(command, Exchange(command)));
    }// </editor-fold>

    @Override
    public PciHsmComplianceStatus RetrievePciHsmComplianceStatus()
            throws IOException, PayShield9000Exception {
        // "NO" is followed by the fixed mode "01"; the reply's first payload character must be a
        // decimal digit, which PciHsmComplianceStatus.fromCode maps to a status.
        byte[] command = "NO01".getBytes();

        byte[] response = ValidateResponse(command, Exchange(command));
        // A non-digit first character makes Integer.parseInt throw NumberFormatException, and an
        // empty payload makes the String constructor throw.
        return PciHsmComplianceStatus.fromCode(Integer.parseInt(new String(response, 0, 1)));
    }

    // <editor-fold defaultstate="collapsed" desc="SetPrintFormat()">
    @Override
    public void SetPrintFormat(String format) throws PayShield9000Exception, IOException {
        // The format string is appended verbatim, so it must already be in the HSM's print-format
        // syntax; nothing is escaped or checked here.
        String command = "PA";
        command += format;
        // The payload is dropped; only a command-code mismatch or a non-zero error code matters,
        // and either one throws.
        ValidateResponse(command.getBytes(), Exchange(command.getBytes()));
    }// </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="GenerateComponent()">
    @Override
    public PayShield9000Key GenerateComponent(KeyType genKeyType, KeyLength genKeyLength)
            throws PayShield9000Exception, IOException {
        // Component number 0 tells the numbered overload to add no numbering text to the command
        // or the print layout.
        return GenerateComponent(genKeyType, genKeyLength, 0, 0);
    }

    @Override
    public PayShield9000Key GenerateComponent(KeyType genKeyType, KeyLength genKeyLength,
            int componentNumber, int totalComponentsAmount) throws PayShield9000Exception, IOException {
        // Default layout sent with PA before each generation; because it goes out as a separate
        // command, the PA round trip must succeed before A2 is sent.
        String printFormat = ">LValue: ^P>LKCV: ^T>L>F>";
        // Key Generation - Component
        String command = "A2";
        // Generation Key Type
        command += KeyType.toString(genKeyType, enablePciCompliance);
        // Key Scheme Flag for ZMK/HMK
        command += "2";
        // Key Scheme Flag for the resulting key
        command += getLmkSchemeLiteral(genKeyLength);
        
         // Numbering text is added only for a positive component number, and a total without a
         // number is ignored; component 2 of 3 appends "2 of 3" after the scheme flag.
         if (componentNumber > 0) {
         command += String.format("%d", componentNumber);
         if (totalComponentsAmount > 0) {
         command += String.format(" of %d", totalComponentsAmount);
         }
        
         // The component-number line is put in front of the layout only in the numbered case, so
         // unnumbered components print just the value and KCV lines.
         printFormat = ">L" + "Component No: ^0" + printFormat;
         }
        

        // PA goes out first so that the generation below prints with this layout; if PA fails, its
        // exception propagates and no component is generated.
        SetPrintFormat(printFormat);
        // The payload starts with the component under the LMK, preceded by a one-letter scheme
        // flag for double and triple lengths, and ends with a six-character KCV.
        byte[] response = ValidateResponse(command.getBytes(), Exchange(command.getBytes()));

        PayShield9000Key generatedComponent = new PayShield9000Key();
        generatedComponent.Type = genKeyType;
        generatedComponent.Length = genKeyLength;

        //parse the response
        int encryptedKeyLength = KeyLength.toDoubleInt(genKeyLength);
        int prefixLength = genKeyLength == KeyLength.SINGLE ? 0 : 1;
        int kcvOffset = prefixLength + encryptedKeyLength;

        // For a double-length key 32 characters wide, the blob is read from [1,33) and the KCV
        // from [33,39).
        generatedComponent.KeyUnderLMK = new String(response, prefixLength, encryptedKeyLength);
        generatedComponent.KCV = new String(response, kcvOffset, 6);
        // A generated component is never marked as exported, so ExpFormat is NONE.
        generatedComponent.ExpFormat = ExportFormat.NONE;

        return generatedComponent;
    }

    /**
     * Leaves layout and extra fields to the caller: printFields are appended raw after the scheme
     * flag, and a null printFormat skips the PA round trip entirely.
     */
    @Override
    public PayShield9000Key GenerateComponent(KeyType genKeyType, KeyLength genKeyLength,
            String printFormat, String printFields) throws PayShield9000Exception, IOException {
        // Key Generation - Component
        String command = "A2";
        // Generation Key Type
        command += KeyType.toString(genKeyType, enablePciCompliance);
        // Key Scheme Flag for ZMK/HMK
        command += "2";
        // Key Scheme Flag for the resulting key
        command += getLmkSchemeLiteral(genKeyLength);

        if (printFields != null)
            command += printFields;

        // When given, the layout goes out before the generation command, in the same order as the
        // numbered overload.
        if (printFormat != null)
            SetPrintFormat(printFormat);

        // The reply is parsed with the same offsets as the numbered overload.
        byte[] response = ValidateResponse(command.getBytes(), Exchange(command.getBytes()));

        PayShield9000Key generatedComponent = new PayShield9000Key();
        generatedComponent.Type = genKeyType;
        generatedComponent.Length = genKeyLength;

        //parse the response
        int encryptedKeyLength = KeyLength.toDoubleInt(genKeyLength);
        // Same prefix rule: no flag letter before a single-length blob, one letter otherwise.
        int prefixLength = genKeyLength == KeyLength.SINGLE ? 0 : 1;
        int kcvOffset = prefixLength + encryptedKeyLength;

        generatedComponent.KeyUnderLMK = new String(response, prefixLength, encryptedKeyLength);
        generatedComponent.KCV = new String(response, kcvOffset, 6);
        generatedComponent.ExpFormat = ExportFormat.NONE;

        return generatedComponent;

    }// </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="GenerateKey()">

    @Override
    public PayShield9000Key GenerateKey(KeyType genKeyType, KeyLength genKeyLength)
            throws PayShield9000Exception, IOException {
        // Plain generation: no master key, no export key and format NONE, so only the key under
        // the LMK and its KCV come back.
        return GenerateKey(genKeyType, genKeyLength, KeyType.NONE, null, ExportFormat.NONE);
    }

    @Override
    public PayShield9000Key GenerateKey(KeyType genKeyType, KeyLength genKeyLength,
            KeyType exportKeyType, String exportKeyBlob, ExportFormat exportFormat)
            throws PayShield9000Exception, IOException {
        // Passes no master key, so asking this overload for an IPEK fails the master-key check in
        // the full overload.
        return GenerateKey(genKeyType, genKeyLength, KeyType.NONE, null, null,
                exportKeyType, exportKeyBlob, exportFormat);
    }

    @Override
    public PayShield9000Key GenerateKey(KeyType genKeyType, KeyLength genKeyLength,
            KeyType masterKeyType, String masterKeyBlob, String diversificationData,
            KeyType exportKeyType, String exportKeyBlob, ExportFormat exportFormat)
            throws PayShield9000Exception, IOException {
        // Set only after the export key and format pass their checks; it selects the mode letter
        // and whether the reply holds a second, exported copy.
        boolean isExport = false;

        // Only a ZMK or TMK can wrap the generated key for export; KeyType.NONE means no export,
        // and any other type is rejected.
        if (exportKeyType == KeyType.ZMK || exportKeyType == KeyType.TMK) {
            if (exportKeyBlob == null || exportKeyBlob.isEmpty())
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Exporting key not specified");

            // A real export needs a format, because it supplies the scheme letter that ends the
            // command.
            if (exportFormat == ExportFormat.NONE)
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Export format not specified");

            // Sets export flag
            isExport = true;
        } else if (exportKeyType != KeyType.NONE)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "Invalid exporting key type");

        // The mode field after A0 is "0" to generate, "1" to generate and export, "A" to derive an
        // IPEK, and "B" to derive and export it. The key type code and a length flag that rejects
        // single length follow it.
        String command = "A0";
        // Mode of Use
        if (genKeyType == KeyType.IPEK) {
            // IPEK derivation needs both the BDK under the LMK and a KSN; if either is missing or
            // empty, the method stops before any command is built.
            if (masterKeyBlob == null || masterKeyBlob.isEmpty() || diversificationData == null
                    || diversificationData.isEmpty())
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Master key OR diversification data NOT specified");

            if (isExport) {
                command += "B";
            } else {
                command += "A";
            }
        } else {
            if (isExport) {
                command += "1";
            } else if (exportKeyType == KeyType.NONE) {
                command += "0";
            } else
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Inconsistent Mode of key generating");
        }

        // Key Generation Type
        command += KeyType.toString(genKeyType, enablePciCompliance);
        // Generated Key Length Flag
        command += getLmkSchemeLiteral(genKeyLength, false);

        // <editor-fold defaultstate="collapsed" desc="Parameters for IPEK derivation from BDK.">
        if (genKeyType == KeyType.IPEK) {
            // P1 Delimiter
            command += "0";

            // The BDK type becomes one digit from 1 to 3 after the "0" delimiter, and any other
            // master key type is rejected. The BDK's own length flag, with single length rejected,
            // then precedes its blob.
            switch (masterKeyType) {
                case BDK_TYPE_1:
                    command += "1";
                    break;
                case BDK_TYPE_2:
                    command += "2";
                    break;
                case BDK_TYPE_3:
                    command += "3";
                    break;
                default:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "Invalid type of the master key");
            }
            // Master Key Length Flag
            command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(masterKeyBlob.length()), false);
            // Master Key under LMK
            command += masterKeyBlob;

            // Check the Key Serial Number length and last hex character
            if (diversificationData.length() > 15)
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "KSN is too long");

            // The KSN may be 2 to 15 characters; at least two are needed to read its last byte,
            // and shorter ones are left-padded with 'F' to 15.
            if (diversificationData.length() < 2)
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "KSN is too short");

            // The last two characters are parsed as one hex byte: "…A4" gives 0xA4, which is even
            // and passes, while "…A3" is odd and rejected. The byte is signed, but a negative odd
            // value still leaves a remainder of -1, which is non-zero.
            byte lastByteOfKSN = Util.hexStringToByteArray(
                    diversificationData.substring(diversificationData.length() - 2, diversificationData.length()))[0];

            // KSN last byte must be even
            if (lastByteOfKSN % 2 != 0)
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Last digit of KSN must be even");

            // Left-pad the KSN with 'F' up to 15 characters
            if (diversificationData.length() < 15)
                command += new String(new char[15 - diversificationData.length()]).replace('\0', 'F');

            // add diversification data
            command += diversificationData;
        } // </editor-fold>

        // The export tail is an optional ";1" marker when wrapping under a TMK, then the export
        // key's scheme flag and blob, then the scheme letter for the exported copy.
        if (isExport) {
            if (exportKeyType == KeyType.TMK)
                command += ";1";

            // Single-length export keys are allowed here, and their empty flag puts the blob right
            // after the marker.
            command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(exportKeyBlob.length()));
            command += exportKeyBlob;
            // With single length disallowed, a single-length generated key fails for the X9.17 and
            // variant export formats, while the key-block, TR-31 and GISKE letters are returned
            // for any length.
            command += getKeySchemeLiteral(genKeyLength, exportFormat, false);
        }

        // Only the result check happens here; a reply shorter than the computed offsets makes the
        // String constructors below throw.
        byte[] response = ValidateResponse(command.getBytes(), Exchange(command.getBytes()));

        PayShield9000Key generatedKey = new PayShield9000Key();
        generatedKey.Type = genKeyType;
        generatedKey.Length = genKeyLength;

        //parse the response
        int encryptedKeyLength = KeyLength.toDoubleInt(genKeyLength);
        int prefixLength = genKeyLength == KeyLength.SINGLE ? 0 : 1;
        int kcvOffset = prefixLength + encryptedKeyLength;

        // The key under the LMK comes first, with the same flag prefix rule as in
        // GenerateComponent.
        generatedKey.KeyUnderLMK = new String(response, prefixLength, encryptedKeyLength);

        if (isExport) {
            // The exported copy follows with a flag of the same width. For a 32-character
            // double-length key: LMK copy [1,33), exported copy [34,66), and the KCV offset moves
            // from 33 to 66, read as [66,72).
            generatedKey.KeyUnderEXP = new String(response, prefixLength + encryptedKeyLength + prefixLength,
                    encryptedKeyLength);
            kcvOffset += (prefixLength + encryptedKeyLength);
        }

        generatedKey.KCV = new String(response, kcvOffset, 6);
        // exportFormat is recorded as given, which is NONE for keys that were not exported.
        generatedKey.ExpFormat = exportFormat;

        return generatedKey;
    }// </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="ExportKey()">

    @Override
    public PayShield9000Key ExportKey(KeyType genKeyType, String genKeyBlob,
            KeyType exportKeyType, String exportKeyBlob, ExportFormat exportFormat, int keyVersion)
            throws PayShield9000Exception, IOException {
        // A8 wraps an existing key: key type, an optional ";1" for a TMK, the export key's flag
        // and blob, the key's own flag and blob, then the export scheme letter.
        String command = "A8";
        // Generation Key Type
        command += KeyType.toString(genKeyType, enablePciCompliance);

        // Only a TMK adds the marker; any other exporting key type is sent without one, and
        // nothing here rejects it.
        if (exportKeyType == KeyType.TMK)
            command += ";1";

        // Both LMK flags here allow single length, so single-length blobs get no flag letter.
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(exportKeyBlob.length()));
        command += exportKeyBlob;

        // Scheme flag of generated key under LMK
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(genKeyBlob.length()));
        command += genKeyBlob;

        // Scheme flag of exported key under exporting key
        command += getKeySchemeLiteral(KeyLength.fromDoubleInt(genKeyBlob.length()), exportFormat);

        // GISKE appends "&", a two-character role prefix, a two-digit version and the fixed "A".
        if (exportFormat == ExportFormat.GISKE) {
            // Add GISKE specific parameters
            command += "&";
            String prefix = "";
            // TEK and TAK share one prefix; roles other than the four listed cannot be exported as
            // GISKE and throw before anything is sent.
            switch (genKeyType) {
                case TMK:
                    prefix += "K0";
                    break;
                case TEK:
                    prefix += "30";
                    break;
                case TAK:
                    prefix += "30";
                    break; // same as TEK 
                case TPK:
                    prefix += "P0";
                    break;
                default:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "Trying to use unsupported key role for GISKE - " + genKeyType.toString());
            }

            // keyVersion % 100 keeps the version inside the two-digit field, so version 123 is
            // sent as 23.
            command += prefix;

            // Key version number
            command += Util.intInDecToAsciiString(keyVersion % 100, 2);
            command += "A";
        }

        // The key under the LMK is not read back from the reply; the input blob is reused.
        byte[] response = ValidateResponse(command.getBytes(), Exchange(command.getBytes()));

        PayShield9000Key exportedKey = new PayShield9000Key();
        exportedKey.Type = genKeyType;
        // The result's length is inferred from the input blob, not from the reply.
        exportedKey.Length = KeyLength.fromDoubleInt(genKeyBlob.length());
        exportedKey.KeyUnderLMK = genKeyBlob;

        // The exported copy is taken to be exactly as wide, in characters, as the input blob.
        int encryptedKeyLength = genKeyBlob.length();
        int prefixLength = (exportedKey.Length == KeyLength.SINGLE) ? 0 : 1;

        if (exportFormat == ExportFormat.GISKE) {
            // A GISKE reply is read as 120 characters after one leading byte and returned
            // hex-encoded, so for an ASCII reply KeyUnderEXP has 240 characters; no KCV or export
            // format is recorded on this path.
            exportedKey.KeyUnderEXP = Util.byteArrayToHexString(new String(response, 1, 120).getBytes());
        } else {
            // Otherwise the layout is flag, copy, then a six-character KCV; a 32-character
            // double-length blob gives the copy at [1,33) and the KCV at [33,39).
            int kcvOffset = prefixLength + encryptedKeyLength;
            exportedKey.KeyUnderEXP = new String(response, prefixLength, encryptedKeyLength);
            exportedKey.KCV = new String(response, kcvOffset, 6);
            exportedKey.ExpFormat = exportFormat;
        }

        return exportedKey;
    }// </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="ExportKeyUnderKEK()">
    /**
     * @param keyType Type of exporting key  {ZMK,TMK,ZPK,TPK,PVK,TAK,Card ZAK}.
     * @param keyBlob Exporting key under LMK
     * @param kek Key under which to encrypt the key
     * @param exportFormat Variant/X9.17 encryption of the exporting key {X or Y, null or Z}
     * 
     * @return Key under EXP and its KCV
     */
    @Override
    public PayShield9000Key ExportKeyUnderKEK(KeyType keyType, String keyBlob, String kek,
            ExportFormat exportFormat) throws PayShield9000Exception, IOException {
        // K8 takes the key type, the key's flag and blob, the KEK's flag and blob under the LMK,
        // then the export scheme letter.
        String command = "K8";

        // Key Type
        command += KeyType.toString(keyType, enablePciCompliance);

        // Scheme flag of generated key
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(keyBlob.length()));
        command += keyBlob;

        // Scheme flag of Key Encryption key under LMK
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(kek.length()));
        command += kek;

        // Scheme flag of exported key under exporting key
        command += getKeySchemeLiteral(KeyLength.fromDoubleInt(keyBlob.length()), exportFormat);

        byte[] response = ValidateResponse(command.getBytes(), Exchange(command.getBytes()));

        PayShield9000Key exportedKey = new PayShield9000Key();
        exportedKey.Type = keyType;
        exportedKey.Length = KeyLength.fromDoubleInt(keyBlob.length());
        exportedKey.KeyUnderLMK = keyBlob;

        // This reply holds binary bytes, so the exported key is half as many bytes as the hex blob
        // has characters: a 32-character blob gives 16 bytes at [1,17) after the one flag byte.
        int encryptedKeyLength = (keyBlob.length() / 2);
        int prefixLength = (exportedKey.Length == KeyLength.SINGLE) ? 0 : 1;
        int kcvOffset = prefixLength + encryptedKeyLength;

        byte[] expKey = new byte[encryptedKeyLength];
        System.arraycopy(response, prefixLength, expKey, 0, encryptedKeyLength);
        exportedKey.KeyUnderEXP = Util.byteArrayToHexString(expKey);

        // The KCV is three binary bytes right after the key, hex-encoded into six characters to
        // match the KCV strings of the other methods.
        byte[] kcv = new byte[3];
        System.arraycopy(response, kcvOffset, kcv, 0, 3);
        exportedKey.KCV = Util.byteArrayToHexString(kcv);
        exportedKey.ExpFormat = exportFormat;

        return exportedKey;
    } // </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="ImportKey()">
    /**
     * Translates a key from encryption under ZMK to encryption under the LMK
     * (host command BY for a ZMK, A6 otherwise).
     *
     * @param importKeyType Type of key  {ZMK,TMK,ZPK,TPK,PVK,TAK,Card ZAK}.
     * @param importKeyBlob key under EXP (ZMK, encrypted under LMK)
     * @param importFormat Variant/X9.17 encryption of the exporting key {X or Y, null or Z}
     * @param zmkKeyBlob ZMK under LMK
     * 
     * @return imported key under LMK and its KCV
     * 
     * @throws PayShield9000Exception
     */
    @Override
    public PayShield9000Key ImportKey(KeyType importKeyType, String importKeyBlob,
            ExportFormat importFormat, String zmkKeyBlob) throws PayShield9000Exception, IOException {
        String command = "";

        // A ZMK is imported with BY, which has no key type field; every other type uses A6 with
        // its type code.
        if (importKeyType == KeyType.ZMK) {
            command = "BY";
        } else {
            command = "A6";
            command += KeyType.toString(importKeyType, enablePciCompliance);
        }

        // ZMK under LMK
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(zmkKeyBlob.length()));
        // The ZMK comes first, with single length allowed.
        command += zmkKeyBlob;

        // The incoming key's scheme letter comes from importFormat and its length, for example X
        // for a double-length X9.17 key, and the key follows it.
        command += getKeySchemeLiteral(KeyLength.fromDoubleInt(importKeyBlob.length()), importFormat);
        command += importKeyBlob;

        // A6 also names the scheme of the result under the LMK with single length rejected, so
        // importing a single-length key of any type but ZMK throws before sending.
        if (importKeyType != KeyType.ZMK) {
            command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(importKeyBlob.length()), false);
        }

        // The import validator also accepts error code 01 as success, returning its payload, and
        // leaves the static diagnostic codes untouched.
        byte[] response = ValidateResponseImport(command.getBytes(), Exchange(command.getBytes()));

        PayShield9000Key importedKey = new PayShield9000Key();
        importedKey.Type = importKeyType;
        importedKey.Length = KeyLength.fromDoubleInt(importKeyBlob.length());
        importedKey.KeyUnderEXP = importKeyBlob;
        importedKey.ExpFormat = importFormat;

        // The key under the LMK is assumed to be as wide as the imported blob; for a 32-character
        // double key it is read from [1,33) and the KCV from [33,39).
        int encryptedKeyLength = importKeyBlob.length();
        int prefixLength = (importedKey.Length == KeyLength.SINGLE) ? 0 : 1;
        int kcvOffset = prefixLength + encryptedKeyLength;

        importedKey.KeyUnderLMK = new String(response, prefixLength, encryptedKeyLength);
        importedKey.KCV = new String(response, kcvOffset, 6);

        return importedKey;
    }// </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="CreateKeyFromComponents()">
    /**
     * @param genKeyType Type of key  {ZMK,TMK,ZPK,TPK,PVK,TAK,Card ZAK}.
     * @param components Key components under LMK
     * 
     * @return Key under LMK and its KCV
     */
    @Override
    public PayShield9000Key CreateKeyFromComponents(KeyType genKeyType, String[] components)
            throws PayShield9000Exception, IOException {
        // Two to nine components, so the count fits the single digit written after A4.
        if (components.length < 2 || components.length > 9)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "Invalid number of components, must be 2-9.");

        // The first component fixes the length for all of them; any mismatch throws before
        // anything is sent.
        int keyLen = components[0].length();

        for (int i = 1; i < components.length; i++) {
            if (components[i].length() != keyLen)
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Invalid component length. All components must be of the same length");
        }

        // The shared length picks the key length for both the result flag and each component flag.
        KeyLength genKeyLength = KeyLength.fromDoubleInt(keyLen);
        String command = "A4";

        // Number of key used in generation
        command += String.format("%d", components.length);

        // Generation Key Type
        command += KeyType.toString(genKeyType, enablePciCompliance);

        // Scheme flag of generated key
        command += getLmkSchemeLiteral(genKeyLength, false);

        // Each component goes out as its own flag letter followed by its blob; a single-length set
        // never reaches this loop, because the result flag above rejects single length.
        for (int i = 0; i < components.length; i++) {
            command += getLmkSchemeLiteral(genKeyLength);
            command += components[i];
        }

        byte[] response = ValidateResponse(command.getBytes(), Exchange(command.getBytes()));

        PayShield9000Key generatedKey = new PayShield9000Key();
        generatedKey.Type = genKeyType;
        generatedKey.Length = genKeyLength;

        int encryptedKeyLength = KeyLength.toDoubleInt(genKeyLength);
        int prefixLength = genKeyLength == KeyLength.SINGLE ? 0 : 1;

        // Same layout as GenerateKey without export: flag, key under the LMK, then six KCV
        // characters.
        generatedKey.KeyUnderLMK = new String(response, prefixLength, encryptedKeyLength);
        generatedKey.KCV = new String(response, prefixLength + encryptedKeyLength, 6);

        return generatedKey;
    }// </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="Encrypt()">
    /**
     * @param src Data to Encrypt.
     * @param padding Padding Mode.
     * @param mode Cipher Mode.
     * @param keyType Type of Key under LMK {ZEK|TEK|BDK|DEK}.
     * @param key Key Under LMK.
     * @param ksn Key Session Number.
     * 
     * @return Encrypted data.
     * @throws PayShield9000Exception
     */
    @Override
    public byte[] Encrypt(byte[] src, PaddingMode padding, CipherMode mode,
            KeyType keyType, String key, String ksn) throws PayShield9000Exception, IOException {
        // The limit applies to the data before padding.
        if (src.length > 32000)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "Message too long");

        // DUKPT keys need a 20-character KSN, sent after "A05"; other key types ignore ksn.
        switch (keyType) {
            case BDK_TYPE_1:
            case BDK_TYPE_2:
            case BDK_TYPE_3:
                if (ksn == null || ksn.length() != 20)
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "KSN must be of 20 symbols");
                break;
            default:
                break;
        }

        // Check if padding required
        if (padding == PaddingMode.MODE_NO_PADDING && src.length % 8 != 0)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "Data is not aligned to 8-byte boundary");

        byte[] message;
        // Util.padData gets the 8-byte block size and a flag that is true only for forced padding;
        // with no padding the data has already been checked to be a multiple of 8.
        message = Util.padData(src, 8, (padding == PaddingMode.MODE_FORCE_PADDING));

        // M0 fields in order: mode code, input and output format digits, key type code, key flag
        // and blob, optional "A05" and KSN, optional zero IV, four-character hex length, then the
        // raw bytes.
        String command = "M0";

        // Cipher mode selection (CBC, ECB, CFB8, CFB64)
        switch (mode) {
            // The four modes map to 00 through 03; a CipherMode outside these cases adds no field
            // at all, since the switch has no default.
            case MODE_ECB:
                command += "00";
                break;
            case MODE_CBC:
                command += "01";
                break;
            case MODE_CFB8:
                command += "02";
                break;
            case MODE_CFB64:
                command += "03";
                break;
        }

        // Input format
        command += "0";

        // Output format
        command += "0";

        // Key type selection
        switch (keyType) {
            // Only data keys (ZEK, TEK, DEK) and the three BDK types may encrypt data; any other
            // type throws before sending.
            case ZEK:
            case TEK:
            case BDK_TYPE_1:
            case BDK_TYPE_2:
            case BDK_TYPE_3:
            case DEK:
                command += KeyType.toString(keyType, enablePciCompliance);
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(key.length()));
                command += key;
                // The BDK types add the "A05" delimiter and the KSN right after the key.
                switch (keyType) {
                    case BDK_TYPE_1:
                    case BDK_TYPE_2:
                    case BDK_TYPE_3:
                        command += "A05";
                        command += ksn;
                        break;
                    default:
                        break;
                }
                break;
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Invalid key type to encrypt under");
        }

        // Non-ECB modes carry a 16-character all-zero IV, so the chaining starts from zero on
        // every call.
        if (mode != CipherMode.MODE_ECB)
            // Initial Chaining vector
            command += "0000000000000000";

        // Length of data block to encrypt
        command += Util.intInHexToAsciiString(message.length, 4);
        // The buffer is sized by command.length(), which equals the command's byte count only
        // while every character encodes to one byte.
        byte[] buf = new byte[command.length() + message.length];

        System.arraycopy(command.getBytes(), 0, buf, 0, command.length());
        System.arraycopy(message, 0, buf, command.length(), message.length);

        byte[] response = ValidateResponse(buf, Exchange(buf));

        // The payload is an optional 16-character IV, a four-character length, then the
        // ciphertext; the length is skipped rather than checked, and everything after it is
        // returned.
        int dataOffset = 0;

        // Initial Chaining Vector
        if (mode != CipherMode.MODE_ECB)
            dataOffset += 16;

        // Data length + Data
        dataOffset += 4;

        // In CBC mode dataOffset is 20, so a 36-byte payload yields 16 bytes of ciphertext.
        byte[] dst = new byte[response.length - dataOffset];
        System.arraycopy(response, dataOffset, dst, 0, response.length - dataOffset);

        return dst;
    } // </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="Decrypt()">
    /**
     * @param src Data to Decrypt
     * @param padding Padding Mode
     * @param mode Cipher Mode
     * @param keyType Type of Key under LMK {ZEK|TEK|BDK|DEK}.
     * @param key Key Under LMK
     * @param ksn Key Session Number
     * 
     * @return Data Decrypted
     * @throws PayShield9000Exception
     */
    @Override
    public byte[] Decrypt(byte[] src, PaddingMode padding, CipherMode mode, KeyType keyType,
            String key, String ksn) throws PayShield9000Exception, IOException {
        if (src.length > 32000)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "Message too long");

        // The ciphertext must already be whole 8-byte blocks in either padding mode; nothing is
        // padded before sending.
        if (src.length % 8 != 0)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "Message length in bytes is not a multiple of 8");

        switch (keyType) {
            case BDK_TYPE_1:
            case BDK_TYPE_2:
            case BDK_TYPE_3:
                if (ksn == null || ksn.length() != 20)
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "KSN must be of 20 symbols");
                break;
            default:
                break;
        }

        // Same field order as Encrypt under M2, except that the length is that of the ciphertext
        // as given.
        String command = "M2";

        // Cipher mode selection (CBC, ECB, CFB8, CFB64)
        switch (mode) {
            case MODE_ECB:
                command += "00";
                break;
            case MODE_CBC:
                command += "01";
                break;
            case MODE_CFB8:
                command += "02";
                break;
            case MODE_CFB64:
                command += "03";
                break;
        }

        // Input format
        command += "0";

        // Output format
        command += "0";

        // Key type selection
        switch (keyType) {
            // The same six key types as Encrypt are accepted, with the BDK types adding "A05" and
            // the KSN.
            case ZEK:
            case TEK:
            case BDK_TYPE_1:
            case BDK_TYPE_2:
            case BDK_TYPE_3:
            case DEK:
                command += KeyType.toString(keyType, enablePciCompliance);
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(key.length()));
                command += key;
                switch (keyType) {
                    case BDK_TYPE_1:
                    case BDK_TYPE_2:
                    case BDK_TYPE_3:
                        command += "A05";
                        command += ksn;
                        break;
                    default:
                        break;
                }
                break;
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Unknown key type to decrypt under");
        }

        // Non-ECB modes get the same 16-character zero IV as in Encrypt.
        if (mode != CipherMode.MODE_ECB)
            command += "0000000000000000";

        // Length of data block to decrypt
        command += Util.intInHexToAsciiString(src.length, 4);
        byte[] buf = new byte[command.length() + src.length];

        System.arraycopy(command.getBytes(), 0, buf, 0, command.length());
        System.arraycopy(src, 0, buf, command.length(), src.length);

        byte[] response = ValidateResponse(buf, Exchange(buf));

        int dataOffset = 0;

        // Initial Chaining Vector
        if (mode != CipherMode.MODE_ECB)
            dataOffset += 16;

        // Data length + Data
        dataOffset += 4;

        // The same offset rule as Encrypt: 16 for a returned IV, then 4 for the skipped length.
        byte[] dst = new byte[response.length - dataOffset];
        System.arraycopy(response, dataOffset, dst, 0, response.length - dataOffset);

        // Padding is handled only after the round trip, so a padding mode other than the two
        // handled here still costs a full decryption and then throws.
        switch (padding) {
            case MODE_NO_PADDING:
                return dst;
            case MODE_FORCE_PADDING:
                return Util.unpadData(dst);
        }

        throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                "Padding method is not supported");
    }// </editor-fold> 

    /**
     * Overload
     *
     * @see IPayShield9000#Encrypt
     */
    @Override
    public byte[] Encrypt(byte[] src, PaddingMode padding, CipherMode mode, KeyType keyType,
            String key) throws PayShield9000Exception, IOException {
        // Sends no KSN, so a BDK key type fails the 20-character check; this overload suits ZEK,
        // TEK and DEK.
        return Encrypt(src, padding, mode, keyType, key, null);
    }

    /**
     * Overload
     *
     * @see IPayShield9000#Decrypt
     */
    @Override
    public byte[] Decrypt(byte[] src, PaddingMode padding, CipherMode mode, KeyType keyType,
            String key) throws PayShield9000Exception, IOException {
        // Sends no KSN, so only the non-BDK key types can pass validation.
        return Decrypt(src, padding, mode, keyType, key, null);
    }

    // <editor-fold defaultstate="collapsed" desc="Recrypt()">
    /**
     * @param src Data to Recrypt
     * @param srcMode Source Cipher Mode
     * @param srcKeyType Type of Key under LMK
     * @param srcKey Source Key Under LMK
     * @param dstMode Destination Cipher Mode
     * @param dstKeyType Type of Key under LMK
     * @param dstKey Destination Key Under LMK
     * 
     * @return Data Recrypted
     * @throws PayShield9000Exception
     */
    @Override
    public byte[] Recrypt(byte[] src, CipherMode srcMode, KeyType srcKeyType, String srcKey,
            CipherMode dstMode, KeyType dstKeyType, String dstKey)
            throws PayShield9000Exception, IOException {
        // Only the length is checked; src goes out exactly as given, with no padding and no
        // block-alignment check.
        if (src.length > 32000)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "Message too long");

        // M4 carries the source mode code, the destination mode code, formats, source key,
        // destination key, source IV, destination IV, length and data, in that order.
        String command = "M4";

        // Source cipher mode selection (CBC, ECB, CFB8, CFB64)
        switch (srcMode) {
            case MODE_ECB:
                command += "00";
                break;
            case MODE_CBC:
                command += "01";
                break;
            case MODE_CFB8:
                command += "02";
                break;
            case MODE_CFB64:
                command += "03";
                break;
        }

        // Destination cipher mode selection (CBC, ECB, CFB8, CFB64)
        switch (dstMode) {
            case MODE_ECB:
                command += "00";
                break;
            case MODE_CBC:
                command += "01";
                break;
            case MODE_CFB8:
                command += "02";
                break;
            case MODE_CFB64:
                command += "03";
                break;
        }

        // Input format
        command += "0";

        // Output format
        command += "0";

        // Source key type selection
        switch (srcKeyType) {
            // The BDK types are accepted on neither side, so data can only be moved between ZEK,
            // TEK and DEK keys.
            case ZEK:
            case TEK:
            case DEK:
                command += KeyType.toString(srcKeyType, enablePciCompliance);
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(srcKey.length()));
                command += srcKey;
                break;
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Unknown key type to decrypt under");
        }

        // Destination key selection
        switch (dstKeyType) {
            case ZEK:
            case TEK:
            case DEK:
                command += KeyType.toString(dstKeyType, enablePciCompliance);
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(dstKey.length()));
                command += dstKey;
                break;
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Unknown key type to encrypt under");
        }

        // Each non-ECB side adds its own zero IV, source first.
        if (srcMode != CipherMode.MODE_ECB)
            // Initial Chaining vector
            command += "0000000000000000";

        if (dstMode != CipherMode.MODE_ECB)
            // Initial Chaining vector
            command += "0000000000000000";

        // Length of data block to recrypt
        command += Util.intInHexToAsciiString(src.length, 4);
        byte[] buf = new byte[command.length() + src.length];

        System.arraycopy(command.getBytes(), 0, buf, 0, command.length());
        System.arraycopy(src, 0, buf, command.length(), src.length);

        byte[] response = ValidateResponse(buf, Exchange(buf));

        // Each non-ECB side contributes 16 characters of returned IV before the length; CBC to CBC
        // skips 16+16+4 = 36 bytes, ECB to ECB just 4.
        int dataOffset = 0;

        if (srcMode != CipherMode.MODE_ECB)
            dataOffset += 16;

        if (dstMode != CipherMode.MODE_ECB)
            dataOffset += 16;

        // Data length + Data block
        dataOffset += 4;

        byte[] dst = new byte[response.length - dataOffset];
        System.arraycopy(response, dataOffset, dst, 0, response.length - dataOffset);

        return dst;
    }// </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="RecryptPin()">
    /**
     * @param src PIN block to translate.
     * @param srcPinFormat Pin Format of the incoming block.
     * @param srcKey Key Under LMK the incoming block is encrypted under.
     * @param pan PAN.
     * @param dstPinFormat Output Pin Format.
     * @param dstKey Key Under LMK the outgoing block is encrypted under.
     * 
     * @return Translated PIN block.
     * @throws PayShield9000Exception
     */
    @Override
    public byte[] RecryptPin(byte[] src, PinBlockFormat srcPinFormat, String srcKey,
            String pan, PinBlockFormat dstPinFormat, String dstKey) throws PayShield9000Exception, IOException {
        // The block must be 8 binary bytes, sent as 16 hex characters.
        if (src.length != 8)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "PIN block must be of 8 bytes length!");
        // PIN and PAN processing - Translate PIN 
        String command = "CA";

        // Incoming PIN encryption key 
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(srcKey.length()));
        command += srcKey;

        // Outgoing PIN encryption key 
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(dstKey.length()));
        command += dstKey;

        // PIN block 
        command += "12";
        // The block is written as hex after the fixed two-character "12" field.
        command += Util.byteArrayToHexString(src);

        // Only formats supported for translation
        if (srcPinFormat != dstPinFormat) {
            // The four unsupported formats are rejected only when source and destination differ,
            // so translating such a block into its own format is passed on to the HSM.
            if (srcPinFormat == PinBlockFormat.PIN_FORMAT__EMV_96
                    || srcPinFormat == PinBlockFormat.PIN_FORMAT__MC_PAY_NOW
                    || srcPinFormat == PinBlockFormat.PIN_FORMAT__VISA_AMEX_NEW_PIN
                    || srcPinFormat == PinBlockFormat.PIN_FORMAT__VISA_AMEX_ANY_PIN)
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        String.format("Source PIN block format %d (ISO %d) is not supported",
                                srcPinFormat.toInt(), srcPinFormat.toISO()));

            if (dstPinFormat == PinBlockFormat.PIN_FORMAT__EMV_96
                    || dstPinFormat == PinBlockFormat.PIN_FORMAT__MC_PAY_NOW
                    || dstPinFormat == PinBlockFormat.PIN_FORMAT__VISA_AMEX_NEW_PIN
                    || dstPinFormat == PinBlockFormat.PIN_FORMAT__VISA_AMEX_ANY_PIN)
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        String.format("Destination PIN block format %d (ISO %d) is not supported",
                                dstPinFormat.toInt(), dstPinFormat.toISO()));
        }

        // Incoming PIN block format
        command += srcPinFormat.toString();

        // Outgoing PIN block format
        command += dstPinFormat.toString();

        // Account number
        String accNumber = "";
        // The account field follows the destination format: PLUS_NETWORK takes the whole PAN
        // left-padded with 'F' to 18 characters, so a 16-digit PAN gets "FF" in front.
        switch (dstPinFormat) {
            case PIN_FORMAT__PLUS_NETWORK:
                accNumber = new String(new char[18 - pan.length()]).replace('\0', 'F') + pan;
                break;
            default:
                // Every other format uses 12 digits: for "4000001234567899", substring(3,15) gives
                // "000123456789", dropping the final check digit, while a PAN of exactly 12 is
                // used whole.
                if (pan.length() < 12)
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "For all PIN block formats except 'Plus Network' format "
                            + "the PAN must contain at least 12 digits!");
                // Rightmost 12 digits of the PAN excluding the check digit
                accNumber = (pan.length() > 12) ? pan.substring(pan.length() - 13, pan.length() - 1) : pan;
                break;
        }
        command += accNumber;

        byte[] response = ValidateResponse(command.getBytes(), Exchange(command.getBytes()));


        // The payload starts with a two-character PIN length, then the 16 hex characters of the
        // new block, which are decoded back to 8 bytes; anything after them is ignored.
        byte[] buf = new byte[16];

        // PIN length - [0,2), PIN block - [2,18)
        System.arraycopy(response, 2, buf, 0, 16);
        return Util.hexStringToByteArray(new String(buf));
    }// </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="RecryptPinDUKPT()">
    /**
     * DUKPT to ANSI
     *
     * @param src PIN block to translate.
     * @param srcBDKKey BDK Under LMK.
     * @param KSN
     * @param pan PAN.
     * @param dstZPKKey ZPK Under LMK the outgoing block is encrypted under.
     * 
     * @return Translated PIN block.
     * @throws PayShield9000Exception
     */
    @Override
    public byte[] RecryptPinDUKPT(byte[] src, String srcBDKKey, String KSN, String pan, String dstZPKKey) throws PayShield9000Exception, IOException {
        // G0 fields in order: BDK flag and blob, ZPK flag and blob, "A05" and KSN, PIN block as
        // hex, source and destination formats both "01", then the account number. Neither the
        // block size, the KSN length nor a 12-digit minimum PAN is checked first, and a shorter
        // PAN goes out whole.
        StringBuilder sb = new StringBuilder(100);

        // PIN and PAN processing - Translate PIN 
        sb.append("G0");

        // Incoming PIN encryption key      
        sb.append(getLmkSchemeLiteral(KeyLength.fromDoubleInt(srcBDKKey.length())));
        sb.append(srcBDKKey);

        // Outgoing PIN encryption key 
        sb.append(getLmkSchemeLiteral(KeyLength.fromDoubleInt(dstZPKKey.length())));
        sb.append(dstZPKKey);

        //Delimiter
        sb.append("A05");
        //KSN
        sb.append(KSN);

        // PIN block 
        sb.append(Util.byteArrayToHexString(src));

        //Source PIN block format
        sb.append("01");
        //Destination        
        sb.append("01");

        // Account number
        sb.append((pan.length() > 12) ? pan.substring(pan.length() - 13, pan.length() - 1) : pan);

        // The command is plain text, encoded with the platform default charset.
        byte[] cmd = sb.toString().getBytes();

        byte[] response = ValidateResponse(cmd, Exchange(cmd));

        // Same payload layout and decoding as RecryptPin: two length characters, then 16 hex
        // characters turned back into 8 bytes.
        byte[] buf = new byte[16];

        // PIN length - [0,2), PIN block - [2,18)
        System.arraycopy(response, 2, buf, 0, 16);
        return Util.hexStringToByteArray(new String(buf));
    }// </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="CalculateMac()">
    /**
     * @param useX9_19 If true then algorithm X9.19 is used, otherwise ANSI X9.9 is used.
     * @param keyType The key type.
     * @param keyMaterial Cipher Key.
     * @param data Data to Calculate MAC from.
     * 
     * @return MAC bytes.
     * @throws PayShield9000Exception
     */
    @Override
    public byte[] CalculateMac(boolean useX9_19, KeyType keyType, String keyMaterial, byte[] data) throws PayShield9000Exception, IOException {
        // M6 fields: the fixed "011", an algorithm digit (3 for X9.19, 1 for X9.9), "0", key type,
        // key flag and blob, length, then the message as hex.
        String command = "M6";
        command += "011";
        command += useX9_19 ? "3" : "1";

        command += "0";

        // Incoming Key Type 
        command += KeyType.toString(keyType, enablePciCompliance);

        // Key Scheme
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(keyMaterial.length()));
        // The length counts hex characters, not bytes: a 10-byte message is sent as 20 characters,
        // and its length field carries 20 in hex.
        command += keyMaterial;

        // Message Length as hex characters count
        command += Util.intInHexToAsciiString(data.length * 2, 4);

        // Message data
        command += Util.byteArrayToHexString(data);

        // The first 16 payload characters are the MAC in hex, decoded to 8 bytes; a shorter
        // payload makes arraycopy throw.
        byte[] response = ValidateResponse(command.getBytes(), Exchange(command.getBytes()));
        byte[] mac = new byte[16];
        System.arraycopy(response, 0, mac, 0, 16);

        return Util.hexStringToByteArray(new String(mac));
    }// </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="VerifyMac()">
    /**
     * @param useX9_19 If true then algorithm X9.19 is used, otherwise ANSI X9.9 is used.
     * @param keyType The key type.
     * @param keyMaterial Cipher Key.
     * @param data Data to Calculate MAC from.
     * @param mac MAC bytes.
     * 
     * @return Mac Valid.
     * @throws PayShield9000Exception
     */
    @Override
    public boolean VerifyMac(boolean useX9_19, KeyType keyType, String keyMaterial,
            byte[] data, byte[] mac) throws PayShield9000Exception, IOException {
        // M8 fields match M6 except for a digit after "01" giving the MAC size, 1 for an 8-byte
        // MAC and 0 for any other size; the MAC itself goes last, as hex.
        String command = "M8";
        command += "01";

        command += mac.length == 8 ? "1" : "0";
        command += useX9_19 ? "3" : "1";
        command += "0";

        // Key Type 
        command += KeyType.toString(keyType, enablePciCompliance);

        // Key Scheme
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(keyMaterial.length()));
        command += keyMaterial;

        // Message Length as hex characters count
        command += Util.intInHexToAsciiString(data.length * 2, 4);

        command += Util.byteArrayToHexString(data);

        command += Util.byteArrayToHexString(mac);

        byte[] request = command.getBytes();
        // The reply is checked here instead of in ValidateResponse, so a mismatching MAC comes
        // back as false rather than an exception, and the static diagnostic codes are not updated.
        byte[] response = Exchange(request);

        // Same command-code rule as ValidateResponse: the first letter must be equal and the
        // second must be one higher.
        if (response[0] != request[0] || response[1] - request[1] != 1)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "Response command code does not match the request command code");

        // The error is read as one hex byte; only "00" counts as verified, and every other code,
        // including "01", returns false.
        String error = new String(new byte[]{response[2], response[3]});
        byte errorCode = Util.hexStringToByteArray(error)[0];

        if (errorCode == 0)
            return true;

        return false;
    }// </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="Exchange()">
    /**
     * @param request Data to exchange with host.
     *
     * @return Raw bytes, or null if the host returned nothing.
     * @throws IOException
     */
    protected byte[] Exchange(byte[] request) throws IOException {
        // Send to host
        HsmRequestData requestData = new HsmRequestData();
        // Each call sends exactly one command in its own request object.
        requestData.AddCommand(request);
        HsmResponseCollection response = realHSM.execute(requestData);
        // Only the first entry of the first response collection is used; its getR() value is a hex
        // string, decoded here into the raw reply bytes with no header to strip.
        if (response != null && response.responses.length > 0 && response.responses[0].responses.size() > 0)
            return Util.hexStringToByteArray(response.responses[0].responses.get(0).getR());
        // Callers hand this result straight to a check that indexes it, so an empty reply surfaces
        // there as a NullPointerException.
        return null;
    }// </editor-fold>  

    // <editor-fold defaultstate="collapsed" desc="ValidateResponse()">
    /**
     * @param request Request data.
     * @param response Response data.
     * 
     * @return Response data, if no error.
     * 
     * @throws PayShield9000Exception
     */
    protected byte[] ValidateResponse(byte[] request, byte[] response) throws PayShield9000Exception {
        PayShield9000Exception ex;

        // Recorded before the code check, so it is set even when validation then fails.
        HsmRequestCode = new String(new byte[]{request[0], request[1]});
        // DIAGNOSTICS
        if (response[0] != request[0] || response[1] - request[1] != 1) {
            // The reply code must repeat the first request letter and raise the second by one, so
            // A0 expects A1 and M6 expects M7; anything else is recorded as FF and thrown.
            HsmResponseCode = "FF";
            ex = new PayShield9000Exception(
                    PayShield9000Exception.ExceptionCode.EX_RESPONSE_CODE_DOES_NOT_MATCH,
                    "Response command code does not match the request command code");
            throw ex;
        }

        // The two characters after the command code are the error code, parsed as one hex byte, so
        // "00" means success and "0A" reads as 10.
        String error = new String(new byte[]{response[2], response[3]});
        byte errorCode = Util.hexStringToByteArray(error)[0];
        switch (errorCode) {
            case 0:
                HsmResponseCode = "00";
                // Success strips the four header bytes; a reply of exactly four bytes yields an
                // empty array.
                byte[] buf = new byte[response.length - 4];
                System.arraycopy(response, 4, buf, 0, response.length - 4);
                return buf;
            default:
                // The diagnostic takes the reply's command code, such as A1, while the error code
                // goes into the message text.
                HsmResponseCode = new String(new byte[]{response[0], response[1]});

                // The message text is looked up by the response command code and the error code
                // together.
                String errMessage = PayShield9000CommandError.getMessage(HsmResponseCode, error);
                String throwingMessage = "HSM returns error (code = " + error + ";" + " message = " + errMessage + ")";

                // Codes 10 and 11 get the key-parity exception code so callers can tell them
                // apart; every other non-zero code is reported as an internal error.
                if (error.equalsIgnoreCase("10") || error.equalsIgnoreCase("11"))
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_KEY_PARITY_ERROR, throwingMessage);

                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, throwingMessage);
        }
    }// </editor-fold>  

    // <editor-fold defaultstate="collapsed" desc="ValidateResponseImport()">
    /**
     * @param request Original request bytes.
     * @param response Received response bytes.
     *
     * @return Response data, if no error.
     * @throws PayShield9000Exception 
     */
    protected byte[] ValidateResponseImport(byte[] request, byte[] response) throws PayShield9000Exception {
        // Same command-code and error parsing as ValidateResponse, but 01 is treated like 00 and
        // the static diagnostics are left alone.
        if (response[0] != request[0] || response[1] - request[1] != 1)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_RESPONSE_CODE_DOES_NOT_MATCH,
                    "Response command code does not match the request command code");

        String error = new String(new byte[]{response[2], response[3]});
        byte errorCode = Util.hexStringToByteArray(error)[0];

        switch (errorCode) {
            case 0:
            case 1:
                byte[] buf = new byte[response.length - 4];
                System.arraycopy(response, 4, buf, 0, response.length - 4);
                return buf;
            default:
                // Other errors carry only the raw code, without a looked-up message.
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "HSM returns error (code = " + error + ")");
        }
    }// </editor-fold>  

    // <editor-fold defaultstate="collapsed" desc="WrapRequest()">
    /**
     * @param request Request bytes.
     * @return Encapsulated request data.
     */
    protected byte[] WrapRequest(byte[] request) {
        // The header is prepended unchanged, so "NC" becomes the 4 header bytes plus "NC", 6 bytes
        // in all.
        byte[] buf = new byte[messageHeaderLength + request.length];
        System.arraycopy(messageHeader, 0, buf, 0, messageHeaderLength);
        System.arraycopy(request, 0, buf, messageHeaderLength, request.length);
        return buf;
    }// </editor-fold>  

    // <editor-fold defaultstate="collapsed" desc="UnwrapResponse()">
    /**
     * @param response Received response data.
     * @return Decapsulated data.
     * @throws PayShield9000Exception
     */
    protected byte[] UnwrapResponse(byte[] response) throws PayShield9000Exception {
        PayShield9000Exception ex;

        // A reply shorter than the header is rejected before the byte comparison could index past
        // its end.
        if (response.length < PayShield9000Connector.messageHeaderLength) {
            ex = new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Host response too short");
            throw ex;
        }

        // Every header byte must match; the first mismatch throws.
        for (int i = 0; i < PayShield9000Connector.messageHeaderLength; i++) {
            if (response[i] != PayShield9000Connector.messageHeader[i]) {
                ex = new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Invalid header in Host response");
                throw ex;
            }
        }

        // A reply exactly as long as the header unwraps to an empty array.
        byte[] buf = new byte[response.length - PayShield9000Connector.messageHeaderLength];
        System.arraycopy(response, PayShield9000Connector.messageHeaderLength, buf, 0, response.length - PayShield9000Connector.messageHeaderLength);

        return buf;
    }// </editor-fold>  

    // <editor-fold defaultstate="collapsed" desc="getLmkSchemeLiteral()">
    /**
     * @param keyLength Key Length.
     *
     * @return Used to code the structure of Keys.
     */
    private String getLmkSchemeLiteral(KeyLength keyLength) throws PayShield9000Exception {
        // Single length is allowed, so a single-length key under the LMK gets no flag letter.
        return getLmkSchemeLiteral(keyLength, true);
    }

    private String getLmkSchemeLiteral(KeyLength keyLength, boolean enableSingleLength) throws PayShield9000Exception {
        // Keys under the LMK are flagged with the variant scheme letters: nothing for single
        // length, U for double, T for triple.
        return this.getKeySchemeLiteral(keyLength, ExportFormat.THALES_VARIANT, enableSingleLength);
    }

    private String getKeySchemeLiteral(KeyLength keyLength, ExportFormat keyScheme) throws PayShield9000Exception {
        // Export scheme letters with single length allowed.
        return this.getKeySchemeLiteral(keyLength, keyScheme, true);
    }

    /**
     * Returns the one-letter scheme flag that goes before a key blob, or "" where none is written.
     */
    private String getKeySchemeLiteral(KeyLength keyLength, ExportFormat keyScheme,
            boolean enableSingleLength) throws PayShield9000Exception {
        // Key scheme
        switch (keyScheme) {
            // NONE writes nothing for any length, which is how an export without a format adds no
            // trailing letter.
            case NONE:
                return "";
            case X9_17:
                // X9.17 uses Z, X or Y by length, with Z only when single length is allowed; a
                // length outside these three cases leaves through the break and ends in the
                // throwing default below.
                switch (keyLength) {
                    case SINGLE:
                        if (!enableSingleLength)
                            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Single length key is not allowed for X9.17 method");
                        return "Z";
                    case DOUBLE:
                        return "X";
                    case TRIPLE:
                        return "Y";
                }
                break;
            // The key-block, TR-31 and GISKE schemes each have one letter for every length, so
            // enableSingleLength has no effect on them.
            case THALES_KEYBLOCK:
                return "S";
            case TR_31:
                return "R";
            case GISKE:
                return "V";
            // The variant scheme has no letter of its own; its flag depends on length alone,
            // decided below.
            case THALES_VARIANT:
                break;
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Invalid key scheme specified");
        }

        // Key length
        switch (keyLength) {
            // Single length produces no letter at all, which is why the reply parsers use a prefix
            // of 0 for single keys and 1 otherwise.
            case SINGLE:
                if (!enableSingleLength)
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "Single length key is not allowed for Thales Variant method");
                return "";
            case DOUBLE:
                return "U";
            case TRIPLE:
                return "T";
            // Reached only by a KeyLength value outside the three cases.
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Single length key export is not allowed for Thales Variant method");
        }
    }// </editor-fold>

    /**
     * Builds a fixed A0 request from three local files instead of parameters, copying byte fields
     * into a 4096-byte buffer and tracking the write position in offset.
     */
    @Override
    public byte[] tr31_GenerateAndExportIPEK() throws IOException, PayShield9000Exception
    {
        File file = null;
        FileInputStream stream = null;
        byte[] send_buf = new byte[4096];
        int offset = 0;

        // Each file is read with a single read call into an array sized from File.length.
        file = new File("_vendor/...");
        byte[] bdk = new byte[(int) file.length()];
        stream = new FileInputStream(file);
        stream.read(bdk);
        stream.close();

        file = new File("_vendor/acme-vendor.tmk.key");
        byte[] tmk = new byte[(int) file.length()];
        stream = new FileInputStream(file);
        stream.read(tmk);
        stream.close();

        file = new File("_vendor/iksn.txt");
        byte[] ksn = new byte[(int) file.length()];
        stream = new FileInputStream(file);
        stream.read(ksn);
        stream.close();

        // Generate and export IPEK
        System.arraycopy("A0".getBytes(), 0, send_buf, 0, 2);
        // After "A0", the mode "B" asks for IPEK derivation with export, the same letter
        // GenerateKey uses.
        offset += 2;
        System.arraycopy("B".getBytes(), 0, send_buf, offset, 1); // Generate IPEK & export
        offset++;
        System.arraycopy("302".getBytes(), 0, send_buf, offset, 3);
        offset += 3;
        // "U" is the double-length variant flag that getLmkSchemeLiteral produces, and the
        // following "0" is the delimiter GenerateKey writes before the BDK type.
        System.arraycopy("U".getBytes(), 0, send_buf, offset, 1);
        offset++;
        System.arraycopy("0".getBytes(), 0, send_buf, offset, 1);
        offset++;

        // BDK
        System.arraycopy("2".getBytes(), 0, send_buf, offset, 1);
        offset++;

        // After the digit 2, which GenerateKey writes for BDK_TYPE_2, the BDK file's bytes are
        // sent without their first 6; the TMK file below is treated the same way.
        System.arraycopy(bdk, 6, send_buf, offset, bdk.length - 6); // BDK
        offset += (bdk.length - 6);

        // KSN
        System.arraycopy(ksn, 0, send_buf, offset, 15);
        // Exactly 15 KSN bytes are copied, the width GenerateKey pads a KSN to; a shorter file
        // makes arraycopy throw.
        offset += 15;

        // ";" followed by "1" is the same marker GenerateKey writes before a TMK export key.
        System.arraycopy(";".getBytes(), 0, send_buf, offset, 1); // ;
        offset++;

        // Export
        System.arraycopy("1".getBytes(), 0, send_buf, offset, 1);
        offset++;

        // TMK
        System.arraycopy(tmk, 6, send_buf, offset, tmk.length - 6);
        // The TMK bytes after the first 6 are appended with no scheme flag of their own.
        offset += (tmk.length - 6);

        // Export key scheme (TR-31)
        System.arraycopy("R".getBytes(), 0, send_buf, offset, 1);
        offset++;

        // The characters after "&" are sent as fixed literals.
        System.arraycopy("&".getBytes(), 0, send_buf, offset, 1);
        offset++;

        System.arraycopy("B1".getBytes(), 0, send_buf, offset, 2);
        offset += 2;

        System.arraycopy("X".getBytes(), 0, send_buf, offset, 1);
        offset++;

        System.arraycopy("00".getBytes(), 0, send_buf, offset, 2);
        offset += 2;

        System.arraycopy("S".getBytes(), 0, send_buf, offset, 1);
        offset++;

        System.arraycopy("00".getBytes(), 0, send_buf, offset, 2);
        offset += 2;

        // Only the written part of the buffer becomes the request, so its size equals offset.
        byte[] req = new byte[offset];
        System.arraycopy(send_buf, 0, req, 0, offset);

        // The validated payload is returned raw for the caller to parse.
        return ValidateResponse(req, Exchange(req));
    }

    @Override
    public String TranslateDesKeyFromLmkToLmk(LmkTranslationMode mode, KeyType keyType, String keyValue) throws PayShield9000Exception, IOException
    {
        // Will the migration happen within key type
        boolean isKeyMigratable = false;
        // willMigrate takes the place of enablePciCompliance as the flag given to KeyType.toString
        // for the trailing key type code.
        boolean willMigrate = false;

        // Only TMK, TPK, PEK and TKR count as migratable; for any other type, migrate-only is a
        // no-op.
        switch (keyType) {
            case TMK:
            case TPK:
            case PEK:
            case TKR:
                isKeyMigratable = true;
                break;
            default:
                break;
        }

        String translationMode = "";

        switch (mode) {
            // Migrate-only on a type that cannot migrate returns the input unchanged, with no
            // round trip.
            case LMK_TRANSLATION_MODE__MIGRATE_ONLY:
                if (!isKeyMigratable)
                    return keyValue;

                willMigrate = true;
                translationMode = "E2";
                break;
            case LMK_TRANSLATION_MODE__RECRYPT_ONLY:
                translationMode = "FF";
                break;
            // Migrate-and-recrypt sets willMigrate even for non-migratable types but then falls
            // back to FF, the recrypt-only mode, so only the encoding of the type code differs
            // from RECRYPT_ONLY.
            case LMK_TRANSLATION_MODE__MIGRATE_AND_RECRYPT:
                willMigrate = true;
                if (isKeyMigratable) {
                    translationMode = "F2";
                    break;
                }

                translationMode = "FF";
                break;
        }

        String command = "BW";

        // Translation mode
        command += translationMode;

        // Key length flag
        switch (keyValue.length()) {
            // The length flag follows the blob width, 16 to "0", 32 to "1", 48 to "2"; any other
            // width throws before sending.
            case 16:
                command += "0";
                break;
            case 32:
                command += "1";
                break;
            case 48:
                command += "2";
                break;
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Invalid length of key provided");
        }

        // Key scheme
        command += this.getLmkSchemeLiteral(KeyLength.fromDoubleInt(keyValue.length()));

        // Key under LMK
        command += keyValue;

        // ";" separates the key from the trailing key type code.
        command += ";";

        // Migrated key type (if applicable) (as defined in command A6)
        command += KeyType.toString(keyType, willMigrate);

        byte[] response = ValidateResponse(command.getBytes(), Exchange(command.getBytes()));

        // The reply is a flag letter for non-single keys, then a blob as wide as the input; for a
        // 32-character key it is read from [1,33).
        int prefixLength = KeyLength.fromDoubleInt(keyValue.length()) == KeyLength.SINGLE ? 0 : 1;

        return new String(response, prefixLength, keyValue.length(), Charset.forName("UTF-8"));
    }

    @Override
    public String TranslatePrivateRsaKeyFromLmkToLmk(String keyValue) throws PayShield9000Exception, IOException
    {
        String command = "EM";

        // The hex input is sent as raw bytes after a four-digit decimal byte count; a
        // 600-character hex key is 300 bytes, and that count fills the four-digit field.
        byte[] keyBlob = Util.hexStringToByteArray(keyValue);
        command += Util.intInDecToAsciiString(keyBlob.length, 4);

        byte[] buf = new byte[command.length() + keyBlob.length];

        System.arraycopy(command.getBytes(), 0, buf, 0, command.length());
        System.arraycopy(keyBlob, 0, buf, command.length(), keyBlob.length);

        byte[] response = ValidateResponse(buf, Exchange(buf));

        // The four bytes before the key, matching the four-digit count in the request, are
        // skipped, and the rest is hex-encoded for the caller.
        byte[] ret = new byte[response.length - 4];
        System.arraycopy(response, 4, ret, 0, ret.length);

        return Util.byteArrayToHexString(ret);
    }

    @Override
    public String TranslatePublicRsaKeyFromLmkToLmk(String keyData) throws PayShield9000Exception, IOException
    {
        String command = "EU";

        // No length field is sent here; the raw key bytes follow EU directly.
        byte[] keyBlob = Util.hexStringToByteArray(keyData);

        byte[] buf = new byte[command.length() + keyBlob.length];
        System.arraycopy(command.getBytes(), 0, buf, 0, command.length());
        System.arraycopy(keyBlob, 0, buf, command.length(), keyBlob.length);

        byte[] response = ValidateResponse(buf, Exchange(buf));
        // The reply is written into keyBlob, so the returned hex has the input's length and the
        // reply must not be longer than the input.
        System.arraycopy(response, 0, keyBlob, 0, response.length);

        return Util.byteArrayToHexString(keyBlob);
    }

    // <editor-fold defaultstate="collapsed" desc="EstablishSmartCardSecureChannel()">
    /*
     * Establishes a smart card secure channel (host command IC).
     * The response contains the External Authenticate command followed by
     * the session keys (ENC, MAC, DEK and, for R-MAC security levels, RMAC).
     */
    @Override
    public SmartCardSecureChannelParams EstablishSmartCardSecureChannel(SecureChannelMethod secureChannelMethod, String persoMK, byte[] kdd,
                                                                        String ckEnc, String ckMac, String ckDec,
                                                                        ExportFormat derivedKeysFormat, byte[] hostChallenge, byte[] sequenceCounter,
                                                                        byte[] cardChallenge, byte[] cardCryptogramm, byte[] initialApduHeader, SecurityLevel securityLevel) throws PayShield9000Exception, IOException
    {
        // Stays null only on the MagStripe path, which throws instead of returning.
        SmartCardSecureChannelParams secChParams = null;

        // Secure Channel Method
        RubberByteArray command = new RubberByteArray("IC");

        // The method selector is one character right after IC.
        command.Add(secureChannelMethod.toChar());

        switch (secureChannelMethod) {
            // Derived methods send the master key under the LMK, the last 6 bytes of the KDD, and
            // the scheme letter for the session keys the HSM derives.
            case SEC_CH__GP_SCP02_i15_Keys_Derived:
            case SEC_CH__PayPass_MagStripe:
            case SEC_CH__GP_SCP02_i55_Keys_Derived:
                // Master Key Under LMK
                command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(persoMK.length())));
                command.Add(persoMK);
                // Last 6 bytes of the Key Derivation Data
                command.Add(kdd, kdd.length - 6, 6);
                // The scheme letter for the derived keys is chosen from the master key's length.
                command.Add(getKeySchemeLiteral(KeyLength.fromDoubleInt(persoMK.length()), derivedKeysFormat));
                break;
            // Provided methods send three session keys, each with its own LMK flag, and the scheme
            // letter is chosen from ckEnc's length.
            case SEC_CH__GP_SCP02_i15_Keys_Provided:
            case SEC_CH__GP_SCP02_i55_Keys_Provided:
                // Session Key for Encryption Under LMK
                command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(ckEnc.length())));
                command.Add(ckEnc);

                // Session Key for MAC Generation Under LMK
                command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(ckMac.length())));
                command.Add(ckMac);

                // Session Key for MAC Verification Under LMK
                command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(ckDec.length())));
                command.Add(ckDec);

                String encScheme = getKeySchemeLiteral(KeyLength.fromDoubleInt(ckEnc.length()), derivedKeysFormat);
                command.Add(encScheme);
                break;
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Invalid 'Secure Channel Method' specified!");
        }

        // MagStripe sends nothing after the key fields; the SCP02 methods add an 8-byte host
        // challenge and a 2-byte sequence counter, taken from the start of each array.
        if (secureChannelMethod != SecureChannelMethod.SEC_CH__PayPass_MagStripe) {
            // Host Challenge
            command.Add(hostChallenge, 0, 8);
            // Sequence Counter 
            command.Add(sequenceCounter, 0, 2);

            // Only i=15 completes the request with the 6-byte card challenge, the 8-byte
            // cryptogram, the APDU header and one security-level byte; i=55 throws before sending.
            switch (secureChannelMethod) {
                case SEC_CH__GP_SCP02_i15_Keys_Derived:
                case SEC_CH__GP_SCP02_i15_Keys_Provided:
                    // Card Challenge and Card Cryptogram
                    command.Add(cardChallenge, 0, 6);
                    command.Add(cardCryptogramm, 0, 8);
                    // Initial APDU header
                    command.Add(initialApduHeader);
                    // Security Level Control Code
                    command.Add(SecurityLevel.toByte(securityLevel));
                    break;
                case SEC_CH__GP_SCP02_i55_Keys_Derived:
                case SEC_CH__GP_SCP02_i55_Keys_Provided:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "SCP02 i=0x55 is UNDER CONSTRUCTION!");
                default:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "Invalid 'Secure Channel Method' specified!");
            }
        }

        byte[] request = command.get();
        // For MagStripe the command is still sent and validated, and the method throws only
        // afterwards.
        byte[] response = ValidateResponse(request, Exchange(request));

        if (secureChannelMethod != SecureChannelMethod.SEC_CH__PayPass_MagStripe) {
            // response contains: External Authenticate Command + session keys
            int rApduLength = 0;
            // The External Authenticate command is 21 bytes for the i=15 methods, the only ones
            // that reach this point with a request sent.
            if (secureChannelMethod == SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Derived
                    || secureChannelMethod == SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Provided) {
                rApduLength = 21;
            } else
                rApduLength = 29;

            if (response.length < rApduLength)
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Card Secure Channel response does not contain R-APDU");

            secChParams = new SmartCardSecureChannelParams(rApduLength);
            // The first rApduLength bytes are copied out as the External Authenticate command.
            System.arraycopy(response, 0, secChParams.ExternalAuthenticateCommand, 0, rApduLength);

            //  response must contain R-APDU + THREE Session Keys
            if (response.length < rApduLength + (1 + KeyLength.toDoubleInt(KeyLength.DOUBLE)) * 3)
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Card Secure Channel response does not contain all the THREE keys");

            // Each key is preceded by its scheme letter, which is skipped
            int offset = rApduLength + 1;
            // Each session key occupies a flag letter plus a double-length blob. With a
            // 32-character width the three keys sit at [22,54), [55,87) and [88,120), and 21 +
            // 3·33 = 120 is the minimum length checked above.
            int keyLength = KeyLength.toDoubleInt(KeyLength.DOUBLE);

            // The flag letter is skipped, and the key is stored with derivedKeysFormat as its
            // format.
            secChParams.SkENC = new PayShield9000Key(KeyType.SK_ENC, derivedKeysFormat, new String(response, offset, keyLength));
            offset += (1 + keyLength);

            secChParams.SkMAC = new PayShield9000Key(KeyType.SK_MAC, derivedKeysFormat, new String(response, offset, keyLength));
            offset += (1 + keyLength);

            secChParams.SkDEK = new PayShield9000Key(KeyType.SK_DEK, derivedKeysFormat, new String(response, offset, keyLength));
            // offset now points at the optional fourth key, position 121 in the 32-character case.
            offset += (1 + keyLength);

            // response may contain RMAC KEY
            if (securityLevel == SecurityLevel.SECURITY_LEVEL_RMAC
                    || securityLevel == SecurityLevel.SECURITY_LEVEL_CMAC_RMAC
                    || securityLevel == SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC_RMAC) {
                // response must contain R-APDU + FOUR Session Keys
                if (response.length < rApduLength + (1 + KeyLength.toDoubleInt(KeyLength.DOUBLE)) * 4)
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "Card Secure Channel response does not contain all the FOUR keys");

                // R-MAC levels need a fourth key: 21 + 4·33 = 153 is the minimum length, and the
                // key is read from [121,153).
                secChParams.SkRMAC = new PayShield9000Key(KeyType.SK_RMAC, derivedKeysFormat, new String(response, offset, keyLength));
            }
            return secChParams;
        }

        throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                "'MasterCard PayPass Magnetic Stripe Cards' Secure Channel is UNDER CONSTRUCTION!");
    }

    @Deprecated
    public SmartCardSecureChannelParams EstablishSmartCardSecureChannel_BACKUP(SecureChannelMethod secureChannelMethod, String persoMK, byte[] kdd,
                                                                               String ckEnc, String ckMac, String ckDec,
                                                                               ExportFormat derivedKeysFormat, byte[] hostChallenge, byte[] sequenceCounter,
                                                                               byte[] cardChallenge, byte[] cardCryptogramm, String initialApduHeader, SecurityLevel securityLevel) throws PayShield9000Exception, IOException {
        // Builds the same IC request, but gathers the text in command and the binary fields in buf
        // separately, then merges them.
        SmartCardSecureChannelParams secChParams = null;

        // Secure Channel Method
        String command = "IC";
        // pos starts after "IC" and the method character and advances by one flag character per
        // key, so it stays aligned with the text only while every flag is one character long.
        int pos = 3;
        byte[] buf = new byte[256];
        command += secureChannelMethod.toChar();

        switch (secureChannelMethod) {
            case SEC_CH__GP_SCP02_i15_Keys_Derived:
            case SEC_CH__PayPass_MagStripe:
            case SEC_CH__GP_SCP02_i55_Keys_Derived:
                // Master Key Under LMK
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(persoMK.length()));
                command += persoMK;
                pos += 1 + persoMK.length();

                // KDD for session key derivation
                System.arraycopy(kdd, kdd.length - 6, buf, pos, 6);
                pos += 6;
                break;
            case SEC_CH__GP_SCP02_i15_Keys_Provided:
            case SEC_CH__GP_SCP02_i55_Keys_Provided:
                // Session Key for Encryption Under LMK
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(ckEnc.length()));
                command += ckEnc;
                pos += 1 + ckEnc.length();
                // Session Key for MAC Generation Under LMK
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(ckMac.length()));
                command += ckMac;
                pos += 1 + ckMac.length();

                // Session Key for MAC Verification Under LMK
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(ckDec.length()));
                command += ckDec;
                pos += 1 + ckDec.length();
                break;
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Invalid 'Secure Channel Method' specified!");
        }

        byte[] commandBytes = command.getBytes();
        // The text is copied in after the binary fields; because pos was advanced in step, it
        // fills exactly the bytes before them.
        System.arraycopy(commandBytes, 0, buf, 0, commandBytes.length);
        // The derived-keys scheme letter is chosen from persoMK's length for every method here,
        // including the provided ones.
        buf[pos++] = (byte) (getKeySchemeLiteral(KeyLength.fromDoubleInt(persoMK.length()), derivedKeysFormat)).charAt(0);


        // Challenge and counter arrays are copied whole, and the APDU header arrives as hex text
        // and is decoded before copying.
        if (secureChannelMethod != SecureChannelMethod.SEC_CH__PayPass_MagStripe) {
            // Host Challenge
            System.arraycopy(hostChallenge, 0, buf, pos, hostChallenge.length);
            pos += hostChallenge.length;
            // Sequence Counter 
            System.arraycopy(sequenceCounter, 0, buf, pos, sequenceCounter.length);
            pos += sequenceCounter.length;

            switch (secureChannelMethod) {
                case SEC_CH__GP_SCP02_i15_Keys_Derived:
                case SEC_CH__GP_SCP02_i15_Keys_Provided:
                    // Card Challenge and Card Cryptogram
                    System.arraycopy(cardChallenge, 0, buf, pos, cardChallenge.length);
                    pos += cardChallenge.length;
                    System.arraycopy(cardCryptogramm, 0, buf, pos, cardCryptogramm.length);
                    pos += cardCryptogramm.length;
                    // Initial APDU header
                    byte[] apdu = ((Util.hexStringToByteArray(initialApduHeader)));
                    System.arraycopy(apdu, 0, buf, pos, apdu.length);
                    pos += apdu.length;
                    // Security Level Control Code
                    buf[pos++] = SecurityLevel.toByte(securityLevel);
                    break;
                case SEC_CH__GP_SCP02_i55_Keys_Derived:
                case SEC_CH__GP_SCP02_i55_Keys_Provided:
                    // i=55 writes a ";" into the buffer and throws, so nothing is sent.
                    buf[pos++] = ';';
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "SCP02 i=0x55 is UNDER CONSTRUCTION!");
                default:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "Invalid 'Secure Channel Method' specified!");
            }
        }

        // The request is the buffer cut down to pos bytes.
        byte[] request = Arrays.copyOf(buf, pos);
        byte[] response = ValidateResponse(request, Exchange(request));

        // Reply parsing is the same: a 21-byte External Authenticate command, then three or four
        // flag-prefixed double-length keys.
        if (secureChannelMethod != SecureChannelMethod.SEC_CH__PayPass_MagStripe) {
            // response contains: External Authenticate Command + session keys
            int rApduLength = 0;
            if (secureChannelMethod == SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Derived
                    || secureChannelMethod == SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Provided) {
                rApduLength = 21;  // length R-APDU
            } else
                rApduLength = 29;

            if (response.length < rApduLength)
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Card Secure Channel response does not contain R-APDU");

            secChParams = new SmartCardSecureChannelParams(rApduLength);
            System.arraycopy(response, 0, secChParams.ExternalAuthenticateCommand, 0, rApduLength);

            //  response must contain R-APDU + THREE Session Keys
            if (response.length < rApduLength + (1 + KeyLength.toDoubleInt(KeyLength.DOUBLE)) * 3)
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Card Secure Channel response does not contain all the THREE keys");

            // Each key is preceded by its scheme letter, which is skipped
            int offset = rApduLength + 1;
            int keyLength = KeyLength.toDoubleInt(KeyLength.DOUBLE);

            secChParams.SkENC = new PayShield9000Key(KeyType.SK_ENC, derivedKeysFormat, new String(response, offset, keyLength));
            offset += (1 + keyLength);

            secChParams.SkMAC = new PayShield9000Key(KeyType.SK_MAC, derivedKeysFormat, new String(response, offset, keyLength));
            offset += (1 + keyLength);

            secChParams.SkDEK = new PayShield9000Key(KeyType.SK_DEK, derivedKeysFormat, new String(response, offset, keyLength));
            offset += (1 + keyLength);

            // response may contain RMAC KEY
            if (securityLevel == SecurityLevel.SECURITY_LEVEL_RMAC
                    || securityLevel == SecurityLevel.SECURITY_LEVEL_CMAC_RMAC
                    || securityLevel == SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC_RMAC) {
                // response must contain R-APDU + FOUR Session Keys
                if (response.length < rApduLength + (1 + KeyLength.toDoubleInt(KeyLength.DOUBLE)) * 4)
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "Card Secure Channel response does not contain all the FOUR keys");

                secChParams.SkRMAC = new PayShield9000Key(KeyType.SK_RMAC, derivedKeysFormat, new String(response, offset, keyLength));
            }
            return secChParams;
        }

        throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                "'MasterCard PayPass Magnetic Stripe Cards' Secure Channel is UNDER CONSTRUCTION!");
    }

    // </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="PrepareSmartCardApdu()">
    /*
     * Prepares a smart card APDU for the given data groups (host command IE).
     * Response data: No. of Commands (1) + Command + trailing bytes.
     */
    @Override
    public List<byte[]> PrepareSmartCardApdu(SecurityLevel securityLevel, String skMac,
                                             byte[] initialCMac, String skEnc, byte[] initialApduHeader, PersoDataGroup[] dgs
    ) throws PayShield9000Exception, IOException {
        // IE starts with message type "0", then the security level as a raw byte rather than hex
        // text.
        RubberByteArray command = new RubberByteArray("IE");
        // Message Type
        command.Add("0");
        command.Add(SecurityLevel.toByte(securityLevel));
        // C-MAC levels add the S-MAC flag and key, the initial C-MAC bytes and the digits "1" and
        // "0"; the encryption level below also adds S-ENC.
        if (securityLevel == SecurityLevel.SECURITY_LEVEL_CMAC ||
                securityLevel == SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC) {
            command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(skMac.length())));
            command.Add(skMac); // S-MAC Under LMK
            command.Add(initialCMac);
            command.Add("1");
            command.Add("0");
        }

        // skEnc is read only at the encryption-plus-C-MAC level, so at other levels it may be
        // null.
        if (securityLevel == SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC) {
            command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(skEnc.length())));
            command.Add(skEnc); // S-ENC Under LMK
        }

        // Next Command Header
        command.Add(initialApduHeader);

        // Header Mode
        command.Add("1");

        // No. of DGs
        command.Add(String.format("%02d", dgs.length));

        // For each DG: 
        for (int i = 0; i < dgs.length; i++) {
            // DG ID
            command.Add(dgs[i].ID);
            // DG Type
            command.Add(PersoDataGroup.DataType.toString(dgs[i].Type));

            // DECRYPTION KEY Details
            if (dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_ECB
                    || dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_CBC
                    || dgs[i].Type == PersoDataGroup.DataType.DG_PIN
                    || dgs[i].Type == PersoDataGroup.DataType.DG_ENCRYPTED_DATA
            ) {
                // Encrypted DG types carry the decryption key flag and blob, two ";" separators,
                // an IV for CBC keys only, then the encryption key flag and blob and a ";". Clear
                // data has none of these fields.
                command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(dgs[i].DecryptionKey.length())));
                command.Add(dgs[i].DecryptionKey); // Decryption key
                command.Add(";");
                command.Add(";");

                // Only CBC key groups carry an IV, placed between the two keys.
                if (dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_CBC)
                    command.Add(dgs[i].IV);

                command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(dgs[i].EncryptionKey.length())));
                command.Add(dgs[i].EncryptionKey); // Encryption key
                command.Add(";");
            }

            // DG Datalength: 
            command.Add((short) dgs[i].Data.length);

            // DG Data:
            if (dgs[i].Type == PersoDataGroup.DataType.DG_CLEAR_DATA
                    || dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_ECB
                    || dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_CBC
                    || dgs[i].Type == PersoDataGroup.DataType.DG_ENCRYPTED_DATA
            ) {
                // Clear, key and encrypted groups are sent as raw bytes, while PIN data goes out
                // as hex text even though its length field counts raw bytes.
                command.Add(dgs[i].Data);
            } else if (dgs[i].Type == PersoDataGroup.DataType.DG_PIN) {
                command.Add(Util.byteArrayToHexString(dgs[i].Data));
            } else {
                // Any other DataType throws after earlier fields were appended, so nothing is
                // sent.
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Unknown DG type!");
            }
            command.Add(";");
        }

        // ":" closes the DG list after each group's own ";" terminator.
        command.Add(":");

        byte[] request = command.get();
        byte[] response = ValidateResponse(request, Exchange(request));
        // The first payload byte is an ASCII digit giving the command count, and a count above 1
        // throws.
        int totalCommandsAmount = response[0] - "0".getBytes()[0];
        List<byte[]> apduSet = new ArrayList<byte[]>(totalCommandsAmount);
        if (totalCommandsAmount > 1)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "Multiple APDUs NOT supported!");

        // The APDU is taken from byte 1 with the last two bytes dropped, so a 20-byte payload
        // yields a 17-byte APDU.
        byte[] apdu = new byte[response.length - 3];

        // Return only the first command
        System.arraycopy(response, 1, apdu, 0, response.length - 3);
        // The list therefore holds exactly one APDU whenever the method returns.
        apduSet.add(apdu);

        return apduSet;
    } // </editor-fold> 

    @Deprecated
    // <editor-fold defaultstate="collapsed" desc="PrepareSmartCardApdu_BACKUP()">
    public byte[] PrepareSmartCardApdu_BACKUP(SecurityLevel securityLevel, String skMac,
                                              byte[] initialCMac, String skEnc, String initialApduHeader, PersoDataGroup[] dgs
    ) throws PayShield9000Exception, IOException {
        // Text-only form of the IE request: numbers become decimal or hex text and binary fields
        // are hex-encoded, so the whole command is printable characters.
        String command = "IE";
        // Message Type
        command += 0;
        // The security level goes out as two hex characters, so a byte value of 3 becomes "03".
        command += String.format("%02X", SecurityLevel.toByte(securityLevel));

        if (securityLevel == SecurityLevel.SECURITY_LEVEL_CMAC ||
                securityLevel == SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC) {
            command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(skMac.length()));
            command += skMac; // S-MAC Under LMK
            command += Util.byteArrayToHexString(initialCMac);
            // Adding an int to a String appends its digit, so these two lines add "1" and "0" just
            // like the string literals in the newer method.
            command += 1;
            command += 0;
        }

        if (securityLevel == SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC) {
            command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(skEnc.length()));
            command += skEnc; // S-ENC Under LMK
        }

        // Next Command Header
        command += initialApduHeader;

        // Header Mode
        command += 1;

        // No. of DGs
        command += String.format("%02d", dgs.length);

        // For each DG: 
        for (int i = 0; i < dgs.length; i++) {
            // DG ID as ASCII hex characters
            command += String.format("%04X", dgs[i].ID);
            // DG Type
            command += PersoDataGroup.DataType.toString(dgs[i].Type);

            // DECRYPTION KEY Details
            if (dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_ECB
                    || dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_CBC
                    || dgs[i].Type == PersoDataGroup.DataType.DG_PIN
                    || dgs[i].Type == PersoDataGroup.DataType.DG_ENCRYPTED_DATA
            ) {
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(dgs[i].DecryptionKey.length()));
                command += dgs[i].DecryptionKey; // Decryption key
                command += ";";
                command += ";";

                if (dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_CBC)
                    command += Util.byteArrayToHexString(dgs[i].IV);

                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(dgs[i].EncryptionKey.length()));
                command += dgs[i].EncryptionKey; // Encryption key
                command += ";";
            }

            // DG Datalength: 
            command += String.format("%04X", dgs[i].Data.length);

            // DG Data:
            command += Util.byteArrayToHexString(dgs[i].Data);
            command += ";";
        }

        command += ":";

        byte[] response = ValidateResponse(command.getBytes(), Exchange(command.getBytes()));

        // Exactly one command is accepted; a first byte other than '1', including '0', throws.
        if (response[0] != "1".getBytes()[0])
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "Multiple APDUs NOT supported!");

        // Same slicing as the newer method: byte 1 up to the last two bytes.
        byte[] apdu = new byte[response.length - 3];
        // Return only the first command
        System.arraycopy(response, 1, apdu, 0, response.length - 3);

        return apdu;
    } // <editor-fold/>

    // <editor-fold defaultstate="collapsed" desc="GenerateRandomPin()">

    /**
     * @param pan Primary Account Number.
     *
     * @return PIN under LMK.
     */
    @Override
    public byte[] GenerateRandomPin(String pan) throws PayShield9000Exception, IOException {
        String command = "JA";

        // The PAN must be exactly 12 characters, the account field of JA.
        if (pan.length() != 12)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "PAN length must be 12 digits");

        // PIN - Generate random PIN
        command += pan;

        // The whole payload is returned: the PIN under the LMK together with anything that follows
        // it.
        return ValidateResponse(command.getBytes(), Exchange(command.getBytes()));
    } // </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="EncryptClearPin()">

    /**
     * @param pan Primary Account Number.
     * @param pin Clear PIN to be encrypted
     *
     * @return PIN under LMK.
     */
    @Override
    public byte[] EncryptClearPin(String pan, String pin) throws PayShield9000Exception, IOException {

        if (pan.length() != 12)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    "PAN length must be 12 digits");

        // With maxPinLength 5, "1234" becomes "1234F" and "12345" goes out unchanged.
        if (pin.length() > maxPinLength)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    String.format("PIN length can not exceed %d digits", maxPinLength));

        // Right-pad the PIN with 'F' up to the maximum PIN length
        String padding = new String(new char[maxPinLength - pin.length()]).replace('\0', 'F');
        // BA is built from the padded PIN followed by the 12-character PAN.
        RubberByteArray command = new RubberByteArray("BA");

        command.Add(pin + padding);
        command.Add(pan);

        byte[] request = command.get();
        return ValidateResponse(request, Exchange(request));
    } // </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="PrintPin()">
    @Override
    public void PrintPin(String pan, byte[] pin, String[] additionalFieldsToPrint) throws PayShield9000Exception, IOException {

        // PE carries "C", the 12-character PAN, the PIN bytes decoded with the platform charset,
        // then the extra print fields joined by ";": {"A","B"} gives "A;B", and an empty array
        // adds nothing.
        if (pan.length() != 12)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    String.format("Invalid PAN length (%d)! It must be %d", pan.length(), 12));

        String command = "PE";

        command += "C";
        command += pan;
        command += new String(pin);

        for (int i = 0; i < additionalFieldsToPrint.length; i++) {
            if (i > 0)
                command += ";";
            command += additionalFieldsToPrint[i];
        }

        // Success is silent, and the payload is dropped.
        ValidateResponse(command.getBytes(), Exchange(command.getBytes()));
    } // </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="TranslatePin2EncryptedPinBlock()">

    /**
     * @param pan Primary Account Number.
     * @param pin Clear PIN to be encrypted
     * @param pinBlockFormat PIN block format
     * @param zpk Destination ZPK
     *
     * @return Encrypted PIN block.
     */
    @Override
    public byte[] TranslatePin2EncryptedPinBlock(String pan, byte[] pin,
                                                 PinBlockFormat pinBlockFormat, String zpk) throws PayShield9000Exception, IOException {

        int expectedPanLength = 0;
        // PLUS_NETWORK takes an 18-character account field and every other format 12, and the PAN
        // is sent as given, with no padding or trimming.
        switch (pinBlockFormat) {
            case PIN_FORMAT__PLUS_NETWORK:
                expectedPanLength = 18;
                break;
            default:
                expectedPanLength = 12;
        }

        if (pan.length() != expectedPanLength)
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                    String.format("Invalid PAN length (%d)! It must be %d", pan.length(), expectedPanLength));

        // JG fields: ZPK flag and blob, block format code, PAN, then the clear PIN as text.
        String command = "JG";

        // Destination ZPK scheme flag
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(zpk.length()));
        command += zpk;

        // PIN block format 
        command += pinBlockFormat.toString();

        // Pan
        command += pan;

        // PIN
        command += new String(pin);

        // The payload is returned whole.
        return ValidateResponse(command.getBytes(), Exchange(command.getBytes()));
    } // </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="GenerateRandom()">
    @Override
    public byte[] GenerateRandom(int length) throws PayShield9000Exception, IOException {
        String command = "N0";
        // The requested count is written as at least three decimal digits, so 8 becomes "008".
        command += String.format("%03d", length);

        byte[] response = ValidateResponse(command.getBytes(), Exchange(command.getBytes()));
        byte[] random = new byte[length];
        // Only the first length bytes are returned; a shorter payload makes arraycopy throw.
        System.arraycopy(response, 0, random, 0, length);

        return random;
    } // </editor-fold> 


    // <editor-fold defaultstate="collapsed" desc="GenerateRsaKey()">
    @Override
    public PayShield9000RsaKey GenerateRsaKey(
            RsaKeyUsage keyUsage, int keyLength, PublicKeyEncodingRule encRule
    ) throws PayShield9000Exception, IOException {
        // A null exponent means no exponent fields are sent.
        return GenerateRsaKey(keyUsage, keyLength, encRule, null);
    }

    @Override
    public PayShield9000RsaKey GenerateRsaKey(
            RsaKeyUsage keyUsage, int keyLength, PublicKeyEncodingRule encRule, Integer publicExponent
    ) throws PayShield9000Exception, IOException {
        // EI

        RubberByteArray command = new RubberByteArray("EI");
        // Usage is written as plain decimal, the key length as four digits (2048 stays "2048") and
        // the encoding rule as two digits.
        command.Add(String.format("%d", keyUsage.get()));
        command.Add(String.format("%04d", keyLength));
        command.Add(String.format("%02d", encRule.get()));

        if (publicExponent != null) {
            // The exponent goes out as its bit length in four decimal digits, then its bytes; a
            // six-character hex form such as 010001 gives 6 / 2 · 8 = 24 bits, sent as "0024".
            String hexExp = Util.DEC2HEX(publicExponent);
            // Public exponent length in bits
            command.Add(String.format("%04d", (hexExp.length() / 2 * 8)));
            command.Add(Util.hexStringToByteArray(hexExp));
        }
        byte[] request = command.get();

        byte[] response = ValidateResponse(request, Exchange(request));
        PayShield9000RsaKey key = new PayShield9000RsaKey();
        key.EncodingRule = encRule;
        key.KeyUsage = keyUsage;
        // The public key is parsed as TLV only to learn its value length.
        TLV tlv = new TLV(response);
        int pubKeyLength = tlv.length();
        int LengthSize = 0;

        // The public key header is taken as 2 bytes below 128 (tag and one length byte), 3 below
        // 256 and 4 otherwise. The private key starts 4 bytes after the public key and runs to
        // the end.
        if (pubKeyLength < 128)
            LengthSize = 2;
        else if (pubKeyLength < 256)
            LengthSize = 3;
        else
            LengthSize = 4;

        // With a 140-byte public key value the header is 3 bytes, so PublicKey is [0,143), and
        // PrivateExponent starts 4 bytes later, at 147, and runs to the end.
        key.PublicKey = Arrays.copyOfRange(response, 0, LengthSize + pubKeyLength);
        key.PrivateExponent = Arrays.copyOfRange(response, LengthSize + pubKeyLength + 4, response.length);

        return key;
    } // </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="RsaSignatureCalculate()">
    @Override
    public byte[] RsaSignatureCalculate(byte[] data, byte[] privateKey, HashAlgorithm hashAlg)
            throws PayShield9000Exception, IOException {
        // EW fields: two-digit hash code, signature ID 01, pad mode 01, four-digit message length
        // and message, ";", key identifier 99, four-digit key length and the private key, with all
        // lengths in decimal bytes.
        RubberByteArray command = new RubberByteArray("EW");
        //Format Control - Specify Hash Algorithm
        command.Add(String.format("%02d", hashAlg.get()));
        //Signature ID
        command.Add("01");
        //Pad Mode
        command.Add("01");
        //Message Length
        command.Add(String.format("%04d", data.length));
        //Message
        command.Add(data);
        command.Add(";");
        // Private Key Identifier [99]
        command.Add("99");
        // Private Key Length
        command.Add(String.format("%04d", privateKey.length));
        // Private Key
        command.Add(privateKey);
        byte[] request = command.get();
        byte[] response = ValidateResponse(request, Exchange(request));
        // Skip the 4-digit signature length
        return Arrays.copyOfRange(response, 4, response.length);
    } // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="RsaSignatureValidate()">
    @Override
    public void RsaSignatureValidate(byte[] data, byte[] signature, byte[] publicKey,
                                     HashAlgorithm hashAlg) throws PayShield9000Exception, IOException {
        // EY mirrors EW but sends the signature before the data, each preceded by its decimal
        // length and followed by ";".
        RubberByteArray command = new RubberByteArray("EY");
        //Format Control - Specify Hash Algorithm
        command.Add(String.format("%02d", hashAlg.get()));
        //Signature ID
        command.Add("01");
        //Pad Mode
        command.Add("01");

        //Signature Length
        command.Add(String.format("%04d", signature.length));
        // Signature Data
        command.Add(signature);
        command.Add(";");
        // Signed Data Length
        command.Add(String.format("%04d", data.length));
        // Signed Data
        command.Add(data);
        command.Add(";");

        // MAC of the public key, calculated by the HSM
        byte[] authenticationData = null;
        // The public key's MAC is fetched with a separate EO round trip before EY is completed, so
        // a failure there throws before the signature is checked; authenticationData is null here,
        // so EO gets no extra data.
        byte[] mac = CalculateMacOfRsaPublicKey(publicKey, authenticationData);
        // Message Integrity Code (MIC)
        command.Add(mac);
        // Public Key
        command.Add(publicKey);
        // Additional Authenticated Data
        command.Add(authenticationData);

        // The method returns nothing; any non-zero error code from EY reaches the caller as an
        // exception.
        byte[] request = command.get();
        ValidateResponse(request, Exchange(request));
    } // </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="CalculateMacOfRsaPublicKey()">
    private byte[] CalculateMacOfRsaPublicKey(byte[] publicKey, byte[] authenticationData)
            throws PayShield9000Exception, IOException {
        // EO sends the two's-complement encoding rule code, the public key and any extra data, and
        // the first four payload bytes are returned as the MAC.
        RubberByteArray command = new RubberByteArray("EO");
        // Public key encoding
        command.Add(String.format("%02d", PublicKeyEncodingRule.COMPLEMENT_OF_TWO.get()));
        // RSA Public Key
        command.Add(publicKey);
        // Additional Authenticated Data
        if (authenticationData != null)
            command.Add(authenticationData);

        byte[] request = command.get();
        byte[] response = ValidateResponse(request, Exchange(request));
        // MAC
        return Arrays.copyOfRange(response, 0, 4);
    } // </editor-fold> 
}
