/*
 * Checks for administrator rights on Windows by looking for the well-known Administrators group
 * SID in the output of whoami /groups.
 */
package com.alterel.tm.kdh.installer.pagesservice;

import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.Utils;

public class WindowsUserRightsService {
    private static final String adminGroup = "S-1-5-32-544";

    public static boolean isAdmin() {
        Utils.ExecResult r = Utils.exec("whoami /groups", OsType.windows);
        if (r.getErrorLevel() != 0) return false;
        // The SID must be surrounded by spaces, so a longer SID containing it does not match; a
        // failing command means not admin.
        return r.getStdout().stream()
                .filter(str -> str.contains(" " + adminGroup + " "))
                .count() > 0;
    }
}
