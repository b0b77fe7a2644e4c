/*
 * Collects six exchange folder paths on a wizard page shown for client ids 2 through 6 and 255,
 * checks them before the wizard moves on, and stores them as properties of the KDH sync context.
 * The constructor builds the form only in an interactive run. onShow loads stored values into the
 * fields once, onBeforeNext checks each folder and may create it, and saveConfiguration writes the
 * trimmed field texts back. In a silent run, doSilentInstall passes the same keys to
 * processFolder. Each browse button has its own DirBrowser bound to one text field.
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

public class KdhGPBExchangePage extends BaseKdhPathWizardPage {
	private static Logger logger = LoggerFactory.getLogger(KdhGPBExchangePage.class);
	
	/**
	 * These fields hold paths the user types or picks; they stay null in a silent run because the
	 * constructor returns before creating them.
	 */
	private JTextField  editFolderRaptor;
	private JTextField  editFolderDTS;
	private JTextField  editFolderUCMS;
	private JTextField  editFolderTWOInput;
	/**
	 * Its value is stored under the key "folder.host_keys", not under a "two" key, in onShow,
	 * saveConfiguration and doSilentInstall alike.
	 */
	private JTextField  editFolderTWOOutput;
	private JTextField  editFolderKeyLimits;
	
	/**
	 * The same properties context as KdhMCExchangePage. The two pages' client ids do not overlap,
	 * so only one of them writes these keys in a run.
	 */
	private InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.KDH_SYNC_PROPERTIES_CTX;
	
	public KdhGPBExchangePage(){
		
		// The context is fetched before the silent check so that isPageVisible, saveConfiguration
		// and doSilentInstall can use it in either mode.
		this.ctx = InstallContext.getCtx();
		
		// Returning here leaves every text field null, so on a silent instance only methods that
		// avoid the fields, such as doSilentInstall and isPageVisible, work.
		if (isSilent())
			return;
		
		this.setLayout(new BorderLayout());
		
		final Insets insets = new Insets(5, 5, 5, 5);

		// Each folder takes two grid rows. The even row holds a label spanning both columns. The
		// odd row holds the text field in column 0, which gets all extra width (weightx 1.0), and
		// a fixed-size browse button in column 1. For example, the DTS label is on row 2 and its
		// field and button are on row 3.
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
		editFolderTWOInput = new JTextField(60);
		innnerPanel.add(editFolderTWOInput, new GridBagConstraints(0, 7, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
		JButton btnBrowseTWO = new JButton("...");
		innnerPanel.add(btnBrowseTWO, new GridBagConstraints(1, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
		
		innnerPanel.add(new JLabel(MainFrame.resources.getString("caption.folder.two_out")), new GridBagConstraints(0, 8, 2, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editFolderTWOOutput = new JTextField(60);
		innnerPanel.add(editFolderTWOOutput, new GridBagConstraints(0, 9, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
		JButton btnBrowseTWOOut = new JButton("...");
		innnerPanel.add(btnBrowseTWOOut, new GridBagConstraints(1, 9, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
		
		innnerPanel.add(new JLabel(MainFrame.resources.getString("caption.folder.keylimit")), new GridBagConstraints(0, 10, 2, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editFolderKeyLimits = new JTextField(60);
		innnerPanel.add(editFolderKeyLimits, new GridBagConstraints(0, 11, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
		JButton btnBrowseKeyLimit = new JButton("...");
		innnerPanel.add(btnBrowseKeyLimit, new GridBagConstraints(1, 11, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
		

		// The scroll pane keeps all twelve rows reachable when the window is shorter than the
		// form.
		this.add(new JScrollPane(innnerPanel), BorderLayout.CENTER);

		// Each button gets its own DirBrowser, so a picked folder lands only in the field beside
		// it.
		btnBrowseDTS.addActionListener(new DirBrowser(editFolderDTS));
		btnBrowseRaptor.addActionListener(new DirBrowser(editFolderRaptor));
		btnBrowseUCMS.addActionListener(new DirBrowser(editFolderUCMS));
		btnBrowseTWO.addActionListener(new DirBrowser(editFolderTWOInput));
		btnBrowseTWOOut.addActionListener(new DirBrowser(editFolderTWOOutput));
		btnBrowseKeyLimit.addActionListener(new DirBrowser(editFolderKeyLimits));
	}
	
	/**
	 * Only this page of the two declares this file name and the old one below; the MC page
	 * declares neither method.
	 */
	protected String getPropertiesFile() {
		return "kdh-sync.properties";
	}
		
	protected String getOldPropertiesFile() {
		return "kdh-gpb-sync.properties";
	}	

	/**
	 * Going back is never blocked and runs no check, so the fields keep whatever text they have
	 * and are checked again only on Next.
	 */
	@Override
	public boolean onBeforeBack() {

		return true;
	}

	@Override
	public boolean onBeforeNext() {
		// Checks run in this array order, not screen order, and stop at the first failing field.
		// For example, with DTS empty and the Raptor folder missing, only the DTS error shows and
		// DTS gets focus.
		JTextField[] fields = { editFolderDTS, editFolderRaptor, editFolderTWOInput, editFolderTWOOutput, editFolderUCMS, editFolderKeyLimits };
		
		for (JTextField tf: fields){
			if(tf.getText().trim().isEmpty()){
				JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.select_dir"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				tf.requestFocus();
				return false;
			}
			// The trimmed text is both the path checked here and the value saved later, so
			// "/data/in " and "/data/in" are treated the same.
			File fPath = new File(tf.getText().trim());
			if(!fPath.exists()){
				// Choosing No or closing the dialog keeps the user on
				// this page.
				if(JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.dir_not_exists"), fPath.getAbsolutePath()), MainFrame.resources.getString("title.confirm"), JOptionPane.YES_NO_OPTION))
					return false;
				// mkdirs also creates missing parent folders; if it returns false, the error shows
				// and the user stays on the page.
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
		// The page is visible only when the base check passes, the component list contains
		// "com.alterel.tm.kdh", and kdh.clientId equals 2, 3, 4, 5, 6 or 255. The literals are
		// boxed as Integer, so a clientId held as another numeric type, such as a Long 2, does not
		// match. The && chain stops at the first false part.
		return super.isPageVisible() 
				&& ((List<?>) ctx.getVarsCtxVal("install.components")).contains("com.alterel.tm.kdh") 
				&& (ctx.getVarsCtxVal("kdh.clientId").equals(2)||ctx.getVarsCtxVal("kdh.clientId").equals(255)
					|| ctx.getVarsCtxVal("kdh.clientId").equals(3) 
					|| ctx.getVarsCtxVal("kdh.clientId").equals(4)
					|| ctx.getVarsCtxVal("kdh.clientId").equals(5)
					|| ctx.getVarsCtxVal("kdh.clientId").equals(6));
	}

	@Override
	public void onShow() {
		super.onShow();
		// Filling the fields only on the first show keeps the user's edits when they come back to
		// the page. A missing key gives an empty field, which onBeforeNext then rejects.
		if (isFirstShow()){
			editFolderRaptor.setText(ctx.getProperty(proprtiesCtxType, "folder.raptor", ""));
			editFolderDTS.setText(ctx.getProperty(proprtiesCtxType, "folder.dts", ""));
			editFolderUCMS.setText(ctx.getProperty(proprtiesCtxType, "folder.ucms", ""));
			editFolderTWOInput.setText(ctx.getProperty(proprtiesCtxType, "folder.two", ""));
			editFolderTWOOutput.setText(ctx.getProperty(proprtiesCtxType, "folder.host_keys", ""));
			editFolderKeyLimits.setText(ctx.getProperty(proprtiesCtxType, "folder.keyLimit", ""));
		}		
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		// A page that was never shown has no user input, so nothing is written and the stored
		// values stay as they were.
		if (wasShown()){
			ctx.writeProperty(proprtiesCtxType, "folder.raptor", editFolderRaptor.getText().trim());
			ctx.writeProperty(proprtiesCtxType, "folder.dts", editFolderDTS.getText().trim());
			ctx.writeProperty(proprtiesCtxType, "folder.ucms", editFolderUCMS.getText().trim());
			ctx.writeProperty(proprtiesCtxType, "folder.two", editFolderTWOInput.getText().trim());
			ctx.writeProperty(proprtiesCtxType, "folder.host_keys", editFolderTWOOutput.getText().trim());
			ctx.writeProperty(proprtiesCtxType, "folder.keyLimit", editFolderKeyLimits.getText().trim());
			// The save runs once, after all six keys have been written to the context.
			ctx.saveConfiguration(proprtiesCtxType);
		}
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		// These are the same six keys, in the same order, that saveConfiguration writes.
		List<String> listFolderProperties = Arrays.asList(new String[]{
				"folder.raptor",
				"folder.dts",
				"folder.ucms",
				"folder.two",
				"folder.host_keys",
				"folder.keyLimit"
		});	
		processFolder(proprtiesCtxType, listFolderProperties);
		try {
			ctx.saveConfiguration(proprtiesCtxType);
		} catch (SaveConfigException e) {
			// Only the message of the save failure is carried into the SilentInstallException.
			throw new SilentInstallException(e.getMessage());
		}
	}
	
	/**
	 * Listener that opens a folder chooser and copies the chosen folder's absolute path into its
	 * one text field; a cancelled dialog leaves the field unchanged.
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
			// If the field is empty, the chooser opens at its default folder; otherwise it starts
			// from the typed path.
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
					// Only directories pass, so plain files are not listed in the chooser.
					return f.isDirectory();
				}
			});
			if(chooser.showOpenDialog(MainFrame.mainFrame) == JFileChooser.APPROVE_OPTION)
				dirField.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

}
