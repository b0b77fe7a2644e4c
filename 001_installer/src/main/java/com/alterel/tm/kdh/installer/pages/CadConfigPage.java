/*
 * Collects a host and port on a wizard page, checks them before the wizard moves on, and writes
 * them as "cad.host" and "cad.port" into the server properties context. The fields are filled from
 * that context on first show. onBeforeNext validates them in three steps: port range, name
 * resolution, then a live TCP connect that the user may override. saveConfiguration persists them.
 * The page is shown only when the install component list contains "com.alterel.tm.cah".
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SaveConfigException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

@Deprecated
public class CadConfigPage extends BaseConfigWizardPage {

	private static final long serialVersionUID = 1L;
	
	private JRadioButton radioTcp;
	private JTextField textAddress;
	private JTextField textPort;

	/**
	 * Every read and write on this page targets the server properties context, the same store
	 * ChooseDirForLogPage uses.
	 */
	private InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.SERVER_PPOPERTIES_CTX;


	public CadConfigPage() {
		// In silent mode no widgets are built, so the radio button and both text fields stay null
		// and any method that touches them would fail.
		if (isSilent()) {
			return;
		} 
		setLayout(new GridBagLayout());
		GridBagConstraints g;
		Insets insets = new Insets(5,5,5,5);
		radioTcp = new JRadioButton(MainFrame.resources.getString("caption.cad_use_tcp"));
		radioTcp.setSelected(true);

		// allows only one switch
		ButtonGroup group = new ButtonGroup();
		group.add(radioTcp);

		g=new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0);
		add(radioTcp, g);

		g=new GridBagConstraints(0, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,30,5,5), 0, 0);
		add(new JLabel(MainFrame.resources.getString("caption.cad_address")), g);
		g=new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0);
		add(new JLabel(MainFrame.resources.getString("caption.cad_port")), g);
		textAddress = new JTextField(18);
		g=new GridBagConstraints(0, 2, 1, 1, 1D, 0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,30,5,5), 0, 0);
		add(textAddress, g);
		textPort = new JTextField(8);
		g=new GridBagConstraints(1, 2, 1, 1, 1D, 0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0);
		add(textPort, g);

		final JLabel description = new JLabel(MainFrame.resources.getString("caption.cad.description"));
		g=new GridBagConstraints(0, 3, 2, 1, 1D, 1D, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0);
		add(description, g);

		g=new GridBagConstraints(0, 3, 1, 1, 1D, 2D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0);
		add(Box.createVerticalGlue(),g);
	}

	@Override
	public void onShow() {
		super.onShow();
		// Fields are filled only on the first show, so coming back to the page keeps what the user
		// typed; "localhost" and "1803" are passed as fallbacks for missing properties.
		if (isFirstShow()) {
			textAddress.setText(this.ctx.getProperty(proprtiesCtxType, "cad.host", "localhost"));
			textPort.setText(this.ctx.getProperty(proprtiesCtxType, "cad.port", "1803"));
		} 
	}

	@Override
	public boolean onBeforeBack() {
		return true;
	}

	@Override
	public boolean onBeforeNext() {
		try {
			// The port must parse as an int in 1..65535: "0", "70000" or " 1803" (leading space)
			// all end in the error dialog.
			int n = Integer.parseInt(textPort.getText());
			if (n <= 0 || n > 65535)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.incorrect_tcpip_port_number"), MainFrame.resources.getString("title.error"),JOptionPane.ERROR_MESSAGE);
			return false;
		}

		//check format IP or HostName
		try {
			// Only checks that the text resolves; an unresolvable name stops here with an error,
			// while an empty field resolves to the loopback address and passes.
			InetAddress.getByName(textAddress.getText());
		} catch (UnknownHostException e) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.incorrect_host_or_address"), MainFrame.resources.getString("title.error"),JOptionPane.ERROR_MESSAGE);
			return false;
		}

		try {
			Socket s = new Socket();
			// Reparsing the port cannot throw because the first check already passed; the connect
			// waits at most 5000 ms, and a failure only asks for confirmation, so Yes lets an
			// unreachable host through.
			s.connect(new InetSocketAddress(textAddress.getText(), Integer.parseInt(textPort.getText())), 5000);
			s.close();
		} catch (IOException e) {
			if (JOptionPane.showConfirmDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.cad_cannot_connect"), e.getMessage()), MainFrame.resources.getString("title.confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)!=JOptionPane.YES_OPTION)
				return false;
		}
		return true;
	}

	@Override
	public void disposePage() {
	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.cad_config");
	}

	@Override
	public boolean isPageVisible() {
		// The page appears only when "install.components" lists "com.alterel.tm.cah". That variable
		// must hold a List, or the cast fails.
		return super.isPageVisible() && ((List<String>)ctx.getVarsCtxVal("install.components")).contains("com.alterel.tm.cah");
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		// Values are trimmed on write; the context is then asked to persist this properties type.
		ctx.writeProperty(proprtiesCtxType, "cad.host", textAddress.getText().trim());
		ctx.writeProperty(proprtiesCtxType, "cad.port", textPort.getText().trim());
		ctx.saveConfiguration(proprtiesCtxType);
	}

	protected String getPropertiesFile() {
		return "cad.properties";
	}

}
