/*
 * Four run states: not running, running, error, running with error.
 */
package com.alterel.tm.monitor;

public enum Status {
	notRunning,
	running,
	error,
	runningWithError
}
