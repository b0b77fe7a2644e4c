/*
 * Drives the key injection applet through a reader, building each command header and passing it
 * with its data through the secure channel given to the constructor before sending. Key generation
 * works in two phases: a generate command returns three two-byte component lengths, then the
 * GetRsaComponent pair reads each component back in chunks of at most 255 bytes. Input that may
 * exceed one command goes out through SendData, which splits it and marks the final chunk in P2.
 * Each response is passed to checkCardResponse before its data is used.
 */
package galtatra.etp.rkl.kis;

import galtatra.etp.common.Pair;
import galtatra.etp.common.RubberByteArray;
import galtatra.etp.common.Util;
import galtatra.etp.common.smartcard.SmartCardException;
import galtatra.etp.common.smartcard.glogalplatform.GlobalPlatformApi;
import galtatra.etp.common.smartcard.glogalplatform.ISecureChannel;
import galtatra.etp.common.smartcard.glogalplatform.SecureChannelDummy;
import galtatra.etp.common.smartcard.reader.SmartCardReader;
import galtatra.etp.common.smartcard.reader.SmartCardReaderException;

public class KeyInjectionSmartcardAPI extends GlobalPlatformApi {

    /**
     * Applet identifier as hex text, which Select converts to bytes before passing it on.
     */
    private static final String aid = "F643494E5041534B4559494E4A454354";

    /**
     * Holds the component bytes read from the card; privateExponent stays null for session keys
     * because that component is never read back.
     */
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

    /**
     * Upper bound on data bytes per command and per component read, so longer payloads and
     * components are split into chunks of this size.
     */
    private static final short maxApduDataLength = 255;

    public KeyInjectionSmartcardAPI(SmartCardReader reader, ISecureChannel secureChannel) {
        super(reader, secureChannel);
    }

    public KeyInjectionSmartcardAPI(SmartCardReader reader) {
        super(reader, new SecureChannelDummy());
    }

    @Override
    public byte[] Select() throws SmartCardReaderException, SmartCardException {
        return super.Select(Util.hexStringToByteArray(aid));
    }

    public void VerifyPin(byte pinGroup, byte[] pinValue) throws Exception {

        // Apdu header
        byte[] apduHeader = new byte[]{
                Common.CLA_PLAIN,
                Common.INS_VERIFY,
                (byte) 0x00,
                pinGroup
                // Lc will be set in PrepareCommand
        };

        // Data
        byte[] command = secureChannel.PrepareCommand(apduHeader, pinValue);

        // APDU
        SmartCardReader.CardResponse res = reader.Apdu(command);

        SmartCardReader.checkCardResponse(res, "Failed to verify PIN");
    }

    @Deprecated
    public void SetPin(byte pinGroup, byte[] pinValue) throws Exception {

        // Apdu
        RubberByteArray command = new RubberByteArray(new byte[]{Common.CLA_PLAIN, Common.INS_PUT_DATA, 0x01, pinGroup, (byte) pinValue.length});
        command.Add(pinValue);

        // Send, check response
        SmartCardReader.CardResponse res = reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to set PIN");
    }

    @Deprecated
    public void SetMacKey(byte[] keyValue) throws Exception {

        // Apdu
        RubberByteArray command = new RubberByteArray(new byte[]{Common.CLA_PLAIN, Common.INS_PUT_DATA, 0x01, Common.MAC_KEY, (byte) keyValue.length});
        // Sent to the reader directly like SetPin, with no secure channel wrapping.
        command.Add(keyValue);

        // Send, check response
        SmartCardReader.CardResponse res = reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to set MAC key");
    }

