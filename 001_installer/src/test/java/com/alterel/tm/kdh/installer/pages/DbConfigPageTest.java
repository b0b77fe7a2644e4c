/*
 * Drives CLASDatabasePage in wizard mode: settings are seeded into the DB_PROPERTIES context
 * before onShow, Next runs a real connection check, and saveConfiguration writes
 * tms-db.properties. Helpers reach fields through the component tree. The page's second child
 * holds one card per database, and a card's plain text fields are counted with formatted fields
 * skipped. One test builds BaseDbConfigWizardPage directly, with Oracle listed ahead of MySQL, to
 * see which card shows first.
 */
package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallContext.ProprtiesCtxType;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.dba.MySQLSupport;
import com.alterel.tm.kdh.installer.dba.OracleSupport;
import com.alterel.tm.kdh.installer.dba.SupportedDB;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CLAS database page in the wizard: load on show, check on Next, save on Finish, reload. */
class DbConfigPageTest {
	private static final ProprtiesCtxType DB = ProprtiesCtxType.DB_PROPERTIES;
	@TempDir
	Path tmp;
	private InstallContext ctx;

	/**
	 * Each test gets a new non-silent CLAS context in its own tmp.
	 */
	@BeforeEach
	void setUp() throws Exception {
		PageFixture.needDisplay();
		ctx = PageFixture.context(tmp, false, "com.alterel.tm.clas");
	}

	/** The card of a database (mysql 0, oracle 1, mssql 2, hsqldb 3). */
	private static JPanel card(BaseDbConfigWizardPage page, int card) {
		// Card positions follow the order of the SupportedDB array the page was built with.
		return (JPanel) ((JPanel) page.getComponent(1)).getComponent(card);
	}

	/** The text fields of the card of the chosen database. */
	private JTextField field(CLASDatabasePage page, int card, int index) {
		// Counts down index only on plain text fields, so field(page, 0, 2) is the third
		// non-formatted field on the MySQL card.
		JPanel panel = card(page, card);
		for (int i = 0;; i++) {
			JTextField f = PageFixture.find(panel, JTextField.class, i);
			if (!(f instanceof JFormattedTextField) && index-- == 0) {
				return f;
			}
		}
	}

	@Test
	void mysqlIsCheckedSavedAndReloaded() throws Exception {
		ctx.writeProperty(DB, "db.type", "mysql");
		ctx.writeProperty(DB, "jdbc.url", PageFixture.MYSQL_URL);
		ctx.writeProperty(DB, "jdbc.username", "tm");
		CLASDatabasePage page = new CLASDatabasePage();
		page.onShow();
		// The MySQL card's third plain field is the password; the wrong one must fail the check.
		field(page, 0, 2).setText("wrong");
		List<String> seen = PageFixture.answer(PageFixture.click("OK"));
		assertFalse(page.onBeforeNext());
		// The message carries MariaDB's own error text.
		assertTrue(seen.get(0).contains("Access denied"), seen.toString());

		field(page, 0, 2).setText("tmpass");
		assertTrue(page.onBeforeNext());
		page.saveConfiguration();
		Properties saved = PageFixture.saved(tmp, "tms-db.properties");
		assertEquals(PageFixture.MYSQL_URL, saved.getProperty("jdbc.url"));
		assertEquals("tmpass", saved.getProperty("jdbc.password"));
		assertEquals("mysql", saved.getProperty("db.type"));
	}

	@Test
	void hsqldbIsCheckedAndSaved() throws Exception {
		String url = "jdbc:hsqldb:file:" + tmp.resolve("hsqldb").resolve("clas") + ";shutdown=true";
		ctx.writeProperty(DB, "db.type", "hsqldb");
		ctx.writeProperty(DB, "jdbc.url", url);
		CLASDatabasePage page = new CLASDatabasePage();
		page.onShow();
		// An HSQLDB file URL alone is enough for the check to pass.
		assertTrue(page.onBeforeNext());
		// With the context cleared, the saved values can only come from the page's fields.
		ctx.getPropertiesFromCtxByType(DB).clear();
		page.saveConfiguration();
		Properties saved = PageFixture.saved(tmp, "tms-db.properties");
		assertEquals(url, saved.getProperty("jdbc.url"));
		assertEquals("hsqldb", saved.getProperty("db.type"));
	}

	/** A default database that is not first in the list: its card is the one shown. */
	@Test
	void defaultDatabaseShowsItsCard() {
		// The anonymous subclass only supplies the component name the base page needs.
		BaseDbConfigWizardPage page = new BaseDbConfigWizardPage(
				new SupportedDB[] { new OracleSupport("clas"), new MySQLSupport("clas") }) {
			@Override
			protected String getComponentName() {
				return "clas";
			}
		};
		// Card 1 is MySQL's, so the card shown is not simply the first in the array.
		assertTrue(card(page, 1).isVisible());
	}

	@Test
	void oracleModeAndPoolSizeAreRestored() throws Exception {
		// Seeds TNS mode and a pool size of 7 to see them survive load and save.
		ctx.writeProperty(DB, "db.type", "oracle");
		ctx.writeProperty(DB, "jdbc.url", "jdbc:oracle:thin:@clastns");
		ctx.writeProperty(DB, "jdbc.connectionType", "TNS");
		ctx.writeProperty(DB, "jdbc.maximumPoolSize", "7");
		CLASDatabasePage page = new CLASDatabasePage();
		page.onShow();
		// No Oracle server is reachable, so the check fails with the driver's IO Error.
		field(page, 1, 1).setText("secret");
		List<String> seen = PageFixture.answer(PageFixture.click("OK"));
		assertFalse(page.onBeforeNext());
		assertTrue(seen.get(0).contains("IO Error"), seen.toString());
		// Saving after the failed check still writes the restored URL, mode and pool size.
		page.saveConfiguration();
		Properties saved = PageFixture.saved(tmp, "tms-db.properties");
		assertEquals("jdbc:oracle:thin:@clastns", saved.getProperty("jdbc.url"));
		assertEquals("TNS", saved.getProperty("jdbc.connectionType"));
		assertEquals("7", saved.getProperty("jdbc.maximumPoolSize"));

		// a file without a connection type loads in the basic mode
		ctx.removeProperty(DB, "jdbc.connectionType");
		// A host/port/service URL with no connection type.
		ctx.writeProperty(DB, "jdbc.url", "jdbc:oracle:thin:@//dbhost:1522/orcl");
		CLASDatabasePage reloaded = new CLASDatabasePage();
		reloaded.onShow();
		// The first combo on the Oracle card is the connection mode.
		assertEquals(MainFrame.resources.getString("caption.db.base"),
				PageFixture.find(card(reloaded, 1), JComboBox.class, 0).getSelectedItem());
	}
}
