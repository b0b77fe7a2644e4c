package galtatra.etp.rkl.kis;

import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000CommandError;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Connector;
import galtatra.etp.common.crypto.payshield9000.net.RealHsmBase;
import galtatra.etp.common.smartcard.glogalplatform.DomainKeysProvider;
import galtatra.etp.common.smartcard.glogalplatform.ICardKeysProvider;
import galtatra.etp.common.smartcard.reader.SmartCardReader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Security;
import java.util.Properties;

import stubs.card.CapWriter;
import stubs.card.CardServer;
import stubs.card.StubCardProvider;
import stubs.hsm.PayShieldStandIn;

/** Test support: a fresh simulated card in the stand-in readers, and the payShield stand-in. */
final class CardStandIns implements AutoCloseable {
	static final String PACKAGE_AID = "F643494E5041534B4559";
	static final String APPLET_AID = "F643494E5041534B4559494E4A454354";
	// identity LMK: keys "under LMK" are the clear keys
	static final String CK_ENC = "0123456789ABCDEFFEDCBA9876543210";
	static final String CK_MAC = "1032547698BADCFEEFCDAB8967452301";
	static final String CK_DEK = "89ABCDEF0123456776543210FEDCBA98";
	static final String ZMK = "2A2A2A2A2A2A2A2A4C4C4C4C4C4C4C4C";
	static final String ZPK = "5B5B5B5B5B5B5B5B7070707070707070";
	static final String KEK = "3D3D3D3D3D3D3D3D6E6E6E6E6E6E6E6E";

	static {
		// what stubs/card/card.security and -Djavax.smartcardio.TerminalFactory.DefaultType do for a run
		Security.addProvider(new StubCardProvider());
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "StubCard");
	}

	private final CardServer card;
	private PayShieldStandIn hsmStandIn;

	/** A card holding only its card manager, or issued with the key-injection applet installed. */
	CardStandIns(boolean appletInstalled) throws Exception {
		Properties p = new Properties();
		// The path is relative to the working directory, so the stubs directory must sit beside
		// it.
		try (InputStream in = new FileInputStream("../stubs/card/card.properties")) {
			p.load(in);
		}
		p.setProperty("card.key.enc", CK_ENC);
		p.setProperty("card.key.mac", CK_MAC);
		p.setProperty("card.key.dek", CK_DEK);
		p.setProperty("card.applet." + APPLET_AID, "galtatra.etp.rkl.kis.applet.KeyInjectionApplet");
		if (appletInstalled)
			p.setProperty("card.installed", PACKAGE_AID + ":" + APPLET_AID);
		card = new CardServer(p, 0);
		// The server takes a free port, and the system property publishes it; being global, it is
		// overwritten by a later instance.
		System.setProperty("stubs.card.port", Integer.toString(card.getPort()));
	}

	SmartCardReader reader(int index) throws Exception {
		SmartCardReader reader = new SmartCardReader(SmartCardReader.GetReadersList()[index]);
		reader.PowerOn();
		return reader;
	}

	IPayShield9000 hsm() throws Exception {
		hsmStandIn = new PayShieldStandIn(0);
		PayShield9000CommandError.fill();
		return new PayShield9000Connector(new RealHsmBase(new RealHsmBase.RealHsmPort[] {
				new RealHsmBase.RealHsmPort("127.0.0.1", hsmStandIn.getPort(), 4, 10000) }, false), false);
	}

	static ICardKeysProvider keys(IPayShield9000 hsm) {
		// Passes the same CK_ENC, CK_MAC and CK_DEK the card server was given, so HSM and card
		// start from the same card keys.
		return new DomainKeysProvider(hsm, KEK, ZPK, null, (byte) 1, CK_ENC, CK_MAC, CK_DEK, (byte) 1, null, null, null);
	}

	static byte[] cap() throws Exception {
		// The CAP is rebuilt in memory on each call from the applet package name and the two AIDs.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CapWriter.write(out, "galtatra.etp.rkl.kis.applet", galtatra.etp.common.Util.hexStringToByteArray(PACKAGE_AID),
				galtatra.etp.common.Util.hexStringToByteArray(APPLET_AID));
		return out.toByteArray();
	}

	@Override
	public void close() throws Exception {
		card.close();
		if (hsmStandIn != null)
			hsmStandIn.close();
	}
}
