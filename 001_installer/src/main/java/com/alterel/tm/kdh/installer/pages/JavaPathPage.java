/*
 * Collects and checks the Java home and the two JVM memory sizes used for the services, storing
 * them in the JVM_PROPERTIES set and in "java.dest.path". One shared instance from getInstance
 * serves both the wizard and the callers that read the sizes through getTextXmx and
 * getTextMaxPermSize. In the GUI, onShow loads the fields once and onBeforeNext validates and
 * writes them. saveConfiguration writes and saves them again if the page was shown. In silent
 * mode, doSilentInstall runs the same checks on the stored properties.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.pagesservice.InstallerService;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Page for the Java home that runs the services and the monitor, and for the services' heap
 * (-Xmx) and MaxPermSize sizes in MB. The values are kept in jvm.properties; the Java home also
 * goes to the context variable "java.dest.path".
 */
public class JavaPathPage extends BaseConfigWizardPage {
	private static final long serialVersionUID = 1L;

	public static final String JAVA_PATH = "java.path";
	public static final String JAVA_XMX = "java.xmx";
	public static final String JAVA_MAX_PERM_SIZE = "java.maxPermSize";

	/**
	 * Command the success page runs on Windows after the install; nothing sets it.
	 */
	public static String autoRunCommand;

	/**
	 * volatile lets the unlocked read in getInstance see a fully built instance.
	 */
	private static volatile JavaPathPage instance;

	private JTextField editJavaPath;
	private JTextField editXmx;
	private JTextField editMaxPermSize;

	private InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.JVM_PROPERTIES;

	/**
	 * The one instance, put into the page list by MainFrame and read by the service registrators.
	 */
	public static JavaPathPage getInstance() {
		// Double-checked: the outer test skips the lock once the page exists, and the inner one
		// keeps two threads from both creating it.
		if (instance == null) {
			synchronized (JavaPathPage.class) {
				if (instance == null)
					instance = new JavaPathPage();
			}
		}
		return instance;
	}

