/*
 * Supported message protocols, each mapped to a fixed protocol name key.
 */
package com.alterel.tm.kdh.installer;

public enum ProtocolType {
	iso8583("protocol.iso8583"), 
	sa("protocol.sa");
	
	private String name;
	
	private ProtocolType(String name) {
		this.name = name;
	}
	
	public String getProtocolName() {
		return name;
	}
	

}
