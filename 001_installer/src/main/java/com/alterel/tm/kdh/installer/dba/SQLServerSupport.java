package com.alterel.tm.kdh.installer.dba;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.pagesservice.InstallerService;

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
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class SQLServerSupport extends BaseSQLSupport {
	private static final String DRIVER_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	private JTextField textHost;
	private JSpinner textPort;
	private JTextField textLogin;
	private JTextField textPassword;
	private JTextField textDbName;
	private JSpinner textMaximumPoolSize;
	
	public SQLServerSupport(String defaultDbName) {
		super("mssql", defaultDbName);		
	}

	@Override
	public JPanel createConfigPanel() {
		// Returns null once a panel exists, so the widgets are created only on the first call.
		if (panel != null) {
			return null;
		}
		
		textHost = new JTextField(20);
		// The port defaults to 1433 within 1024–65535, and the pool size to 40 within 1–1000.
		textPort = new JSpinner(new SpinnerNumberModel(1433, 1024, 65535, 1));
		textLogin = new JTextField(20);
		textPassword = new JTextField(20);
		textDbName = new JTextField(20);
		textMaximumPoolSize = new JSpinner(new SpinnerNumberModel(40, 1, 1000, 1));
		JComponent[] compList = new JComponent[] {
				textHost, textPort, textLogin, textPassword, textDbName,
				textMaximumPoolSize
		};
		String[] labels = new String[] {
				"caption.db.host", "caption.db.port", "caption.db.username", "caption.db.password", "caption.db.name",
				"caption.db.maximumPoolSize"
		};
		// Each label key sits at the same index as its component in compList.
		createConfigPanel(compList, labels);
		return panel;
	}

	@Override
	public boolean readProperties(Properties props) {
		// A non-SQL Server URL sets host "localhost" and login "sa" and returns false, leaving
		// port, database and pool size as they were. Null props set host "localhost" and database
		// defaultDbName, and return true. The password is never filled.
		if (props != null) {
			String jdbcUrl = props.getProperty("jdbc.url");
			if (jdbcUrl == null || !jdbcUrl.startsWith("jdbc:sqlserver:")) {
				textHost.setText("localhost");
				textLogin.setText("sa");
				return false;
			}
			
			String host = parseSQLhost(props.getProperty("jdbc.url")); 
			textHost.setText(host);
			textLogin.setText(props.getProperty("jdbc.username", ""));
			textPort.setValue(parseSQLPort(props.getProperty("jdbc.url"))); 
			textDbName.setText(parseSQLDbName(props.getProperty("jdbc.url")));
			textMaximumPoolSize.setValue(parseMaximumPoolSize(props.getProperty("jdbc.maximumPoolSize")));
		} else {
			textHost.setText("localhost");
			textDbName.setText(defaultDbName);
		}
		return true;
	}

	@Override
	public boolean readPropertiesCtx(InstallContext.ProprtiesCtxType proprtiesCtxType) {
		Properties props = ctx.getPropertiesFromCtxByType(proprtiesCtxType);
		// A context without jdbc.url is handled as null props, which gives defaults and true.
		return readProperties(props.getProperty("jdbc.url") == null ? null : props);
	}

	private String parseSQLDbName(String sqlUrl) {
		if (sqlUrl != null) {
			// Matches only when database= comes right after the first semicolon; otherwise
			// defaultDbName is returned.
			Matcher m = Pattern.compile("jdbc:sqlserver:\\/\\/[^;]+;database=([^;]+)").matcher(sqlUrl);
			if (m.find()) {
				return m.group(1);
			}
		}

		return defaultDbName;		
	}

	private int parseSQLPort(String sqlUrl) {
		if (sqlUrl != null) {
			// The digits must be followed by a semicolon, so a URL with no port yields 1433.
			Matcher m = Pattern.compile("jdbc:sqlserver:\\/\\/[^;:]+:(\\d+);").matcher(sqlUrl);
			if (m.find()) {
				return Integer.parseInt(m.group(1));
			}
		}
		return 1433;
	}

	private String parseSQLhost(String sqlUrl) {
		if (sqlUrl != null) {
			// The host is the text after "//" up to the first colon or semicolon.
			Matcher m = Pattern.compile("jdbc:sqlserver:\\/\\/([^;:]+)").matcher(sqlUrl);
			if (m.find()) {
				return m.group(1);
			}
		}

		return "localhost";
	}

	@Override
	public void saveConfiguration(Properties props) {
		// Uses the same keys as saveConfigurationCtx, with the URL built from trimmed field
		// values.
		props.setProperty("jdbc.url", createJdbcUrl(textHost.getText().trim(), textDbName.getText().trim(), (Integer)textPort.getValue()));
		props.setProperty("jdbc.username", textLogin.getText().trim());
		props.setProperty("jdbc.password", textPassword.getText().trim());
		props.setProperty("jdbc.driver", DRIVER_NAME);
		props.setProperty("db.type", getId());
		props.setProperty("jdbc.maximumPoolSize", textMaximumPoolSize.getValue().toString());
	}

	@Override
	public void saveConfigurationCtx(InstallContext.ProprtiesCtxType proprtiesCtxType) {
		// Gets the context anew instead of using the inherited ctx field.
		InstallContext ctx = InstallContext.getCtx();
		ctx.writeProperty(proprtiesCtxType, "jdbc.url",
				createJdbcUrl(textHost.getText().trim(), textDbName.getText().trim(), (Integer)textPort.getValue()));
		ctx.writeProperty(proprtiesCtxType, "jdbc.username", textLogin.getText().trim());
		ctx.writeProperty(proprtiesCtxType, "jdbc.password", textPassword.getText().trim());
		ctx.writeProperty(proprtiesCtxType, "jdbc.driver", DRIVER_NAME);
		ctx.writeProperty(proprtiesCtxType, "db.type", getId());
		ctx.writeProperty(proprtiesCtxType, "jdbc.maximumPoolSize", textMaximumPoolSize.getValue().toString());
	}
	
	private String createJdbcUrl(String host, String dbName, int port) {
		StringBuilder res = new StringBuilder("jdbc:sqlserver://");
		res.append(host);
		res.append(":").append(port).append(";");
		res.append("database=");
		res.append(dbName);

		return res.toString();
	}

	@Override
	public boolean isThisBundle(String name) {
		// True for any name containing "sqlserver"; a null name throws NullPointerException.
		return name.contains("sqlserver");
	}

	@Override
	public void check(String jdbcUrl, String user, String password) throws SupportedDB.DbCheckException {
		File jdbcJarFile = null;
		try {
			// Matches any jar whose name starts with "sqljdbc41", for example "sqljdbc41.jar".
			jdbcJarFile = findJdbcDriverJar("sqljdbc41");
		} catch (IOException ie) {
			throw new SupportedDB.DbCheckException("Error finding driver");
		}
		if (jdbcJarFile == null) {
			throw new SupportedDB.DbCheckException("Database driver not found");
		}
		try {
			// Windows paths get a slash before the drive letter; "!/" addresses the jar root.
			String sUrl="jar:file:" + (InstallerService.getOsType()==OsType.windows?"/" :"") + jdbcJarFile.getAbsolutePath() + "!/";
			System.out.println(sUrl);
			URL url = new URL(sUrl);
			// The loader is closed last, after the result set, statement and connection inside
			// have closed in reverse order.
			try (URLClassLoader driverClassLoader = new URLClassLoader(new URL[] {url}, DriverManager.class.getClassLoader())) {
				Driver sqlServerDriver = (Driver) Class.forName(DRIVER_NAME,true, driverClassLoader).newInstance();
			
				Properties sqlProps  = new Properties();
				sqlProps.setProperty("user", user);
				sqlProps.setProperty("password", password);
				try (Connection connection = sqlServerDriver.connect(jdbcUrl, sqlProps);
						Statement stmt = connection.createStatement();
						ResultSet rs = stmt.executeQuery("select @@version")) {
					// Moves to the single row of @@version and prints the server version string.
					rs.next();
					System.out.printf(rs.getString(1));
				}
			}
		} catch (IOException | InstantiationException
				| ClassNotFoundException | IllegalAccessException | SQLException e) {
			e.printStackTrace();
			// The driver message is passed on unchanged, without the line breaks the Oracle
			// backend adds.
			throw new SupportedDB.DbCheckException(e.getMessage());
		}
	}

	@Override
	public void check() throws SupportedDB.DbCheckException {
		// Builds the URL from the trimmed fields and checks it with the trimmed credentials.
		check(
				createJdbcUrl(
						textHost.getText().trim(), 
						textDbName.getText().trim(),  
						(Integer)textPort.getValue()),
				textLogin.getText().trim(),
				textPassword.getText().trim()
			);
	}
}
