package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;

import javax.swing.JPanel;

/**
 * Common base of the wizard pages: a panel that MainFrame shows as one card.
 */
public abstract class BaseWizardPage extends JPanel implements WizardPage {

	private static final long serialVersionUID = 1L;

	/**
	 * True when MainFrame runs with --silent; pages then build no components.
	 */
	public static boolean isSilent() {
		return InstallContext.getCtx().getVarsCtxVal("system.silent") == Boolean.TRUE;
	}

	protected void enableNextButton(final boolean enable) {
		if (MainFrame.mainFrame != null)
			MainFrame.mainFrame.enableNextButton(enable);
	}

	/**
	 * After an error every page is hidden, so the wizard moves on to ErrorPage.
	 */
	@Override
	public boolean isPageVisible() {
		return InstallContext.getCtx().getVarsCtxVal("system.error") != Boolean.TRUE;
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
	}
}
