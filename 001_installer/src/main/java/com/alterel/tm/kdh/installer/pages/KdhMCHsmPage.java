/*
 * Shows a wizard page where the user keeps a list of HSM endpoints (host, port, pool size), plus
 * timeout and LMK values, loaded from and written back to the KDH MC HSM properties through the
 * shared InstallContext. On first show, onShow fills the spinners and reads numbered "hsms.N."
 * entries until a host is missing. onBeforeNext requires a non-empty list and probes each endpoint
 * with a TCP connect, letting the user continue past failures. saveConfiguration replaces every
 * numbered entry and saves, and a modal EditHsmDialog builds each HsmInfo for Add and Edit. In
 * silent mode the constructor builds no widgets and doSilentInstall only saves the context as it
 * stands.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class KdhMCHsmPage extends BaseConfigWizardPage {

	/**
	 * LMK spinner, limited to 0..16 and persisted as "hsm.lmk".
	 */
	private JSpinner editLMK;
	private JList<HsmInfo> hsmsList;
	private JButton btnDelete;
	private JButton btnAdd;
	private JButton btnEdit;
	private JSpinner spinConnectionTimeout;
	private JSpinner spinResponseTimeout;
	private JSpinner spinIdleTime;
	/**
	 * Properties context that every read, remove and write on this page goes to.
	 */
	private InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.KDH_MC_HSM_PROPERTIES;

	public static class HsmInfo {
		private String host;
		private int port;
		private int poolSize;

		public HsmInfo(String host, int port, int poolSize) {
			this.port = port;
			this.host = host;
			this.poolSize = poolSize;
		}

		@Override
		public String toString() {
			return String.format("%s:%d (Maximum connections: %d)", host, port, poolSize);
		}
	}

	/**
	 * Modal editor: setVisible(true) blocks the caller until Save or Cancel hides the dialog, and
	 * the caller then reads getResult, where null means cancelled or closed.
	 */
	private static class EditHsmDialog extends JDialog {

		private static final long serialVersionUID = 1L;

		private JTextField textHost;
		private JSpinner spinPort;
		private JSpinner spinPoolSize;
		/**
		 * Stays null unless Save passes the host check, which is how callers tell a cancel from a
		 * save.
		 */
		private HsmInfo result;

		/**
		 * Add mode: empty host and the spinner defaults, port 7100 and pool 1.
		 */
		public EditHsmDialog() {
			this(null);
		}

		public EditHsmDialog(final HsmInfo hsm) {
			setModal(true);
			setIconImage(MainFrame.appIcon);
			setLayout(new GridBagLayout());
			final Insets insets = new Insets(5, 5, 5, 5);
			add(new JLabel(MainFrame.resources.getString("caption.hsm_address")),
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
							GridBagConstraints.NONE, insets, 0, 0));
			add(new JLabel(MainFrame.resources.getString("caption.hsm_port")),
					new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
							insets, 0, 0));
			add(new JLabel(MainFrame.resources.getString("caption.hsm_pool_size")),
					new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
							GridBagConstraints.NONE, insets, 0, 0));
			textHost = new JTextField(24);
			add(textHost, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
			// Port is bounded to 1..65535 and pool size to 1..64 by the spinner models, so Save
			// needs no numeric checks.
			spinPort = new JSpinner(new SpinnerNumberModel(7100, 1, 65535, 1));
			add(spinPort, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
			spinPoolSize = new JSpinner(new SpinnerNumberModel(1, 1, 64, 1));
			add(spinPoolSize, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
			// Edit mode: prefill from the chosen entry; Save still builds a new HsmInfo rather
			// than changing this one.
			if (hsm != null) {
				textHost.setText(hsm.host);
				spinPort.setValue(hsm.port);
				spinPoolSize.setValue(hsm.poolSize);
			}

			final JButton btnOk = new JButton(MainFrame.resources.getString("caption.save"));
			add(btnOk, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, insets, 20, 0));
			final JButton btnCancel = new JButton(MainFrame.resources.getString("caption.cancel"));
			add(btnCancel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, insets, 20, 0));

			btnOk.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					// The only check is that the host is not blank after trimming; the stored host
					// is the field text as entered.
					if (textHost.getText().trim().isEmpty()) {
						JOptionPane.showMessageDialog(EditHsmDialog.this,
								MainFrame.resources.getString("msg.incorrect_host_or_address"),
								MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Spinner values come back as Object, hence the Number cast before intValue.
					result = new HsmInfo(textHost.getText(), ((Number) spinPort.getValue()).intValue(),
							((Number) spinPoolSize.getValue()).intValue());
					// Hides instead of disposing so the caller can still read the result; the
					// caller disposes afterwards.
					setVisible(false);
				}

			});

			btnCancel.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					setVisible(false);
				}

			});

			pack();
			MainFrame.centerWindow(this);
			// Makes Enter trigger Save.
			getRootPane().setDefaultButton(btnOk);
		}

		public HsmInfo getResult() {
			return result;
		}

	}

	public KdhMCHsmPage() {
		super();
		// ctx is set before the silent return so doSilentInstall can save in silent mode, where no
		// widgets exist.
		ctx = InstallContext.getCtx();
		if (isSilent()) {
			return;
		}
		setLayout(new GridBagLayout());
		final Insets insets = new Insets(5, 5, 5, 5);
		add(new JLabel(MainFrame.resources.getString("caption.hsms_list")),
				new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 5, 5));
		// Every later cast to DefaultListModel relies on the list being built with this model.
		hsmsList = new JList<HsmInfo>(new DefaultListModel<HsmInfo>());
		hsmsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(new JScrollPane(hsmsList), new GridBagConstraints(0, 1, 2, 3, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 5, 5));
		btnDelete = new JButton(new ImageIcon(getClass().getResource("/icon_delete.png")));
		btnDelete.setToolTipText(MainFrame.resources.getString("hint.delete_hsm"));
		add(btnDelete,
				new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 5, 5));
		btnAdd = new JButton(new ImageIcon(getClass().getResource("/icon_add.png")));
		btnAdd.setToolTipText(MainFrame.resources.getString("hint.add_hsm"));
		add(btnAdd,
				new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(25, 10, 0, 0), 5, 5));
		btnEdit = new JButton(new ImageIcon(getClass().getResource("/icon_edit.png")));
		btnEdit.setToolTipText(MainFrame.resources.getString("hint.edit_hsm"));
		add(btnEdit,
				new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(25, 10, 0, 0), 5, 5));

		final JPanel panelTimeouts = new JPanel(new GridBagLayout());
		panelTimeouts.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), MainFrame.resources
				.getString("caption.timeouts")));
		// Connection and response timeouts default to 16 within 5..90; the idle value below
		// defaults to 60 within 5..600. These defaults match the fallbacks in onShow.
		spinConnectionTimeout = new JSpinner(new SpinnerNumberModel(16, 5, 90, 1));
		panelTimeouts.add(new JLabel(MainFrame.resources.getString("caption.connection_timeout")),
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0,
						0));
		panelTimeouts.add(spinConnectionTimeout,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets,
						0, 0));
		spinResponseTimeout = new JSpinner(new SpinnerNumberModel(16, 5, 90, 1));
		panelTimeouts.add(new JLabel(MainFrame.resources.getString("caption.resp_timeout")),
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0,
						0));
		panelTimeouts.add(spinResponseTimeout,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets,
						0, 0));
		spinIdleTime = new JSpinner(new SpinnerNumberModel(60, 5, 600, 1));
		panelTimeouts.add(new JLabel(MainFrame.resources.getString("caption.idle_time")),
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0,
						0));
		panelTimeouts.add(spinIdleTime,
				new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets,
						0, 0));
		add(panelTimeouts,
				new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets,
						0, 0));

		final JPanel panelLmk = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelLmk.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), MainFrame.resources
				.getString("caption.hsm_lmk")));
		editLMK = new JSpinner(new SpinnerNumberModel(0, 0, 16, 1));
		panelLmk.add(editLMK);
		add(panelLmk,
				new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, insets, 0, 0));

		// Delete and Edit stay off until the selection listener sees a selected row.
		btnDelete.setEnabled(false);
		btnEdit.setEnabled(false);

		btnAdd.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				EditHsmDialog dlg = new EditHsmDialog();
				dlg.setVisible(true);
				dlg.dispose();
				if (dlg.getResult() != null) {
					((DefaultListModel<HsmInfo>) hsmsList.getModel()).addElement(dlg.getResult());
				}
				// Selects the last row, so after a save the new entry is selected and Delete and
				// Edit become enabled.
				hsmsList.setSelectedIndex(((DefaultListModel<HsmInfo>) hsmsList.getModel()).getSize() - 1);
			}

		});

		btnDelete.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				((DefaultListModel<HsmInfo>) hsmsList.getModel()).removeElementAt(hsmsList.getSelectedIndex());
			}

		});

		btnEdit.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				EditHsmDialog dlg = new EditHsmDialog(hsmsList.getSelectedValue());
				dlg.setVisible(true);
				dlg.dispose();
				if (dlg.getResult() != null) {
					((DefaultListModel<HsmInfo>) hsmsList.getModel()).set(hsmsList.getSelectedIndex(), dlg.getResult());
				}
			}

		});

		hsmsList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// -1 means no selection, for example after the selected row was deleted.
				btnDelete.setEnabled(hsmsList.getSelectedIndex() != -1);
				btnEdit.setEnabled(hsmsList.getSelectedIndex() != -1);
			}
		});

	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.hsm");
	}

	protected String getPropertiesFile() {
		return "kdh-mc-hsm.properties";
	}

	@Override
	public boolean onBeforeBack() {
		return true;
	}

	@Override
	public boolean onBeforeNext() {
		// The checks need the widgets and the loaded list, so they run only after the page was
		// shown.
		if (wasShown()) {
			if (hsmsList.getModel().getSize() == 0) {
				JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.no_hsms"),
						MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			for (int i = 0; i < hsmsList.getModel().getSize(); i++) {
				HsmInfo hsm = ((DefaultListModel<HsmInfo>) hsmsList.getModel()).get(i);
				try {
					// On a failed probe, Yes moves on to the next HSM and No keeps the user on
					// this page.
					testHsm(hsm);
				} catch (IOException e) {
					if (JOptionPane.showConfirmDialog(MainFrame.mainFrame, String.format(
							MainFrame.resources.getString("msg.hsm_cannot_connect"), hsm.host, hsm.port,
							e.getMessage()), MainFrame.resources.getString("title.confirm"), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private void testHsm(final HsmInfo hsm) throws IOException {
		// Only tests TCP reachability with a 5000 ms connect timeout; no data is exchanged, and
		// try-with-resources closes the socket.
		try (final Socket socket = new Socket();) {
			socket.connect(new InetSocketAddress(hsm.host, hsm.port), 5000);
		}
	}

	@Override
	public void disposePage() {
	}

	@Override
	public boolean isPageVisible() {
		// Shown only when the "install.components" list in the vars context contains
		// "com.alterel.tm.kdh"; the value is cast to List<String>.
		return super.isPageVisible()
				&& ((List<String>) ctx.getVarsCtxVal("install.components")).contains("com.alterel.tm.kdh");
	}

	@Override
	public void onShow() {
		super.onShow();
		// Loading only on the first show keeps a return via Back from adding the stored HSMs to
		// the list again.
		if (isFirstShow()) {
			spinConnectionTimeout.setValue(Integer.parseInt(ctx.getProperty(proprtiesCtxType,
					"hsm.connectionTimeout", "16")));
			spinResponseTimeout.setValue(Integer.parseInt(ctx.getProperty(proprtiesCtxType, "hsm.responseTimeout",
					"16")));
			spinIdleTime.setValue(Integer.parseInt(ctx.getProperty(proprtiesCtxType, "hsm.idle", "60")));
			editLMK.setValue(Integer.parseInt(ctx.getProperty(proprtiesCtxType, "hsm.lmk", "0")));
			// Reads indices from 1 and stops at the first missing host, so with hsms.1 and hsms.3
			// only hsms.1 loads. A missing port or pool falls back to 7100 or 1, and a non-numeric
			// value throws NumberFormatException.
			for (int i = 1; true; i++) {
				String prefix = "hsms." + i + ".";
				if (ctx.getProperty(proprtiesCtxType, prefix + "host") == null) {
					break;
				}
				String host = ctx.getProperty(proprtiesCtxType, prefix + "host");
				int port = Integer.parseInt(ctx.getProperty(proprtiesCtxType, prefix + "port", "7100"));
				int pool = Integer.parseInt(ctx.getProperty(proprtiesCtxType, prefix + "pool", "1"));
				((DefaultListModel<HsmInfo>) hsmsList.getModel()).addElement(new HsmInfo(host, port, pool));
			}
		}
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		// A page never shown holds no loaded list, so nothing is rewritten then.
		if (wasShown()) {
			ctx.writeProperty(proprtiesCtxType, "hsm.connectionTimeout",
					Integer.toString(((Number) spinConnectionTimeout.getValue()).intValue()));
			ctx.writeProperty(proprtiesCtxType, "hsm.responseTimeout", Integer.toString(((Number) spinResponseTimeout
					.getValue()).intValue()));
			ctx.writeProperty(proprtiesCtxType, "hsm.idle", Integer.toString(((Number) spinIdleTime.getValue())
					.intValue()));
			ctx.writeProperty(proprtiesCtxType, "hsm.lmk", Integer.toString(((Number) editLMK.getValue()).intValue()));
			// Removes the old numbered entries first, so shrinking from 3 HSMs to 2 leaves no
			// stale hsms.3 keys behind.
			for (int i = 1; true; i++) {
				String prefix = "hsms." + i + ".";
				if (ctx.getProperty(proprtiesCtxType, prefix + "host") == null) {
					break;
				}
				ctx.removeProperty(proprtiesCtxType, prefix + "host");
				ctx.removeProperty(proprtiesCtxType, prefix + "port");
				ctx.removeProperty(proprtiesCtxType, prefix + "pool");
			}
			// Writes 1-based indices to match the loop that onShow reads.
			for (int i = 0; i < ((DefaultListModel<HsmInfo>) hsmsList.getModel()).getSize(); i++) {
				String prefix = "hsms." + (i + 1) + ".";
				HsmInfo hsm = ((DefaultListModel<HsmInfo>) hsmsList.getModel()).get(i);
				ctx.writeProperty(proprtiesCtxType, prefix + "host", hsm.host);
				ctx.writeProperty(proprtiesCtxType, prefix + "port", Integer.toString(hsm.port));
				ctx.writeProperty(proprtiesCtxType, prefix + "pool", Integer.toString(hsm.poolSize));
			}
			// Persists the context only after all keys are updated.
			ctx.saveConfiguration(proprtiesCtxType);
		}
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		try {
			ctx.saveConfiguration(proprtiesCtxType);
		} catch (SaveConfigException e) {
			// Rewraps the save failure, keeping its message and cause.
			throw new SilentInstallException(e.getMessage(), e.getCause());
		}
	}

}
