/*
 * A database settings page for TS Plus statistics, built on the shared database page with only
 * MySQL support and with its own context properties type. Its values are stored under keys
 * prefixed with "tsplus.". onShow copies them to the plain keys the base page reads, and
 * saveConfiguration moves them back before writing the file. The checkbox decides both the stored
 * "store" flag and whether the base page validates the connection.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.dba.MySQLSupport;
import com.alterel.tm.kdh.installer.dba.SupportedDB;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.JCheckBox;

public class TSPlusDatabasePage extends BaseDbConfigWizardPage {
	private static final long serialVersionUID = 1L;

	private static String componentName = InstallSystemID.TMS.name().toLowerCase();
	private JCheckBox cbUseTsPlus;

	public TSPlusDatabasePage() {
		super(new SupportedDB[] { new MySQLSupport("tsplus") });
		// This is set before the silent check, so silent runs also use the TS Plus properties
		// type.
		proprtiesCtxType = InstallContext.ProprtiesCtxType.TS_PLUS_DB_PROPERTIES;
		if (isSilent()) {
			return;
		}
		cbUseTsPlus = new JCheckBox(MainFrame.resources.getString("caption.use_tsplus_stat"));
		add(cbUseTsPlus, BorderLayout.SOUTH);
	}

	@Override
	protected String getComponentName() {
		return "clas";
	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.tsplus_database");
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		try {
			super.saveConfigFile();
		} catch (Exception e) {
			throw new SilentInstallException(e.getMessage());
		}
	}
	@Override
	public void onShow() {
		// This is taken before super.onShow, and the checkbox is loaded from the context only when
		// the page had not been shown before.
		boolean wasShownBefore = wasShown();
		// Saved values sit under the "tsplus." prefix; they go back under the keys the page reads.
		Arrays.asList("jdbc.url", "jdbc.username", "jdbc.password", "db.type", "store").forEach(key -> {
			String value = ctx.getProperty(proprtiesCtxType, "tsplus." + key);
			if (value != null) ctx.writeProperty(proprtiesCtxType, key, value);
		});
		super.onShow();
		if(!wasShownBefore){
			cbUseTsPlus.setSelected(Boolean.parseBoolean(ctx.getProperty(proprtiesCtxType, "store", "false")));
		}
	}
	@Override
	public void saveConfiguration() throws SaveConfigException {
		if (wasShown()) {
			ctx.writeProperty(proprtiesCtxType, "store", Boolean.toString(cbUseTsPlus.isSelected()));
			super.saveConfigCtx();
			// After the base page has stored the edited values, each plain key is removed and its
			// value rewritten under the prefix, so "jdbc.url" becomes "tsplus.jdbc.url".
			Arrays.asList("jdbc.url", "jdbc.username", "jdbc.password", "db.type", "store").forEach(key -> {
				String value = ctx.getProperty(proprtiesCtxType, key);
				ctx.removeProperty(proprtiesCtxType, key);
				ctx.writeProperty(proprtiesCtxType, "tsplus." + key, value);
			});
			super.saveConfigFile();
		}
	}

	@Override
	public boolean onBeforeNext() {
		// When the box is unchecked, the connection fields are not validated.
		if (cbUseTsPlus.isSelected()) {
			return super.onBeforeNext();
		}
		return true;
	}

}
