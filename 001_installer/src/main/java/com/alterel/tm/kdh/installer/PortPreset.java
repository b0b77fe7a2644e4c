/*
 * Connection presets whose toString returns a localized caption looked up by name.
 */
package com.alterel.tm.kdh.installer;

public enum PortPreset {

	deflt, ethernet, gprs, dialup;
	
	public String toString() {
		return MainFrame.resources.getString("caption.portpreset." + name());
	}

}
