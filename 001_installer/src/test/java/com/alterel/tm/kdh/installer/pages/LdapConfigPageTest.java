/*
 * Tests LDAPConfigPage against the local slapd on port 10389. setUp seeds auth settings in the
 * context and ensures a MainFrame exists for the login dialog to centre on. On Next, the page
 * opens a login dialog that login() fills and confirms; failures show in option panes whose
 * messages answer() records. A successful check lets saveConfiguration write auth.properties from
 * the page's fields.
 */
package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallContext.ProprtiesCtxType;
import com.alterel.tm.kdh.installer.MainFrame;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LDAP page against slapd (.ci/run): login dialog, bind and search, auth.properties saved. */
class LdapConfigPageTest {
	private static final ProprtiesCtxType AUTH = ProprtiesCtxType.AUTH_PROPERTIES_CTX;
	/**
	 * The DN that login() binds as.
	 */
	private static final String USER = "cn=tester,ou=people,dc=example,dc=com";
	@TempDir
	Path tmp;
	private InstallContext ctx;

	@BeforeEach
	void setUp() throws Exception {
		PageFixture.needDisplay();
		ctx = PageFixture.context(tmp, false, "com.alterel.tm.clas");
		// Built once per JVM; the static context is set by reflection because main() normally
		// hands it over.
		if (MainFrame.mainFrame == null) {
			// the login dialog centres on the wizard's frame; main() hands the frame its context
			java.lang.reflect.Field f = MainFrame.class.getDeclaredField("ctx");
			f.setAccessible(true);
			f.set(null, ctx);
			new MainFrame();
		}
		ctx.writeProperty(AUTH, "auth.type", "rare");
		ctx.writeProperty(AUTH, "auth.ldap.server", "127.0.0.1");
		ctx.writeProperty(AUTH, "auth.ldap.port", "10389");
		// Two base DNs joined by '|', the first of them under an ou that the seeded values name
		// none.
		ctx.writeProperty(AUTH, "auth.ldap.baseDN", "ou=none,dc=example,dc=com|dc=example,dc=com");
	}

	/**
	 * Types USER and the password into the dialog's first text and password fields, then presses
	 * OK; answer() runs it on the event thread.
	 */
	private static Consumer<JDialog> login(String password) {
		return d -> {
			PageFixture.find(d, JTextField.class, 0).setText(USER);
			PageFixture.find(d, JPasswordField.class, 0).setText(password);
			PageFixture.click("OK").accept(d);
		};
	}

	@Test
	void bindAndSearchThenSave() throws Exception {
		LDAPConfigPage page = PageFixture.shown(new LDAPConfigPage());
		PageFixture.answer(login("testpass"));
		assertTrue(page.onBeforeNext());
		// Clearing proves the saved values come from the page's fields.
		ctx.getPropertiesFromCtxByType(AUTH).clear();
		page.saveConfiguration();
		Properties saved = PageFixture.saved(tmp, "auth.properties");
		assertEquals("rare", saved.getProperty("auth.type"));
		assertEquals("10389", saved.getProperty("auth.ldap.port"));
		// SSL was never seeded and is saved as false.
		assertEquals("false", saved.getProperty("auth.ldap.ssl"));
	}

	@Test
	void failedChecksKeepThePage() throws Exception {
		// The wrong password leads to a failure prompt carrying the server's Invalid Credentials
		// text, answered with No.
		List<String> seen = PageFixture.answer(login("wrong"), PageFixture.click("No"));
		assertFalse(PageFixture.shown(new LDAPConfigPage()).onBeforeNext());
		assertTrue(seen.get(0).contains("Invalid Credentials"), seen.toString());

		// A non-numeric port fails before any login, with the generic port message.
		ctx.writeProperty(AUTH, "auth.ldap.port", "port");
		seen = PageFixture.answer(PageFixture.click("OK"));
		assertFalse(PageFixture.shown(new LDAPConfigPage()).onBeforeNext());
		assertEquals(MainFrame.resources.getString("msg.incorrect_tcpip_port_number"), seen.get(0));
	}
}
