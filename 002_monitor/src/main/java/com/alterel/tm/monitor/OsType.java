/*
 * Operating system kinds; main exits when the controller reports unsupported.
 */
package com.alterel.tm.monitor;

public enum OsType {
    windows,
    linux,
    unsupported;
}
