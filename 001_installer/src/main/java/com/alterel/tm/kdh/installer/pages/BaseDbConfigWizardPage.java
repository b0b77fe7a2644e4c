/*
 * Database settings page: a combo box picks one of the supported databases, and a card layout
 * swaps in that database's own config panel and logo. Showing the page restores the saved db.type
 * choice and lets every database load its properties from the context. Next runs the chosen
 * database's check and stays on the page if it fails. Saving happens only if the page was shown;
 * it pushes the choice into the context and then writes the properties file. In silent mode no
 * widgets are built, and doSilentInstall instead copies a prepared properties file and checks the
 * connection it describes.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.dba.SupportedDB;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDbConfigWizardPage extends BaseConfigWizardPage {


    private static final Logger logger = LoggerFactory.getLogger( BaseDbConfigWizardPage.class );

	protected JComboBox<DbComboWrapper> cbChooseDb;

	/**
	 * Kept for the silent check, which looks up the database by the id stored in db.type.
	 */
	private SupportedDB[] supportedDBs;

	/**
	 * Selects which properties set this page reads and writes; subclasses can assign another type.
	 */
	protected InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.DB_PROPERTIES;

	protected BaseDbConfigWizardPage(SupportedDB[] supportedDBs) {

		ctx = InstallContext.getCtx();

		this.supportedDBs = supportedDBs;

		// Returning here leaves cbChooseDb null, so onShow, onBeforeNext and saveConfigCtx are
		// only usable on the interactive path.
		if (isSilent()) {
			return;
		}

		setLayout(new BorderLayout(5, 5));
        JPanel dbChoosePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		add(dbChoosePanel, BorderLayout.NORTH);

		cbChooseDb = new JComboBox<>();
		dbChoosePanel.add(cbChooseDb);

		JPanel settingsPanel = new JPanel();

		settingsPanel.setLayout(new CardLayout());

		for (SupportedDB db : supportedDBs) {
			DbComboWrapper wrapper = new DbComboWrapper(db);
			cbChooseDb.addItem(wrapper);

			// If no database is default, the combo box keeps the first item added, which it
			// selects automatically; with several defaults the last one wins.
			if (db.isDefault()) {
				cbChooseDb.setSelectedItem(wrapper);
			}

            JPanel dbPanel = new JPanel(new BorderLayout(5, 0));

            JPanel logoPanel = new JPanel(new BorderLayout());
            dbPanel.add(logoPanel, BorderLayout.EAST);
            // Every database needs a logo at /dblogo/<id>.png, since the icon is built straight
            // from this URL.
            URL url = this.getClass().getResource("/dblogo/" + db.getId() + ".png");
            JLabel logo = new JLabel(new ImageIcon(url));
            logoPanel.add(logo, BorderLayout.NORTH);
            dbPanel.add(db.createConfigPanel(), BorderLayout.CENTER);

			// Cards are named by the database class's simple name, the same key that the selection
			// listener and the initial show use.
			settingsPanel.add(dbPanel, db.getClass().getSimpleName());
		}

		add(settingsPanel, BorderLayout.CENTER);
		// The card layout starts on the first card; show the one of the selected (default) db.
		((CardLayout) settingsPanel.getLayout()).show(settingsPanel, ((DbComboWrapper) cbChooseDb.getSelectedItem()).db.getClass().getSimpleName());

		cbChooseDb.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				DbComboWrapper selected = (DbComboWrapper) cbChooseDb.getSelectedItem();
				((CardLayout) settingsPanel.getLayout()).show(settingsPanel, selected.db.getClass().getSimpleName());
			}
		});

	}

	protected abstract String getComponentName();

	@Override
	public void onShow() {
		super.onShow();

		String dbTypeId = ctx.getProperty(proprtiesCtxType, "db.type");
		if (dbTypeId != null) {
			// A matching id sets the selection, which fires the listener and switches the card; an
			// unknown stored id leaves the default choice. Each database reads its properties in
			// either branch.
			for (int i = 0; i < cbChooseDb.getItemCount(); i++) {
				if (cbChooseDb.getItemAt(i).db.getId().equals(dbTypeId)) {
					cbChooseDb.setSelectedIndex(i);
				}
				cbChooseDb.getItemAt(i).db.readPropertiesCtx(proprtiesCtxType);
			}
		} else {
			for (int i = 0; i < cbChooseDb.getItemCount(); i++) {
				cbChooseDb.getItemAt(i).db.readPropertiesCtx(proprtiesCtxType);
			}
		}
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		// copy db properties file from the silent install directory
		Path privateDir = (Path) ctx.getVarsCtxVal("private.silent.dest.path");
		Path src = privateDir.resolve(proprtiesCtxType.getFileName());

		if (Files.notExists(src)) {
			throw new SilentInstallException("db property file not found. (expected:[" + proprtiesCtxType.getFileName() + "])");
		}

		Path dest = Paths.get(ctx.getInstallDirPathStr(), "private", proprtiesCtxType.getFileName());

		try {
			Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new SilentInstallException("error create db property file");
		}

		// check data
		String type = ctx.getProperty(proprtiesCtxType, "db.type");
		SupportedDB thisDb = null;
		for (SupportedDB db : supportedDBs) {
			if (db.getId().equals(type)) {
				thisDb = db;
				break;
			}
		}

		if (thisDb == null) {
			throw new SilentInstallException("Incorrect db type: " + type);
		}

		try {
            logger.debug("jdbc.url [{}]", ctx.getProperty(proprtiesCtxType, "jdbc.url"));
            logger.debug("jdbc.username [{}]", ctx.getProperty(proprtiesCtxType, "jdbc.username"));
            // The message has no {} placeholder, so SLF4J drops the argument and the password
            // value is not logged.
            logger.debug("jdbc.password []", ctx.getProperty(proprtiesCtxType, "jdbc.password"));

			thisDb.check(ctx.getProperty(proprtiesCtxType, "jdbc.url"), 
					ctx.getProperty(proprtiesCtxType, "jdbc.username"),
                    ctx.getProperty(proprtiesCtxType, "jdbc.password"));
		} catch (SupportedDB.DbCheckException e) {
			throw new SilentInstallException("Error checking database", e);
		}

	}

	@Override
	public boolean onBeforeBack() {
		return true;
	}

	@Override
	public boolean onBeforeNext() {
		DbComboWrapper selected = (DbComboWrapper) cbChooseDb.getSelectedItem();
		try {
			selected.db.check();
		} catch (SupportedDB.DbCheckException e) {
			// The resource message receives the check error text as its format argument; returning
			// false keeps the wizard on this page.
			JOptionPane.showMessageDialog(MainFrame.mainFrame,
					String.format(MainFrame.resources.getString("msg.db.check_error"), e.getMessage()),
					MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	@Override
	public void disposePage() {

	}

	@Override
	public String getTitle() {
		// The resource key is built from the component name, for example "server" gives
		// "title.server_database".
		return MainFrame.resources.getString("title." + getComponentName() + "_database");
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		// A page that was never shown leaves its stored properties untouched; the context is
		// updated before the file is written from it.
		if (wasShown()) {
			saveConfigCtx();
			saveConfigFile();
		}
	}

	protected void saveConfigCtx() throws SaveConfigException {
		DbComboWrapper selected = (DbComboWrapper) cbChooseDb.getSelectedItem();
		selected.db.saveConfigurationCtx(proprtiesCtxType);
	}

	protected void saveConfigFile() throws SaveConfigException {
		ctx.saveConfiguration(proprtiesCtxType);
	}

	@Override
	public boolean isPageVisible() {
		// The component is looked up with the "com.alterel.tm." prefix, e.g. "server" becomes
		// "com.alterel.tm.server"; install.components must hold a List<String>.
		return super.isPageVisible() && 
				((List<String>) ctx.getVarsCtxVal("install.components")).contains("com.alterel.tm." + getComponentName());
	}

	private static class DbComboWrapper {

		private SupportedDB db;

		public DbComboWrapper(SupportedDB db) {
			super();
			this.db = db;
		}

		@Override
		public String toString() {
			// The combo box renders each item through toString, so this caption is what the user
			// sees.
			return db.getCaption();
		}

	}

}
