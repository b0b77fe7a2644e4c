/*
 * Lets the installer configure an Oracle connection in one of two modes, chosen in a combo box
 * whose change rebuilds the Swing panel: host, port and SID, or a free-form TNS string. Saved
 * settings are read back by parsing the thin JDBC URL with regexes. Settings are written either to
 * a Properties object or to the install context, and the mode name is stored so it can be
 * restored. check() builds the URL from the fields and test-connects with a driver jar that is
 * found in the install directory and loaded in its own class loader.
 */
package com.alterel.tm.kdh.installer.dba;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.pagesservice.InstallerService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class OracleSupport extends BaseSQLSupport {
	private static final String DRIVER_NAME = "oracle.jdbc.OracleDriver";
	private JComboBox<String> oracleConnectiontype;
	private JTextField textHost;
	private JSpinner textPort;
	private JTextField textLogin;
	private JTextField textPassword;
	private JTextField textSID;
	private JTextArea tnsString;
	private enum ConnectionType {
		BASE,
		TNS
	}
	/**
	 * Localized captions in enum order, BASE first and TNS second; the combo items and
	 * getConnectiontype both use these same strings, so combo indexes match this list.
	 */
	private List<String> connectionTypes = Arrays.asList(
			MainFrame.resources.getString("caption.db.base"),
			MainFrame.resources.getString("caption.db.tns")
			);
	private JSpinner textMaximumPoolSize;
	
	public OracleSupport(String defaultDbName) {
		super("oracle", defaultDbName);
	}

	@Override
	public JPanel createConfigPanel() {
		// Returns null once a panel exists, so only the first call yields the panel and the
		// widgets are created just once.
		if (panel != null) {
			return null;
		}
		oracleConnectiontype = new JComboBox<String>();
		textHost = new JTextField(20);
		// The port defaults to 1521 within 1024–65535; the pool size spinner below defaults to 40
		// within 1–1000.
		textPort = new JSpinner(new SpinnerNumberModel(1521, 1024, 65535, 1));
		textSID = new JTextField(20);
        tnsString = new JTextArea( 5, 40 );

		textLogin = new JTextField(20);
		textPassword = new JTextField(20);
		for (int i = 0; i< connectionTypes.size(); i++) {
			oracleConnectiontype.addItem(connectionTypes.get(i));
		}
		// The listener is registered after the items are added, so filling the combo cannot
		// trigger a rebuild while textMaximumPoolSize is still null.
		oracleConnectiontype.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				connectionTypeChanged();
			}
		});
		// The text area takes the login field's font and border so it looks like the other inputs.
		tnsString.setFont(textLogin.getFont());
		tnsString.setLineWrap(true);
		tnsString.setWrapStyleWord(true);
		tnsString.setBorder(textLogin.getBorder());

		textMaximumPoolSize = new JSpinner(new SpinnerNumberModel(40, 1, 1000, 1));
		// Lays out the panel for the initial selection (the first caption, BASE) and fills in
		// default values.
		connectionTypeChanged();
		return panel;
	}

	private void connectionTypeChanged() {
		connectionTypeChanged(true);
	}
	/**
	 * BASE shows host, port and SID, while TNS shows only the TNS text; login, password and pool
	 * size appear in both. The no-argument overload passes true, so each mode switch from the
	 * combo resets the fields through readProperties(null).
	 */
	private void connectionTypeChanged(boolean needReadProperties) {
		if (getConnectiontype() == ConnectionType.BASE) {
			createConfigPanel(new JComponent[] {
					oracleConnectiontype,
					textHost, textPort, textSID, textLogin, textPassword,
					textMaximumPoolSize
			}, new String[] {
					"caption.db.connectionType",
					"caption.db.host", "caption.db.port", "caption.db.sid", "caption.db.username", "caption.db.password",
					"caption.db.maximumPoolSize"
			});
			if (needReadProperties) {
				readProperties(null);
			}
		} else if (getConnectiontype() == ConnectionType.TNS) {
			createConfigPanel(new JComponent[] {
					oracleConnectiontype,
					tnsString,
					textLogin, textPassword,
					textMaximumPoolSize
			}, new String[] {
					"caption.db.connectionType",
					"caption.db.tnsString",
					"caption.db.username", "caption.db.password",
					"caption.db.maximumPoolSize"
			});
			if (needReadProperties) {
				readProperties(null);
			}
		}
	}

	@Override
	public boolean isDefault() {
		return false;
	}

	@Override
	public boolean readProperties(Properties props) {
		String jdbcUrl;
		// Returns false only when props hold a URL that is not an Oracle thin URL; host, SID, TNS
		// and login then get defaults, while port and pool size keep their values. Null props give
		// the same defaults and return true, and the password field is never filled here.
		if (props != null) {
			jdbcUrl = props.getProperty("jdbc.url");
			if (jdbcUrl != null && jdbcUrl.startsWith("jdbc:oracle:thin")) {
				// valueOf needs the exact enum name (BASE or TNS); a missing key keeps the current
				// mode.
				String connectionTypeName = props.getProperty("jdbc.connectionType");
				ConnectionType connectionType = connectionTypeName == null ? null : ConnectionType.valueOf(connectionTypeName);
				if (connectionType != null) {
					// Compares the enum name with the captions ignoring case, so a selection is
					// made only if a caption reads like "base" or "tns". setSelectedIndex notifies
					// the action listener, which rebuilds the panel and resets the fields, so the
					// fields must be filled after this loop.
					for (int i=0; i<connectionTypes.size(); i++) {
						if (connectionType.toString().equalsIgnoreCase(connectionTypes.get(i))) {
							oracleConnectiontype.setSelectedIndex(i);
						}
					}
				}

				// Example: "jdbc:oracle:thin:@//db1:1522/orcl" gives host "db1", SID "orcl" and
				// port 1522, and TNS "@" because the @ is followed by a slash.
				String host = parseHost(props.getProperty("jdbc.url")); 
				textHost.setText(host);
				textSID.setText(parseSID(props.getProperty("jdbc.url")));
				tnsString.setText(parseTNS(props.getProperty("jdbc.url")));
				textLogin.setText(props.getProperty("jdbc.username", ""));
				textPort.setValue(parsePort(props.getProperty("jdbc.url"))); 
				textMaximumPoolSize.setValue(parseMaximumPoolSize(props.getProperty("jdbc.maximumPoolSize")));
			} else {
				textHost.setText("localhost");
				textSID.setText("orcl");
				tnsString.setText("@");
				textLogin.setText(defaultDbName);
				return false;
			}
			
		} else {
			textHost.setText("localhost");
			textSID.setText("orcl");
			tnsString.setText("@");
			textLogin.setText(defaultDbName);
		}
		return true;
	}

	@Override
	public boolean readPropertiesCtx(InstallContext.ProprtiesCtxType proprtiesCtxType) {
		Properties props = ctx.getPropertiesFromCtxByType(proprtiesCtxType);
		// A context without jdbc.url is passed on as null, so defaults are filled and true is
		// returned instead of false.
		return readProperties(props.getProperty("jdbc.url") == null ? null : props);
	}
	private String parseHost(String url) {
		if (url != null) {
			// The host is the text after "@//" up to the first slash or colon.
			Matcher m = Pattern.compile("jdbc:oracle:thin:@\\/\\/([^\\/:]+)").matcher(url);
			if (m.find()) {
				return m.group(1);
			}
		}

		return "localhost";
	}

	private int parsePort(String url) {
		if (url != null) {
			// The port must follow the host directly after a colon; a URL without a port yields
			// 1521.
			Matcher m = Pattern.compile("jdbc:oracle:thin:@\\/\\/[^\\/:]+:(\\d+)").matcher(url);
			if (m.find()) {
				return Integer.parseInt(m.group(1));
			}
		}
		return 1521;
	}

	private String parseSID(String url) {
		if (url != null) {
			// The port group is optional, and \w+ takes only letters, digits and underscores, so
			// the SID ends at the first other character.
			Matcher m = Pattern.compile("jdbc:oracle:thin:@\\/\\/[^\\/:]+(:\\d+)?\\/(\\w+)").matcher(url);
			if (m.find()) {
				return m.group(2);
			}
		}
		return "orcl";
	}
    
	private String parseTNS(String url) {
		if (url != null) {
			// Takes a run of @ plus the text after it up to a newline or slash; for example,
			// "jdbc:oracle:thin:@dbalias" gives "@dbalias", which createOracleUrl(String) turns
			// back into the same URL.
			Matcher m = Pattern.compile("(@+[^\\n\\/]+)").matcher(url);
			if (m.find()) {
				return m.group(1);
			}
		}
		return "@";
	}

	@Override
	public void check(String jdbcUrl, String user, String password) throws SupportedDB.DbCheckException {
		// The default locale is US for the whole check and is restored on each exit: both early
		// throws and the finally block.
		Locale oldLocale = Locale.getDefault();

		Locale.setDefault(Locale.US);
		File jdbcJarFile = null;
		try {
			// findJdbcDriverJar matches a name prefix plus a ".jar" suffix, so here the file name
			// must start with "ojdbc6_g.jar".
			jdbcJarFile = findJdbcDriverJar("ojdbc6_g.jar");
		} catch (IOException ie) {
			Locale.setDefault(oldLocale);
			throw new SupportedDB.DbCheckException("Error finding driver");
		}
		if (jdbcJarFile == null) {
			Locale.setDefault(oldLocale);
			throw new SupportedDB.DbCheckException("Database driver not found");
		}
		try {
			// On Windows a slash goes before the drive letter, so C:\app\x.jar becomes
			// jar:file:/C:\app\x.jar!/, where "!/" addresses the jar root.
			String sUrl="jar:file:" + (InstallerService.getOsType()==OsType.windows?"/" :"") + jdbcJarFile.getAbsolutePath() + "!/";
			System.out.println(sUrl);
			URL url = new URL(sUrl);
			// The driver comes from its own loader, parented on DriverManager's loader, and is
			// called directly through Driver.connect.
			URLClassLoader driverClassLoader = new URLClassLoader(new URL[] {url}, DriverManager.class.getClassLoader());
			Driver oracleDriver = (Driver) Class.forName(DRIVER_NAME,true, driverClassLoader).newInstance();
			
			Properties sqlProps  = new Properties();
			sqlProps.setProperty("user", user);
			sqlProps.setProperty("password", password);
			// The resources close in reverse order: result set, statement, connection, then the
			// class loader.
			try (driverClassLoader; Connection connection = oracleDriver.connect(jdbcUrl, sqlProps);
					Statement stmt = connection.createStatement();
					ResultSet rs = stmt.executeQuery("select * from v$version")) {
				if (rs.next()) {
					System.out.println(rs.getString(1));
				}
			}
		} catch (IOException | InstantiationException
				| ClassNotFoundException | IllegalAccessException | SQLException e) {
			e.printStackTrace();
			throw new SupportedDB.DbCheckException(prepareMessage(e.getMessage()));
		} finally {
			Locale.setDefault(oldLocale);
		}
	}
	// Inserts line breaks into long messages every maxLength characters
	private String prepareMessage(String message) {
		// Example: a 150-character message becomes " \n ", its first 97 characters, " \n ", then
		// the last 53, because the break inserted at index 0 shifts the text before index 100 is
		// reached. Null messages and those up to 100 characters are returned unchanged.
		int maxLength = 100;
		if (message != null) {
			if (message.length() > maxLength) {
				Integer index = 0;
				while (index < message.length()) {
					if (index % maxLength == 0) {
						message = message.substring(0, index) + " \n "  + message.substring(index);
					}
					index++;
				}
			}
		}
		return message;
	}

	@Override
	public void check() throws SupportedDB.DbCheckException {
		// Picks the URL builder by mode and trims every input, then runs the same check used for
		// explicit values.
		check(
				getConnectiontype()==ConnectionType.TNS?
						createOracleUrl(
								tnsString.getText().trim())
					:	createOracleUrl(
							textHost.getText().trim(), 
							(Integer)textPort.getValue(),  
							textSID.getText().trim()),
				textLogin.getText().trim(),
				textPassword.getText().trim()
			);
	}

	/**
	 * Example: host "db1", port 1521 and SID "orcl" give "jdbc:oracle:thin:@//db1:1521/orcl", the
	 * form that parseHost, parsePort and parseSID read back.
	 */
	private String createOracleUrl(String host, int port, String sid) {
		StringBuilder res = new StringBuilder("jdbc:oracle:thin:@//");
		res.append(host);
		res.append(":").append(port).append("/");
		res.append(sid);

		return res.toString();
	}
	/**
	 * The TNS text is appended as is, so it must carry its own leading @.
	 */
	private String createOracleUrl(String tnsString) {
		StringBuilder res = new StringBuilder("jdbc:oracle:thin:");
		res.append(tnsString);
		return res.toString();
	}	

	@Override
	public void saveConfiguration(Properties props) {
		// Writes the URL for the current mode and stores the enum name under jdbc.connectionType,
		// which readProperties turns back into a selection via valueOf.
		if (getConnectiontype() == ConnectionType.BASE) {
			props.setProperty("jdbc.url",
					createOracleUrl(
							textHost.getText().trim(), 
							(Integer)textPort.getValue(),  
							textSID.getText().trim()));
		} else if (getConnectiontype() == ConnectionType.TNS) {
			props.setProperty("jdbc.url",
					createOracleUrl(
							tnsString.getText().trim()));
		}
		props.setProperty("jdbc.username", textLogin.getText().trim());
		props.setProperty("jdbc.password", textPassword.getText().trim());
		props.setProperty("jdbc.connectionType", getConnectiontype().toString());
		props.setProperty("jdbc.driver", DRIVER_NAME);
		props.setProperty("db.type", getId());
		props.setProperty("jdbc.maximumPoolSize", textMaximumPoolSize.getValue().toString());
	}

	@Override
	public void saveConfigurationCtx(InstallContext.ProprtiesCtxType proprtiesCtxType) {
		// Fetches the context anew instead of using the inherited ctx field; the keys and values
		// match saveConfiguration.
		InstallContext ctx = InstallContext.getCtx();

		if (getConnectiontype() == ConnectionType.BASE) {
			ctx.writeProperty(proprtiesCtxType, "jdbc.url",
					createOracleUrl(
							textHost.getText().trim(), 
							(Integer)textPort.getValue(),  
							textSID.getText().trim()));
		} else if (getConnectiontype() == ConnectionType.TNS) {
			ctx.writeProperty(proprtiesCtxType, "jdbc.url",
					createOracleUrl(
							tnsString.getText().trim()));
		}
		ctx.writeProperty(proprtiesCtxType, "jdbc.username", textLogin.getText().trim());
		ctx.writeProperty(proprtiesCtxType, "jdbc.password", textPassword.getText().trim());
		ctx.writeProperty(proprtiesCtxType, "jdbc.connectionType", getConnectiontype().toString());
		ctx.writeProperty(proprtiesCtxType, "jdbc.driver", DRIVER_NAME);
		ctx.writeProperty(proprtiesCtxType, "db.type", getId());
		ctx.writeProperty(proprtiesCtxType, "jdbc.maximumPoolSize", textMaximumPoolSize.getValue().toString());
	}
	@Override
	public boolean isThisBundle(String name) {
		return false;
	}
	
	private ConnectionType getConnectiontype() {
		// Maps the selected caption back to the enum by comparing it with the same resource
		// strings; returns null when neither matches.
		String connectionType = connectionTypes.get(oracleConnectiontype.getSelectedIndex());
		if (connectionType.equalsIgnoreCase(MainFrame.resources.getString("caption.db.base"))) {
			return ConnectionType.BASE;
		}
		if (connectionType.equalsIgnoreCase(MainFrame.resources.getString("caption.db.tns"))) {
			return ConnectionType.TNS;
		}
		return null;
	}	
}
