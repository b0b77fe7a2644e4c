/*
 * Hands out one lazily created monitor service per JVM, chosen by OS type on the first successful
 * call; later calls return the cached instance whatever osType they pass. The volatile field with
 * double-checked locking lets only one thread build it, and an unknown type throws without caching
 * anything.
 */
package com.alterel.tm.kdh.installer.monitor;

import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.SaveConfigException;

public class MonitorServiceFactory {

	private volatile static MonitorService currentMonitorService;

	public static MonitorService getCurrentMonitorService(OsType osType) throws SaveConfigException {

		MonitorService result;
		if (currentMonitorService != null) {
			result = currentMonitorService;
		} else {
			synchronized (MonitorServiceFactory.class) {
				if (currentMonitorService == null) {
                    if (osType == OsType.windows) {
                        currentMonitorService = new MonitorServiceWin();
                    } else if (osType == OsType.linux) {
                        currentMonitorService = new MonitorServiceLinux();
                    } else {
                        throw new SaveConfigException("error create monitor service. Unknown type system for install");
                    }
				}
				result = currentMonitorService;
			}
		}
		return result;
	}

}
