/*
 * Collects five exchange folder paths on a wizard page shown only when kdh.clientId is 1, and
 * keeps them in the KDH sync properties context. onShow fills the fields from stored values on the
 * first show. onBeforeNext requires every path and offers to create missing folders.
 * saveConfiguration writes the trimmed texts back, but only once the page has been shown. A silent
 * run skips the form, and doSilentInstall hands the same five keys to processFolder.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KdhMCExchangePage extends BaseKdhPathWizardPage {
	private static Logger logger = LoggerFactory.getLogger(KdhMCExchangePage.class);
	
	/**
	 * These fields stay null in a silent run, since the constructor returns before creating them.
	 */
	private JTextField  editFolderRaptor;
	private JTextField  editFolderDTS;
	private JTextField  editFolderUCMS;
	private JTextField  editFolderTWO;
	private JTextField  editFolderKeyLimits;
	
	/**
	 * This page shares the context and key names with the GPB page. That page has one more key,
	 * "folder.host_keys", which this page neither reads nor writes.
	 */
	private InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.KDH_SYNC_PROPERTIES_CTX;
	
	public KdhMCExchangePage(){
		
		// The context is set before the silent check because isPageVisible and doSilentInstall
		// need it in both modes.
		this.ctx = InstallContext.getCtx();
		
		// After this return no widgets exist, so on a silent instance only methods that do not
		// touch the fields, such as isPageVisible and doSilentInstall, work.
		if (isSilent())
			return;
		
		this.setLayout(new BorderLayout());
		
		final Insets insets = new Insets(5, 5, 5, 5);

		// Labels sit on even rows and span two columns. Fields and buttons sit on odd rows, with
		// the field in column 0 taking all extra width and the browse button in column 1. For
		// example, the key-limit label is on row 8 and its field is on row 9.
		JPanel innnerPanel = new JPanel();
		innnerPanel.setLayout(new GridBagLayout());

		innnerPanel.add(new JLabel(MainFrame.resources.getString("caption.folder.raptor")), new GridBagConstraints(0, 0, 2, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editFolderRaptor = new JTextField(60);
		innnerPanel.add(editFolderRaptor, new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
		JButton btnBrowseRaptor = new JButton("...");
		innnerPanel.add(btnBrowseRaptor, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
		
		innnerPanel.add(new JLabel(MainFrame.resources.getString("caption.folder.dts")), new GridBagConstraints(0, 2, 2, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editFolderDTS = new JTextField(60);
		innnerPanel.add(editFolderDTS, new GridBagConstraints(0, 3, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
		JButton btnBrowseDTS = new JButton("...");
		innnerPanel.add(btnBrowseDTS, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
		
		innnerPanel.add(new JLabel(MainFrame.resources.getString("caption.folder.ucms")), new GridBagConstraints(0, 4, 2, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editFolderUCMS = new JTextField(60);
		innnerPanel.add(editFolderUCMS, new GridBagConstraints(0, 5, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
		JButton btnBrowseUCMS = new JButton("...");
		innnerPanel.add(btnBrowseUCMS, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
		
		innnerPanel.add(new JLabel(MainFrame.resources.getString("caption.folder.two")), new GridBagConstraints(0, 6, 2, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editFolderTWO = new JTextField(60);
		innnerPanel.add(editFolderTWO, new GridBagConstraints(0, 7, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
		JButton btnBrowseTWO = new JButton("...");
		innnerPanel.add(btnBrowseTWO, new GridBagConstraints(1, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
		
		innnerPanel.add(new JLabel(MainFrame.resources.getString("caption.folder.keylimit")), new GridBagConstraints(0, 8, 2, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editFolderKeyLimits = new JTextField(60);
		innnerPanel.add(editFolderKeyLimits, new GridBagConstraints(0, 9, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
		JButton btnBrowseKeyLimit = new JButton("...");
		innnerPanel.add(btnBrowseKeyLimit, new GridBagConstraints(1, 9, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
		
		// The scroll pane keeps the ten rows reachable in a short window.
		this.add(new JScrollPane(innnerPanel), BorderLayout.CENTER);

		btnBrowseDTS.addActionListener(new DirBrowser(editFolderDTS));
		btnBrowseRaptor.addActionListener(new DirBrowser(editFolderRaptor));
		btnBrowseUCMS.addActionListener(new DirBrowser(editFolderUCMS));
		btnBrowseTWO.addActionListener(new DirBrowser(editFolderTWO));
		btnBrowseKeyLimit.addActionListener(new DirBrowser(editFolderKeyLimits));
	}
	
	/**
	 * Back is always allowed and checks nothing, so unchecked text stays in the fields until Next.
	 */
	@Override
	public boolean onBeforeBack() {

		return true;
	}

	@Override
	public boolean onBeforeNext() {
		// This order, with DTS first and Raptor second, decides which field's error shows and
		// which field gets focus; the loop stops at the first failure.
		JTextField[] fields = { editFolderDTS, editFolderRaptor, editFolderTWO, editFolderUCMS, editFolderKeyLimits };
		
		for (JTextField tf: fields){
			if(tf.getText().trim().isEmpty()){
				JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.select_dir"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				tf.requestFocus();
				return false;
			}
			// The trimmed text is what gets checked and created, and it matches the value
			// saveConfiguration stores.
			File fPath = new File(tf.getText().trim());
			if(!fPath.exists()){
				// Only YES_OPTION lets the loop go on to create the folder.
				if(JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.dir_not_exists"), fPath.getAbsolutePath()), MainFrame.resources.getString("title.confirm"), JOptionPane.YES_NO_OPTION))
					return false;
				// mkdirs also creates missing parent folders; if it returns false, the error is
				// shown and the page does not advance.
				if(!fPath.mkdirs()){
					JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.dir_create_error"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}

		return true;
	}
	@Override
	public void disposePage() {

	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.exchange_folders");
	}

	@Override
	public boolean isPageVisible() {
		// The page is visible only for client id 1, compared as an Integer, after the base check
		// passes and when the components list holds "com.alterel.tm.kdh". The && chain stops at
		// the first false part.
		return super.isPageVisible() 
				&& ((List<?>) ctx.getVarsCtxVal("install.components")).contains("com.alterel.tm.kdh") 
				&& ctx.getVarsCtxVal("kdh.clientId").equals(1);
	}

	@Override
	public void onShow() {
		super.onShow();
		// Loading the fields only on the first show keeps user edits across Back and Next; keys
		// that are absent give empty text.
		if (isFirstShow()){
			editFolderRaptor.setText(ctx.getProperty(proprtiesCtxType, "folder.raptor", ""));
			editFolderDTS.setText(ctx.getProperty(proprtiesCtxType, "folder.dts", ""));
			editFolderUCMS.setText(ctx.getProperty(proprtiesCtxType, "folder.ucms", ""));
			editFolderTWO.setText(ctx.getProperty(proprtiesCtxType, "folder.two", ""));
			editFolderKeyLimits.setText(ctx.getProperty(proprtiesCtxType, "folder.keyLimit", ""));
		}
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		// Without a show there is no user input, so the stored values are left untouched.
		if (wasShown()){
			ctx.writeProperty(proprtiesCtxType, "folder.raptor", editFolderRaptor.getText().trim());
			ctx.writeProperty(proprtiesCtxType, "folder.dts", editFolderDTS.getText().trim());
			ctx.writeProperty(proprtiesCtxType, "folder.ucms", editFolderUCMS.getText().trim());
			ctx.writeProperty(proprtiesCtxType, "folder.two", editFolderTWO.getText().trim());
			ctx.writeProperty(proprtiesCtxType, "folder.keyLimit", editFolderKeyLimits.getText().trim());
			// The context is saved once, after all five keys have been written.
			ctx.saveConfiguration(proprtiesCtxType);
		}
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		// These are the same five keys that onShow reads and saveConfiguration writes.
		List<String> listFolderProperties = Arrays.asList(new String[]{
				"folder.raptor",
				"folder.dts",
				"folder.ucms",
				"folder.two",
				"folder.keyLimit"
		});	
		processFolder(proprtiesCtxType, listFolderProperties);
		try {
			ctx.saveConfiguration(proprtiesCtxType);
		} catch (SaveConfigException e) {
			// The save failure reaches the caller as a SilentInstallException that carries only
			// its message.
			throw new SilentInstallException(e.getMessage());
		}
	}
	
	/**
	 * Per-field listener. It opens a directories-only chooser, starting at the field's current
	 * path when there is one. If the user approves, it writes the chosen folder's absolute path
	 * into the field; cancelling changes nothing.
	 */
	private static class DirBrowser implements ActionListener {
		private JTextField dirField;
		
		public DirBrowser(JTextField dirField) {
			super();
			this.dirField = dirField;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final JFileChooser chooser = new JFileChooser ();
			if(!dirField.getText().trim().isEmpty())
				chooser.setCurrentDirectory(new File(dirField.getText().trim()));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setFileFilter(new FileFilter() {
				
				@Override
				public String getDescription() {
					return "Directories";
				}
				
				@Override
				public boolean accept(File f) {
					// Only directories pass, so plain files are left out of the list.
					return f.isDirectory();
				}
			});
			if(chooser.showOpenDialog(MainFrame.mainFrame) == JFileChooser.APPROVE_OPTION)
				dirField.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

}
