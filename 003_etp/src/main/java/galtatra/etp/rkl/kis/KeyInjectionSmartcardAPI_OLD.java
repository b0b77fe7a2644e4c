/*
 * Drives the key injection applet through a logged reader that it opens itself, building each full
 * APDU, Lc included, and sending it with _reader.Apdu without any secure channel wrapping. Start
 * must run first: it powers the card on, reads CPLC and card data, checks the card data against
 * fixed identifier prefixes, extracts version and SCP bytes, and only then selects the applet.
 * Stop powers off and clears the reader. Key generation follows two phases: a generate command
 * returns three component lengths, then each component is read back in chunks of at most 255
 * bytes.
 */
package galtatra.etp.rkl.kis;

import galtatra.etp.common.ConsoleLogger;
import galtatra.etp.common.Pair;
import galtatra.etp.common.RubberByteArray;
import galtatra.etp.common.Util;
import galtatra.etp.common.smartcard.reader.SmartCardReader;
import galtatra.etp.common.smartcard.reader.SmartCardReaderException;
import galtatra.etp.common.smartcard.reader.SmartCardReaderLogged;
import galtatra.etp.common.tlv.TLV;
import galtatra.etp.common.tlv.Tag;

import java.util.Arrays;

@Deprecated
public class KeyInjectionSmartcardAPI_OLD {
    /**
     * Set by Start and cleared by Stop; the command methods call through it, so they need Start to
     * have run first.
     */
    private SmartCardReader _reader = null;

    private static final String aid = "F643494E5041534B4559494E4A454354";

    public class RsaKey {
        public byte[] modulus = null;
        public byte[] publicExponent = null;
        public byte[] privateExponent = null;

        public RsaKey(byte[] modulus, byte[] publicExponent, byte[] privateExponent) {
            this.modulus = modulus;
            this.publicExponent = publicExponent;
            this.privateExponent = privateExponent;
        }
    }

    private static final short maxApduDataLength = 255;

    public static String[] GetReaderNames() throws SmartCardReaderException {
        return SmartCardReader.GetReadersList();
    }

    /**
     * Filled by Start from the card's GET DATA responses; cplc holds only the four bytes that
     * GetCplc extracts.
     */
    public class CardInfo {
        public byte[] cplc;
        public byte[] gp_version;
        public byte scp_version;
        public byte scp_option;
    }

    public CardInfo Start(String readerName) throws Exception {
        try {
            _reader = new SmartCardReaderLogged(readerName, new ConsoleLogger());
            // PowerOn returns the ATR, which is only logged here.
            log("ATR: ", _reader.PowerOn());
            CardInfo cardInfo = new CardInfo();

            // Get CPLC
            cardInfo.cplc = GetCplc();
            log("CPLC: ", cardInfo.cplc);

            // Get card data
            byte[] cardData = GetCardData((byte) 0x66);
            log("Card Data (0x66): ", cardData);
            TLV tlv = new TLV(cardData);

            // Check it's a Global platform card. If not - throw exception
            TLV tlv_73 = tlv.findTag(new Tag(new byte[]{0x73}), null);
            byte[] value = getTlvData(tlv, new byte[]{0x73, 0x6});
            // The same hex prefix gets one more byte per check: 01 must match the whole value,
            // while 02 and 04 are matched only as prefixes of the version and SCP values.
            String gpOID = "2A864886FC6B";
            String s = gpOID + "01";
            if (!Arrays.equals(value, Util.hexStringToByteArray(s))) {
                throw new Exception("Non Glogal Platform card is not supported!");
            }

            // Get GP version
            value = getTlvData(tlv_73, new byte[]{0x60, 0x6});
            s = gpOID + "02";
            // The prefix is 14 hex digits, so s.length() / 2 = 7 bytes are compared, and
            // everything after them becomes gp_version.
            if (!Arrays.equals(Arrays.copyOf(value, s.length() / 2), Util.hexStringToByteArray(s))) {
                throw new Exception("Non Glogal Platform card is not supported!");
            }
            cardInfo.gp_version = Arrays.copyOfRange(value, s.length() / 2, value.length);

            // Get SCP info
            value = getTlvData(tlv_73, new byte[]{0x64, 0x6});
            s = gpOID + "04";
            if (!Arrays.equals(Arrays.copyOf(value, s.length() / 2), Util.hexStringToByteArray(s))) {
                throw new Exception("Non Glogal Platform card is not supported!");
            }
            // After the 7-byte prefix, index 0 holds the SCP version and index 1 the option;
            // further bytes are ignored.
            byte[] scp = Arrays.copyOfRange(value, s.length() / 2, value.length);
            if (scp.length < 2) {
                throw new Exception("Invalid SCP info");
            }
            cardInfo.scp_version = scp[0];
            cardInfo.scp_option = scp[1];

            // Select ETP crypto applet
            SelectApplet();

            return cardInfo;
        } catch (SmartCardReaderException e) {
            logError(e);
            throw e;
        } catch (Exception e) {
            logError(e);
            throw e;
        }
    }

