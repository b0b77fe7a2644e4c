/*
 * Names the Linux init-system variants INITD, SYSTEMD, DOCKER_SYSTEMD and UNKNOWN.
 */
package com.alterel.tm.kdh.installer.serviceregistr.managestrategy;

public enum LinuxInitSystemType {INITD, SYSTEMD, DOCKER_SYSTEMD, UNKNOWN}
