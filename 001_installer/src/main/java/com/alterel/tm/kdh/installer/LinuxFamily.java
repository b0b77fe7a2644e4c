/*
 * Linux distribution families the installer tells apart, with unknown for anything else.
 */
package com.alterel.tm.kdh.installer;

public enum LinuxFamily {
	ubuntu, debian, redHat, unknown;
}