    /**
     * Walks path one single-byte tag per level, searching each tag inside the previous match, and
     * returns null if a level is missing, otherwise the value bytes of the last match. Example:
     * path {0x60, 0x06} under tlv_73 finds 0x60 and then 0x06 inside it.
     */
    private byte[] getTlvData(TLV root, byte[] path) {
        TLV current = root;
        int i = 0;
        while (current != null && i < path.length) {
            current = current.findTag(new Tag(new byte[]{path[i++]}), null);
        }
        if (current == null || i != path.length) {
            return null;
        }
        return current.valueAsByteArray();
    }

    public CardInfo Start(int readerNumber) throws Exception {
        try {
            String[] readerNames = SmartCardReader.GetReadersList();
            // The index is zero-based, so an index equal to or above the reader count throws
            // before any card access.
            if (readerNames.length <= readerNumber) {
                throw new Exception("Invalid reader number");
            }
            return Start(readerNames[readerNumber]);
        } catch (SmartCardReaderException e) {
            logError(e);
            throw e;
        }
    }

    public void Stop() {
        try {
            // Power-off errors are logged and not rethrown, and the reader is cleared either way.
            _reader.PowerOff();
        } catch (SmartCardReaderException e) {
            logError(e);
        }
        _reader = null;
    }

    /**
     * Sends the host challenge with Lc set to its length and returns the card's response data
     * unchanged for the caller to use.
     */
    public byte[] InitializeUpdate(byte[] hostChallenge) throws Exception {
        // Apdu
        RubberByteArray command = new RubberByteArray(new byte[]{
                Common.CLA_PLAIN,
                Common.INS_INITIALIZE_UPDATE,
                0x00,
                0x00
        });

        // Lc and host challenge
        command.Add((byte) hostChallenge.length);
        command.Add(hostChallenge);


        // Send, check response
        SmartCardReader.CardResponse res = _reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to INITIALIZE UPDATE");

        return res.data;
    }

    /**
     * The caller supplies the complete APDU, and no header or Lc is added here.
     */
    public void ExternalAuthenticate(byte[] command) throws Exception {
        // Send, check response
        SmartCardReader.CardResponse res = _reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to EXTERNAL AUTHENTICATE");
    }

    public byte GetStatus() throws Exception {
        // [CLA][INS][P1][P2][Le]
        byte[] command = new byte[]{
                Common.CLA_PLAIN,
                Common.INS_GET_STATUS,
                0x00,
                0x00,
                0x00
        };

        // Send, check response
        SmartCardReader.CardResponse res = _reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to get applet status");

        // Only the first response byte is returned as the status.
        return res.data[0];
    }

