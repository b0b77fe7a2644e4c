/*
 * Personalizes the key-injection applet on a card in a local reader, with the cryptography done by
 * a networked HSM. main first runs initHsm, which sets the static hsm that personalizeApplet
 * needs. It then opens the reader chosen by index, and personalizeApplet powers the card on, opens
 * a secure channel, selects the applet and runs KisPersonalizer, then prints the returned MAC key.
 * The reader is powered off after each pass and once more in main's finally block.
 */
package galtatra.etp.rkl.kis.perso;

import galtatra.etp.common.ConsoleLogger;
import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.SecurityLevel;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000CommandError;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Connector;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Key;
import galtatra.etp.common.crypto.payshield9000.net.RealHsmBase;
import galtatra.etp.common.smartcard.glogalplatform.DomainKeysProvider;
import galtatra.etp.common.smartcard.glogalplatform.ICardKeysProvider;
import galtatra.etp.common.smartcard.glogalplatform.ISecureChannel;
import galtatra.etp.common.smartcard.glogalplatform.SecureChannelWithPayShield9000;
import galtatra.etp.common.smartcard.reader.SmartCardReader;
import galtatra.etp.common.smartcard.reader.SmartCardReaderException;
import galtatra.etp.common.smartcard.reader.SmartCardReaderLogged;
import galtatra.etp.rkl.kis.KeyInjectionSmartcardAPI;

public class KisPersoExecutor {

    /**
     * Each key comes from the same-named -D system property, or the default string when the
     * property is unset; KMC is the exception and is always the fixed string.
     */
    private static final String ZMK = System.getProperty("ZMK", "ZMK_PLACEHOLDER");
    private static final String ZPK = System.getProperty("ZPK", "ZPK_PLACEHOLDER");
    private static final String KEK_AS_KEK = System.getProperty("KEK_AS_KEK", "KEK_AS_KEK_PLACEHOLDER");
    private static final String KEK_AS_ZMK = System.getProperty("KEK_AS_ZMK", "KEK_AS_ZMK_PLACEHOLDER");
    private static final String KMC = "KMC_PLACEHOLDER";
    /**
     * Passed to DomainKeysProvider as the card's current key version.
     */
    private static final byte currentKeysVersion = 0x01;
    private static final String CK_ENC_P = System.getProperty("CK_ENC_P", "CK_ENC_P_PLACEHOLDER");
    private static final String CK_MAC_P = System.getProperty("CK_MAC_P", "CK_MAC_P_PLACEHOLDER");
    private static final String CK_DEC_P = System.getProperty("CK_DEC_P", "CK_DEC_P_PLACEHOLDER");
    /**
     * The same flag goes to both RealHsmBase and PayShield9000Connector.
     */
    private static final boolean PCI_HSM_COMPLIANCE = false;
    private static final IPayShield9000.PinBlockFormat PIN_BLOCK_FORMAT = IPayShield9000.PinBlockFormat.PIN_FORMAT__X9_8_0;
    private static final SecurityLevel SECURITY_LEVEL = SecurityLevel.SECURITY_LEVEL_NONE;

    private static IPayShield9000 hsm = null;
    private static SmartCardReader reader = null;
    private static int readerNumber = 1; // Change it Right Reader

    public static void main(String[] args) {
        try {
            initHsm(PCI_HSM_COMPLIANCE);
            String[] readerNames;
            readerNames = SmartCardReader.GetReadersList();
            System.out.println("Reader[" + readerNumber + "]: " + readerNames[readerNumber].toString());
            // The list is fetched a second time here, so the printed name matches the opened
            // reader only if both calls return the same order.
            reader = new SmartCardReaderLogged(SmartCardReader.GetReadersList()[readerNumber], new ConsoleLogger());

            personalizeApplet();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // personalizeApplet already powers off in its own finally, so this call runs a
                    // second time after a normal pass.
                    reader.PowerOff();
                } catch (SmartCardReaderException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void personalizeApplet() {
        // Built once outside the loop and reused by every pass.
        KisPersonalizer personalizer = new KisPersonalizer(hsm, ZMK, ZPK, KEK_AS_ZMK, PIN_BLOCK_FORMAT, 2, SECURITY_LEVEL, null);
        // Runs one pass; each pass builds a new keys provider, secure channel and API, and
        // power-cycles the reader.
        for (int i = 0; i < 1; i++) {
            try {
                ICardKeysProvider keysProv = new DomainKeysProvider(hsm,
                        KEK_AS_KEK, ZPK, KMC, currentKeysVersion,
                        CK_ENC_P, CK_MAC_P, CK_DEC_P, (byte) 0x00,
                        null, null, null);
                // The channel gets its keys from keysProv and uses hsm for its operations.
                ISecureChannel secureChannel = new SecureChannelWithPayShield9000(hsm, keysProv);
                KeyInjectionSmartcardAPI api = new KeyInjectionSmartcardAPI(reader, secureChannel);

                // Power on, Init and Select must come before PersonalizeApplet.
                reader.PowerOn();
                api.Init();
                api.Select();
                PayShield9000Key macKey = personalizer.PersonalizeApplet(api, true);
                // The label says ZMK while the printed field is KeyUnderEXP.
                System.out.println("MAC key under ZMK: " + macKey.KeyUnderEXP);
                System.out.println("Card successfully personalized.");

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.PowerOff();
                    } catch (SmartCardReaderException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static void initHsm(boolean pciHsmCompliance) throws Exception {
        // One port: host and port from the hsm.host and hsm.port properties, or their defaults;
        // any exception from here on reaches main and skips reader setup.
        RealHsmBase rhsm = new RealHsmBase(new RealHsmBase.RealHsmPort[]{
                new RealHsmBase.RealHsmPort(System.getProperty("hsm.host", "10.35.1.100"), Integer.getInteger("hsm.port", 1500), 4, 10000)
        }, pciHsmCompliance);
        // fill() is called before the connector is created.
        PayShield9000CommandError.fill();
        hsm = new PayShield9000Connector(rhsm, pciHsmCompliance);
        // Queried and printed, but the result does not change later behaviour.
        IPayShield9000.PciHsmComplianceStatus pciStatus = hsm.RetrievePciHsmComplianceStatus();
        System.out.println(String.format("PCI HSM Compliance Status: %s (%d)", pciStatus, pciStatus.toInt()));
        // An echo round trip checks the link; getBytes uses the platform default charset.
        byte[] echoData = new String("HSM will be used for SAM personalization").getBytes();
        Util.printArray(hsm.Echo(echoData));
    }
}
