/*
 * Implements a Swing installer wizard page where the user picks internal authentication or an LDAP
 * directory, edits the LDAP connection settings, and stores them in the auth properties context.
 * onShow fills the fields from stored properties on first display, and updateComponents enables
 * fields according to the radio buttons and the SSL box. onBeforeNext tests the settings by
 * binding to the server with credentials typed into a modal login dialog, and only then lets the
 * wizard advance. For LDAPS, a trust store picked in chooseKeystoreFile is checked with a password
 * dialog, and its password is kept only in encrypted form. A static socket factory later loads
 * that trust store for the JNDI provider; saveConfiguration writes or removes each property and
 * then saves the context.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SecUtils;
import com.alterel.tm.kdh.installer.SilentInstallException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class LDAPConfigPage extends BaseConfigWizardPage {
	/**
	 * Socket factory handed to the JNDI LDAP provider by class name; every socket comes from an
	 * SSLSocketFactory whose trust managers are built from the chosen keystore. The provider
	 * reaches an instance only through the static getDefault, so an instance must be constructed
	 * before a connection is opened, and the most recently constructed one is used.
	 */
	public static class CustomSSLSocketFactory extends SocketFactory {
		/**
		 * Set by each successful constructor call and shared by every LDAP context opened
		 * afterwards; null until the first instance is built.
		 */
		private static CustomSSLSocketFactory theFactory;
		private SSLSocketFactory sf;
		
        /**
         * Loads the keystore file with the platform default keystore type, using the password
         * obtained by turning the hex string into bytes and passing them to SecUtils.decrypt.
         * Throws if the file is missing, the password does not open the keystore, or the TLS
         * context cannot be built.
         */
        public CustomSSLSocketFactory(File keyStorePath, String encryptedPassword) throws IOException, GeneralSecurityException {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try(InputStream is = new FileInputStream(keyStorePath)) {
	            byte [] keyStorePass = SecUtils.hexToByteArray(encryptedPassword);
	            char [] psw = SecUtils.decrypt(keyStorePass).toCharArray();
	            keyStore.load(is, psw);
	            // Overwrites the decrypted password chars once the keystore has been loaded, so
	            // the plain password does not stay in this array.
	            Arrays.fill(psw, ' ');
            }

            // The keystore serves only as a trust store: its certificates decide which server
            // certificates the TLS handshake accepts.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; null randomness lets the
            // platform choose its default source.
            ctx.init(null, tmf.getTrustManagers(), null);

            sf = ctx.getSocketFactory();
            // Registered only after every step above has succeeded, so a failed construction
            // leaves the previously registered instance in place.
            theFactory = this;
        }
 
        /**
         * The JNDI LDAP provider calls a static getDefault on the class named in
         * java.naming.ldap.factory.socket; this returns null if no instance has been constructed
         * yet.
         */
        public static SocketFactory getDefault() {
        	return theFactory;
        }
 
        /**
         * All four createSocket overloads forward their arguments unchanged to the TLS factory, so
         * every socket the provider opens is a TLS socket.
         */
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return sf.createSocket(host, port);
        }
 
        @Override
        public Socket createSocket(String host, int port,
                InetAddress localHost, int localPort) throws IOException {
            return sf.createSocket(host , port, localHost, localPort);
        }
 
        @Override
        public Socket createSocket(InetAddress addr, int port) throws IOException {
            return sf.createSocket(addr, port);
        }
 
        @Override
        public Socket createSocket(InetAddress vaddr, int port,
                InetAddress localAddr, int localPort) throws IOException {
            return sf.createSocket(vaddr, port, localAddr, localPort);
        }
	}
	
	/**
	 * Modal dialog that asks for the keystore password; OK with an empty field shows an error and
	 * keeps the dialog open, while Cancel just hides it.
	 */
	private static class PasswordDlg extends JDialog {
		private JPasswordField editPassword;
		/**
		 * Assigned only in the OK handler, so it is still null when the user cancels without
		 * pressing OK first.
		 */
		private char [] password = null;
		
		public PasswordDlg() {
			// Modal with the main frame as owner, so setVisible(true) in showDialog blocks until
			// one of the buttons hides the dialog.
			super(MainFrame.mainFrame, MainFrame.resources.getString("caption.auth.keystore_password"), true);
			setLayout(new BorderLayout(5, 5));
			((JComponent)getContentPane()).setBorder(new EmptyBorder(5, 5, 5, 5));
			
			add(new JLabel(MainFrame.resources.getString("caption.password")), BorderLayout.NORTH);
			editPassword = new JPasswordField(12);
			add(editPassword, BorderLayout.CENTER);
			Box btnBox =  Box.createHorizontalBox();
			JButton btnOk = new JButton("OK");
			btnBox.add(btnOk);
			btnBox.add(Box.createHorizontalGlue());
			JButton btnCancel = new JButton(MainFrame.resources.getString("caption.cancel"));
			btnBox.add(btnCancel);
			add(btnBox, BorderLayout.SOUTH);
			setResizable(false);
			pack();
			
			btnOk.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					password = editPassword.getPassword();
					if (password.length == 0) {
						JOptionPane.showMessageDialog(PasswordDlg.this, MainFrame.resources.getString("msg.empty_password"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					setVisible(false);
				}
			});
			
			btnCancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			
			// Centres the packed dialog over the main frame: a 800x600 frame at (100,50) and a
			// 200x100 dialog give x = 100 + (800-200)/2 = 400 and y = 50 + (600-100)/2 = 300.
			Rectangle r = MainFrame.mainFrame.getBounds();
			r.x += (r.width - getWidth()) / 2;
			r.y += (r.height - getHeight()) / 2;
			r.width = getWidth();
			r.height = getHeight();
			setBounds(r);
			// Enter in the password field acts as OK.
			getRootPane().setDefaultButton(btnOk);
		}

		/**
		 * Blocks until the dialog is hidden, then returns the typed chars or null; the caller owns
		 * the returned array and is expected to wipe it.
		 */
		public char[] showDialog() {
			setVisible(true);
			if (password == null)
				return null;
			
			return password;
		}
	}
	
	/**
	 * Modal dialog that collects the login and password for the test bind; both values are
	 * non-null only after an OK that passed both checks.
	 */
	private static class LDAPLoginDialog extends JDialog {
		private JTextField editLogin;
		private JPasswordField editPassword;
		private String login;
		private char [] password;
		
		public LDAPLoginDialog() {
			super(MainFrame.mainFrame, MainFrame.resources.getString("caption.auth.ldap_check"), true);
			
			Insets insets = new Insets(5, 5, 5, 5);
			((JComponent)getContentPane()).setBorder(new EmptyBorder(insets));
			setLayout(new GridBagLayout());

			add(new JLabel(MainFrame.resources.getString("caption.login_name")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			editLogin = new JTextField(15);
			add(editLogin, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			add(new JLabel(MainFrame.resources.getString("caption.password")), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			editPassword = new JPasswordField(15);
			add(editPassword, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			
			JButton btnOk = new JButton("OK");
			add(btnOk, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 5));
			JButton btnCancel = new JButton(MainFrame.resources.getString("caption.cancel"));
			add(btnCancel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 5));
			
			setResizable(false);
			pack();
			
			Rectangle r = MainFrame.mainFrame.getBounds();
			r.x += (r.width - getWidth()) / 2;
			r.y += (r.height - getHeight()) / 2;
			r.width = getWidth();
			r.height = getHeight();
			setBounds(r);
			getRootPane().setDefaultButton(btnOk);
			
			btnOk.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The login must contain something other than whitespace; it is stored trimmed
					// further down.
					if (editLogin.getText().trim().isEmpty()) {
						JOptionPane.showMessageDialog(LDAPLoginDialog.this, MainFrame.resources.getString("msg.incorrect_login"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
						return;
					}
					password = editPassword.getPassword();
					if (password.length == 0) {
						JOptionPane.showMessageDialog(LDAPLoginDialog.this, MainFrame.resources.getString("msg.empty_password"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
						// The empty array is cleared and dropped so that a later Cancel makes
						// showDialog report false.
						Arrays.fill(password, ' ');
						password = null;
						return;
					}
					
					// Login is assigned last, so a valid OK is the only path on which both login
					// and password are set.
					login = editLogin.getText().trim();
					setVisible(false);
				}
			});
			
			btnCancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
		}

		/**
		 * Blocks until the dialog hides; Cancel leaves login null, so this returns false.
		 */
		public boolean showDialog() {
			setVisible(true);
			return (login != null && password != null);
		}
		
		public String getLogin() {
			return login;
		}
		
		public char [] getPassword() {
			return password;
		}
	}

	private JRadioButton radioUseInternal;
	private JRadioButton radioUseLDAP;
	private JTextField editServerHost;
	private JTextField editServerPort;
	private JCheckBox checkSSL;
	private JTextField editKeystorePath;
	private JRadioButton radioLevelRare;
	private JRadioButton radioLevelMedium;
	private JTextField editGroupPrefix;
	private JTextField editBranchPrefix;
	/**
	 * Keystore password in the hex form produced by SecUtils.encrypt or read from the stored
	 * property. Null means no password is known, which blocks an SSL check in onBeforeNext and
	 * removes the property on save.
	 */
	private String encryptedPassword;
	private JButton btnBrowseKeystore;
	private JTextField editBaseDNs;
	private JTextField editDefaultDomain;
	
	/**
	 * Every read and write on this page targets the auth properties context.
	 */
	private InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.AUTH_PROPERTIES_CTX;
	
	public LDAPConfigPage() {
		ctx = InstallContext.getCtx();
		
		// In silent mode no components are built and the component fields stay null;
		// doSilentInstall uses only ctx.
		if (isSilent())
			return;
		
		setLayout(new GridBagLayout());
		radioUseInternal = new JRadioButton(MainFrame.resources.getString("caption.auth.internal"));
		radioUseLDAP = new JRadioButton(MainFrame.resources.getString("caption.auth.ldap"));
		ButtonGroup useGroup = new ButtonGroup();
		useGroup.add(radioUseInternal);
		useGroup.add(radioUseLDAP);
		
		Insets insets = new Insets(5, 5, 5, 5);
		JPanel ldapPanel = new JPanel(new GridBagLayout());
		ldapPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), MainFrame.resources.getString("caption.auth.ldap_settings")));
		add(radioUseInternal, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(radioUseLDAP, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(ldapPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
		
		editServerHost = new JTextField(20);
		ldapPanel.add(new JLabel(MainFrame.resources.getString("caption.auth.server")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		ldapPanel.add(editServerHost, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editServerPort = new JTextField(7);
		ldapPanel.add(new JLabel(MainFrame.resources.getString("caption.auth.port")), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		ldapPanel.add(editServerPort, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editDefaultDomain = new JTextField(12);
		ldapPanel.add(new JLabel(MainFrame.resources.getString("caption.auth.default_domain")), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		ldapPanel.add(editDefaultDomain, new GridBagConstraints(2, 1, 1, 1, 2.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editBaseDNs = new JTextField(50);
		ldapPanel.add(new JLabel(MainFrame.resources.getString("caption.auth.baseDNs")), new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		ldapPanel.add(editBaseDNs, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		checkSSL = new JCheckBox(MainFrame.resources.getString("caption.auth.ssl"));
		ldapPanel.add(checkSSL, new GridBagConstraints(0, 4, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		ldapPanel.add(new JLabel(MainFrame.resources.getString("caption.auth.trust_path")), new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editKeystorePath = new JTextField(50);
		ldapPanel.add(editKeystorePath, new GridBagConstraints(0, 6, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		btnBrowseKeystore = new JButton("...");
		ldapPanel.add(btnBrowseKeystore, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		
		ldapPanel.add(new JLabel(MainFrame.resources.getString("caption.auth.integration")), new GridBagConstraints(0, 7, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		radioLevelRare = new JRadioButton(MainFrame.resources.getString("caption.auth.integration.rare"));
		ldapPanel.add(radioLevelRare, new GridBagConstraints(0, 8, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		radioLevelMedium = new JRadioButton(MainFrame.resources.getString("caption.auth.integration.medium"));
		ldapPanel.add(radioLevelMedium, new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		// Makes the rare and medium levels mutually exclusive, separately from the internal/LDAP
		// group.
		ButtonGroup levelGroup = new ButtonGroup();
		levelGroup.add(radioLevelMedium);
		levelGroup.add(radioLevelRare);
		ldapPanel.add(new JLabel(MainFrame.resources.getString("caption.auth.group_prefix")), new GridBagConstraints(0, 9, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		ldapPanel.add(new JLabel(MainFrame.resources.getString("caption.auth.branch_prefix")), new GridBagConstraints(1, 9, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editGroupPrefix = new JTextField(10);
		ldapPanel.add(editGroupPrefix, new GridBagConstraints(0, 10, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		editBranchPrefix = new JTextField(10);
		ldapPanel.add(editBranchPrefix, new GridBagConstraints(1, 10, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		// One shared listener recomputes enabled states whenever the auth type, the SSL box or the
		// integration level changes.
		ActionListener changeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateComponents();
			}
		};
		radioLevelMedium.addActionListener(changeListener);
		radioLevelRare.addActionListener(changeListener);
		checkSSL.addActionListener(changeListener);
		radioUseLDAP.addActionListener(changeListener);
		radioUseInternal.addActionListener(changeListener);
		
		// Only the browse button can set encryptedPassword from the UI, through the password
		// prompt in chooseKeystoreFile.
		btnBrowseKeystore.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				chooseKeystoreFile();
			}
		});
	}

	/**
	 * Opens the chooser in the folder of the current path, or in the default folder when the field
	 * is blank. It then asks for the keystore password and proves it by loading the file as JKS.
	 * Only when the load succeeds are the path field and encryptedPassword replaced, so a wrong
	 * password or a cancelled prompt keeps the previous choice.
	 */
	protected void chooseKeystoreFile() {
		JFileChooser dlg = new JFileChooser(editKeystorePath.getText().trim().isEmpty() ? null : new File(editKeystorePath.getText().trim()).getParent());
		dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		dlg.setDialogType(JFileChooser.OPEN_DIALOG);
		if (dlg.showOpenDialog(MainFrame.mainFrame) == JFileChooser.APPROVE_OPTION) {
			char [] keyStorePassword = null;
			// The file is opened before the password is asked, so a missing file is reported
			// without prompting.
			try (FileInputStream fin = new FileInputStream(dlg.getSelectedFile());) {
				if ((keyStorePassword = (new PasswordDlg()).showDialog()) == null) {
					return;
				}
				
	            KeyStore keyStore = KeyStore.getInstance("JKS");
				keyStore.load(fin, keyStorePassword);
				// Each char is narrowed to its low byte before encryption: 'a' (0x61) becomes the
				// byte 0x61.
				byte [] bytePsw = new byte[keyStorePassword.length];
				for (int i = 0; i < keyStorePassword.length; i++) {
					bytePsw[i] = (byte)keyStorePassword[i];
				}
				encryptedPassword = SecUtils.encrypt(bytePsw);
				editKeystorePath.setText(dlg.getSelectedFile().getAbsolutePath());
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.keystore_error"), e.getMessage()), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.file_not_exists"), dlg.getSelectedFile().getPath()), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.file_read_error"), dlg.getSelectedFile().getPath(), e.getMessage()), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			} finally {
				// Runs on every path; after a cancelled prompt the array is still null and nothing
				// needs clearing.
				if (keyStorePassword != null) {
					Arrays.fill(keyStorePassword, ' ');
				}
			}
		}
	}

	/**
	 * Internal auth disables all LDAP controls. The keystore path and browse button also need SSL,
	 * and the two prefix fields need the medium level. For example, LDAP with rare and SSL enables
	 * host, port, domain, base DNs, SSL, keystore and both levels, but not the prefixes.
	 */
	protected void updateComponents() {
		editServerHost.setEnabled(radioUseLDAP.isSelected());
		editServerPort.setEnabled(radioUseLDAP.isSelected());
		editDefaultDomain.setEnabled(radioUseLDAP.isSelected());

		checkSSL.setEnabled(radioUseLDAP.isSelected());
		editKeystorePath.setEnabled(radioUseLDAP.isSelected() && checkSSL.isSelected());
		btnBrowseKeystore.setEnabled(radioUseLDAP.isSelected() && checkSSL.isSelected());
		editBaseDNs.setEnabled(radioUseLDAP.isSelected());
		
		radioLevelMedium.setEnabled(radioUseLDAP.isSelected());
		radioLevelRare.setEnabled(radioUseLDAP.isSelected());
		editGroupPrefix.setEnabled(radioUseLDAP.isSelected() && radioLevelMedium.isSelected());
		editBranchPrefix.setEnabled(radioUseLDAP.isSelected() && radioLevelMedium.isSelected());
	}

	/**
	 * Shown only when the base class allows it and the install.components list in the vars context
	 * contains the component id tested here; the cast assumes that value is a List of strings.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean isPageVisible() {
		if (!super.isPageVisible())
			return false;
		
		return ((List<String>)ctx.getVarsCtxVal("install.components")).contains("com.alterel.tm.clas");
	}
	
	/**
	 * Going back needs no validation.
	 */
	@Override
	public boolean onBeforeBack() {
		return true;
	}

	/**
	 * With internal auth it accepts at once. With LDAP it checks host and port, builds the JNDI
	 * environment, asks for credentials and tries a bind and a search. Returning false keeps the
	 * wizard on this page.
	 */
	@Override
	public boolean onBeforeNext() {
		if (radioUseLDAP.isSelected()) {
			String host = editServerHost.getText().trim();
			if (host.isEmpty()) {
				JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.incorrect_host_or_address"));
				return false;
			}
			
			int port;
			try {
				// Any text that is not a decimal int, including an empty field, throws
				// NumberFormatException, which the IllegalArgumentException catch covers.
				port = Integer.parseInt(editServerPort.getText().trim());
			} catch (IllegalArgumentException e) {
				JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.incorrect_tcpip_port_number"));
				return false;
			}
			Properties serviceEnv = new Properties();
			// Simple bind through the JDK LDAP provider; principal and credentials are added once
			// the login dialog returns.
			serviceEnv.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
			serviceEnv.put("java.naming.security.authentication", "simple");
			
			String ldapUrl = "ldap";
			if (checkSSL.isSelected()) {
				ldapUrl += "s";
				String sKeyStore = editKeystorePath.getText().trim();
				// SSL needs both a path and a known encrypted password. A path typed by hand has
				// no password unless one was loaded from the stored properties.
				if (sKeyStore.isEmpty() || encryptedPassword == null) {
					JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.no_keystore_set"));
					return false;
				}
				try {
					// the constructor registers the instance returned by getDefault()
					new CustomSSLSocketFactory(new File(sKeyStore), encryptedPassword);
				} catch (IOException | GeneralSecurityException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.keystore_error"), e.getMessage()), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				// The binary name with $ is needed because the provider loads the nested class by
				// name and then uses the instance registered just above.
				serviceEnv.put("java.naming.ldap.factory.socket", "com.alterel.tm.kdh.installer.pages.LDAPConfigPage$CustomSSLSocketFactory");
			}
			ldapUrl += "://" + host + ":" + port;
			
			serviceEnv.put("java.naming.provider.url", ldapUrl);
			
			LDAPLoginDialog dlg = new LDAPLoginDialog();
			// A cancelled login dialog keeps the user on the page without a connection attempt.
			if (!dlg.showDialog())
				return false;
			
			String loginName = dlg.getLogin();
			// A login without @ gets the default domain appended when one is set: user1 with
			// domain dom becomes user1@dom. A login that already contains @ is used as typed.
			if (!loginName.contains("@") && !editDefaultDomain.getText().trim().isEmpty()) {
				loginName += "@" + editDefaultDomain.getText().trim();
			}
			char [] password = dlg.getPassword();
			serviceEnv.put("java.naming.security.principal", loginName);
			// The char array itself is the credential; it is wiped in the outer finally after the
			// context has been created and closed.
			serviceEnv.put("java.naming.security.credentials", password);
			
			try {
				// Constructing the context connects and binds, so wrong credentials or an
				// unreachable server fail here with a NamingException.
				DirContext context = new InitialDirContext(serviceEnv);
				try {
					SearchControls sc = new SearchControls();
					sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
					
					NamingException ex = null;
					// A blank base DNs field searches from the empty name. Otherwise the field is
					// split on |, so ou=A|ou=B gives two bases tried in order.
					String [] baseDNs = new String [] {""};
					if (!editBaseDNs.getText().trim().isEmpty()) {
						baseDNs = editBaseDNs.getText().trim().split("\\|");  
					}
					// Bases are tried in turn until one search completes, and finding no matching
					// entry still counts as success. The last NamingException is rethrown only
					// when every base fails.
					for (String baseDN: baseDNs) {
						try {
					        // The login fills {0} and {1} as filter arguments, so JNDI escapes it
					        // before putting it in the filter; an entry matches on either CN or
					        // userPrincipalName.
					        NamingEnumeration<SearchResult> results = context.search(baseDN, "(|(CN={0})(userPrincipalName={1}))", new Object[] {loginName, loginName}, sc);
					        while (results.hasMore()) {
					            SearchResult result = results.next();
					            NamingEnumeration<?> attributes = result.getAttributes().getAll();

					            while (attributes.hasMore()) {
					                // Attributes of matching entries are only printed to standard
					                // output and do not affect the result.
					                System.out.println(attributes.next());
					            }
					        }
					        // Clears an error left by an earlier base so that a later success
					        // counts.
					        ex = null;
					        break;
						} catch (NamingException e) {
							ex = e;
						}
					}
					if (ex != null) {
						throw ex;
					}
				} finally {
					// Closes the context whether or not the search threw.
					context.close();
				}
			} catch (NamingException e) {
				e.printStackTrace();
				// the user may accept the failed check and go on
				if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.ldap_check_error"), e.getMessage()), MainFrame.resources.getString("title.error"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
					// Answering No or closing the confirmation keeps the user on this page.
					return false;
				}
			} finally {
				// Wipes the password on every path, including when the bind fails.
				Arrays.fill(password, ' ');
			}
		}
		
		// Reached for internal auth, a successful check, or a failed check the user accepted.
		return true;
	}

	/**
	 * The page holds nothing that needs releasing.
	 */
	@Override
	public void disposePage() {
	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.ldap");
	}

	/**
	 * Fills the fields from stored properties only on the first display, so edits survive moving
	 * back and forth in the wizard.
	 */
	@Override
	public void onShow() {
		super.onShow();
		if (isFirstShow()) {
			// rare or medium selects LDAP with that level. Any other value, including the default
			// raw, selects internal auth with medium preselected, so the level group always has a
			// selection.
			String type = ctx.getProperty(proprtiesCtxType, "auth.type", "raw");
			if (type.equals("rare")) {
				radioUseLDAP.setSelected(true);
				radioLevelRare.setSelected(true);
			} else if (type.equals("medium")) {
				radioUseLDAP.setSelected(true);
				radioLevelMedium.setSelected(true);
			} else {
				radioUseInternal.setSelected(true);
				radioLevelMedium.setSelected(true);
			}
			
			editServerHost.setText(ctx.getProperty(proprtiesCtxType, "auth.ldap.server", ""));
			editServerPort.setText(ctx.getProperty(proprtiesCtxType, "auth.ldap.port", ""));
			checkSSL.setSelected(ctx.getProperty(proprtiesCtxType, "auth.ldap.ssl", "false").equalsIgnoreCase("true") );
			editGroupPrefix.setText(ctx.getProperty(proprtiesCtxType, "auth.role_prefix", "TMS"));
			editBranchPrefix.setText(ctx.getProperty(proprtiesCtxType, "auth.branch_prefix", "TMSBRANCH"));
			editKeystorePath.setText(ctx.getProperty(proprtiesCtxType, "auth.ldap.ssl.keystore.path", ""));
			// Read without a default; onBeforeNext and saveConfiguration treat a null here as no
			// known password.
			encryptedPassword = ctx.getProperty(proprtiesCtxType, "auth.ldap.ssl.keystore.password");
			editBaseDNs.setText(ctx.getProperty(proprtiesCtxType, "auth.ldap.baseDN"));
			editDefaultDomain.setText(ctx.getProperty(proprtiesCtxType, "auth.ldap.default_domain", ""));
			
			// Applies the enabled rules once the loaded selections are in place.
			updateComponents();
		}
	}

	/**
	 * Writes only if the page was shown. Non-blank fields are written trimmed and blank ones
	 * removed, so cleared values do not linger. The LDAP fields are saved even when internal auth
	 * is chosen, and auth.ldap.ssl is always written.
	 */
	@Override
	public void saveConfiguration() throws SaveConfigException {
		if (wasShown()) {
			if (radioUseInternal.isSelected()) {
				ctx.writeProperty(proprtiesCtxType, "auth.type", "raw");
			} else if (radioUseLDAP.isSelected()) {
				// If neither level is selected, auth.type keeps its stored value.
				if (radioLevelRare.isSelected()) {
					ctx.writeProperty(proprtiesCtxType, "auth.type", "rare");
				} else if (radioLevelMedium.isSelected()) {
					ctx.writeProperty(proprtiesCtxType, "auth.type", "medium");
				}
			}
			
			if (!editServerHost.getText().trim().isEmpty()) {
				ctx.writeProperty(proprtiesCtxType, "auth.ldap.server", editServerHost.getText().trim());
			} else {
				ctx.removeProperty(proprtiesCtxType, "auth.ldap.server");
			}
			if (!editServerPort.getText().trim().isEmpty()) {
				ctx.writeProperty(proprtiesCtxType, "auth.ldap.port", editServerPort.getText().trim());
			} else {
				ctx.removeProperty(proprtiesCtxType, "auth.ldap.port");
			}
			if (!editDefaultDomain.getText().trim().isEmpty()) {
				ctx.writeProperty(proprtiesCtxType, "auth.ldap.default_domain", editDefaultDomain.getText().trim());
			} else {
				ctx.removeProperty(proprtiesCtxType, "auth.ldap.default_domain");
			}
			ctx.writeProperty(proprtiesCtxType, "auth.ldap.ssl", checkSSL.isSelected() ? "true" : "false");
			if (!editGroupPrefix.getText().trim().isEmpty()) {
				ctx.writeProperty(proprtiesCtxType, "auth.role_prefix", editGroupPrefix.getText().trim());
			} else {
				ctx.removeProperty(proprtiesCtxType, "auth.role_prefix");
			}
			if (!editBranchPrefix.getText().trim().isEmpty()) {
				ctx.writeProperty(proprtiesCtxType, "auth.branch_prefix", editBranchPrefix.getText().trim());
			} else {
				ctx.removeProperty(proprtiesCtxType, "auth.branch_prefix");
			}
			if (!editKeystorePath.getText().trim().isEmpty()) {
				ctx.writeProperty(proprtiesCtxType, "auth.ldap.ssl.keystore.path", editKeystorePath.getText().trim());
			} else {
				ctx.removeProperty(proprtiesCtxType, "auth.ldap.ssl.keystore.path");
			}
			if (encryptedPassword != null) {
				ctx.writeProperty(proprtiesCtxType, "auth.ldap.ssl.keystore.password", encryptedPassword);
			} else {
				ctx.removeProperty(proprtiesCtxType, "auth.ldap.ssl.keystore.password");
			}
			if (!editBaseDNs.getText().trim().isEmpty()) {
				ctx.writeProperty(proprtiesCtxType, "auth.ldap.baseDN", editBaseDNs.getText().trim());
			} else {
				ctx.removeProperty(proprtiesCtxType, "auth.ldap.baseDN");
			}

			// Persists the context once, after all writes and removals.
			ctx.saveConfiguration(proprtiesCtxType);
		}
	}

	/**
	 * Changes no properties in silent mode; it saves the context as loaded and turns a save
	 * failure into a SilentInstallException with the same message.
	 */
	@Override
	public void doSilentInstall() throws SilentInstallException {
		try {
			ctx.saveConfiguration(proprtiesCtxType);
		} catch (SaveConfigException e) {
			throw new SilentInstallException(e.getMessage());
		}
	}
}
