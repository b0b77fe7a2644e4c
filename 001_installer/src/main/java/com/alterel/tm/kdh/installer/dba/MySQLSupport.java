/*
 * Lets an installer configure, store and test a MySQL connection. createConfigPanel builds six
 * input widgets and must run before the read, save and check methods, because they all use those
 * widget fields. Stored settings come in through readProperties or readPropertiesCtx, which split
 * jdbc.url back into host, port and database name with regular expressions. Settings go out
 * through saveConfiguration or saveConfigurationCtx, which rebuild the URL with createMySQLUrl.
 * check loads the MySQL driver from a jar found on disk in its own class loader, opens a
 * connection and logs server version and settings.
 */
package com.alterel.tm.kdh.installer.dba;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.pagesservice.InstallerService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLSupport extends BaseSQLSupport {
    private static Logger logger = LoggerFactory.getLogger(MySQLSupport.class);
    /**
     * Loaded by name inside the driver jar's class loader in check, and also written out as
     * jdbc.driver when saving.
     */
    private static final String DRIVER_NAME = "com.mysql.jdbc.Driver";

	private JTextField textMySQLHost;
	/**
	 * Port spinner, bounded 1024 to 65535 with a default of 3306; check and the save methods cast
	 * its value to Integer.
	 */
	private JSpinner textMySQLPort;
	private JTextField textMySQLLogin;
	private JTextField textMySQLPassword;
	private JTextField textMySQLDbName;
	/**
	 * Pool size spinner, 1 to 1000 with a default of 40, saved as jdbc.maximumPoolSize through its
	 * toString.
	 */
	private JSpinner textMaximumPoolSize;

    public MySQLSupport(String defaultDbName) {
        super("mysql", defaultDbName);
    }

    @Override
    public JPanel createConfigPanel() {
        if (panel != null) {
            return null;
        }

        textMySQLHost = new JTextField(20);
        textMySQLPort = new JSpinner(new SpinnerNumberModel(3306, 1024, 65535, 1));
        textMySQLLogin = new JTextField(20);
        textMySQLPassword = new JTextField(20);
        textMySQLDbName = new JTextField(20);
        textMaximumPoolSize = new JSpinner(new SpinnerNumberModel(40, 1, 1000, 1));

        // This array and labels are paired by index, so the caption key at position i belongs to
        // component i; reordering one without the other mislabels the form.
        JComponent[] compList = new JComponent[]{
                textMySQLHost,
                textMySQLPort,
                textMySQLLogin,
                textMySQLPassword,
                textMySQLDbName,
                textMaximumPoolSize};

        String [] labels = new String[] {
                "caption.db.host",
                "caption.db.port",
                "caption.db.username",
                "caption.db.password",
                "caption.db.name",
                "caption.db.maximumPoolSize"};

        createConfigPanel(compList, labels);
        return panel;
    }

	@Override
	public boolean isDefault() {
		return true;
	} 

	@Override
	public boolean readProperties(Properties props) {
		if (props != null) {
			String jdbcUrl = props.getProperty("jdbc.url");
			// A missing or non-MySQL URL only seeds host and login and returns false. The port,
			// database name and pool size keep their current values.
			if (jdbcUrl == null || !jdbcUrl.startsWith("jdbc:mysql:")) {
                textMySQLHost.setText("localhost");
                textMySQLLogin.setText("root");
                return false;
			}

            String host = parseMySQLhost(props.getProperty("jdbc.url"));
            textMySQLHost.setText(host);
            textMySQLLogin.setText(props.getProperty("jdbc.username", ""));
            textMySQLPort.setValue(parseMySQLPort(props.getProperty("jdbc.url")));
            textMySQLDbName.setText(parseMySQLDbName(props.getProperty("jdbc.url")));
            textMaximumPoolSize.setValue(parseMaximumPoolSize(props.getProperty("jdbc.maximumPoolSize")));
		}
		else {
            // With no properties at all, host and database name get defaults and the method still
            // reports true. The login field is left unchanged here.
            textMySQLHost.setText("localhost");
            textMySQLDbName.setText(defaultDbName);
		}
        return true;
	}


	@Override
	public boolean readPropertiesCtx(InstallContext.ProprtiesCtxType proprtiesCtxType) {
		InstallContext ctx = InstallContext.getCtx();
        InstallSystemID installSystemID = (InstallSystemID) ctx.getVarsCtxVal("type.system.install");

        String jdbcUrl = ctx.getProperty(proprtiesCtxType, "jdbc.url");
		if (jdbcUrl == null || !jdbcUrl.startsWith("jdbc:mysql:")) {
            textMySQLHost.setText("localhost");
            textMySQLLogin.setText("root");
            // The default database name is the install system enum name in lower case.
            textMySQLDbName.setText(installSystemID.name().toLowerCase());
            return false;
		}

        String host = parseMySQLhost(ctx.getProperty(proprtiesCtxType, "jdbc.url"));
        textMySQLHost.setText(host);
        textMySQLLogin.setText(ctx.getProperty(proprtiesCtxType, "jdbc.username"));
        textMySQLPort.setValue(parseMySQLPort(ctx.getProperty(proprtiesCtxType, "jdbc.url")));
        textMySQLDbName.setText(parseMySQLDbName(ctx.getProperty(proprtiesCtxType, "jdbc.url")));
        textMaximumPoolSize.setValue(parseMaximumPoolSize(ctx.getProperty(proprtiesCtxType, "jdbc.maximumPoolSize")));

        return true;
	}

    private int parseMySQLPort(String mysqlUrl) {
        if (mysqlUrl != null) {
            Matcher m = Pattern.compile("jdbc:mysql:\\/\\/[^\\/:]+:(\\d+)\\/").matcher(mysqlUrl);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        return 3306;

    }

    private String parseMySQLhost(String mysqlUrl) {
        if (mysqlUrl != null) {
            Matcher m = Pattern.compile("jdbc:mysql:\\/\\/([^\\/:]+)").matcher(mysqlUrl);
            if (m.find()) {
                return m.group(1);
            }
        }
        return "localhost";

    }

    private String parseMySQLDbName(String mysqlUrl) {
        if (mysqlUrl != null) {
            Matcher m = Pattern.compile("jdbc:mysql:\\/\\/.*?\\/(\\w+)").matcher(mysqlUrl);
            if (m.find()) {
                return m.group(1);
            }
        }
        return "";
        
    }

	/**
	 * проверяем подключение к серверу БД
	 *
	 * @param jdbcUrl
	 * @param user
	 * @param password
	 * @throws SupportedDB.DbCheckException
	 */
	@Override
	public void check(String jdbcUrl, String user, String password) throws SupportedDB.DbCheckException {
		logger.debug("jdbcUrl: []", jdbcUrl);
		logger.debug("user: []", user);
		logger.debug("password []", password);

        File jdbcJarFile = null;
        try {
            // Looks up the connector jar by this name fragment. A lookup error and a jar that is
            // not found both become a DbCheckException, with different messages.
            jdbcJarFile = findJdbcDriverJar("mysql-connector-java");
        } catch (IOException ie) {
            throw new SupportedDB.DbCheckException("Error finding driver");
        }
        if (jdbcJarFile == null) {
            throw new SupportedDB.DbCheckException("Database driver not found");
        }

        try {
            // On Windows the absolute path starts with a drive letter, so an extra slash is
            // inserted. "C:\lib\x.jar" becomes "jar:file:/C:\lib\x.jar!/".
            String sUrl = "jar:file:" +( InstallerService.getOsType() == OsType.windows  ? "/" : "")+ jdbcJarFile.getAbsolutePath() + "!/";
            System.out.println(sUrl);
            URL url = new URL(sUrl);
            // The installer's own class loader is the parent, so the driver class is visible only
            // through this child loader. The connection is therefore made through the Driver
            // instance itself rather than through DriverManager.
            URLClassLoader driverClassLoader = new URLClassLoader(new URL[]{url}, MainFrame.class.getClassLoader());
            Driver mysqlDriver = (Driver) Class.forName(DRIVER_NAME, true, driverClassLoader).newInstance();
            Properties sqlProps = new Properties();
            sqlProps.setProperty("user", user);
            sqlProps.setProperty("password", password);
            logger.info("Connect to MySql DB");
            // Both resources close when the block ends, the connection first and the class loader
            // after it, since resources close in reverse order.
            try(driverClassLoader; Connection connection = mysqlDriver.connect(jdbcUrl, sqlProps)) {


                try (Statement stmt = connection.createStatement()){
                    // The version rows and the sql_mode and lower_case_table_names values below
                    // are only logged. The check passes whenever the connection and both queries
                    // succeed.
                    try (ResultSet rs = stmt.executeQuery("SHOW VARIABLES where variable_name like 'version%'")) {
                        logger.info("Params server:");
                        while (rs.next()) {
                            logger.info("{}={}", rs.getString(1), rs.getString(2));
                        }
                    }
                }


                try (Statement stmt = connection.createStatement()){
                    // проверки настроек MySQL
                    try (ResultSet rs = stmt.executeQuery("select 'sql_mode', @@sql_mode union all select 'lower_case_table_names',  @@lower_case_table_names")) {
                        logger.info("Settings server:");
                        while (rs.next()) {
                            logger.info("{}={}", rs.getString(1), rs.getString(2));
                        }
                    }
                }
            }
        } catch (IOException | InstantiationException | ClassNotFoundException | IllegalAccessException | SQLException e) {
            e.printStackTrace();
            // Any failure in loading, connecting or querying is reported to callers only as a
            // DbCheckException carrying the original message.
            throw new SupportedDB.DbCheckException(e.getMessage());
        }
	}

    @Override
    public void check() throws SupportedDB.DbCheckException {
        // Checks exactly what the form currently holds, with each text field trimmed, without
        // saving it first.
        check(
                createMySQLUrl(textMySQLHost.getText().trim(), textMySQLDbName.getText().trim(), (Integer) textMySQLPort.getValue()),
                textMySQLLogin.getText().trim(),
                textMySQLPassword.getText().trim()
        );
    }

    private String createMySQLUrl(String host, String dbName, int port) {
        StringBuilder res = new StringBuilder("jdbc:mysql://");
        res.append(host);
        res.append(":").
                append(port).
                append("/");
        res.append(dbName);
        res.append("?allowMultiQueries=true&characterEncoding=UTF-8");
        return res.toString();
    }

	@Override
	@Deprecated
	public void saveConfiguration(Properties props) {
		// Writes the same six keys, with the same values, that saveConfigurationCtx writes into
		// the install context.
		props.setProperty("jdbc.url", createMySQLUrl(textMySQLHost.getText().trim(), textMySQLDbName.getText().trim(), (Integer) textMySQLPort.getValue()));
		props.setProperty("jdbc.username", textMySQLLogin.getText().trim());
		props.setProperty("jdbc.password", textMySQLPassword.getText().trim());
		props.setProperty("jdbc.driver", DRIVER_NAME);
		props.setProperty("db.type", getId());
		props.setProperty("jdbc.maximumPoolSize", textMaximumPoolSize.getValue().toString());
	}

	@Override
	public void saveConfigurationCtx(InstallContext.ProprtiesCtxType proprtiesCtxType) {
		InstallContext ctx = InstallContext.getCtx();
		// The values written here are the ones readPropertiesCtx later parses back into the form
		// for the same context type.
		ctx.writeProperty(proprtiesCtxType, "jdbc.url", createMySQLUrl(textMySQLHost.getText().trim(), textMySQLDbName.getText().trim(), (Integer) textMySQLPort.getValue()));
		ctx.writeProperty(proprtiesCtxType, "jdbc.username", textMySQLLogin.getText().trim());
		ctx.writeProperty(proprtiesCtxType, "jdbc.password", textMySQLPassword.getText().trim());
		ctx.writeProperty(proprtiesCtxType, "jdbc.driver", DRIVER_NAME);
		ctx.writeProperty(proprtiesCtxType, "db.type", getId());
		ctx.writeProperty(proprtiesCtxType, "jdbc.maximumPoolSize", textMaximumPoolSize.getValue().toString());

	}

	/**
	 * Case-sensitive substring test, so any name containing "mysql" matches; a null name throws.
	 */
	@Override
	public boolean isThisBundle(String name) {
		// часть имени бандла должно совпадать
		return name.contains("mysql");
	}
}
