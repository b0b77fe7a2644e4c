/*
 * CPU architectures: 32-bit x86 or 64-bit x64.
 */
package com.alterel.tm.kdh.installer;

public enum PlatformArchitecture {
	x86, x64;

}
