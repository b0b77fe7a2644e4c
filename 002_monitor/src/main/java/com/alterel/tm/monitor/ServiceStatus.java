package com.alterel.tm.monitor;

/**
 * Represent current status of the service.
 */
public enum ServiceStatus {
	/**
	 * Only stopping and starting are transient; every other status is final.
	 */
	notInstalled(false),
	stopped(false),
	stopping(true),
	started(false),
	starting(true),
	unknown(false);
	
	private boolean trans;
	
	ServiceStatus(boolean trans){
		this.trans = trans;
	}
	
	/**
	 * Return true if status is transient, it means that status don't finally but his change to other status.
	 * 
	 * @return true if status transient.
	 */
	public boolean isTransient() {
		return trans;
	}
}
