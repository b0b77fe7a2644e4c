/*
 * Operating systems the installer handles: Windows and Linux.
 */
package com.alterel.tm.kdh.installer;

public enum OsType {
	windows, linux;

}