	private JavaPathPage() {
		ctx = InstallContext.getCtx();

		// Silent mode builds no widgets; the getters then read the context.
		if (isSilent())
			return;

		setLayout(new GridBagLayout());
		Insets insets = new Insets(5, 5, 5, 5);

		add(new JLabel(MainFrame.resources.getString("caption.java_path")), new GridBagConstraints(0, 0, 2, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editJavaPath = new JTextField();
		add(editJavaPath, new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
		JButton btnBrowse = new JButton("...");
		add(btnBrowse, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));

		add(new JLabel(MainFrame.resources.getString("caption.jvm_xmx")), new GridBagConstraints(0, 2, 2, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editXmx = new JTextField(8);
		add(editXmx, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

		add(new JLabel(MainFrame.resources.getString("caption.jvm_max_perm_size")), new GridBagConstraints(0, 4, 2, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editMaxPermSize = new JTextField(8);
		add(editMaxPermSize, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

		add(Box.createVerticalGlue(), new GridBagConstraints(0, 6, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));

		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				// Opens in the entered folder and allows only directories, since a Java home is a
				// folder.
				if (!editJavaPath.getText().trim().isEmpty())
					chooser.setCurrentDirectory(new File(editJavaPath.getText().trim()));
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(MainFrame.mainFrame) == JFileChooser.APPROVE_OPTION)
					editJavaPath.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
	}

	@Override
	public void onShow() {
		super.onShow();
		// Loaded on the first show only, so edits survive Back and Next.
		if (isFirstShow()) {
			// Without stored values, the path defaults to the home of the JVM running the
			// installer and the sizes default to empty.
			editJavaPath.setText(ctx.getProperty(proprtiesCtxType, JAVA_PATH, System.getProperty("java.home")));
			editXmx.setText(ctx.getProperty(proprtiesCtxType, JAVA_XMX, ""));
			editMaxPermSize.setText(ctx.getProperty(proprtiesCtxType, JAVA_MAX_PERM_SIZE, ""));
		}
	}

	@Override
	public boolean onBeforeBack() {
		return true;
	}

	@Override
	public boolean onBeforeNext() {
		String javaPath = editJavaPath.getText().trim();
		// The path is checked first; the sizes are looked at only once a Java home is found.
		if (!isJavaHome(javaPath)) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.java_not_found"), javaPath),
					MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			editJavaPath.requestFocus();
			return false;
		}
		// The fields are checked in order and the first bad one gets the focus, so a bad heap size
		// is reported before a bad MaxPermSize.
		for (JTextField editSize : new JTextField[] { editXmx, editMaxPermSize }) {
			if (!isMemorySize(editSize.getText().trim())) {
				JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.incorrect_memory_size"),
						MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				editSize.requestFocus();
				return false;
			}
		}
		// Reached only when all three values pass.
		writeProperties(javaPath, editXmx.getText().trim(), editMaxPermSize.getText().trim());
		return true;
	}

	/**
	 * A Java home holds bin/java (bin/java.exe on Windows).
	 */
	private static boolean isJavaHome(String javaPath) {
		if (javaPath == null || javaPath.isEmpty())
			return false;
		String exe = InstallerService.getOsType() == OsType.windows ? "java.exe" : "java";
		// On Linux, "/opt/jdk" passes only if /opt/jdk/bin/java is a regular file; a symbolic link
		// to one also counts, because isRegularFile follows links.
		return Files.isRegularFile(Paths.get(javaPath, "bin", exe));
	}

	/**
	 * Empty (JVM default) or 2 to 5 digits, the sizes the service command line takes.
	 */
	private static boolean isMemorySize(String size) {
		// "512" and "16384" pass, while "8" (one digit), "123456" (six digits) and "512m" (a unit)
		// fail.
		return size.isEmpty() || size.matches("\\d{2,5}");
	}

	private void writeProperties(String javaPath, String xmx, String maxPermSize) {
		ctx.writeProperty(proprtiesCtxType, JAVA_PATH, javaPath);
		ctx.writeProperty(proprtiesCtxType, JAVA_XMX, xmx);
		ctx.writeProperty(proprtiesCtxType, JAVA_MAX_PERM_SIZE, maxPermSize);
		// The Java home goes into both the property and the context variable, and writing both
		// here keeps them in step.
		ctx.putVarsCtxVal("java.dest.path", javaPath);
	}

	/**
	 * Heap size in MB as entered, "" when none.
	 */
	public String getTextXmx() {
		// While the page has widgets, the field text is returned as it stands, even if Next has
		// not validated it yet. In silent mode the stored property is returned, or "" when absent.
		if (editXmx != null)
			return editXmx.getText().trim();
		return InstallContext.getCtx().getProperty(proprtiesCtxType, JAVA_XMX, "").trim();
	}

	/**
	 * MaxPermSize in MB as entered, "" when none.
	 */
	public String getTextMaxPermSize() {
		if (editMaxPermSize != null)
			return editMaxPermSize.getText().trim();
		return InstallContext.getCtx().getProperty(proprtiesCtxType, JAVA_MAX_PERM_SIZE, "").trim();
	}

	@Override
	public void disposePage() {
	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.java_path");
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		if (wasShown()) {
			// Writes the current field text again before saving, and only for a page that was
			// shown.
			writeProperties(editJavaPath.getText().trim(), editXmx.getText().trim(), editMaxPermSize.getText().trim());
			ctx.saveConfiguration(proprtiesCtxType);
		}
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		// A missing or empty java.path gives the running JVM's home; missing sizes give none.
		String javaPath = ctx.getProperty(proprtiesCtxType, JAVA_PATH, "").trim();
		if (javaPath.isEmpty())
			javaPath = System.getProperty("java.home");
		String xmx = ctx.getProperty(proprtiesCtxType, JAVA_XMX, "").trim();
		String maxPermSize = ctx.getProperty(proprtiesCtxType, JAVA_MAX_PERM_SIZE, "").trim();
		// Both checks run before any write, so a failed silent install leaves the context
		// unchanged by this page.
		if (!isJavaHome(javaPath)) {
			throw new SilentInstallException("java not found: " + javaPath);
		}
		if (!isMemorySize(xmx) || !isMemorySize(maxPermSize)) {
			throw new SilentInstallException("incorrect memory size: " + JAVA_XMX + "=" + xmx + ", " + JAVA_MAX_PERM_SIZE + "=" + maxPermSize);
		}
		writeProperties(javaPath, xmx, maxPermSize);
		try {
			ctx.saveConfiguration(proprtiesCtxType);
		} catch (SaveConfigException e) {
			throw new SilentInstallException(e.getMessage());
		}
	}
}
