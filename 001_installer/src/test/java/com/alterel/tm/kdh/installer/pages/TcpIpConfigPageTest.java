/*
 * Tests the installer's TCP/IP ports page in configure mode. Each test seeds the server properties
 * context with one port and protocol, shows the page, and checks three things: what the page
 * lists, whether Next is allowed, and what is written to server.properties. A free port comes from
 * opening and closing a ServerSocket on port 0. A busy port comes from holding such a socket open,
 * so the page's bind check on Next can be driven both ways. Dialogs raised during a test are
 * answered by clicks queued before the call that opens them.
 */
package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallContext.ProprtiesCtxType;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.PortPreset;
import com.alterel.tm.kdh.installer.ProcessType;
import com.alterel.tm.kdh.installer.ProtocolType;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.swing.JList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TCP/IP ports page: saved ports shown, bind-checked on Next, saved to server.properties. */
class TcpIpConfigPageTest {
	private static final ProprtiesCtxType SERVER = ProprtiesCtxType.SERVER_PPOPERTIES_CTX;
	@TempDir
	Path tmp;
	private InstallContext ctx;

	@BeforeEach
	void setUp() throws Exception {
		PageFixture.needDisplay();
		ctx = PageFixture.context(tmp, false, "com.alterel.tm.clas");
		ctx.putVarsCtxVal("process.type", ProcessType.configure);
	}

	/**
	 * The port and protocol are written before the page is created and shown, so the page starts
	 * from these values.
	 */
	private TcpIpConfigPage shown(int port) {
		ctx.writeProperty(SERVER, "server.tcpip.1.port", Integer.toString(port));
		ctx.writeProperty(SERVER, "server.tcpip.1.protocol", "iso8583");
		return PageFixture.shown(new TcpIpConfigPage());
	}

	@Test
	void savedPortIsShownCheckedAndSaved() throws Exception {
		int port;
		// Port 0 lets the operating system choose a free port. Closing the socket at once leaves
		// that port free for the page's bind check.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		TcpIpConfigPage page = shown(port);
		Object shownPort = PageFixture.find(page, JList.class, 0).getModel().getElementAt(0);
		assertTrue(shownPort.toString().contains("ISO 8583"), shownPort.toString());
		assertTrue(page.onBeforeNext());
		// The in-memory properties are cleared first, so the values asserted in server.properties
		// can only come from the page's own save, not from what shown() seeded.
		ctx.getPropertiesFromCtxByType(SERVER).clear();
		page.saveConfiguration();
		Properties saved = PageFixture.saved(tmp, "server.properties");
		assertEquals(Integer.toString(port), saved.getProperty("server.tcpip.1.port"));
		assertEquals("iso8583", saved.getProperty("server.tcpip.1.protocol"));
		// session.thread.count is never seeded by this test, so the "8" must come from the page's
		// save.
		assertEquals("8", saved.getProperty("session.thread.count"));
	}

	@Test
	void busyPortKeepsThePage() throws Exception {
		try (ServerSocket busy = new ServerSocket(0)) {
			// The OK click is queued before onBeforeNext runs, so the busy-port message is
			// answered and its text lands in seen.
			List<String> seen = PageFixture.answer(PageFixture.click("OK"));
			assertFalse(shown(busy.getLocalPort()).onBeforeNext());
			assertTrue(seen.get(0).contains(Integer.toString(busy.getLocalPort())), seen.toString());
		}
	}

	@Test
	void unknownInterfaceIsNotSaved() throws Exception {
		TcpIpConfigPage.EditPortDialog dlg = new TcpIpConfigPage.EditPortDialog(
				new TcpIpConfigPage.PortInfo(1801, "192.0.2.1", ProtocolType.sa, PortPreset.deflt));
		// Three clicks are queued in order. Save triggers the interface check, OK dismisses its
		// message, and Cancel closes the dialog, so setVisible returns with no result.
		List<String> seen = PageFixture.answer(PageFixture.click(MainFrame.resources.getString("caption.save")),
				PageFixture.click("OK"), PageFixture.click(MainFrame.resources.getString("caption.cancel")));
		dlg.setVisible(true);
		assertEquals(MainFrame.resources.getString("msg.incorrect_network_interface"), seen.get(0));
		assertNull(dlg.getResult());
	}
}
