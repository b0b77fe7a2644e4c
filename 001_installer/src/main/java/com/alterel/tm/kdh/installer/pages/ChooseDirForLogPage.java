/*
 * Chooses the directory for log files, defaulting to a "serviceability" folder under the install
 * path. It stores that directory in the server properties context, together with a logback file
 * name derived from the installed system type. onShow preloads the radio buttons and directory
 * chooser from the stored property. onBeforeNext validates the choice, writes both properties and
 * can create the folder, and saveConfiguration creates it if needed, adjusts Linux ownership and
 * persists. The silent path works from stored properties and, for install or upgrade, copies
 * logback files into the install's "private" folder.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.FileSystemService;
import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.ProcessType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.pagesservice.LinuxUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseDirForLogPage extends BaseConfigWizardPage {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(ChooseDirForLogPage.class);
	private JFileChooser fileChooser;
	private JRadioButton radioUseDefaultPath, radioUseCustomPath;
	private InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.SERVER_PPOPERTIES_CTX;
	/**
	 * Set by onShow; saveConfiguration does nothing unless the page was displayed, so a skipped
	 * page never touches directories or persists properties.
	 */
	private boolean shown;

	public ChooseDirForLogPage() {
		this.ctx = InstallContext.getCtx();
		if (isSilent()) {
			return;
		}
		setLayout(new BorderLayout());
		radioUseDefaultPath = new JRadioButton(MainFrame.resources.getString("caption.dir.default") + ": ");
		radioUseCustomPath = new JRadioButton(MainFrame.resources.getString("caption.dir.custom"));

		ButtonGroup group = new ButtonGroup();
		group.add(radioUseDefaultPath);
		group.add(radioUseCustomPath);
		radioUseDefaultPath.setSelected(true);
		// The chooser is visible only while the custom option is selected; both buttons share this
		// listener so a click on either updates it.
		ActionListener radioActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fileChooser.setVisible(radioUseCustomPath.isSelected());
			}
		};
		radioUseCustomPath.addActionListener(radioActionListener);
		radioUseDefaultPath.addActionListener(radioActionListener);

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.PAGE_AXIS));
		topPanel.add(radioUseDefaultPath);
		topPanel.add(radioUseCustomPath);
		fileChooser = new JFileChooser();
		fileChooser.setControlButtonsAreShown(false);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setVisible(false);
		add(topPanel, BorderLayout.NORTH);
		add(fileChooser, BorderLayout.CENTER);
	}

	private Path getDefaultPath() {
		// For example, an install path of /opt/tm gives /opt/tm/serviceability; a null
		// "install.path" fails here.
		return Paths.get(ctx.getVarsCtxVal("install.path").toString(), "serviceability");
	}

	@Override
	public void onShow() {
		shown = true;
		super.onShow();

		File defaulLogDir = getDefaultPath().toFile();
		File logDirFile = null;
		// read the log directory property
		String logDirProperty = this.ctx.getProperty(proprtiesCtxType, getLoggingFilePath(), null);
		boolean isDefaultPath = false;
		if (logDirProperty == null) {
			logDirFile = defaulLogDir;
			isDefaultPath = true;
		} else {
			try {
				logDirFile = Paths.get(logDirProperty).toFile();
				// Default is detected by File equality, so the same folder stored in a different
				// form, e.g. as a relative path, counts as custom.
				isDefaultPath = defaulLogDir.equals(logDirFile);
			} catch (InvalidPathException ipe) {
				logger.error("erorr resolve dir for log files", ipe);
				logDirFile = defaulLogDir;
				isDefaultPath = true;
			}
		}
		radioUseDefaultPath.setSelected(isDefaultPath);
		if (!isDefaultPath) {
			fileChooser.setSelectedFile(logDirFile);
		}

		// The current directory is set in both cases so that switching to custom opens the chooser
		// at the stored or default folder.
		fileChooser.setCurrentDirectory(logDirFile);
		fileChooser.setVisible(!isDefaultPath);
		radioUseCustomPath.setSelected(!isDefaultPath);
		// The label is rebuilt on each show to append the default directory it stands for.
		radioUseDefaultPath.setText(MainFrame.resources.getString("caption.dir.default") + ": " + defaulLogDir);
	}

	public boolean onBeforeBack() {
		return true;
	}

	public boolean onBeforeNext() {
		File path;
		if (radioUseDefaultPath.isSelected()) {
			path = getDefaultPath().toFile();
		} else {
			// Without a selection in the chooser this is null, which the next check rejects.
			path = fileChooser.getSelectedFile();
		}
		if (path == null) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.select_dir"),
					MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// check spaces
		if (path.getAbsolutePath().contains(" ")) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.spaces_in_dir"),
					MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Both properties are written to the context before the existence check, so they stay
		// written even if the user then declines creating the folder or creation fails.
		ctx.writeProperty(proprtiesCtxType, getLoggingFilePath(), path.toString());

		// set logging .log file name for logback configuration
		InstallSystemID systemID = (InstallSystemID) ctx.getVarsCtxVal("type.system.install");
		// For example, a system type KDH yields the file name "kdh".
		ctx.writeProperty(proprtiesCtxType, getLoggingFileName(), systemID.name().toLowerCase());

		if (!path.exists()) {
			if (JOptionPane.showConfirmDialog(MainFrame.mainFrame,
					String.format(MainFrame.resources.getString("msg.dir_not_exists"), path.getAbsolutePath()),
					MainFrame.resources.getString("title.confirm"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return false;
			}
			// mkdirs also creates missing parents; false means creation failed and the page is
			// kept.
			if (!path.mkdirs()) {
				JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.dir_create_error"),
						MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isPageVisible() {
		return super.isPageVisible();
	}

	@Override
	public void disposePage() {
	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.log_dir");
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		if (shown) {
			// change owner if need etp-user

			Path logDestDirPath = null;
			try {
				// Reads the value onBeforeNext wrote, so the folder is created here if it was not
				// created earlier.
				String logDestDirProperty = ctx.getProperty(proprtiesCtxType, getLoggingFilePath());
				logDestDirPath = Paths.get(logDestDirProperty);
				if (Files.notExists(logDestDirPath)) {
					Files.createDirectories(logDestDirPath);
				}
				// On Linux the permissions and owner are applied on every save, even when the
				// folder already existed; any failure in this block becomes a SaveConfigException.
				if (ctx.getVarsCtxVal("os.type.install").equals(OsType.linux)) {
					LinuxUtils.changePermissionsForFileInDir(logDestDirPath, 764);
					LinuxUtils.changeOwnDirRecursive(logDestDirPath, "etp-user", "etp-user");
				}

			} catch (Exception e) {
				logger.error("error create directory for log", e);
				throw new SaveConfigException("error create directory for log");
			}
			// The parent directory check runs after the folder exists, and its failure aborts
			// before properties are persisted.
			if (ctx.getVarsCtxVal("os.type.install").equals(OsType.linux)) {
				try {
					LinuxUtils.checkPermissionForParentDir(logDestDirPath);
				} catch (Exception e) {
					logger.error("error change owner", e);
					throw new SaveConfigException(e.getMessage());
				}
			}
			ctx.saveConfiguration(proprtiesCtxType);
		}
	}

	public void doSilentInstall() throws SilentInstallException {
		// create directory if needed
		Path logDestDirPath = Paths
				.get(ctx.getProperty(proprtiesCtxType, getLoggingFilePath(), getDefaultPath().toString()));
		if (Files.notExists(logDestDirPath)) {
			try {
				Files.createDirectories(logDestDirPath);
				// Unlike saveConfiguration, Linux permissions and owner are set only when the
				// folder is newly created here.
				if (ctx.getVarsCtxVal("os.type.install").equals(OsType.linux)) {
					LinuxUtils.changePermissionsForFileInDir(logDestDirPath, 764);
					LinuxUtils.changeOwnDirRecursive(logDestDirPath, "etp-user", "etp-user");
				}
			} catch (IOException e) {
				throw new SilentInstallException("Error creating directory " + logDestDirPath.toAbsolutePath());
			}
		}
		if (ctx.getVarsCtxVal("os.type.install").equals(OsType.linux)) {
			// check permission for parent dir. If need change owner.
			try {
				LinuxUtils.checkPermissionForParentDir(logDestDirPath);
			} catch (Exception e) {
				logger.error("error change owner", e);
				throw new SilentInstallException(e.getMessage());
			}
		}
		// set logging .log file name for logback configuration
		InstallSystemID systemID = (InstallSystemID) ctx.getVarsCtxVal("type.system.install");
		ctx.writeProperty(proprtiesCtxType, getLoggingFileName(), systemID.name().toLowerCase());
		// Logback files are copied only for install and upgrade, not for configure or uninstall.
		if (ctx.getVarsCtxVal("process.type") == ProcessType.install
				|| ctx.getVarsCtxVal("process.type") == ProcessType.upgrade) {
			silentCopyLogbackSpring();
		}
	}

	private void silentCopyLogbackSpring() {
		InstallSystemID systemID = (InstallSystemID) ctx.getVarsCtxVal("type.system.install");
		// Runs only for KDH or CAH and only when "private.silent.dest.path" holds a Path;
		// otherwise nothing is copied.
		if ((systemID == InstallSystemID.KDH || systemID == InstallSystemID.CAH) && ctx.getVarsCtxVal("private.silent.dest.path") != null && (ctx.getVarsCtxVal("private.silent.dest.path") instanceof Path)) {
			ArrayList<String> logbackAppender = new ArrayList<>();
			logbackAppender.add("");
			logbackAppender.add("web");
			logbackAppender.add("iop");
			for (String appender : logbackAppender) {
				// The empty entry maps to "logback-spring.xml"; "web" gives
				// "logback-spring_web.xml" and "iop" gives "logback-spring_iop.xml".
				String logbackFile = appender.isEmpty() ? "logback-spring.xml" : "logback-spring.xml".replace(".xml", String.format("_%s.xml", appender));
				Path logbackXmlPath = ((Path)ctx.getVarsCtxVal("private.silent.dest.path")).resolve(logbackFile);
				// A missing source file is skipped without a log entry.
				if (Files.exists(logbackXmlPath)) {
					try {
						Path installLogbackXmlPath = Paths.get(ctx.getInstallDirPathStr(), "private");
						FileSystemService.createDirIfNotExists(installLogbackXmlPath);
						Files.copy(logbackXmlPath, installLogbackXmlPath.resolve(logbackFile), StandardCopyOption.REPLACE_EXISTING);
						// The key is "logging.config" plus the suffix, e.g. "logging.configweb";
						// the value is an option string with a leading space pointing at the
						// copied file, such as "
						// --logging.config=<install>/private/logback-spring_web.xml".
						String key = String.format("%s%s", "logging.config", appender);
						ctx.putVarsCtxVal(key, String.format(" --logging.config=%s%s%s", installLogbackXmlPath.toAbsolutePath().toString(), System.getProperty("file.separator"), logbackFile));
					} catch (IOException ioe) {
						// A copy failure is logged and the loop continues with the next file.
						logger.error("Can't copy {} to /private: {}", logbackFile, ioe);
					}
				}
			}
		}
	}

	private String getLoggingFilePath() {
		// KDH and CAH use "logging.file.path"; every other system type, null included, uses
		// "logging.path".
		InstallSystemID systemID = (InstallSystemID) ctx.getVarsCtxVal("type.system.install");
		if (systemID == InstallSystemID.KDH || systemID == InstallSystemID.CAH)
			return "logging.file.path";
		else
			return "logging.path";
	}

	private String getLoggingFileName() {
		// Same split as getLoggingFilePath: "logging.file.name" for KDH and CAH, "logging.file"
		// otherwise.
		InstallSystemID systemID = (InstallSystemID) ctx.getVarsCtxVal("type.system.install");
		if (systemID == InstallSystemID.KDH || systemID == InstallSystemID.CAH)
			return "logging.file.name";
		else
			return "logging.file";
	}

}
