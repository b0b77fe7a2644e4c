/*
 * Lets the user pick the directory stored under "images.source.location" in the software-update
 * properties context. In interactive mode the constructor builds a text field and a browse button.
 * onShow fills the field once, and onBeforeNext accepts only a directory, offering to create a
 * missing one. saveConfiguration writes the field back. In silent mode no widgets exist, and
 * doSilentInstall only creates the stored directory and saves. The page counts as visible only
 * when "com.alterel.tm.clas" is among the selected components.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Wizard page for the directory kept under "images.source.location". The page only appears when
 * the "com.alterel.tm.clas" component is selected.
 */
public class IcePakPage extends BaseConfigWizardPage {
	/**
	 * Stays null in silent mode because the constructor returns before building widgets, so
	 * onShow, onBeforeNext and saveConfiguration after a show rely on a non-silent construction.
	 */
	private JTextField editPath;

	private InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.SW_UPDATE_PROPERTIES_CTX;

	public IcePakPage() {
		ctx = InstallContext.getCtx();

		if (isSilent())
			return;

		setLayout(new GridBagLayout());

		Insets insets = new Insets(5, 5, 5, 5);
		JLabel label = new JLabel(MainFrame.resources.getString("title.icepak_path"));
		add(label, new GridBagConstraints(0, 0, 2, 1, 2.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editPath = new JTextField(80);
		add(editPath, new GridBagConstraints(0, 1, 1, 1, 50.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		final JButton btnBrowse = new JButton("...");
		add(btnBrowse, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));

		add(Box.createVerticalGlue(), new GridBagConstraints(0, 2, 1, 1, 1.0, 10.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));

		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				// When the field is empty, the chooser keeps its own default start directory.
				if (!editPath.getText().isEmpty()) chooser.setCurrentDirectory(new File(editPath.getText()));
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// The filter hides plain files, matching the DIRECTORIES_ONLY mode set just above.
				chooser.setFileFilter(new FileFilter() {
					@Override
					public String getDescription() {
						return "Directories";
					}

					@Override
					public boolean accept(File f) {
						return f.isDirectory();
					}
				});
				if (chooser.showOpenDialog(MainFrame.mainFrame) == JFileChooser.APPROVE_OPTION) {
					editPath.setText(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
	}

	@Override
	public void onShow() {
		super.onShow();
		// Loading only on the first show keeps any edited text when the user comes back to this
		// page.
		if (isFirstShow())
		{
			// The default is "sw/icepack" under the File held in the "install.path" variable; for
			// an install path of /opt/app it gives /opt/app/sw/icepack.
			editPath.setText(ctx.getProperty(proprtiesCtxType, "images.source.location", new File((File)ctx.getVarsCtxVal("install.path"), "sw/icepack").getAbsolutePath()));
		}
	}

	@Override
	public boolean onBeforeBack() {
		return true;
	}

	@Override
	public boolean onBeforeNext() {
		String path = editPath.getText();

		// An existing regular file is rejected along with an empty field, while a path that does
		// not exist yet falls through to the creation prompt below.
		if (path.isEmpty() || new File(path).isFile()) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.select_dir"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		File fPath = new File(path);
		if (!fPath.exists()) {
			// Answering No, or a failed mkdirs, returns false and keeps the user on this page;
			// only a successful creation lets the wizard move on.
			if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.dir_not_exists"), fPath.getAbsolutePath()),
					MainFrame.resources.getString("title.confirm"), JOptionPane.YES_NO_OPTION)) {
				if (!fPath.mkdirs())
					JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.dir_create_error"),
							MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				else
					return true;
			}
			return false;
		}

		return true;
	}

	@Override
	public void disposePage() {}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.icepak");
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		// With no stored location, nothing is created, but the context is still saved.
		if (ctx.getProperty(proprtiesCtxType, "images.source.location") != null) {
			new File(ctx.getProperty(proprtiesCtxType, "images.source.location")).mkdirs();
		}
		try {
			ctx.saveConfiguration(proprtiesCtxType);
		} catch (SaveConfigException e) {
			throw new SilentInstallException(e.getMessage());
		}
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		// The guard leaves the stored location untouched when the page was never displayed, for
		// example when the component was not selected.
		if (wasShown()) {
			ctx.writeProperty(proprtiesCtxType, "images.source.location", editPath.getText());
			ctx.saveConfiguration(proprtiesCtxType);
		}
    }

	@Override
	public boolean isPageVisible() {
		// Expects the "install.components" variable to hold a List of component id strings.
		return super.isPageVisible() && ((List<String>)ctx.getVarsCtxVal("install.components")).contains("com.alterel.tm.clas");
	}
}
