/*
 * A wizard page that edits e-mail notification settings: an enable checkbox, SMTP host, port and
 * sender address, all kept in the shared InstallContext under the notifications properties type.
 * onShow fills the widgets from the context on the first display. onBeforeNext checks host and
 * sender only while notifications are enabled, and saveConfiguration writes the values back and
 * persists them. The page appears only when the selected install components include
 * "com.alterel.tm.kdh". In silent mode no widgets are built, and doSilentInstall persists the
 * context values as they already stand.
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
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class NotificationsPage extends BaseConfigWizardPage {
	private JTextField editServer;
	private JSpinner editPort;
	private JCheckBox checkEnabled;
	private JTextField editSender;
	private InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.NOTIFICATIONS_PROPERTIES_CTX;

	public NotificationsPage() {
		ctx = InstallContext.getCtx();
		// In silent mode the constructor returns before any widget exists, so the widget fields
		// stay null and only methods that do not touch them, such as doSilentInstall, can run.
		if (isSilent()) {
			return;
		}
		setLayout(new BorderLayout());
		JPanel serverPanel = new JPanel(new GridBagLayout());
		add(serverPanel, BorderLayout.NORTH);

		Insets insets = new Insets(5, 5, 5, 5);

		// Row 0 holds the checkbox across both columns, rows 1 and 2 put the server and port
		// labels over their fields, and rows 3 and 4 hold the sender label and field in column 0.
		checkEnabled = new JCheckBox(MainFrame.resources.getString("caption.notify.enabled"));
		serverPanel.add(checkEnabled, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));
		serverPanel.add(new JLabel(MainFrame.resources.getString("caption.notify.server")), new GridBagConstraints(0,
				1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editServer = new JTextField(80);
		serverPanel.add(editServer, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));

		serverPanel.add(new JLabel(MainFrame.resources.getString("caption.notify.port")), new GridBagConstraints(1, 1,
				1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		// The port defaults to 25 and steps by 1 within 1 to 65535.
		editPort = new JSpinner(new SpinnerNumberModel(25, 1, 65535, 1));
		serverPanel.add(editPort, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));

		serverPanel.add(new JLabel(MainFrame.resources.getString("caption.notify.sender")), new GridBagConstraints(0,
				3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editSender = new JTextField(80);
		serverPanel.add(editSender, new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));

	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.notifications");
	}

	protected String getPropertiesFile() {
		return "notifications.properties";
	}

	@Override
	public boolean onBeforeBack() {
		return true;
	}

	@Override
	public boolean onBeforeNext() {
		// With notifications disabled, no field is checked and Next is allowed.
		if (checkEnabled.isSelected()) {
			if (editServer.getText().trim().isEmpty()) {
				JOptionPane.showMessageDialog(MainFrame.mainFrame,
						MainFrame.resources.getString("msg.incorrect_host_or_address"),
						MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				editServer.requestFocus();
				return false;
			} else if (!editSender.getText().trim().matches("[\\w\\d_\\-\\.]+\\@[\\w\\d_\\-\\.]+")) {
				JOptionPane.showMessageDialog(MainFrame.mainFrame,
						MainFrame.resources.getString("msg.incorrect_email"),
						MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				editSender.requestFocus();
				return false;
			}
		}
		return true;
	}

	@Override
	public void disposePage() {
	}

	@Override
	public void onShow() {
		super.onShow();
		// The fields load only on the first display, so edits survive going Back and returning; a
		// stored port that is not an integer makes parseInt throw.
		if (isFirstShow()) {

			editServer.setText(ctx.getProperty(proprtiesCtxType, "notify.email.host", ""));
			editPort.setValue(Integer.parseInt(ctx.getProperty(proprtiesCtxType, "notify.email.port", "25")));
			editSender.setText(ctx.getProperty(proprtiesCtxType, "notify.email.from", ""));
			checkEnabled.setSelected(Boolean.parseBoolean(ctx.getProperty(proprtiesCtxType, "notify.email", "false")));
		}
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		// Nothing is written unless the page was displayed. Host, port and sender are written only
		// while notifications are enabled, so switching them off leaves the earlier values of
		// those keys in the context.
		if (wasShown()) {
			ctx.writeProperty(proprtiesCtxType, "notify.email", Boolean.toString(checkEnabled.isSelected()));
			if (checkEnabled.isSelected()) {
				ctx.writeProperty(proprtiesCtxType, "notify.email.host", editServer.getText().trim());
				// The spinner value is read as a Number and stored as its int text, so 587 becomes
				// "587".
				ctx.writeProperty(proprtiesCtxType, "notify.email.port", Integer.toString(((Number) editPort.getValue())
						.intValue()));
				ctx.writeProperty(proprtiesCtxType, "notify.email.from", editSender.getText().trim());
			}
			ctx.saveConfiguration(proprtiesCtxType);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isPageVisible() {
		return super.isPageVisible()
				&& ((List<String>) ctx.getVarsCtxVal("install.components")).contains("com.alterel.tm.kdh");
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		try {
			ctx.saveConfiguration(proprtiesCtxType);
		} catch (SaveConfigException e) {
			throw new SilentInstallException(e.getMessage(), e.getCause());
		}
	}
}
