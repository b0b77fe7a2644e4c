/*
 * Validates and stores the Knox host and port for the CAH component in the KNOX_PROPERTIES set of
 * the install context. In the GUI, onShow loads the fields and onBeforeNext checks them and writes
 * them to the context. If the page was shown, saveConfiguration writes them once more and saves
 * the set. doSilentInstall instead takes the stored values or the defaults. The page is offered
 * only when the chosen component is com.alterel.tm.cah.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Page for the Knox server address and port of the CAH component, stored in cah-knox.properties as
 * knox.host and knox.port.
 */
public class CAHKnoxPage extends BaseConfigWizardPage {
	private static final long serialVersionUID = 1L;

	public static final String KNOX_HOST = "knox.host";
	public static final String KNOX_PORT = "knox.port";
	/**
	 * Used whenever the context holds no value for the key, in both GUI and silent mode.
	 */
	private static final String KNOX_HOST_DEFAULT = "127.0.0.1";
	private static final String KNOX_PORT_DEFAULT = "8443";

	private JTextField editHost;
	private JTextField editPort;

	private InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.KNOX_PROPERTIES;

	public CAHKnoxPage() {
		ctx = InstallContext.getCtx();

		// Silent mode builds no widgets, so both fields stay null.
		if (isSilent())
			return;

		setLayout(new GridBagLayout());
		Insets insets = new Insets(5, 5, 0, 0);

		add(new JLabel(MainFrame.resources.getString("caption.knox_server")), new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(new JLabel(MainFrame.resources.getString("caption.network.host")), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(new JLabel(MainFrame.resources.getString("caption.network.port")), new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editHost = new JTextField();
		add(editHost, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editPort = new JTextField();
		add(editPort, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		// The glue row takes the spare height, keeping the fields at the top.
		add(Box.createVerticalGlue(), new GridBagConstraints(0, 3, 2, 1, 1.0, 2.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
	}

	@Override
	public void onShow() {
		super.onShow();
		// Fields reload on every show from the context, where onBeforeNext wrote them.
		editHost.setText(ctx.getProperty(proprtiesCtxType, KNOX_HOST, KNOX_HOST_DEFAULT));
		editPort.setText(ctx.getProperty(proprtiesCtxType, KNOX_PORT, KNOX_PORT_DEFAULT));
	}

	@Override
	public boolean onBeforeBack() {
		// Back writes nothing, and onShow reloads from the context, so edits not confirmed with
		// Next are dropped on the next show.
		return true;
	}

	@Override
	public boolean onBeforeNext() {
		try {
			// The text is trimmed first, so " 8443 " passes; "0", "65536" and "abc" all end in the
			// same error dialog through NumberFormatException.
			int port = Integer.parseInt(editPort.getText().trim());
			if (port < 1 || port > 65535)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.incorrect_tcpip_port_number"),
					MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			editPort.requestFocus();
			return false;
		}

		// An address or a host name that resolves.
		String host = editHost.getText().trim();
		try {
			if (host.isEmpty())
				throw new UnknownHostException(host);
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.incorrect_host_or_address"),
					MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			editHost.requestFocus();
			return false;
		}

		// Reached only when both checks pass, so the context never holds a value this page
		// rejected.
		writeProperties();
		return true;
	}

	private void writeProperties() {
		ctx.writeProperty(proprtiesCtxType, KNOX_HOST, editHost.getText().trim());
		ctx.writeProperty(proprtiesCtxType, KNOX_PORT, editPort.getText().trim());
	}

	@Override
	public void disposePage() {
	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.cah_knox");
	}

	@Override
	public boolean isPageVisible() {
		// The list is the one ComponentChoosePage writes on Next, and it holds only the chosen
		// component's id.
		return super.isPageVisible() && ((List<String>) ctx.getVarsCtxVal("install.components")).contains("com.alterel.tm.cah");
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		try {
			// Missing keys get the defaults, and values are trimmed before saving.
			String host = ctx.getProperty(proprtiesCtxType, KNOX_HOST, KNOX_HOST_DEFAULT);
			String port = ctx.getProperty(proprtiesCtxType, KNOX_PORT, KNOX_PORT_DEFAULT);

			ctx.writeProperty(proprtiesCtxType, KNOX_HOST, host.trim());
			ctx.writeProperty(proprtiesCtxType, KNOX_PORT, port.trim());

			ctx.saveConfiguration(proprtiesCtxType);
		} catch (SaveConfigException e) {
			throw new SilentInstallException("error save configuration");
		}
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		// A page that was never shown neither writes nor saves.
		if (wasShown()) {
			writeProperties();
			ctx.saveConfiguration(proprtiesCtxType);
		}
	}
}
