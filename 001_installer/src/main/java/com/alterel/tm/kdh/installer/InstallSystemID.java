/*
 * Products the installer can target, each with a component package path and a default web context
 * path.
 */
package com.alterel.tm.kdh.installer;

public enum InstallSystemID {
	KDH("com.alterel.tm.kdh", "/kdh"), CAH("com.alterel.tm.cah", "/cah"), TMS("com.alterel.tm.clas", "/tms"), MON("ru.galtatra.monitoring", "/monitoring-service"), UNKNOWN("unknown", "/") ;
	
	private final String componentPath;
	private final String defaultContextPath;
	
	private InstallSystemID(String componentPath, String defaultContextPath) {
		this.componentPath = componentPath;
		this.defaultContextPath = defaultContextPath;
	}
	
	
	public String getComponentPath() {
		return componentPath;
	}
	
	/**
	 * Returns the first constant, in declaration order, whose component path contains the argument
	 * as a substring, else UNKNOWN; "com.alterel.tm" matches KDH although CAH and TMS contain it
	 * too.
	 */
	public static InstallSystemID findComponentPath(String componentPath) {
		for (InstallSystemID system : InstallSystemID.values()) {
			if (system.getComponentPath().contains(componentPath))
				return system;
		}
		
		return UNKNOWN;
	}
	
	public String getDefaultContextPath() {
		return defaultContextPath;
	}

}
