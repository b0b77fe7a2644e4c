package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class JettyConfigPage extends BaseConfigWizardPage {
	private static final long serialVersionUID = 1L;

	private static final String WEB_PORT_HTTP = "web.port.http";
	private static final String WEB_HOST_HTTP = "web.host.http";
	private static final String WEB_PORT_HTTP_DEFAULT = "8080";
	private static final String WEB_HOST_HTTP_DEFAULT = "127.0.0.1";

	private JTextField editHttpPort;
	private JTextField editHttpHost;

	private InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.SERVER_PPOPERTIES_CTX;

	public JettyConfigPage() throws SocketException {
		ctx = InstallContext.getCtx();

		if (isSilent()) return;

		setLayout(new GridBagLayout());
		// Only the top and left edges get spacing; the bottom and right insets are zero.
		Insets insets = new Insets(5, 5, 0, 0);

		//vertical
		int row = 0;

		JLabel lblHttp = new JLabel(MainFrame.resources.getString("caption.http_interface"));
		// The caption takes row 0 across both columns. The host label goes to row 1 and the host
		// field stays on row 2 because row is not incremented again. The port label uses row - 1
		// (1) and the port field row 2, so each label sits above its field.
		add(lblHttp, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		JLabel lblHttpHost = new JLabel(MainFrame.resources.getString("caption.network.host"));
		add(lblHttpHost, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editHttpHost = new JTextField();
		add(editHttpHost, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		JLabel lblHttpPort = new JLabel(MainFrame.resources.getString("caption.network.port"));
		add(lblHttpPort, new GridBagConstraints(1, row - 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editHttpPort = new JTextField();
		add(editHttpPort, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		Component vertBox = Box.createVerticalGlue();
		// The glue at row 7 with vertical weight 2.0 absorbs the spare height and pushes the
		// fields to the top; rows 3 to 6 are empty.
		add(vertBox, new GridBagConstraints(0, 7, 1, 1, 1.0, 2.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
	}

	@Override
	public void onShow() {
		super.onShow();
		// Reloading on every show means text left unvalidated by going Back is replaced by the
		// last values onBeforeNext accepted, or by the defaults.
		String httpPort = ctx.getProperty(proprtiesCtxType, WEB_PORT_HTTP, WEB_PORT_HTTP_DEFAULT);
		String httpHost = ctx.getProperty(proprtiesCtxType, WEB_HOST_HTTP, WEB_HOST_HTTP_DEFAULT);

		editHttpPort.setText(httpPort);
		editHttpHost.setText(httpHost);
	}


	/**
	 * Tests the port by opening and at once closing a ServerSocket on it. An unresolvable host
	 * also ends up here, since UnknownHostException is an IOException. The message shows the port,
	 * the host (or all interfaces for null) and the exception text.
	 */
	private boolean checkPort(int port, String host)
	{
		// The empty try body is intended: try-with-resources closes the socket right away, so the
		// port is free again after the check.
		try (ServerSocket ss = host == null ? new ServerSocket(port) : new ServerSocket(port, 0, InetAddress.getByName(host))) {
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.tcpip_check_error"),
					port, host == null ? MainFrame.resources.getString("caption.all_network_interfaces") : host, ex.getMessage()), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	public boolean onBeforeBack() {
		return true;
	}

	@Override
	public boolean onBeforeNext() {
		int nHttpPort;
		try
		{
			nHttpPort = Integer.parseInt(editHttpPort.getText());
			// Out-of-range numbers reuse the parse-failure path, so "0", "70000" and "abc" all get
			// the same message.
			if (nHttpPort < 1 || nHttpPort > 65535)
			throw new NumberFormatException();
		}
		catch(NumberFormatException e)
		{
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.incorrect_tcpip_port_number"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			editHttpPort.requestFocus();
			return false;
		}

		// Only numeric IPv4 addresses pass; a hostname such as "localhost" is rejected before the
		// bind check.
		if (ipNotValid(editHttpHost.getText().trim())) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.host_check_error"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			editHttpHost.requestFocus();
			return false;
		}
		// The bind check runs last, once the port and host are known to be well formed.
		if (!checkPort(nHttpPort, editHttpHost.getText().trim())) {
			return false;
		}

		// The values go into the context only after the checks pass.
		writeProperties();
		return true;
	}

	private boolean ipNotValid(String ipAddress)
	{
		return ipAddress == null
				|| ipAddress.isEmpty()
				|| !ipAddress.matches("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

	}
	@Override
	public void disposePage() {
	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.web_config");
	}

	@Override
	public boolean isPageVisible() {
		return super.isPageVisible();
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		try {
			String httpPort = ctx.getProperty(proprtiesCtxType, WEB_PORT_HTTP, WEB_PORT_HTTP_DEFAULT);
			String httpHost = ctx.getProperty(proprtiesCtxType, WEB_HOST_HTTP, WEB_HOST_HTTP_DEFAULT);

			ctx.writeProperty(proprtiesCtxType, WEB_PORT_HTTP, httpPort.trim());
			ctx.writeProperty(proprtiesCtxType, WEB_HOST_HTTP, httpHost.trim());

			ctx.saveConfiguration(proprtiesCtxType);

		} catch (SaveConfigException e) {
			// Any save failure becomes a SilentInstallException with a fixed message.
			throw new SilentInstallException("error save configuration");
		}
	}

	private void writeProperties() {
		ctx.writeProperty(proprtiesCtxType, WEB_PORT_HTTP, editHttpPort.getText().trim());
		ctx.writeProperty(proprtiesCtxType, WEB_HOST_HTTP, editHttpHost.getText().trim());
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		// Reads the fields directly, with no wasShown check, so it needs the widgets built in
		// interactive mode.
		writeProperties();
		ctx.saveConfiguration(proprtiesCtxType);
	}
}