    public void SetStatus(byte newStatus) throws Exception {
        // [CLA][INS][P1][P2][Le]
        byte[] command = new byte[]{
                Common.CLA_PLAIN,
                Common.INS_SET_STATUS,
                (byte) 0x40,
                newStatus,
                0x00
        };

        // Send, check response
        SmartCardReader.CardResponse res = _reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to set applet status");
    }

    /**
     * Lc comes from pinValue.length and is written into the header before the PIN bytes are
     * appended.
     */
    public void VerifyPin(byte pinGroup, byte[] pinValue) throws Exception {

        // Apdu header
        RubberByteArray command = new RubberByteArray(new byte[]{
                Common.CLA_PLAIN,
                Common.INS_VERIFY,
                (byte) 0x00,
                pinGroup,
                // Lc
                (byte) pinValue.length
        });

        // Data
        command.Add(pinValue);

        // APDU
        SmartCardReader.CardResponse res = _reader.Apdu(command.get());

        SmartCardReader.checkCardResponse(res, "Failed to verify PIN");
    }

    @Deprecated
    public void SetPin(byte pinGroup, byte[] pinValue) throws Exception {

        // Apdu
        RubberByteArray command = new RubberByteArray(new byte[]{Common.CLA_PLAIN, Common.INS_PUT_DATA, 0x01, pinGroup, (byte) pinValue.length});
        command.Add(pinValue);

        // Send, check response
        SmartCardReader.CardResponse res = _reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to set PIN");
    }

    @Deprecated
    public void SetMacKey(byte[] keyValue) throws Exception {

        // Apdu
        RubberByteArray command = new RubberByteArray(new byte[]{Common.CLA_PLAIN, Common.INS_PUT_DATA, 0x01, Common.MAC_KEY, (byte) keyValue.length});
        command.Add(keyValue);

        // Send, check response
        SmartCardReader.CardResponse res = _reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to set MAC key");
    }

    /**
     * The caller supplies the complete APDU, and the card's response data is returned as is.
     */
    public byte[] StoreData(byte[] apdu) throws Exception {
        SmartCardReader.CardResponse res = _reader.Apdu(apdu);
        SmartCardReader.checkCardResponse(res, "Failed to execute STORE DATA command");
        return res.data;
    }

    public RsaKey GenerateSessionRsaKey() throws Exception {
        //
        // Generate Session RSA key pair
        //
        // CLA (proprietary) - without secure cahnnel & without command chaining. To APP.
        // INS - generate RSA key pair.
        // P1 - 1 - session key.
        // P2 - 0.
        // Lc - 0.
        //
        byte[] command = new byte[]{Common.CLA_PLAIN, Common.INS_GENERATE_RSA_KEY, 0x01, 0x00, 0x00};

        // Command
        SmartCardReader.CardResponse res = _reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to generate Session RSA key");

        // Result - 3 components length.
        if (res.data.length != 6) {
            throw new Exception("Invalid size of block with Session RSA key components lengths");
        }
        byte[] modulus = GetRsaComponent(Common.SESSION_RSA_KEY,
                Common.RSA_COMPONENT_MODULUS,
                Util.getShort(res.data, 0));

        byte[] publicExponent = GetRsaComponent(Common.SESSION_RSA_KEY,
                Common.RSA_COMPONENT_PUBLIC_EXPONENT,
                Util.getShort(res.data, 2));

        return new RsaKey(modulus, publicExponent, null);
    }

