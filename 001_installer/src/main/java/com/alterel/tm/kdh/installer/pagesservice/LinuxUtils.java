/*
 * Linux helpers for the installer. They detect the distribution from /proc/version and cache the
 * result, create a system user when it is missing, read a parameter from a service file, and
 * change permissions or ownership through sudo. createLinuxUser relies on the cached distribution
 * to decide whether it can create users. A warning can also list every ancestor of an install
 * directory so that read access can be checked.
 */
package com.alterel.tm.kdh.installer.pagesservice;

import com.alterel.tm.kdh.installer.LinuxFamily;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxUtils {
    private static Logger logger = LoggerFactory.getLogger(LinuxUtils.class);
    /**
     * Shared cache, filled on the first getLinuxFamily call and never reset, even when the result
     * is unknown.
     */
    private static LinuxFamily linuxFamily;

    public static LinuxFamily getLinuxFamily() {
        if (linuxFamily != null) return linuxFamily;

        Utils.ExecResult res = Utils.exec("cat /proc/version", OsType.linux);
        System.out.println("cat /proc/version: "+res);
        if (res.getErrorLevel() == 0) {
            // Lines are checked in order and the first match wins; within one line UBUNTU is
            // tested before DEBIAN and RED HAT.
            for (String s: res.getStdout()) {
                s = s.toUpperCase();
                if (s.contains("UBUNTU")) {
                    linuxFamily = LinuxFamily.ubuntu;
                    break;
                }
                if (s.contains("DEBIAN")) {
                    linuxFamily = LinuxFamily.debian;
                    break;
                }
                if (s.contains("RED HAT")) {
                    linuxFamily = LinuxFamily.redHat;
                    break;
                }
            }
            if (linuxFamily == null) {
                logger.error(MainFrame.resources.getString("msg.unknownLinux"));
                linuxFamily = LinuxFamily.unknown;
            }
        } else {
            // A failing command also caches unknown, so detection is not retried later.
            logger.error(MainFrame.resources.getString("msg.linuxDetectError"));
            linuxFamily = LinuxFamily.unknown;
        }

        System.out.println("Linux family: "+linuxFamily);
        return linuxFamily;
    }

    public static void createLinuxUser(String userName) throws SaveConfigException {
        Utils.ExecResult res = Utils.exec("cat /etc/passwd", OsType.linux);
        if (res.getErrorLevel() != 0) {
            throw new SaveConfigException("Error querying system users list");
        }
        // An existing user ends the method with no change; a line for "apps" does not match user
        // "app" because the colon is required.
        for (String s: res.getStdout()) {
            // the user name is the first field of a passwd line
            if (s.startsWith(userName + ":")) return;
        }

        // All three known families share one useradd call, where -M skips creating a home
        // directory; an unknown family fails instead.
        switch (getLinuxFamily()) {
            case ubuntu:
            case debian:
            case redHat:
                res = Utils.exec("sudo /usr/sbin/useradd -M " + userName, OsType.linux);
                if (res.getErrorLevel() != 0) throw new SaveConfigException("Error creating user "+userName);
                break;
            default: throw new SaveConfigException("Unknown Linux distribution");
        }
    }

    public static String findParamInLinuxServiceFile(Path metaFilePath, String paramName) {
        // Matches NAME=value or Environment=NAME=value and captures everything after the name's
        // "="; for PATH_HOME, "Environment=PATH_HOME=/opt/x" yields "/opt/x".
        Pattern p = Pattern.compile("^(Environment=)?"+paramName+"\\=(.*)$");
        try (BufferedReader r = new BufferedReader(new FileReader(metaFilePath.toFile()))) {
            String line;
            Matcher m;
            while ((line = r.readLine()) != null) {
                m = p.matcher(line);
                if (m.matches()){
                    // The first matching line wins and later duplicates are ignored.
                    return m.group(2);
                }
            }
        } catch (Exception e) {
            // Read errors are logged and give null, just as a missing parameter does.
            logger.error("error parse info service",e);
        }
        return null;
    }

    public static void changePermissionsForFileInDir(Path dirPAth, int perm) {
        // perm is written out as decimal digits, so pass 755 to get mode 755, not the octal
        // literal 0755, which is 493; the exit status is discarded.
        exec("sudo", "chmod", "-R", Integer.toString(perm), dirPAth.toAbsolutePath().toString());
    }

    public static void changePermissionsFile(Path file, int perm) {
        exec("sudo", "chmod", Integer.toString(perm), file.toAbsolutePath().toString());
    }

    public static void changeOwnDirRecursive(Path dirPath, String user, String group) {
        // chown receives user and group joined as user:group; a failure shows only in the
        // inherited console output.
        exec("sudo", "chown", "-R", user + ":" + group, dirPath.toAbsolutePath().toString());

    }

    /**
     * Runs the command with its arguments as they are, without a shell, so a path is never split
     * or interpreted. Returns the exit status, or -1 when the command could not be run.
     */
    public static int exec(String... cmd) {
        try {
            // inheritIO sends the child's output straight to this process's console, so nothing is
            // captured for the caller.
            return new ProcessBuilder(cmd).inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return -1;
        }
    }


    public static void checkPermissionForParentDir(Path dirPath) {
        // This one fixed path is exempt from the warning.
        if ("/opt/alterel/sap".equals(dirPath.toAbsolutePath().toString())) return;

        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("================================\n");
        sb.append("check permission for directories:");

        List<String> listPathStr = new ArrayList<>();
        // Collects every ancestor nearest first, e.g. /a/b/c gives /a/b, /a and /, which the sort
        // then orders as text, ignoring case.
        processParentDir(dirPath, listPathStr);
        listPathStr.stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(el -> sb.append("\n").append(el));
        sb.append("\n");
        // The user name in the message is fixed text, not taken from a parameter.
        sb.append("you must have read permission for user: ").append("etp-user");

        sb.append("================================\n");
        sb.append("\n");
        sb.append("\n");
        logger.warn(sb.toString());
    }

    public static void processParentDir(Path dir, List<String> listPathStr) {
        // Recursion depth equals the number of path elements, ending at a path that has no parent.
        Path parent = dir.getParent();
        if (parent == null) return;
        listPathStr.add(parent.toString());
        processParentDir(parent, listPathStr);
    }
}
