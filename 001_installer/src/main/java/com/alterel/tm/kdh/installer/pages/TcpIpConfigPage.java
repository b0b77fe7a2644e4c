/*
 * Wizard page that collects the server's TCP listening ports (port, optional bound host, protocol,
 * preset), the session thread count, the session idle time and, for TMS installs, a node id. It
 * stores them as numbered server.tcpip.N.* and session properties in the server properties
 * context. onShow fills the list once: outside a fresh install it reads entries 1, 2, 3… until a
 * port key is missing, and on install it seeds port 1801. EditPortDialog edits one entry, and
 * checkNoPortConflicts vets it before the list changes. onBeforeNext test-binds every port and
 * validates the session fields, then saveConfiguration rewrites the numbered keys from the list.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.PortPreset;
import com.alterel.tm.kdh.installer.ProcessType;
import com.alterel.tm.kdh.installer.ProtocolType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.Utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TcpIpConfigPage extends BaseConfigWizardPage
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Text put in the thread count field when the stored property is missing or empty.
	 */
	private static final String DEFAULT_VALUE_SESSION_THREAD_COUNT = "8";
    public static final String PROPERTY_NAME_SESSION_THREAD_COUNT = "session.thread.count";
	/**
	 * onBeforeNext rejects a parsed thread count below this.
	 */
	private static final int MIN_VALUE_SESSION_THREAD_COUNT = 1;

	private static final String DEFAULT_VALUE_SESSION_IDLE_TIME = "60";
	private static final String PROPERTY_NAME_SESSION_IDLE_TIME = "session.idle.time";
	/**
	 * onBeforeNext rejects a parsed idle time below this, e.g. 20 fails while 30 passes.
	 */
	private static final int MIN_VALUE_SESSION_IDLE_TIME = 30;
	
	/**
	 * Null until onBeforeNext passes both session checks; then holds the accepted thread count as
	 * text for other code to read.
	 */
	public static String threadCountFromTCPIPPage;

	/**
	 * One listening endpoint; a null host means all interfaces. The outer class reads its private
	 * fields directly.
	 */
	public static class PortInfo
	{
		private int port;
		private String host;
		private ProtocolType protocol;
		private PortPreset preset;

		public PortInfo(int port, String host, ProtocolType protocol, PortPreset preset)
		{
			this.port = port;
			this.host = host;
			this.protocol = protocol;
			this.preset = preset;
		}
		
		/**
		 * Leaves host null, so the entry binds on all interfaces and is saved without a host key.
		 */
		public PortInfo(int port, ProtocolType protocol, PortPreset preset)
		{
			this.port = port;
			this.protocol = protocol;
			this.preset = preset;
		}

		/**
		 * List text: a null host shows the all-interfaces caption and a null preset shows as
		 * deflt, so entries loaded without those values still render.
		 */
		@Override
		public String toString()
		{
			return String.format("%d (%s), Preset: %s, Mode: %s",
					port, host != null ? host : MainFrame.resources.getString("caption.all_interfaces"),
					MainFrame.resources.getString("caption.portpreset." + (preset != null ? preset.name() : PortPreset.deflt.name())),
					MainFrame.resources.getString(protocol.getProtocolName()));
		}

		/**
		 * Hashes host and port only; equals also compares preset, which keeps equal objects
		 * hashing alike. Protocol takes part in neither.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((host == null) ? 0 : host.hashCode());
			result = prime * result + port;
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			PortInfo other = (PortInfo) obj;
			if (host == null)
			{
				if (other.host != null) return false;
			}
			else if (!host.equals(other.host)) return false;
			if (port != other.port) return false;
			if (preset != other.preset) return false;
			return true;
		}
	}

	/**
	 * Modal editor for a single PortInfo; once setVisible(true) returns, getResult holds the
	 * accepted entry or null.
	 */
	public static class EditPortDialog extends JDialog
	{
		private static final long serialVersionUID = 1L;

		private JTextField textPort;
		private JComboBox<String> comboInterfaces;
		private JComboBox<String> comboProtocols;
		private JComboBox<PortPreset> comboPresets;

		/**
		 * Stays null until Save passes validation; Cancel sets it back to null.
		 */
		private PortInfo result;

		public EditPortDialog() throws SocketException
		{
			this(null);
		}

		/**
		 * A null portInfo opens a blank form with the deflt preset. SocketException is declared
		 * for callers, which report it with msg.tcpip_common_error.
		 */
		public EditPortDialog(PortInfo portInfo) throws SocketException
		{
			// Modal, so setVisible(true) in the caller blocks until Save or Cancel hides the
			// dialog.
			this.setModal(true);

            setIconImage(MainFrame.appIcon);

			this.setLayout(new GridBagLayout());

			Insets insets = new Insets(5, 5, 5, 5);

			JLabel labelPort = new JLabel(MainFrame.resources.
					getString("caption.network.port"));
			// Grid rows: 0 port, 1 interface combo (no label), 2 protocol, 3 preset, 4 buttons.
			this.add(labelPort, new GridBagConstraints(0, 0, 1, 1, 0, 0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));

			JLabel labelProtocol = new JLabel(MainFrame.resources.
					getString("caption.network.protocol"));
			this.add(labelProtocol, new GridBagConstraints(0, 2, 1, 1, 0, 0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
			
			JLabel labelPreset = new JLabel(MainFrame.resources.
					getString("caption.network.preset"));this.add(labelPreset, new GridBagConstraints(0, 3, 1, 1, 0, 0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
			
			textPort = new JTextField(8);
			this.add(textPort, new GridBagConstraints(1, 0, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

			comboInterfaces = new JComboBox<String>();
			this.add(comboInterfaces, new GridBagConstraints(1, 1, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
			// Hidden, so the user cannot change it; its selection comes from the populate call or
			// from portInfo below, and Save still reads it.
			comboInterfaces.setVisible(false);
			
			comboProtocols = new JComboBox<String>();
			this.add(comboProtocols, new GridBagConstraints(1, 2, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
			
			// The combo holds the PortPreset constants themselves, so Save can cast
			// getSelectedItem back.
			comboPresets = new JComboBox<PortPreset>(PortPreset.values());
			this.add(comboPresets, new GridBagConstraints(1, 3, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

			JButton btnOk = new JButton(MainFrame.resources.getString("caption.save"));
			this.add(btnOk, new GridBagConstraints(0, 4, 1, 1, 0, 0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 20, 0));

			JButton btnCancel = new JButton(MainFrame.resources.getString("caption.cancel"));
			this.add(btnCancel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 20, 0));

			btnCancel.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					result = null;
					setVisible(false);
				}
			});

			btnOk.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int portNo;

					try
					{
						portNo = Integer.parseInt(textPort.getText());

						// Out-of-range values share the non-numeric path, so "0", "70000" and
						// "abc" all show the same message and keep the dialog open.
						if (portNo < 1 || portNo > 65535) throw new NumberFormatException();
					}
					catch (NumberFormatException e1)
					{
						JOptionPane.showMessageDialog(EditPortDialog.this, MainFrame.resources.
								getString("msg.incorrect_tcpip_port_number"),
								MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
						return;
					}

					// -1 arises when an edited entry's host was not found among the interfaces
					// below.
					if (comboInterfaces.getSelectedIndex() == -1)
					{
						JOptionPane.showMessageDialog(EditPortDialog.this, MainFrame.resources.
								getString("msg.incorrect_network_interface"),
								MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
						return;
					}

					// Index 0 gives a PortInfo with a null host (all interfaces), and other
					// indexes bind to that entry's text. Protocol is mapped by index into
					// ProtocolType.values(), which relies on the fill order below.
					result = comboInterfaces.getSelectedIndex() == 0 ? new PortInfo(portNo, ProtocolType.values()[comboProtocols.getSelectedIndex()], (PortPreset) comboPresets.getSelectedItem()) :
						new PortInfo(portNo, (String)comboInterfaces.getSelectedItem(), ProtocolType.values()[comboProtocols.getSelectedIndex()], (PortPreset) comboPresets.getSelectedItem());
					setVisible(false);
				}
			});

			Utils.populateNetInterfacesCombo(comboInterfaces);

			// Adds captions in values() order so a selected index equals the ordinal Save uses.
			for (ProtocolType pt : ProtocolType.values()) 
			{
				comboProtocols.addItem(MainFrame.resources.getString(pt.getProtocolName()));
			}

			// Set current values

			if (portInfo != null)
			{
				textPort.setText(Integer.toString(portInfo.port));

				if (portInfo.host != null)
				{
					boolean found = false;

					// Starts at 1 because index 0 is the all-interfaces choice, matching the
					// mapping in Save.
					for (int i = 1; i < comboInterfaces.getItemCount(); ++i)
					{
					    if (comboInterfaces.getItemAt(i).equals(portInfo.host)) 
					    { 
					    	found = true;
					    	comboInterfaces.setSelectedIndex(i);
					    	break;
					    }
					}

					if (!found) comboInterfaces.setSelectedIndex(-1);
				}
				else comboInterfaces.setSelectedIndex(0);
				
				if (portInfo.preset != null) comboPresets.setSelectedItem(portInfo.preset);
				else comboPresets.setSelectedItem(PortPreset.deflt);
				// Selects by localized caption, so protocols need distinct captions for the right
				// one to be preselected.
				comboProtocols.setSelectedItem(MainFrame.resources.getString(portInfo.protocol.getProtocolName()));
			}
			else
			{
				comboPresets.setSelectedItem(PortPreset.deflt);
			}

			this.pack();
			MainFrame.centerWindow(this);

			// Enter in the dialog triggers Save.
			this.getRootPane().setDefaultButton(btnOk);
		}

		public PortInfo getResult()
		{
			return result;
		}
	}

	/**
	 * Every read, write and save on this page targets the server properties context.
	 */
	private final static InstallContext.ProprtiesCtxType proprtiesCtxType =
			InstallContext.ProprtiesCtxType.SERVER_PPOPERTIES_CTX;

	private JList<PortInfo> listPorts;
	private JButton btnDelete;
	private JButton btnAdd;
	private JButton btnEdit;
	private JTextField txtSessionThreadCount;
	private JTextField txtSessionIdleTime;
	private JSpinner spinNodeId;
	
	/**
	 * Port of the first list entry, set by onBeforeNext only after every entry has bound
	 * successfully.
	 */
	public static Integer portFromTCPPage;

	/**
	 * In silent mode it returns before building any component, so all widget fields stay null and
	 * only doSilentInstall is usable.
	 */
	public TcpIpConfigPage()
	{
		ctx = InstallContext.getCtx();
		
		if (isSilent()) return;

		setLayout(new GridBagLayout());

		Insets emptyInsets = new Insets(0, 0, 0, 0);

		listPorts = new JList<PortInfo>(new DefaultListModel<PortInfo>());
		listPorts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(new JLabel(MainFrame.resources.getString("caption.ports_list")), new GridBagConstraints(0, 0, 1, 1,
				1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, emptyInsets, 5, 5));
		add(new JScrollPane(listPorts), new GridBagConstraints(0, 1, 1, 3,
				1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, emptyInsets, 5, 5));

		btnDelete = new JButton(new ImageIcon(getClass().getResource("/icon_delete.png")));
		btnDelete.setToolTipText(MainFrame.resources.getString("hint.delete_port"));
		add(btnDelete, new GridBagConstraints(1, 1, 1, 1,
				0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 5, 5));

		btnAdd = new JButton(new ImageIcon(getClass().getResource("/icon_add.png")));
		btnAdd.setToolTipText(MainFrame.resources.getString("hint.add_port"));
		add(btnAdd, new GridBagConstraints(1, 2, 1, 1,
				0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(25, 10, 0, 0), 5, 5));

		btnEdit = new JButton(new ImageIcon(getClass().getResource("/icon_edit.png")));
		btnEdit.setToolTipText(MainFrame.resources.getString("hint.edit_port"));
		add(btnEdit, new GridBagConstraints(1, 3, 1, 1,
				0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(25, 10, 0, 0), 5, 5));

		// Next free grid row; the port list spans rows 1–3.
		int linePosition = 3;

		// Node id widgets exist only for TMS, so spinNodeId is null otherwise; onShow and
		// saveConfiguration repeat this check before touching it.
		if (ctx.getVarsCtxVal("type.system.install") == InstallSystemID.TMS)
		{
			++linePosition;

			add(new JLabel(MainFrame.resources.getString("caption.node_id")),
					new GridBagConstraints(0, linePosition++, 1, 1, 1, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, emptyInsets, 5, 5));

			// Initial 0, range 0 to 10, step 1.
			spinNodeId = new JSpinner(new SpinnerNumberModel(0, 0, 10, 1));
			add(spinNodeId,
					new GridBagConstraints(0, linePosition++, 1, 1, 1, 0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, emptyInsets, 5, 5));
		}

		add(Box.createVerticalStrut(50), new GridBagConstraints(0, linePosition++, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, emptyInsets, 0, 0));

		Insets insets = new Insets(5, 5, 0, 0);

		JLabel labelSessionThreadCount = new JLabel(MainFrame.resources.getString("caption.network.session.thread.count"));
		add(labelSessionThreadCount, new GridBagConstraints(0, linePosition++, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

	    txtSessionThreadCount = new JTextField();
	    add(txtSessionThreadCount, new GridBagConstraints(0, linePosition++, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 100, 0));

	    JLabel labelSessionIdleTime = new JLabel(MainFrame.resources.getString("caption.network.session.idle.time"));
		add(labelSessionIdleTime,
				new GridBagConstraints(0, linePosition++, 1, 1, 0, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

	    txtSessionIdleTime = new JTextField();
	    add(txtSessionIdleTime, new GridBagConstraints(0, linePosition++, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 100, 0));
		
	    btnAdd.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					EditPortDialog dlg = new EditPortDialog();
					dlg.setVisible(true);
	                
					// Passing null for replace compares the new entry against every existing
					// entry.
					if (dlg.getResult() != null) if (checkNoPortConflicts(dlg.getResult(), null))
					{
						((DefaultListModel<PortInfo>) listPorts.getModel()).addElement(dlg.getResult());
					}
				}
				catch (SocketException e1)
				{
					JOptionPane.showMessageDialog(MainFrame.mainFrame, String.format(
							MainFrame.resources.getString("msg.tcpip_common_error"), e1.getMessage()), 
							MainFrame.resources.getString("title.error"),   JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		btnDelete.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				int n = listPorts.getSelectedIndex();

				if (n != -1)
				{
					((DefaultListModel<PortInfo>) listPorts.getModel()).remove(n);
					// The removed row was the selected one, so Delete is disabled until another
					// row is selected.
					btnDelete.setEnabled(false);
				}
			}
		});

	    btnEdit.addActionListener(new ActionListener()
	    {
	    	@Override
			public void actionPerformed(ActionEvent e)
			{
				PortInfo portInfo = listPorts.getSelectedValue();
				if (portInfo == null) return;
				
	            try
	            {
	            	EditPortDialog dlg = new EditPortDialog(portInfo);
	            	dlg.setVisible(true);
	                
	            	// Passing the original object lets the conflict check skip it by identity, so
	            	// re-saving an unchanged entry does not clash with itself; the edit replaces
	            	// that row in place.
	            	if (dlg.getResult() != null) if (checkNoPortConflicts(dlg.getResult(), portInfo)) 
	            	{
	            		((DefaultListModel<PortInfo>) listPorts.getModel()).set(listPorts.getSelectedIndex(), 
	            				dlg.getResult());
	            	}
	            } 
	            catch (SocketException e1)
	            {
	                JOptionPane.showMessageDialog(MainFrame.mainFrame, String.format(
							MainFrame.resources.getString("msg.tcpip_common_error"), e1.getMessage()), 
							MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
	            }
			}
	    });
	    
	    // Keeps Delete and Edit enabled only while a row is selected.
	    listPorts.addListSelectionListener(new ListSelectionListener()
	    {
			@Override
			public void valueChanged(ListSelectionEvent e) 
			{
				btnDelete.setEnabled(listPorts.getSelectedIndex() != -1);
				btnEdit.setEnabled(listPorts.getSelectedIndex() != -1);
			}	
	    });
	}
	
	@Override
	public boolean isPageVisible() {
		// Page is skipped when install.components contains "ru.galtatra.monitoring"; the value is
		// cast to List<String>.
		return super.isPageVisible() &&
				!((List<String>) ctx.getVarsCtxVal("install.components")).
						contains("ru.galtatra.monitoring");
	}

	@Override
	public void onShow()
	{
		super.onShow();

	    // Loads only on the first show, so edits survive moving back and forth through the wizard.
	    if (isFirstShow())
	    {
	    	// Any process type other than install starts from the stored configuration.
	    	if (ctx.getVarsCtxVal("process.type") != ProcessType.install)
	    	{
	    		// Keys must run from 1 without gaps: with 1 and 2 present and 3 missing, two
	    		// entries load, and anything at 4 would be ignored.
	    		for (int i = 1;;++i)
	    		{
	    			String prefix = "server.tcpip." + i + '.';

	    			String sPort = ctx.getProperty(proprtiesCtxType, prefix + "port");

	    			if (sPort == null) break;

	    			try
	    			{
	    				// A non-numeric port drops just that entry; the loop moves to the next
	    				// index.
	    				int nPort = Integer.parseInt(sPort);
	    				String host = ctx.getProperty(proprtiesCtxType, prefix + "host");
	    					
	    	    		// A missing protocol key defaults to iso8583.
	    	    		String protocol = ctx.getProperty(proprtiesCtxType, prefix + "protocol", ProtocolType.iso8583.name());
	    	    		PortPreset preset;
	    	    		try
	    	    		{
	    	    			// A missing or unknown preset name falls back to deflt.
	    	    			preset = PortPreset.valueOf(ctx.getProperty(proprtiesCtxType, prefix + "preset", PortPreset.deflt.name()));
	    	    		}
	    	    		catch (IllegalArgumentException e)
	    	    		{
	    	    			preset = PortPreset.deflt;
	    	    		}

	    	    		// An empty host string is treated like a missing one, giving an
	    	    		// all-interfaces entry.
	    	    		PortInfo pInfo = (host != null && !host.isEmpty()) ? new PortInfo(nPort, host, ProtocolType.valueOf(protocol), preset) : 
	    	    			new PortInfo(nPort, ProtocolType.valueOf(protocol), preset);
	    	    				
	    	    		((DefaultListModel<PortInfo>) listPorts.getModel()).addElement(pInfo);
	    			}
	    			catch (NumberFormatException e)
	    			{
	    			}
	    		}
				
	    		if (ctx.getVarsCtxVal("type.system.install") == InstallSystemID.TMS)
	    		{
	    			try
	    			{
	    				// Defaults to 0 when the key is missing; a non-numeric value leaves the
	    				// spinner at its initial 0.
	    				int nodeId = Integer.parseInt(ctx.getProperty(proprtiesCtxType, "instance.node.id", "0"));
	    				
	    				spinNodeId.setValue(nodeId);
	    			}
	    			catch (NumberFormatException e)
	    			{
	    			}
	    		}
	    		
	    		// Missing or empty values fall back to the defaults "60" and "8".
	    		String sessionIldeTime = ctx.getProperty(proprtiesCtxType, PROPERTY_NAME_SESSION_IDLE_TIME);
				if (sessionIldeTime != null && !sessionIldeTime.isEmpty()) {
					txtSessionIdleTime.setText(sessionIldeTime);
				} else {
					txtSessionIdleTime.setText(DEFAULT_VALUE_SESSION_IDLE_TIME); //default
				}
				
				String sessionThreadCount = ctx.getProperty(proprtiesCtxType, PROPERTY_NAME_SESSION_THREAD_COUNT);
				if (sessionThreadCount != null && !sessionThreadCount.isEmpty()) {
					txtSessionThreadCount.setText(sessionThreadCount);
				} else {
					txtSessionThreadCount.setText(DEFAULT_VALUE_SESSION_THREAD_COUNT); //default
				}
				
	    		btnDelete.setEnabled(listPorts.getSelectedIndex() != -1);
	    		btnEdit.setEnabled(listPorts.getSelectedIndex() != -1);
	    		
	    		// Skips the install defaults below, which would otherwise add port 1801 after the
	    		// loaded entries.
	    		return;
	    	}

	    	((DefaultListModel<PortInfo>) listPorts.getModel()).addElement(new PortInfo(1801, ProtocolType.iso8583,
	    			PortPreset.deflt));

	    	// Default session settings
	    	txtSessionIdleTime.setText(DEFAULT_VALUE_SESSION_IDLE_TIME);
			txtSessionThreadCount.setText(DEFAULT_VALUE_SESSION_THREAD_COUNT);
	    }

		// Nothing is selected after loading, so both buttons start disabled.
		btnDelete.setEnabled(listPorts.getSelectedIndex() != -1);
		btnEdit.setEnabled(listPorts.getSelectedIndex() != -1);
	}

	@Override
	public boolean onBeforeBack()
	{
		// Going back is always allowed without validation.
		return true;
	}

	@Override
	public boolean onBeforeNext()
	{
		// Checks run in order: a non-empty list, then each port's bind test, then the session
		// fields; the first failure keeps the user on the page.
		if (listPorts.getModel().getSize() == 0)
		{
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.
					getString("msg.no_tcp_ports"), MainFrame.resources.
					getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		for (int i = 0; i < listPorts.getModel().getSize(); ++i)
		{
			PortInfo pInfo = listPorts.getModel().getElementAt(i);

			// Opens and immediately closes a ServerSocket to prove the port can be bound now, on
			// all interfaces for a null host or on the resolved address otherwise. Backlog 0 asks
			// for the default. Any IOException, including an unresolvable host, stops at that
			// entry.
			try
			{
				(pInfo.host == null ? new ServerSocket(pInfo.port) : new ServerSocket(
						pInfo.port, 0, InetAddress.getByName(pInfo.host))).close();
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(MainFrame.mainFrame, String.format(MainFrame.resources.
						getString("msg.tcpip_check_error"), pInfo.port, pInfo.host == null ? MainFrame.
								resources.getString("caption.all_network_interfaces") : pInfo.host, 
								e.getMessage()), MainFrame.resources.getString("title.error"), JOptionPane.
								ERROR_MESSAGE);
				return false;
			}
		}
	    
	    // Reached only when every entry bound, so index 0 exists.
	    portFromTCPPage = listPorts.getModel().getElementAt(0).port;
		
	    // Thread count emptiness is checked first, so when both fields are empty only its message
	    // appears.
	    if (txtSessionThreadCount.getText() != null && !txtSessionThreadCount.getText().isEmpty())
	    {
		    if (txtSessionIdleTime.getText() != null && !txtSessionIdleTime.getText().isEmpty())
		    {
		    	try
		    	{ 
				    // Both values are parsed before any range check, and idle time is checked
				    // first. For example, thread "4" with idle "20" shows the idle-time error, and
				    // "abc" in either field shows the parse error.
				    int session_thread_count = Integer.parseInt(txtSessionThreadCount.getText());
					int session_idle_time = Integer.parseInt(txtSessionIdleTime.getText());
					
					if (session_idle_time < MIN_VALUE_SESSION_IDLE_TIME)
					{
						JOptionPane.showMessageDialog(MainFrame.mainFrame, 
								String.format("Incorrect value 'Session idle time'. Minimal value: %s. Actual: %s.", 
										MIN_VALUE_SESSION_IDLE_TIME, session_idle_time), 
										MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
					
					if (session_thread_count < MIN_VALUE_SESSION_THREAD_COUNT)
					{
						JOptionPane.showMessageDialog(MainFrame.mainFrame,
								String.format("Incorrect value 'Session thread count'. Minimal value: "
										+ "%s. Actual: %s.", MIN_VALUE_SESSION_THREAD_COUNT, session_thread_count), 
										MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
						return false;
						
					}
					
					// Only the thread count is exported here; both fields are written later by
					// saveConfiguration.
					threadCountFromTCPIPPage = String.valueOf(session_thread_count);
		    	}
		    	catch (NumberFormatException e)
			    {
					JOptionPane.showMessageDialog(MainFrame.mainFrame, 
							String.format("Incorrect value 'Session thread count' or 'Session idle time'. "
									+ "NumberFormatException: %s", e.getMessage()), 
							MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
					return false;
			    }
		    }
		    else
		    {
				JOptionPane.showMessageDialog(MainFrame.mainFrame, 
						"Incorrect value 'Session idle time'", 
						MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				return false;
		    }

	    }
	    else
	    {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, 
					"Incorrect value 'Session thread count'", 
					MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
	    }
	    
		return true;
	}

	@Override
	public void disposePage() {}

	@Override
	public String getTitle()
	{
		return MainFrame.resources.getString("title.tcp_config");
	}

	/**
	 * Returns false after showing an error for the first clash. A clash is the same port where
	 * either side is on all interfaces or both hosts are equal: 1801 on all interfaces blocks 1801
	 * on host A, but 1801 on A and 1801 on B coexist. Protocol and preset are ignored.
	 */
	protected boolean checkNoPortConflicts(PortInfo newPort, PortInfo replace)
	{
		DefaultListModel<PortInfo> m = (DefaultListModel<PortInfo>) listPorts.getModel();

		for (int i = 0; i < m.size(); ++i)
		{
			PortInfo p=  m.get(i);

			// Skips by reference rather than equals, so only the entry being edited is exempt.
			if (replace != null) if (replace == p) continue;

			if (p.port == newPort.port)
			{
				if (p.host == null || newPort.host == null || p.host.equals(newPort.host))
				{
					JOptionPane.showMessageDialog(MainFrame.mainFrame, String.format(MainFrame.resources.
							getString("msg.tcpip_conflict_error"), newPort.port, newPort.host == null ? 
									MainFrame.resources.getString("caption.all_network_interfaces") : 
										newPort.host, p.port, p.host == null ? MainFrame.resources.getString(
												"caption.all_network_interfaces") : p.host),
									MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);

					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void saveConfiguration() throws SaveConfigException
	{
		// Clears old entries first so a shorter list leaves nothing stale: with 3 stored and 2
		// listed, keys 1–3 are removed (stopping at 4), then 1–2 are written.
		for(int i = 1;;++i)
		{
			String prefix = "server.tcpip." + i + '.';

			// Stops at the first missing port key, the same gap rule onShow uses when loading.
			if (ctx.getProperty(proprtiesCtxType, prefix + "port") == null) break;
			
			ctx.removeProperty(proprtiesCtxType, prefix + "port");
			ctx.removeProperty(proprtiesCtxType, prefix + "host");
			ctx.removeProperty(proprtiesCtxType, prefix + "protocol");
			ctx.removeProperty(proprtiesCtxType, prefix + "preset");
		}

		for(int i = 0; i < listPorts.getModel().getSize(); ++i)
		{
			// List index 0 becomes key number 1.
			String prefix = "server.tcpip." + (i + 1) + '.';

			PortInfo pInfo = ((DefaultListModel<PortInfo>) listPorts.getModel()).get(i);

			ctx.writeProperty(proprtiesCtxType, prefix + "port", Integer.toString(pInfo.port));
			ctx.writeProperty(proprtiesCtxType, prefix + "protocol", pInfo.protocol.name());
			
			// No host key is written for all-interfaces entries; the removal above ensures a
			// reload then sees it as absent.
			if (pInfo.host != null) ctx.writeProperty(proprtiesCtxType, prefix + "host", pInfo.host);
			
			ctx.writeProperty(proprtiesCtxType, prefix + "preset", pInfo.preset.name());
		}

		// Written as typed; onBeforeNext has already checked that both parse and meet their
		// minimums.
		ctx.writeProperty(proprtiesCtxType, PROPERTY_NAME_SESSION_IDLE_TIME, txtSessionIdleTime.getText());
		ctx.writeProperty(proprtiesCtxType, PROPERTY_NAME_SESSION_THREAD_COUNT, txtSessionThreadCount.getText());
		
		if (ctx.getVarsCtxVal("type.system.install") == InstallSystemID.TMS)
		{
			// Guarded because spinNodeId exists only for TMS.
			ctx.writeProperty(proprtiesCtxType, "instance.node.id", spinNodeId.getValue().toString());
		}

		InstallSystemID systemID = (InstallSystemID) ctx.getVarsCtxVal("type.system.install");
		// Written for every system type, using the context path from the selected InstallSystemID.
		ctx.writeProperty(proprtiesCtxType, "web.ctx.path", systemID.getDefaultContextPath ());
		
		// Persists everything written to the server properties context above.
		ctx.saveConfiguration(proprtiesCtxType);
	}

	@Override
	public void doSilentInstall() throws SilentInstallException
	{
		// No widgets exist in silent mode, so the context is saved as it stands, and a save
		// failure is rethrown as SilentInstallException with the same message.
		try
		{
			ctx.saveConfiguration(proprtiesCtxType);
		}
		catch (SaveConfigException e)
		{
			throw new SilentInstallException(e.getMessage());
		}
	}
}