    public RsaKey GeneratePosRsaKey(byte[] encryptedSK) throws Exception {
        //
        // Generate POS RSA key pair
        //
        // CLA (proprietary) - without secure cahnnel & without command chaining. To APP.
        // INS - generate RSA key pair.
        // P1 - 2 - POS RSA key.
        // P2 - last block flag, set in SendData.
        //
        byte[] command = new byte[]{Common.CLA_PLAIN, Common.INS_GENERATE_RSA_KEY, 0x02};

        // Command
        SmartCardReader.CardResponse res = SendData(command, encryptedSK);
        // An empty encryptedSK sends nothing and leaves res null, which this check rejects.
        if (res == null || res.data.length != 6) {
            throw new Exception("Invalid size of block with Session RSA key components lengths");
        }

        // Result - 3 components length.
        byte[] modulus = GetRsaComponent(Common.POS_RSA_KEY,
                Common.RSA_COMPONENT_MODULUS,
                Util.getShort(res.data, 0));

        byte[] publicExponent = GetRsaComponent(Common.POS_RSA_KEY,
                Common.RSA_COMPONENT_PUBLIC_EXPONENT,
                Util.getShort(res.data, 2));

        byte[] privateExponent = GetRsaComponent(Common.POS_RSA_KEY,
                Common.RSA_COMPONENT_PRIVATE_EXPONENT,
                Util.getShort(res.data, 4));

        return new RsaKey(modulus, publicExponent, privateExponent);
    }

    public Pair<byte[], byte[]> GenerateCertRequest(byte[] data) throws Exception {
        //
        // Request MAC and CPLC
        //
        // CLA (proprietary) - without secure cahnnel & without command chaining. To APP.
        // INS - generate certificate request.
        //
        byte[] command = new byte[]{Common.CLA_PLAIN, Common.INS_GENERATE_CERT_REQUEST, 0x00};

        // Command
        SmartCardReader.CardResponse res = SendData(command, data);
        // At least 12 bytes are needed: 8 for the left element and at least 4 for the right.
        if (res == null || res.data.length < 8 + 4) {
            throw new Exception("Invalid size of block with MAC and CPLC");
        }

        // Split result
        Pair<byte[], byte[]> result = new Pair<byte[], byte[]>(
                new byte[8], new byte[res.data.length - 8]);
        System.arraycopy(res.data, 0, result.getL(), 0, 8);
        System.arraycopy(res.data, 8, result.getR(), 0, result.getR().length);

        return result;
    }

    /**
     * Each chunk is a copy of baseApdu plus a P2 flag, Lc and the chunk bytes, and only the last
     * response is returned. For 300 bytes: 255 bytes with P2 0x00 and Lc 0xFF, then 45 bytes with
     * P2 0x01 and Lc 0x2D.
     */
    private SmartCardReader.CardResponse SendData(byte[] baseApdu, byte[] data) throws Exception {
        SmartCardReader.CardResponse res = null;
        byte[] dataToSend = new byte[maxApduDataLength];
        for (int pos = 0; pos < data.length; pos += maxApduDataLength) {
            RubberByteArray command = new RubberByteArray(baseApdu);

            // P2 - last block flag
            int lengthToWrite;
            int remainingLength = data.length - pos;
            if (remainingLength > maxApduDataLength) {
                lengthToWrite = maxApduDataLength;
                command.Add(Common.NOT_LAST_BLOCK);
            } else {
                lengthToWrite = remainingLength;
                command.Add(Common.THE_LAST_BLOCK);
                if (lengthToWrite < maxApduDataLength) {
                    // A short final chunk gets an exactly sized buffer so that the Add below
                    // appends no leftover bytes from a previous chunk.
                    dataToSend = new byte[lengthToWrite];
                }
            }

            // LC
            command.Add((byte) lengthToWrite);

            // Data
            System.arraycopy(data, pos, dataToSend, 0, lengthToWrite);
            command.Add(dataToSend);


            // APDU
            res = _reader.Apdu(command.get());
            SmartCardReader.checkCardResponse(res, "Failed to send data");
        }
        return res;
    }

    private boolean IsCardInserted() throws SmartCardReaderException {
        return _reader.IsCardInserted();
    }

    /**
     * Card presence is checked first, then a SELECT by name (P1 0x04) is sent whose Lc 0x10 equals
     * the 16 bytes made from the 32 hex digits of aid.
     */
    private void SelectApplet() throws Exception {
        // Check card is present
        if (!IsCardInserted()) {
            throw new Exception("Card is not inserted");
        }

        // Select
        SmartCardReader.CardResponse res = _reader.Apdu(Util.hexStringToByteArray("00A4040010" + aid));
        SmartCardReader.checkCardResponse(res, "Failed to select application");
    }

