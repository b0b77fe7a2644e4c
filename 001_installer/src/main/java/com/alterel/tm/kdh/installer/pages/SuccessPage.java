/*
 * The final wizard page, which marks the run as finished and, on Finish, completes an install or
 * configure run. For those runs it writes four fixed "dll." settings to private/tms-iop.properties
 * under the install path when the system is neither CAH nor KDH. It then either starts the Windows
 * auto-run command or, on Linux, hands the install directory to etp-user and checks the parent
 * directory's permissions. The title follows the process type in the context, and doSilentInstall
 * runs the same save step.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.ProcessType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.pagesservice.InstallerService;
import com.alterel.tm.kdh.installer.pagesservice.LinuxUtils;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuccessPage extends JPanel implements WizardPage {
	private static final Logger logger = LoggerFactory.getLogger(SuccessPage.class);
	private static final long serialVersionUID = 1L;
	private JLabel labelCaption;
	InstallContext ctx = InstallContext.getCtx();

	public SuccessPage() {
		// In silent mode no label is built, so labelCaption stays null.
		if (BaseWizardPage.isSilent()) {
			return;
		}
		setLayout(new BorderLayout());
		labelCaption = new JLabel(MainFrame.resources.getString("captions.click_finish_to_save"));
		labelCaption.setHorizontalAlignment(JLabel.CENTER);
		add(labelCaption, BorderLayout.CENTER);
	}

	@Override
	public void onShow() {
		ctx.putVarsCtxVal("install.finished", Boolean.TRUE);
		// The caption telling the user to click Finish is hidden for uninstall runs.
		labelCaption.setVisible((ProcessType) ctx.getVarsCtxVal("process.type") != ProcessType.uninstall);
	}

	@Override
	public boolean onBeforeBack() {
		return false;
	}

	@Override
	public boolean onBeforeNext() {
		return true;
	}

	@Override
	public boolean isPageVisible() {
		InstallContext ctx = InstallContext.getCtx();
		// The page shows only while "system.error" is Boolean.FALSE; an absent value (null) also
		// hides it.
		return (ctx.getVarsCtxVal("system.error") == Boolean.FALSE);
	}

	@Override
	public void disposePage() {
	}

	@Override
	public String getTitle() {
		switch ((ProcessType) ctx.getVarsCtxVal("process.type")) {
		case configure:
			return MainFrame.resources.getString("title.configuration_success");
		case install:
			return MainFrame.resources.getString("title.install_success");
		case uninstall:
			return MainFrame.resources.getString("title.uninstall_success");
		case upgrade:
			return MainFrame.resources.getString("title.upgrade_success");
		// Any process type without a case here gets a null title.
		default:
			return null;

		}
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		if (ctx.getVarsCtxVal("process.type") == ProcessType.install
				|| ctx.getVarsCtxVal("process.type") == ProcessType.configure) {
			if (ctx.getVarsCtxVal("type.system.install") != InstallSystemID.CAH
					&& ctx.getVarsCtxVal("type.system.install") != InstallSystemID.KDH) {
				File path = (File) ctx.getVarsCtxVal("install.path");
				File tmsFile = new File(new File(path, "private"), "tms-iop.properties");
				// An install replaces an existing file with fresh defaults, while a configure run
				// keeps an existing file as it is.
				if (ctx.getVarsCtxVal("process.type") == ProcessType.install && tmsFile.exists()) {
					tmsFile.delete();
				}
				if (!tmsFile.exists()) {
					try {
						// If the private directory is missing, the stream constructor fails with
						// an IOException, which is reported as SaveConfigException; the finally
						// block closes the stream even when store fails.
						FileOutputStream fos = new FileOutputStream(tmsFile);
						try {
							Properties props = new Properties();
							props.setProperty("dll.blockSize", "1700");
							props.setProperty("dll.sessionTimeout", "30");
							props.setProperty("dll.xmFormatDelay", "100");
							props.setProperty("dll.firstBlockAcceptTimeout", "5");
							props.store(fos, null);
						} finally {
							fos.close();
						}
					} catch (IOException e) {
						throw new SaveConfigException(e.getMessage(), e);
					}
				}
			}
			OsType osType = InstallerService.getOsType();
			// A failure to start the auto-run command is only printed, so saving still succeeds,
			// whereas any failure in the Linux step aborts with SaveConfigException. Other
			// operating systems run neither step.
			if (osType == OsType.windows && JavaPathPage.autoRunCommand != null) {
				try {
					Runtime.getRuntime().exec(JavaPathPage.autoRunCommand);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (osType == OsType.linux) {
				try {
					InstallContext ctx = InstallContext.getCtx();
					LinuxUtils.changeOwnDirRecursive(ctx.getInstallDirPath(), "etp-user", "etp-user");
					LinuxUtils.checkPermissionForParentDir(ctx.getInstallDirPath());
				} catch (Exception e) {
					logger.error("error change owner", e);
					throw new SaveConfigException(e.getMessage());
				}
			}

		}
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		try {
			saveConfiguration();
		} catch (SaveConfigException e) {
			throw new SilentInstallException("Error finalizing configuration", e);
		}
	}

}
