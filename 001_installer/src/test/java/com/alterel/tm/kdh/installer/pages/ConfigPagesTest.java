/*
 * Drives configuration pages through the wizard's cycle against a temporary install directory:
 * each test resets the shared context for one component, seeds property values, shows the page,
 * checks onBeforeNext, then saves and reads the written file back. Modal dialogs that a page opens
 * are answered by PageFixture.answer. It must be armed before the blocking onBeforeNext call,
 * because it starts a thread that waits for the dialogs to appear. The list it returns fills with
 * the option-pane messages in the order they showed.
 */
package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallContext.ProprtiesCtxType;
import com.alterel.tm.kdh.installer.MainFrame;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The remaining configuration pages: load on show, check on Next, save on Finish. */
class ConfigPagesTest {
	/**
	 * Fresh for each test and used as the install path, so saved files land in tmp/private.
	 */
	@TempDir
	Path tmp;

	/**
	 * Skips without a display, then resets the context from InstallContext.getCtx() as a
	 * non-silent install of the named component into tmp.
	 */
	private InstallContext context(String component) throws Exception {
		PageFixture.needDisplay();
		return PageFixture.context(tmp, false, component);
	}

	@Test
	void webPort() throws Exception {
		context("com.alterel.tm.clas");
		JettyConfigPage page = new JettyConfigPage();
		page.onShow();
		// Depth-first, the port field is the page's second JTextField.
		JTextField port = PageFixture.find(page, JTextField.class, 1);
		// Binding port 0 takes a free port and keeps it occupied until the try block ends, so the
		// page's check must meet a port in use.
		try (ServerSocket busy = new ServerSocket(0)) {
			// 70000 is above the highest TCP port, 65535.
			port.setText("70000");
			// One OK for each of the two rejected checks that follow.
			List<String> seen = PageFixture.answer(PageFixture.click("OK"), PageFixture.click("OK"));
			assertFalse(page.onBeforeNext());
			port.setText(Integer.toString(busy.getLocalPort()));
			assertFalse(page.onBeforeNext());
			// The out-of-range port gets the generic port message; the busy port's message names
			// the port itself.
			assertEquals(MainFrame.resources.getString("msg.incorrect_tcpip_port_number"), seen.get(0));
			assertTrue(seen.get(1).contains(port.getText()), seen.toString());
		}
		// The busy socket is closed by now; 18080 is expected to be free.
		port.setText("18080");
		assertTrue(page.onBeforeNext());
		page.saveConfiguration();
		assertEquals("18080", PageFixture.saved(tmp, "server.properties").getProperty("web.port.http"));
	}

	@Test
	void notifications() throws Exception {
		InstallContext ctx = context("com.alterel.tm.kdh");
		// Email is switched on with a host but no sender address, so the first Next fails with the
		// email message.
		ctx.writeProperty(ProprtiesCtxType.NOTIFICATIONS_PROPERTIES_CTX, "notify.email", "true");
		ctx.writeProperty(ProprtiesCtxType.NOTIFICATIONS_PROPERTIES_CTX, "notify.email.host", "127.0.0.1");
		NotificationsPage page = PageFixture.shown(new NotificationsPage());
		List<String> seen = PageFixture.answer(PageFixture.click("OK"));
		assertFalse(page.onBeforeNext());
		assertEquals(MainFrame.resources.getString("msg.incorrect_email"), seen.get(0));
		// The third text field holds the sender, saved as notify.email.from.
		PageFixture.find(page, JTextField.class, 2).setText("tm@example.com");
		assertTrue(page.onBeforeNext());
		page.saveConfiguration();
		Properties saved = PageFixture.saved(tmp, "notifications.properties");
		assertEquals("tm@example.com", saved.getProperty("notify.email.from"));
		// The host seeded in the context comes back unchanged.
		assertEquals("127.0.0.1", saved.getProperty("notify.email.host"));
	}

	@Test
	void exchangeFoldersByClientId() throws Exception {
		InstallContext ctx = context("com.alterel.tm.kdh");
		KdhMCExchangePage page = new KdhMCExchangePage();
		// Five folders under tmp that do not exist yet; the page asks to create each, hence five
		// Yes answers and five messages.
		for (String key : new String[] {"raptor", "dts", "ucms", "two", "keyLimit"}) {
			ctx.writeProperty(ProprtiesCtxType.KDH_SYNC_PROPERTIES_CTX, "folder." + key, tmp.resolve(key).toString());
		}
		page.onShow();
		List<String> seen = PageFixture.answer(PageFixture.click("Yes"), PageFixture.click("Yes"),
				PageFixture.click("Yes"), PageFixture.click("Yes"), PageFixture.click("Yes"));
		assertTrue(page.onBeforeNext());
		assertEquals(5, seen.size());
		assertTrue(Files.isDirectory(tmp.resolve("keyLimit")));
		page.saveConfiguration();
		assertEquals(tmp.resolve("dts").toString(), PageFixture.saved(tmp, "kdh-sync.properties").getProperty("folder.dts"));
	}