    public RsaKey GenerateSessionRsaKey() throws Exception {
        // CLA (proprietary) - without secure cahnnel & without command chaining. To APP.
        // INS - generate RSA key pair.
        // P1 - 1 - session key.
        // P2 - 0.
        // Lc - not set.
        byte[] apduHeader = new byte[]{Common.CLA_PLAIN, Common.INS_GENERATE_RSA_KEY, 0x01, 0x00};

        byte[] command = secureChannel.PrepareCommand(apduHeader, new byte[0]);

        // Command
        SmartCardReader.CardResponse res = reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to generate Session RSA key");

        // Result - 3 components length.
        if (res.data.length != 6) {
            throw new Exception("Invalid size of block with Session RSA key components lengths");
        }
        // A 256-byte modulus comes back as a 257-byte array with a zero in front, read in two
        // chunks of 255 and 1 bytes.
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
        // Lc - not set.
        //
        byte[] command = new byte[]{Common.CLA_PLAIN, Common.INS_GENERATE_RSA_KEY, 0x02};

        // Command
        SmartCardReader.CardResponse res = SendData(command, encryptedSK);
        // Same six-byte length layout as for the session key, but here all three lengths are used.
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

        // The private exponent gets no leading byte, so this array is exactly as long as the
        // length the card reported.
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
        // Lc - not set.
        //
        byte[] command = new byte[]{Common.CLA_PLAIN, Common.INS_GENERATE_CERT_REQUEST, 0x00};

        // Command
        SmartCardReader.CardResponse res = SendData(command, data);
        // The response needs at least 12 bytes: the first 8 go to the left element and the rest,
        // at least 4, to the right; a 30-byte response splits into 8 and 22.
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
     * Sends data in chunks of up to 255 bytes, each with its own P2 flag, and returns only the
     * response to the last chunk; earlier responses are checked and then dropped. For 600 bytes:
     * 255 with P2 0x00, 255 with P2 0x00, then 90 with P2 0x01. With empty data no command goes
     * out and null is returned.
     */
    private SmartCardReader.CardResponse SendData(byte[] baseApduHeader, byte[] data) throws Exception {
        SmartCardReader.CardResponse res = null;
        // The full-size buffer is reused across full chunks and replaced by an exactly sized array
        // only for a short final chunk, so a 510-byte input sends both 255-byte chunks from this
        // same array.
        byte[] dataToSend = new byte[maxApduDataLength];
        for (int pos = 0; pos < data.length; pos += maxApduDataLength) {
            // Application header: CLA, INS, P1, P2
            RubberByteArray apduHeader = new RubberByteArray(baseApduHeader);

            // P2 - last block flag
            int lengthToWrite;
            int remainingLength = data.length - pos;
            if (remainingLength > maxApduDataLength) {
                lengthToWrite = maxApduDataLength;
                apduHeader.Add(Common.NOT_LAST_BLOCK);
            } else {
                lengthToWrite = remainingLength;
                apduHeader.Add(Common.THE_LAST_BLOCK);
                if (lengthToWrite < maxApduDataLength) {
                    dataToSend = new byte[lengthToWrite];
                }
            }
            System.arraycopy(data, pos, dataToSend, 0, lengthToWrite);
            byte[] command = secureChannel.PrepareCommand(apduHeader.get(), dataToSend);

            // APDU
            res = reader.Apdu(command);
            SmartCardReader.checkCardResponse(res, "Failed to send data");
        }
        return res;
    }

    /**
     * Allocates one leading byte, left at zero, for the modulus and public exponent, and then
     * fills the rest by offset and length reads. Example: a 256-byte modulus gives a 257-byte
     * array; the first read takes 255 bytes at offset 0 into positions 1 to 255, and the second
     * takes 1 byte at offset 255 into position 256. A 128-byte private exponent is one read into
     * positions 0 to 127.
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

    /**
     * Reads one chunk: P1 selects the key and P2 the component, and the data field carries offset
     * and length as two shorts added by RubberByteArray. The reply must be exactly length bytes,
     * or an exception is thrown.
     */
    private byte[] GetRsaComponent(byte keyType, byte componentType, short offset, short length) throws Exception {
        // Retrieve a component of RSA Session key
        // Get RSA Key
        byte[] apduHeader = new byte[]{Common.CLA_PLAIN, Common.INS_GET_RSA_KEY,
                keyType,    // P1
                componentType    // P2
        };

        // Data
        RubberByteArray data = new RubberByteArray();
        data.Add(offset);   // Offset
        data.Add(length);   // Length
        byte[] command = secureChannel.PrepareCommand(apduHeader, data.get());

        // APDU
        SmartCardReader.CardResponse res = reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to retrieve RSA key component");

        if (res.data.length != length) {
            throw new Exception("Invalid size of RSA key component received");
        }

        return res.data;
    }
}
