package galtatra.etp.common.smartcard.reader;

import galtatra.etp.common.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * 
 * Java-wrapper for Java Smart Card I/O
 *
 */
public class SmartCardReader {
    /**
     * Supported protocols
     *
     */
    public enum EnScProtocol {
        NotDefined,
        T0,         // ISO 7816-3 T=0 protocol
        T1,         // ISO 7816-3 T=1 protocol
        TCL,        // contactless T=CL protocol
    }
    
    /**
     * Constructor
     * 
     * @param readerName Name of a reader to be used
     * @throws SmartCardReaderException
     */
    public SmartCardReader (String readerName) throws SmartCardReaderException {
        try {
            // getTerminal returns null for an unknown name. Any failure here, including that one,
            // reaches the caller only as a SmartCardReaderException carrying the message text.
            cardTerminal = TerminalFactory.getDefault().terminals().getTerminal(readerName);
            if (cardTerminal == null)
                throw new Exception("Invalid terminal name");
        }
        catch (Exception ex) {
            throw new SmartCardReaderException(ex.getMessage());
        }
    }
    
    /**
     * Gets names of all available readers
     * 
     * @return Array of available reader names
     * @throws SmartCardReaderException
     */
    public static String[] GetReadersList() throws SmartCardReaderException {
            try {
                // With no readers attached, this returns a zero-length array rather than throwing.
                List<CardTerminal> list = TerminalFactory.getDefault().terminals().list();
                int l = list.size();
                String[] res = new String[l];

                for (int i = 0; i < l; i++)
                    res[i] = list.get(i).getName();

                return res;
            }
            catch (Exception ex) {
                throw new SmartCardReaderException(ex.getMessage());
            }
    }
    
    /**
     * Checks if smart card is inserted in the reader
     * 
     * @return TRUE if card is inserted
     * @throws SmartCardReaderException
     */
    public boolean IsCardInserted () throws SmartCardReaderException {
            try { return cardTerminal.isCardPresent(); }
            catch (Exception ex) {
                throw new SmartCardReaderException(ex.getMessage());
            }
    }
    
    /**
     * Connects to a smartcard in a reader and gets its ATR value
     * 
     * @return SmartCard ATR
     * @throws SmartCardReaderException
     */
    public byte[] PowerOn () throws SmartCardReaderException {
            try {
                // "*" lets the terminal choose any protocol the card offers. The basic channel
                // kept here is used by Apdu, Tpdu and PowerOff, so PowerOn must run first.
                Card card = cardTerminal.connect("*");
                cardChannel = card.getBasicChannel();

                return card.getATR().getBytes();
                }
            catch (Exception ex) {
                throw new SmartCardReaderException(ex.getMessage());
            }
    }
    
    /**
     * Disconnects from a smartcard in the reader
     * 
     * @throws SmartCardReaderException
     */
    public void PowerOff () throws SmartCardReaderException {
        PowerOff(false);
    }
    
    /**
     * Disconnects from a smartcard in the reader
     * 
     * @param reset TRUE if card must be reset during power off
     * 
     * @throws SmartCardReaderException
     */
    public void PowerOff (boolean reset) throws SmartCardReaderException {
        try {
            // The channel is cleared whether or not disconnect succeeds. Any later call needs a
            // new PowerOn; until then the null channel makes it fail with a
            // SmartCardReaderException.
            cardChannel.getCard().disconnect(reset);
            cardChannel = null;
        }
        catch (Exception ex) {
            cardChannel = null;
            throw new SmartCardReaderException(ex.getMessage());
        }
    }
    
    /**
     * Sends APDU command to the smart card in the reader
     * 
     * @param command Array of bytes containing APDU command to be sent to the card
     * 
     * @return CardResponse object containing smartcard response
     * 
     * @throws SmartCardReaderException
     */
    public CardResponse Apdu (byte[] command) throws SmartCardReaderException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Pdu appends the data of every exchange in a 61/6C chain to os. The result therefore
        // holds all the fragments joined, with the status words of the last reply only.
        CardResponse resp = Pdu(command, os);

