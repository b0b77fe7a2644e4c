/*
 * Init system kinds that ServiceResolver can detect on Linux, with UNKNOWN as fallback.
 */
package com.alterel.tm.monitor.services;

public enum LinuxInitSystemType {

    INITD,
    SYSTEMD,
    UNKNOWN;
}
