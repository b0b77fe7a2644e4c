/*
 * Installer modes: fresh install, reconfigure, uninstall or upgrade.
 */
package com.alterel.tm.kdh.installer;

public enum ProcessType {
	install, configure, uninstall, upgrade

}
