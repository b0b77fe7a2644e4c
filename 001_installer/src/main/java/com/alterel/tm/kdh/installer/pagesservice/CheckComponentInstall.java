/*
 * Abstracts the platform-specific lookup of an existing installation's home path.
 */
package com.alterel.tm.kdh.installer.pagesservice;

public interface CheckComponentInstall {
    public String getInstallPath() throws Exception;
}
