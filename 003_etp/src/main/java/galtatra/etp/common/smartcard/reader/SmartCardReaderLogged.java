/*
 * Reader that logs the ATR on power-on and every APDU command and its response through an optional
 * logger; with a null logger it acts exactly like the base class. Hex-string commands are logged
 * too, because the base string overload calls this byte-array override.
 */
package galtatra.etp.common.smartcard.reader;

import galtatra.etp.common.ILogger;

/**
 * Modified SmartCard I/O class to show logging messages
 *
 */
public class SmartCardReaderLogged extends SmartCardReader {
    public SmartCardReaderLogged (String readerName, ILogger log) throws SmartCardReaderException {
        super(readerName);

        this.log = log;
    }

    @Override
    public byte[] PowerOn () throws SmartCardReaderException {
        byte[] res = super.PowerOn();

        if (log != null)
            log.out("ATR: ", res);

        return res;
    }

    @Override
    public CardResponse Apdu (byte[] command) throws SmartCardReaderException {
        if (log != null)
            log.out("APDU --> ", command);

        CardResponse res =  super.Apdu(command);

        // The prefix is the status word in hex, e.g. "9000 <-- ", and the data holds the full
        // response already chained by the base class.
        if (log != null)
            log.out(String.format("%02X%02X <-- ", res.sw1, res.sw2), res.data);

        return res;
    }

    private ILogger log = null;
}