    /**
     * Same chunked read as its caller expects: a one-byte zero prefix for modulus and public
     * exponent, then reads of up to 255 bytes at increasing offsets; a 300-byte public exponent
     * becomes 301 bytes from reads of 255 and 45.
     */
    private byte[] GetRsaComponent(byte keyType, byte componentType, int componentLength) throws Exception {
        int additionalLength = 0;
        if (componentType == Common.RSA_COMPONENT_MODULUS || componentType == Common.RSA_COMPONENT_PUBLIC_EXPONENT) {
            additionalLength = 1;
        }
        byte[] data = new byte[componentLength + additionalLength];
        byte[] partOfData;
        int remainingLength;

        data[0] = 0; // Used for MODULUS to ensure there will be no negative modulus values

        for (short pos = 0; pos < componentLength; pos += maxApduDataLength) {
            remainingLength = componentLength - pos;
            short lengthToRead;
            if (remainingLength > maxApduDataLength) {
                lengthToRead = maxApduDataLength;
            } else {
                lengthToRead = (short) remainingLength;
            }

            partOfData = GetRsaComponent(keyType, componentType, pos, lengthToRead);
            System.arraycopy(partOfData, 0, data, additionalLength + pos, lengthToRead);
        }
        return data;
    }

    private byte[] GetRsaComponent(byte keyType, byte componentType, short offset, short length) throws Exception {
        // Retrieve a component of RSA Session key
        // Apdu
        RubberByteArray command = new RubberByteArray(new byte[]{
                Common.CLA_PLAIN,
                Common.INS_GET_RSA_KEY,
                keyType,    // P1
                componentType,    // P2
                (byte) 0x04    // Lc - will contain offset and length to be read - 4 bytes altogether
        });

        command.Add(offset);   // Offset
        command.Add(length);   // Length

        // APDU
        SmartCardReader.CardResponse res = _reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to retrieve RSA key component");

        // A reply of any other length than requested is rejected, so each chunk fills exactly its
        // slot in the caller's array.
        if (res.data.length != length) {
            throw new Exception("Invalid size of RSA key component received");
        }

        return res.data;
    }

    private byte[] GetCplc() throws Exception {
        // GET DATA with P1 P2 9F7F and Le 00, and a reply shorter than 19 bytes is logged and
        // rejected.
        SmartCardReader.CardResponse res = _reader.Apdu("80CA9F7F00");
        SmartCardReader.checkCardResponse(res, "Unable to read CPLC.");

        final int minCplcSize = 19;
        if (res.data.length < minCplcSize) {
            String message = String.format("CPLC is too short: %d. Should be >= 19 bytes", res.data.length);
            log(message);
            throw new Exception(message);
        }

        // Last 4 bytes of the minimal CPLC block
        return Arrays.copyOfRange(res.data, minCplcSize - 4, minCplcSize);
    }

    private byte[] GetCardData(byte tag) throws Exception {
        // %02X writes the tag as two uppercase hex digits, so tag 0x66 gives "80CA006600": P1
        // 0x00, P2 the tag, Le 0x00.
        SmartCardReader.CardResponse res = _reader.Apdu(String.format("80CA00%02X00", tag));
        SmartCardReader.checkCardResponse(res, String.format("Unable to read Card Data of tag '%02X'", tag));
        return res.data;
    }

    /**
     * Only the message is logged, with no stack trace.
     */
    private void logError(Exception e) {
        log(e.getMessage());
    }

    /**
     * All of this class's own logging goes to standard output.
     */
    private void log(String message) {
        System.out.println(message);
    }

    private void log(String prefix, byte[] message) {
        log(prefix + Util.byteArrayToHexString(message));
    }
}