	@Test
	void softwareRanges() throws Exception {
		InstallContext ctx = context("com.alterel.tm.clas");
		ProprtiesCtxType sw = ProprtiesCtxType.SW_UPDATE_PROPERTIES_CTX;
		// A real file, so the range's file is found.
		String hxp = Files.createFile(tmp.resolve("a.hxp")).toString();
		ctx.writeProperty(sw, "sw.update.ma.range.1.from", "100");
		ctx.writeProperty(sw, "sw.update.ma.range.1.to", "199");
		ctx.writeProperty(sw, "sw.update.ma.range.1.file", hxp);
		ctx.writeProperty(sw, "sw.source.location", tmp.toString());
		MaSwHxpPage page = PageFixture.shown(new MaSwHxpPage());
		JButton add = null;
		// Walks every JButton depth-first and counts those labelled "+", stopping at the second
		// one, which adds a row to the default files table.
		for (int i = 0, n = 0; n < 2; i++) {
			add = PageFixture.find(page, JButton.class, i);
			n += "+".equals(add.getText()) ? 1 : 0;
		}
		add.doClick();
		// the default files table's text editor stores what the user typed as a String
		PageFixture.find(page, JTable.class, 1).setValueAt(hxp, 0, 0);
		assertTrue(page.onBeforeNext());
		page.saveConfiguration();
		Properties saved = PageFixture.saved(tmp, "sw_update.properties");
		// The typed row is saved as default 1, while the seeded range 100 to 199 is kept.
		assertEquals(hxp, saved.getProperty("sw.update.ma.default.1.file"));
		assertEquals("199", saved.getProperty("sw.update.ma.range.1.to"));
	}

	@Test
	void icePakFolder() throws Exception {
		context("com.alterel.tm.clas");
		IcePakPage page = PageFixture.shown(new IcePakPage());
		// One Yes creates the default folder tmp/sw/icepack, which is saved as
		// images.source.location.
		List<String> seen = PageFixture.answer(PageFixture.click("Yes"));
		assertTrue(page.onBeforeNext());
		assertEquals(1, seen.size());
		assertTrue(Files.isDirectory(tmp.resolve("sw").resolve("icepack")));
		page.saveConfiguration();
		assertEquals(tmp.resolve("sw").resolve("icepack").toString(),
				PageFixture.saved(tmp, "sw_update.properties").getProperty("images.source.location"));
	}

	@Test
	void tsPlusDatabaseReloadsWhatItSaved() throws Exception {
		InstallContext ctx = context("com.alterel.tm.clas");
		ProprtiesCtxType lisa = ProprtiesCtxType.TS_PLUS_DB_PROPERTIES;
		// Seeds the file with the store switched on; no password is seeded.
		ctx.writeProperty(lisa, "tsplus.store", "true");
		ctx.writeProperty(lisa, "tsplus.db.type", "mysql");
		ctx.writeProperty(lisa, "tsplus.jdbc.url", PageFixture.MYSQL_URL);
		ctx.writeProperty(lisa, "tsplus.jdbc.username", "tm");
		TSPlusDatabasePage page = PageFixture.shown(new TSPlusDatabasePage());
		// The first checkbox reflects tsplus.store=true.
		assertTrue(PageFixture.find(page, JCheckBox.class, 0).isSelected());
		// host, port, login, password: the password is typed again
		PageFixture.find(page, JTextField.class, 3).setText("tmpass");
		assertTrue(page.onBeforeNext());
		page.saveConfiguration();
		Properties saved = PageFixture.saved(tmp, "lisa.properties");
		assertEquals(PageFixture.MYSQL_URL, saved.getProperty("tsplus.jdbc.url"));
		assertEquals("tmpass", saved.getProperty("tsplus.jdbc.password"));
		assertEquals("true", saved.getProperty("tsplus.store"));
	}

	@Test
	void logDirectory() throws Exception {
		context("com.alterel.tm.clas");
		ChooseDirForLogPage page = new ChooseDirForLogPage();
		page.onShow();
		// One Yes creates the missing default log directory tmp/serviceability.
		List<String> seen = PageFixture.answer(PageFixture.click("Yes"));
		assertTrue(page.onBeforeNext());
		assertEquals(1, seen.size());
		page.saveConfiguration();
		Properties saved = PageFixture.saved(tmp, "server.properties");
		assertEquals(tmp.resolve("serviceability").toString(), saved.getProperty("logging.path"));
		assertEquals("tms", saved.getProperty("logging.file"));
	}
}
