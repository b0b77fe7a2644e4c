/*
 * Turns the command-line arguments of a silent run into an operation, an install path and a
 * private config directory. fillParams makes two passes over the arguments: the first picks the
 * operation and an optional install path, and the second finds --privatedir. It then checks the
 * operation against the installed state reported by InstallerService and resolves the private
 * directory. The getters are meaningful only after fillParams returns normally.
 */
package com.alterel.tm.kdh.installer.components;

import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.ProcessType;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.pagesservice.InstallerService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SilentInstallMeta {

    Logger logger = LoggerFactory.getLogger(SilentInstallMeta.class);

    private ProcessType processType;
    private String installPath;
    private Path privatePath;

    public void fillParams(String[] args) throws Exception {
        // When several operation flags appear, the last one wins; unknown arguments are ignored.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--install")) {
                processType = ProcessType.install;
                // The argument after --install is taken as the path unless it is another flag
                // such as --privatedir.
                if(i+1 < args.length && !args[i + 1].startsWith("--")){
                    installPath = args[i + 1];
                }
                // Skips the path argument; when the next argument is --privatedir it is skipped
                // here too, and the second pass below still finds it.
                ++i;
            } else if (args[i].equals("--configure")) {
                processType = ProcessType.configure;
            } else if (args[i].equals("--uninstall")) {
                processType = ProcessType.uninstall;
            } else if (args[i].equals("--upgrade")) {
                processType = ProcessType.upgrade;
            }
        }
        if (processType == null) {
            logger.error("Please specify operation type: install or etc");
            throw new SilentInstallException("Please specify operation type: install or etc");
        }

        if (processType == ProcessType.install) {
            // A fresh install is refused when InstallerService already reports an install path.
            if (InstallerService.getInstallPath() != null) {
                logger.error("System is already installed!");
                throw new SilentInstallException("System is already installed!");
            }
            if (installPath == null) {
                // Without an explicit path, the default depends only on the operating system
                // reported by InstallerService.
                if ((InstallerService.getOsType() == OsType.windows)) {
                    installPath = Paths.get("C:\\TRSYS\\SAP").toAbsolutePath().toString();
                } else {
                    installPath = Paths.get("/opt/alterel/sap").toAbsolutePath().toString();
                }
            }

        } else {
            // Configure, uninstall and upgrade always use the recorded install path and fail when
            // there is none.
            installPath = InstallerService.getInstallPath();
            if (installPath == null) {
                System.out.println("System is not installed.");
                throw new SilentInstallException("System is not installed.");
            }
        }

        String privatePathStr = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--privatedir")) {
                // A trailing --privatedir with no value leaves the string null, so the default
                // directory is used.
                if(i+1 < args.length) {
                    privatePathStr = args[i + 1];
                }
                ++i;
            }
        }
        // Uninstall gets no private directory, so privatePath stays null for it.
        if (processType == ProcessType.install || processType == ProcessType.configure ||
                processType == ProcessType.upgrade) {
            privatePath = processPrivateDir(privatePathStr);
        }
    }

    private Path processPrivateDir(String privatePathStr) throws SilentInstallException {
        Path privatePathL = null;
        // The default is the relative path private, resolved against the working directory; either
        // way the directory must already exist or a SilentInstallException is thrown.
        if (privatePathStr == null || privatePathStr.isEmpty()) {
            privatePathL = Paths.get("private");
            if (Files.notExists(privatePathL)) {
                throw new SilentInstallException("config dir must be specified.");
            }
        } else {
            privatePathL = Paths.get(privatePathStr);
            if (Files.notExists(privatePathL)) {
                throw new SilentInstallException("dir " + privatePathStr + " not exists");
            }
        }
        return privatePathL;
    }

    public ProcessType getProcessType() {
        return processType;
    }

    public String getInstallPath() {
        return installPath;
    }

    public Path getPrivatePath() {
        return privatePath;
    }
}
