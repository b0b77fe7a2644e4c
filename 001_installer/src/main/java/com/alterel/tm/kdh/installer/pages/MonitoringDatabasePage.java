/*
 * Configures the database page for the monitoring component with two SupportedDB options named
 * "monitoring", and shows it only when a non-null install.components list contains the monitoring
 * component id.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.dba.MySQLSupport;
import com.alterel.tm.kdh.installer.dba.OracleSupport;
import com.alterel.tm.kdh.installer.dba.SupportedDB;

import java.util.List;

public class MonitoringDatabasePage extends BaseDbConfigWizardPage {
	private static final long serialVersionUID = 1L;

	public MonitoringDatabasePage() {
		super(new SupportedDB[]{new MySQLSupport("monitoring"), new OracleSupport("monitoring")});
	}

	@Override
	protected String getComponentName() {
		return "monitoring";
	}
	
	@Override
	public boolean isPageVisible() {
		List<?> components = (List<?>) ctx.getVarsCtxVal("install.components");
		return components != null && components.contains("ru.galtatra.monitoring");
	}
}
