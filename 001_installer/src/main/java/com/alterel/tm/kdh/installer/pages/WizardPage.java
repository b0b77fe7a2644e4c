package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;

/**
 * Interface to be implemented by wizard pages.
 */
public interface WizardPage {

	/**
	 * Called before page is shown.
	 */
	void onShow();

	/**
	 * Called before clicking on "Back" button. If page returns "false", "Back"
	 * button is disabled.
	 * 
	 * @return true if "back" is allowed, false otherwise.
	 */
	boolean onBeforeBack();

	/**
	 * Called before clicking on "Next" button. If page returns "false", "Next"
	 * button is disabled.
	 * 
	 * @return true if pressing "Next" is allowed, false otherwise.
	 */
	boolean onBeforeNext();

	/**
	 * Should return true if page should be visible at the moment
	 * 
	 * @return true if page should be visible at the moment
	 */
	boolean isPageVisible();

	/**
	 * Called when page is not active anymore and should dispose all used UI
	 * resources to it.
	 */
	void disposePage();

	/**
	 * Returns page title.
	 * 
	 * @return page title to show on top of the page.
	 */
	String getTitle();

	/**
	 * Called when user finished wizard and all pages should save their
	 * configuration.
	 * 
	 * @throws SaveConfigException if the configuration could not be saved
	 */
	void saveConfiguration() throws SaveConfigException;

	/**
	 * Method to perform silent installation
	 * 
	 * @throws SilentInstallException if silent installation failed
	 */
	void doSilentInstall() throws SilentInstallException;
}
