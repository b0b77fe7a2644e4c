/*
 * Deprecated wizard page for a KED host and TCP port, stored as "ked.host" and "ked.port" in the
 * server properties context. isPageVisible always returns false, so the wizard skips it. When
 * shown, onShow fills the fields on first display (defaults "localhost" and "1802"). onBeforeNext
 * checks the port range, resolves the host and tries a 5-second connect. saveConfiguration writes
 * both values and saves the context.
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

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

@Deprecated
public class KedConfigPage extends BaseConfigWizardPage {

	private static final long serialVersionUID = 1L;

	/**
	 * The only button in its group; it starts selected and its state is never read.
	 */
	private JRadioButton radioTcp;
	private JTextField textAddress;
	private JTextField textPort;

	private InstallContext.ProprtiesCtxType proprtiesCtxType;

	public KedConfigPage() {
		super();
		if (isSilent()) {
			return;
		}
		// Assigned only on the interactive path, after the silent return.
		proprtiesCtxType = InstallContext.ProprtiesCtxType.SERVER_PPOPERTIES_CTX;
		setLayout(new GridBagLayout());
		final Insets insets = new Insets(5, 5, 5, 5);
		radioTcp = new JRadioButton(MainFrame.resources.getString("caption.ked_use_tcp"));
		radioTcp.setSelected(true);
		final ButtonGroup group = new ButtonGroup();
		group.add(radioTcp);
		add(radioTcp, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(new JLabel(MainFrame.resources.getString("caption.ked_address")),
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(5, 30, 5, 5), 0, 0));
		add(new JLabel(MainFrame.resources.getString("caption.ked_port")),
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0,
						0));
		textAddress = new JTextField(18);
		add(textAddress, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 30, 5, 5), 0, 0));
		textPort = new JTextField(8);
		add(textPort,
				new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						insets, 0, 0));
		add(new JLabel(MainFrame.resources.getString("caption.ked.description")),
				new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
						insets, 0, 0));

		// Shares grid cell (0,3) with the description label; its weighty of 2.0 takes most spare
		// vertical space.
		add(Box.createVerticalGlue(), new GridBagConstraints(0, 3, 1, 1, 1.0, 2.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));

	}

	@Override
	public void onShow() {
		super.onShow();
		if (isFirstShow()) {
			textAddress.setText(ctx.getProperty(proprtiesCtxType, "ked.host", "localhost"));
			textPort.setText(ctx.getProperty(proprtiesCtxType, "ked.port", "1802"));
		}
	}

	@Override
	public boolean onBeforeBack() {
		return true;
	}

	@Override
	public boolean onBeforeNext() {
		try {
			// Out-of-range values are rethrown as NumberFormatException so one catch gives one
			// message: "0" and "70000" fail, "8080" passes.
			int n = Integer.parseInt(textPort.getText().trim());
			if (n <= 0 || n > 65535) {
				throw new NumberFormatException();
			}
		} catch (final NumberFormatException e) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame,
					MainFrame.resources.getString("msg.incorrect_tcpip_port_number"),
					MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			// Resolves a name or parses a literal address; only an UnknownHostException blocks the
			// page here.
			InetAddress.getByName(textAddress.getText().trim());
		} catch (final UnknownHostException e) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame,
					MainFrame.resources.getString("msg.incorrect_host_or_address"),
					MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Port is parsed again after the range check, so it is known to be valid; an unreachable
		// KED asks the user whether to continue.
		try (final Socket s = new Socket()) {
			s.connect(new InetSocketAddress(textAddress.getText().trim(), Integer.parseInt(textPort.getText().trim())), 5000);
		} catch (final IOException e) {
			if (JOptionPane.showConfirmDialog(MainFrame.mainFrame,
					String.format(MainFrame.resources.getString("msg.ked_cannot_connect"), e.getMessage()),
					MainFrame.resources
							.getString("title.confirm"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void disposePage() {
	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.ked_config");
	}

	@Override
	public boolean isPageVisible() {
		// Always hidden, whatever the base class would decide.
		return false;
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		// Host and port are trimmed on save, as in the checks above.
		ctx.writeProperty(proprtiesCtxType, "ked.host", textAddress.getText().trim());
		ctx.writeProperty(proprtiesCtxType, "ked.port", textPort.getText().trim());
		ctx.saveConfiguration(proprtiesCtxType);
	}

}
