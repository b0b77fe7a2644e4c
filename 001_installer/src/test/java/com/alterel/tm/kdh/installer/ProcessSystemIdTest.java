package com.alterel.tm.kdh.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.pagesservice.InstallerService;

import org.junit.jupiter.api.Test;

/**
 * Every process starts by resolving the component's system (MainFrame.main stops on UNKNOWN); the
 * system's component path is the prefix by which installed unit files are found.
 */
class ProcessSystemIdTest {

	@Test
	void eachProductComponentResolvesToItsSystem() {
		assertEquals(InstallSystemID.KDH, resolve("com.alterel.tm.kdh"));
		assertEquals(InstallSystemID.CAH, resolve("com.alterel.tm.cah"));
		assertEquals(InstallSystemID.TMS, resolve("com.alterel.tm.clas"));
		assertEquals(InstallSystemID.UNKNOWN, resolve("com.example.other"));
		assertEquals("/kdh", InstallSystemID.KDH.getDefaultContextPath());
		assertEquals("/tms", InstallSystemID.TMS.getDefaultContextPath());
	}

	static InstallSystemID resolve(String id) {
		TMComponent c = new TMComponent();
		c.setId(id);
		return InstallerService.resolveSystemId(c);
	}
}
