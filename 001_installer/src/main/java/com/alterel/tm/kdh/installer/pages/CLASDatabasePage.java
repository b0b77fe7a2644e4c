/*
 * Database settings page of the "clas" component. It hands BaseDbConfigWizardPage four database
 * supports, each built with the same name that getComponentName returns, so the page and every
 * offered database refer to one component.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.dba.HsqlDbSupport;
import com.alterel.tm.kdh.installer.dba.MySQLSupport;
import com.alterel.tm.kdh.installer.dba.OracleSupport;
import com.alterel.tm.kdh.installer.dba.SQLServerSupport;
import com.alterel.tm.kdh.installer.dba.SupportedDB;

public class CLASDatabasePage extends BaseDbConfigWizardPage {
	private static final long serialVersionUID = 1L;

	private static String componentName = "clas";

	public CLASDatabasePage() {
		// MySQL, Oracle, SQL Server and HSQLDB are offered, each built for the "clas" component.
		super(new SupportedDB[]{new MySQLSupport(componentName), new OracleSupport(componentName),
				new SQLServerSupport(componentName), new HsqlDbSupport(componentName)});
	}

	@Override
	protected String getComponentName() {
		return componentName;
	}
}
