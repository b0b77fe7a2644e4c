/*
 * Presents the single component found in the context, turns the user's or the silent choices into
 * context variables and properties, then does the file work of the install. Next, or
 * doSilentInstall, validates the licence for the KDH component, and then writeChoice records the
 * component list and the monitor choice, which later pages such as CAHKnoxPage read.
 * saveConfiguration and doSilentInstall both end in installComponent. It saves the jvm and licence
 * properties, stages the jars from the archive, moves them into place, registers each service and
 * hands the monitor to the OS-specific monitor service.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.ComponentService;
import com.alterel.tm.kdh.installer.FileSystemService;
import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.ProcessType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.components.ServiceJar;
import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.monitor.MonitorServiceFactory;
import com.alterel.tm.kdh.installer.pagesservice.LicenseService;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistrator;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistratorFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the component to install and asks whether to install the tray monitor (and, for KDH, for
 * the licence file). Next sets "install.components", "install.monitor" and "kdh.clientId"; saving
 * takes the service jars out of the component archive, registers the services and installs or
 * removes the monitor.
 */
public class ComponentChoosePage extends BaseConfigWizardPage {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ComponentChoosePage.class);

	/**
	 * Compared with the component id to decide whether the licence widgets, the licence check and
	 * the licence properties apply.
	 */
	public static final String KDH_COMPONENT_ID = "com.alterel.tm.kdh";
	/** jvm.properties key of the monitor choice. */
	public static final String INSTALL_MONITOR = "install.monitor";
	/** license.properties key of the licence file path. */
	public static final String LICENSE_FILE = "license.file";

	/**
	 * The widgets stay null in silent mode, because the constructor returns before building them;
	 * doSilentInstall and installComponent do not touch them.
	 */
	private JLabel lblName;
	private JLabel lblVersion;
	private JTextArea textDescription;
	private JCheckBox checkMonitor;
	private JLabel lblLicense;
	private JTextField editLicenseFile;
	private JButton btnBrowse;

	private InstallContext.ProprtiesCtxType jvmCtxType = InstallContext.ProprtiesCtxType.JVM_PROPERTIES;
	private InstallContext.ProprtiesCtxType licenseCtxType = InstallContext.ProprtiesCtxType.LICENCE_PPOPERTIES_CTX;

	public ComponentChoosePage() {
		ctx = InstallContext.getCtx();

		if (isSilent())
			return;

		setLayout(new GridBagLayout());
		Insets insets = new Insets(5, 5, 5, 5);

		lblName = new JLabel();
		add(lblName, new GridBagConstraints(0, 0, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		lblVersion = new JLabel();
		add(lblVersion, new GridBagConstraints(0, 1, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		textDescription = new JTextArea(4, 40);
		textDescription.setEditable(false);
		textDescription.setLineWrap(true);
		textDescription.setWrapStyleWord(true);
		add(textDescription, new GridBagConstraints(0, 2, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		checkMonitor = new JCheckBox(MainFrame.resources.getString("caption.install_monitor"));
		add(checkMonitor, new GridBagConstraints(0, 3, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		lblLicense = new JLabel(MainFrame.resources.getString("caption.license_file"));
		add(lblLicense, new GridBagConstraints(0, 4, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editLicenseFile = new JTextField();
		add(editLicenseFile, new GridBagConstraints(0, 5, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		btnBrowse = new JButton("...");
		add(btnBrowse, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));

		add(Box.createVerticalGlue(), new GridBagConstraints(0, 6, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));

		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Starts at the current path if one is entered and allows only files, so a pick
				// always leaves an absolute file path in the field.
				JFileChooser chooser = new JFileChooser();
				if (!editLicenseFile.getText().trim().isEmpty())
					chooser.setSelectedFile(new File(editLicenseFile.getText().trim()));
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (chooser.showOpenDialog(MainFrame.mainFrame) == JFileChooser.APPROVE_OPTION)
					editLicenseFile.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
	}

	private TMComponent getComponent() {
		// Every method that needs the component reads it here, so "component.for.install" must
		// hold a TMComponent before the page is shown or installed silently.
		return (TMComponent) ctx.getVarsCtxVal("component.for.install");
	}

	private boolean isKdh() {
		return KDH_COMPONENT_ID.equals(getComponent().getId());
	}

	@Override
	public void onShow() {
		super.onShow();
		TMComponent comp = getComponent();
		lblName.setText(MainFrame.resources.getString("caption.component.name") + " " + comp.getName().get());
		lblVersion.setText(MainFrame.resources.getString("caption.component.version") + " " + comp.getVersion());
		textDescription.setText(comp.getDescription().get());

		boolean kdh = isKdh();
		// The licence widgets appear only for KDH; other components show just the description and
		// the monitor box.
		lblLicense.setVisible(kdh);
		editLicenseFile.setVisible(kdh);
		btnBrowse.setVisible(kdh);

		// Loaded on the first show only, so the choice survives Back and Next.
		if (isFirstShow()) {
			// A missing install.monitor preselects the box, and a missing licence path shows an
			// empty field.
			checkMonitor.setSelected(Boolean.parseBoolean(ctx.getProperty(jvmCtxType, INSTALL_MONITOR, "true")));
			editLicenseFile.setText(ctx.getProperty(licenseCtxType, LICENSE_FILE, ""));
		}
	}

	@Override
	public boolean onBeforeBack() {
		return true;
	}

	@Override
	public boolean onBeforeNext() {
		if (isKdh()) {
			String licenseFile = editLicenseFile.getText().trim();
			try {
				// Any exception from reading the licence keeps the user on this page, with the
				// focus on the path.
				readClientId(licenseFile);
			} catch (Exception e) {
				// LicenseService gives the msg.file_not_exists / msg.corrupted_license text.
				JOptionPane.showMessageDialog(MainFrame.mainFrame, e.getMessage(),
						MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				editLicenseFile.requestFocus();
				return false;
			}
		}
		writeChoice(checkMonitor.isSelected());
		return true;
	}

	/**
	 * Puts the client id of the licence file into "kdh.clientId" and keeps the path.
	 */
	private void readClientId(String licenseFile) throws Exception {
		// The client id is read before anything is written, so a failing licence leaves the
		// context as it was.
		int clientId = LicenseService.getClientIdFromLicenseFile(licenseFile);
		ctx.writeProperty(licenseCtxType, LICENSE_FILE, licenseFile);
		ctx.putVarsCtxVal("kdh.clientId", Integer.valueOf(clientId));
	}

	/**
	 * The installer installs one component, so the list holds its id alone.
	 */
	private void writeChoice(boolean installMonitor) {
		// Each call builds a new list that replaces the old one, so repeated Next clicks never add
		// the id twice.
		List<String> components = new ArrayList<>();
		components.add(getComponent().getId());
		ctx.putVarsCtxVal("install.components", components);
		ctx.putVarsCtxVal("install.monitor", Boolean.valueOf(installMonitor));
		// The choice is kept twice: as a Boolean variable for this run, and as "true" or "false"
		// in jvm.properties, which installComponent saves.
		ctx.writeProperty(jvmCtxType, INSTALL_MONITOR, Boolean.toString(installMonitor));
	}

	@Override
	public void disposePage() {
	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.component_choose");
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		if (wasShown()) {
			// Rewrites the choice from the box before installing, and does so only when the page
			// was shown; a page never shown installs nothing here.
			writeChoice(checkMonitor.isSelected());
			installComponent();
		}
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		if (isKdh()) {
			try {
				// The stored licence path is used as it is, or "" when absent; any failure aborts
				// the silent install with its message.
				readClientId(ctx.getProperty(licenseCtxType, LICENSE_FILE, ""));
			} catch (Exception e) {
				throw new SilentInstallException(e.getMessage(), e);
			}
		}
		// parseBoolean accepts only "true" in any case: "TRUE" installs the monitor, "yes" and "1"
		// do not, and a missing key defaults to true.
		writeChoice(Boolean.parseBoolean(ctx.getProperty(jvmCtxType, INSTALL_MONITOR, "true")));
		try {
			installComponent();
		} catch (SaveConfigException e) {
			throw new SilentInstallException(e.getMessage(), e);
		}
	}

	/**
	 * Saves the choice, takes the service jars out of the component archive (install and upgrade)
	 * into components/&lt;service&gt;/&lt;service&gt;.jar, registers every service and installs or
	 * removes the monitor.
	 */
	private void installComponent() throws SaveConfigException {
		TMComponent comp = getComponent();
		if (isKdh()) {
			// Properties are saved before any file moves, so they are on disk even when extraction
			// or registration fails later.
			ctx.saveConfiguration(licenseCtxType);
		}
		ctx.saveConfiguration(jvmCtxType);

		ProcessType processType = (ProcessType) ctx.getVarsCtxVal("process.type");
		// Other process types copy nothing and only register services from the jars already under
		// components.
		boolean copyJars = processType == ProcessType.install || processType == ProcessType.upgrade;
		ServiceRegistrator serviceRegistrator = ServiceRegistratorFactory.getCurrentServiceRegistrator();
		Path componentsDir = Paths.get(ctx.getInstallDirPathStr(), "components");
		// Jars are first staged under prepare_install/components and then moved from there into
		// components/<service>.
		Path prepareDir = Paths.get(ctx.getInstallDirPathStr(), "prepare_install", "components");

		if (copyJars) {
			// All jars are extracted before the loop, so a missing entry fails before any service
			// is stopped or any jar is replaced.
			extractServiceJars(comp, prepareDir);
		}

		for (ServiceJar serviceJar : comp.getServiceJars()) {
			String serviceName = serviceJar.getNameService();
			Path serviceDir = componentsDir.resolve(serviceName);
			if (copyJars) {
				if (processType == ProcessType.upgrade) {
					// On upgrade the registrator's stopServiceClearCmpFileIfExists runs for the
					// service before its jar is replaced.
					serviceRegistrator.stopServiceClearCmpFileIfExists(componentsDir, serviceName);
				}
				try {
					FileSystemService.createDirIfNotExists(serviceDir);
					// For service "report" the jar moves from
					// prepare_install/components/report/report.jar to
					// components/report/report.jar, replacing any older copy.
					Files.move(prepareDir.resolve(serviceName).resolve(serviceName + ".jar"),
							serviceDir.resolve(serviceName + ".jar"), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					logger.error("error copy service jar " + serviceName, e);
					throw new SaveConfigException("error copy service jar " + serviceName, e);
				}
			}
			logger.info("register service {}", serviceName);
			// Registration runs for every service in every process type, after its jar, if copied,
			// is in place.
			serviceRegistrator.registrService(serviceDir, serviceName, comp);
		}

		// The OS comes from "os.type.install", and the monitor service acts on it only after all
		// services are registered.
		MonitorServiceFactory.getCurrentMonitorService((OsType) ctx.getVarsCtxVal("os.type.install"))
				.processMonitorInstall();
	}

	/**
	 * The jars come from the component archive that ComponentService read the component from.
	 */
	private void extractServiceJars(TMComponent comp, Path prepareDir) throws SaveConfigException {
		// The archive is located again, so the working directory's components folder must still
		// hold exactly one zip.
		try (ZipFile zip = new ZipFile(ComponentService.getComponentArchive().toFile())) {
			for (ServiceJar serviceJar : comp.getServiceJars()) {
				// The full entry path recorded by ComponentService is used, so jars in sub-folders
				// of the archive are found.
				ZipEntry entry = zip.getEntry(serviceJar.getNameFileInZip());
				if (entry == null) {
					throw new IOException(serviceJar.getNameFileInZip() + " not found in " + zip.getName());
				}
				Path dest = Files.createDirectories(prepareDir.resolve(serviceJar.getNameService()))
						.resolve(serviceJar.getNameService() + ".jar");
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			logger.error("error extract service jars", e);
			// Any IOException, including a missing entry, becomes a SaveConfigException that
			// carries its message.
			throw new SaveConfigException("error extract service jars: " + e.getMessage(), e);
		}
	}
}
