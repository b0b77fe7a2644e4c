/*
 * Windows service states, each with a human-readable description of what the state means.
 */
package com.alterel.tm.kdh.installer;

public enum ServiceStatusWinSW {
	NonExistent("indicates the service is not currently installed"),
	Started("to indicate the service is currently running"),
	Stopped("to indicate that the service is installed but not currently running"),
	Unknown("Unknown");
	
	private String caption;
	
	ServiceStatusWinSW(String caption){
		this.caption = caption;
	}
	
	
}
