/*
 * Reads the installation path on Windows from the "path" string value under a fixed
 * HKEY_LOCAL_MACHINE registry key.
 */
package com.alterel.tm.kdh.installer.pagesservice;

import com.alterel.tm.kdh.installer.WinRegistry;

import java.lang.reflect.InvocationTargetException;

public class CheckComponentInstallWin implements CheckComponentInstall {

    @Override
    public String getInstallPath() {
        try {
            String key = "SOFTWARE\\Transaction Systems\\SAP";
            return WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, key, "path");
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            // Reflection failures are printed and swallowed, so callers get null here.
            e.printStackTrace();
        }
        return null;
    }

}
