/*
 * Service states; isTransient is true only for stopping and starting, the states between stable
 * ones.
 */
package com.alterel.tm.kdh.installer;

public enum ServiceStatus {

	notInstalled(false), stopped(false), stopping(true), started(false), starting(true), unknown(false);

	private boolean trans;

	private ServiceStatus(boolean trans) {
		this.trans = trans;
	}

	public boolean isTransient() {
		return trans;
	}
}