        resp.data = os.toByteArray();
        return resp;
    }
    
    /**
     * Sends APDU command to the smart card in the reader
     * 
     * @param command APDU command (in hex string) to be sent to the card
     * 
     * @return CardResponse object containing smartcard response
     * 
     * @throws SmartCardReaderException
     */
    public CardResponse Apdu (String command) throws SmartCardReaderException {
        return Apdu(Util.hexStringToByteArray(command));
    }
    
    /**
     * Sends TPDU command to the smart card in the reader
     * 
     * @param command Array of bytes containing TPDU command to be sent to the card
     * 
     * @return CardResponse object containing smartcard response
     * 
     * @throws SmartCardReaderException
     */
    public CardResponse Tpdu (byte[] command) throws SmartCardReaderException {
        try {
            // This is a single exchange. A 61 or 6C status comes back to the caller as is; only
            // Apdu follows those chains.
            ResponseAPDU rapdu = cardChannel.transmit(new CommandAPDU(command));

            return new CardResponse((byte)rapdu.getSW1(), (byte)rapdu.getSW2(), rapdu.getData());
        }
        catch (Exception ex) {
            throw new SmartCardReaderException(ex.getMessage());
        }
    }
    
    /**
     * Current smartcard protocol
     * 
     * @return Smartcard protocol
     */
    public EnScProtocol GetCurrentProtocol () {
        try {
            // Any failure, including calling this before PowerOn when the channel is null, yields
            // NotDefined instead of an exception.
            String protocol = this.cardChannel.getCard().getProtocol();

            if (protocol.equalsIgnoreCase("T=0"))
                return EnScProtocol.T0;
            else if (protocol.equalsIgnoreCase("T=1"))
                return EnScProtocol.T1;
            else if (protocol.equalsIgnoreCase("T=CL"))
                return EnScProtocol.TCL;
            else
                return EnScProtocol.NotDefined;
        } catch (Exception e) {
            return EnScProtocol.NotDefined;
        }
    }
    
    /**
     * Checks if result contains success response.
     * In case of failure, throws exception with the message provided
     * and failure response appended
     * 
     * @param res CardResponse object containing response
     * @param message Message to be used in case of failure
     * 
     * @throws SmartCardReaderException
     */
    public static void checkCardResponse (CardResponse res, String message) throws SmartCardReaderException {
        // success response is "90 00"
        if (res.sw1 == (byte)0x90 && res.sw2 == 0)
            return;

        // otherwise, build message which will contain error response
        String errMessage = message + " (SW = " + Util.byteArrayToHexString(new byte[] {res.sw1, res.sw2}) + ")";
        // The two status bytes are appended in hex to the caller's text, so the failing status can
        // be read from the exception message.
        throw new SmartCardReaderException(errMessage);
    }
    
    /**
     * Smartcard I/O response class
     * 
     *
     */
    public class CardResponse {
        /**
         * This is an inner, non-static class, so each instance is tied to a reader instance.
         */
        public CardResponse (byte sw1, byte sw2, byte[] data) {
            this.sw1 = sw1;
            this.sw2 = sw2;
            this.data = data;
        }
        
        public byte sw1;
        public byte sw2;
        public byte[] data;
    }
    
    // Recursive method of embedding GETRESPONSE command if needed
    private CardResponse Pdu (byte[] cmd, ByteArrayOutputStream os) throws SmartCardReaderException {
        CardResponse resp = Tpdu(cmd);

        try {
            // Data is collected before the status is inspected, so bytes returned alongside a 61
            // status are kept.
            os.write(resp.data);
        }
        catch (IOException ex) {
            throw new SmartCardReaderException(ex.getMessage());
        }

        // 6C XX: wrong expected length, resend the command with Le = XX
        if (resp.sw1 == 0x6C) {
            // The clone keeps the caller's array unchanged. Byte 4 is overwritten as Le, so the
            // command must be at least five bytes long.
            byte[] tmp = cmd.clone();
            tmp[4] = resp.sw2;
            // Each 61 or 6C reply adds one recursion level, with no depth limit. The chain ends
            // only when the card returns some other status.
            return Pdu(tmp, os);
        }
        // 61 XX: XX bytes are still available, fetch them with GET RESPONSE (00 C0 00 00 XX)
        else if (resp.sw1 == 0x61) {
            return Pdu(new byte[] { (byte)0x00, (byte)0xC0, (byte)0x00, (byte)0x00, resp.sw2 }, os);
        }
        else
            return resp;
    }

    private CardTerminal cardTerminal = null;
    private CardChannel cardChannel = null;
    
    static {
        try {
                // This stops the JDK provider from issuing GET RESPONSE by itself on T=0, so 61 XX
                // replies reach Pdu. Setting it in the static initializer puts it in place before
                // this class first uses TerminalFactory.
                System.setProperty("sun.security.smartcardio.t0GetResponse", "false");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
