package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallSystemID;
import com.alterel.tm.kdh.installer.dba.MySQLSupport;
import com.alterel.tm.kdh.installer.dba.SupportedDB;

public class CAHDatabasePage extends BaseDbConfigWizardPage {
	private static final long serialVersionUID = 1L;
	/**
	 * The lowercase name of the CAH id, shared by the MySQL support and getComponentName.
	 */
	private static String componentName = InstallSystemID.CAH.name().toLowerCase();

	public CAHDatabasePage() {
		// MySQL is the only database offered.
		super(new SupportedDB[]{new MySQLSupport(componentName)});
	}

	@Override
	protected String getComponentName() {
		return componentName;
	}
}
