/*
 * Reuses the systemd strategy for every operation except stopping. A failed systemctl stop is
 * accepted when each stderr line ends with " could not be found."; any other stderr line raises
 * SaveConfigException. A non-zero exit with empty stderr also passes.
 */
package com.alterel.tm.kdh.installer.serviceregistr.managestrategy;

import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.Utils;
import com.alterel.tm.kdh.installer.Utils.ExecResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerManageServiceStrategy extends SystemDManageServiceStrategy {
    private static Logger logger = LoggerFactory.getLogger(DockerManageServiceStrategy.class);

    @Override
    public void stopServce(String serviceName)  throws SaveConfigException {
        String cmd = "systemctl stop " + serviceName;
        ExecResult resExec = Utils.exec(cmd, OsType.linux);
        if (resExec.getErrorLevel() != 0) {
            long cntError = resExec.getStderr().stream().filter(ei -> !ei.endsWith(" could not be found.")).count();
            if (cntError > 0) {
                throw new SaveConfigException("error stop service: " + serviceName );
            }
        }
    }
}
