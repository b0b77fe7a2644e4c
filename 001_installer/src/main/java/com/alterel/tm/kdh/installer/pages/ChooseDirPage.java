/*
 * Wizard page that picks the install directory: either a fixed per-OS default or a folder chosen
 * in an embedded directory chooser. On Next it checks the choice, offers to create a missing
 * folder and stores it in the shared context under install.path. saveConfiguration reads that
 * value back to record it in the Windows registry, or on Linux creates the application user whose
 * name CopyPage's chown also uses. In silent mode no widgets are built, and doSilentInstall does
 * the same work from an install.path already present in the context.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.ProcessType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.WinRegistry;
import com.alterel.tm.kdh.installer.pagesservice.InstallerService;
import com.alterel.tm.kdh.installer.pagesservice.LinuxUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ChooseDirPage extends BaseWizardPage {

	private static final long serialVersionUID = 1L;

	private JFileChooser fileChooser;

	private JRadioButton radioUseDefaultPath;
	private JRadioButton radioUseCustomPath;

	/**
	 * Set by onShow; saveConfiguration acts only when it is true.
	 */
	private boolean shown;

	private InstallContext ctx = InstallContext.getCtx();

	public ChooseDirPage() {
		
		// In silent mode the constructor stops here, so the radio buttons and chooser stay null;
		// silent runs go through doSilentInstall instead.
		if (isSilent()) {
			return;
		}		
		
		setLayout(new BorderLayout());

		radioUseDefaultPath = new JRadioButton(MainFrame.resources.getString("caption.dir.default") + ": " + getDefaultPath());

		radioUseCustomPath = new JRadioButton(MainFrame.resources.getString("caption.dir.custom"));

		ButtonGroup group = new ButtonGroup();
		group.add(radioUseDefaultPath);
		group.add(radioUseCustomPath);

		radioUseDefaultPath.setSelected(true);

		// One listener on both radios keeps the chooser visible exactly while the custom option is
		// selected.
		ActionListener radioActionListener = new ActionListener() {
			
			@Override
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
		// No Approve button is needed because onBeforeNext reads the current selection straight
		// from the chooser.
		fileChooser.setControlButtonsAreShown(false);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// The chooser opens at the nearest existing part of the default path, because the default
		// folder itself may not exist yet.
		fileChooser.setCurrentDirectory(getExistingDir(new File(getDefaultPath())));
		fileChooser.setVisible(false);

		add(topPanel, BorderLayout.NORTH);
		add(fileChooser, BorderLayout.CENTER);

	}
	
	/**
	 * Fixed default directory for the running OS; any OS other than Windows gets the Unix-style
	 * path.
	 */
	private String getDefaultPath() {
		if(InstallerService.getOsType() == OsType.windows) {
			return Paths.get("C:\\TRSYS\\SAP").toAbsolutePath().toString();
		} else {
			return Paths.get("/opt/alterel/sap").toAbsolutePath().toString();
		}
	}
	
	// Nearest existing ancestor of the given directory, or the first file system root
	private File getExistingDir(File dir) {
		
		File r = dir;
		
		// Walks up parents until one exists: for /opt/alterel/sap with only /opt present it tries
		// /opt/alterel next, then returns /opt. getParentFile gives null past a root, for example
		// a missing drive root, and then the first entry of File.listRoots is used.
		while(!r.exists()) {
			
			r = r.getParentFile();
			
			if (r == null) {
				return File.listRoots()[0];
			}
		}
		
		return r;
		
	}

	@Override
	public void onShow() {
		shown = true;
	}

	@Override
	public boolean onBeforeBack() {
		return true;
	}

	@Override
	public boolean onBeforeNext() {

		File path;
		// With the custom option chosen but nothing picked in the chooser, getSelectedFile returns
		// null and the first check below keeps the user on this page.
		if (radioUseDefaultPath.isSelected()) {
			path = new File(getDefaultPath());
		} else {
			path = fileChooser.getSelectedFile();
		}

		if (path == null) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame,
				MainFrame.resources.getString("msg.select_dir"),
				MainFrame.resources.getString("title.error"),
				JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// Any space in the absolute path is refused, including one in a parent folder, so /home/my
		// apps/x fails here.
		if (path.getAbsolutePath().contains(" ")) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame,
				MainFrame.resources.getString("msg.spaces_in_dir"),
				MainFrame.resources.getString("title.error"),
				JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// A missing folder is created with all its parents only after the user confirms;
		// declining, or a failed mkdirs, keeps the user on this page.
		if (!path.exists()) {

			if (JOptionPane.showConfirmDialog(
					MainFrame.mainFrame,
					String.format(MainFrame.resources
							.getString("msg.dir_not_exists"), path.getAbsolutePath()),
					MainFrame.resources.getString("title.confirm"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return false;
			}

			if (!path.mkdirs()) {

				JOptionPane.showMessageDialog(MainFrame.mainFrame,
						MainFrame.resources.getString("msg.dir_create_error"),
						MainFrame.resources.getString("title.error"),
						JOptionPane.ERROR_MESSAGE);
				return false;

			}

		}
		
		// Stored as a File; saveConfiguration and doSilentInstall cast it back to File.
		ctx.putVarsCtxVal("install.path", path);

		return true;
	}

	@Override
	public boolean isPageVisible() {
		// Shown only for an install run and only until CopyPage has set copy.finished, so the
		// directory cannot be changed once files are in place; an unset flag counts as not
		// finished.
		return super.isPageVisible()
				&& ctx.getVarsCtxVal(CopyPage.VAR_COPY_FINISHED) != Boolean.TRUE
				&& ctx.getVarsCtxVal("process.type") == ProcessType.install;
	}

	@Override
	public void disposePage() {

	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.install_dir");
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
			
		if(shown) {
			// The OS comes from the context key os.type.install here, while doSilentInstall asks
			// InstallerService directly.
			OsType osType = (OsType)ctx.getVarsCtxVal("os.type.install");
			if(osType == OsType.windows) {					
				try {
					// The key is created before its value is written; a registry failure shows a
					// dialog and then stops saving with SaveConfigException.
					WinRegistry.createKey(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Transaction Systems\\SAP");
					WinRegistry.writeStringValue(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Transaction Systems\\SAP", "path", ((File)ctx.getVarsCtxVal("install.path")).getAbsolutePath());
				} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
					JOptionPane.showMessageDialog(MainFrame.mainFrame,
						String.format(MainFrame.resources
							.getString("msg.save_config_error"), "windows registry access error"),
						MainFrame.resources
							.getString("title.error"),
						JOptionPane.ERROR_MESSAGE);
					
					throw new SaveConfigException("windows registry access error");
				}
			} else if(osType == OsType.linux) {
				LinuxUtils.createLinuxUser("etp-user");
			}
		}
		
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {

		// The context must already hold install.path as a File; unlike the interactive path, a
		// missing folder is created without asking.
		File dir = (File)ctx.getVarsCtxVal("install.path");
		
		if(!dir.exists()) {
			if(!dir.mkdirs()) {
				throw new SilentInstallException("Error creating directory " + dir.getAbsolutePath());
			}
		}

		OsType osType = InstallerService.getOsType();
		if(osType == OsType.windows) {					
			try {
				WinRegistry.createKey(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Transaction Systems\\SAP");
				WinRegistry.writeStringValue(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Transaction Systems\\SAP", "path", ((File)ctx.getVarsCtxVal("install.path")).getAbsolutePath());
			} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
				throw new SilentInstallException("Windows registry access error", e);
			}
		} else if(osType == OsType.linux) {
			// A Linux user creation error is rewrapped so silent callers only ever get
			// SilentInstallException from this step.
			try {
				LinuxUtils.createLinuxUser("etp-user");
			} catch (SaveConfigException e) {
				throw new SilentInstallException("Error creating linux users", e);
			}
		}
		
	}

}
