/*
 * Offers an embedded HSQLDB file database as a database choice. It builds a settings panel with a
 * directory and a database name, fills it from saved properties or defaults, checks the connection
 * and writes the settings back. createHSQLDBUrl builds URLs and parseHSQLDBPath splits them into
 * the same path and name, so saved settings come back into the fields. The text fields exist only
 * after createConfigPanel has run, so readProperties, check and saveConfiguration depend on that
 * call.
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
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class HsqlDbSupport extends SupportedDB {

    private static final String DRIVER_NAME = "org.hsqldb.jdbc.JDBCDriver";

    private JTextField textHSQLDBPath;
    private JTextField textDbName;

    private JPanel panel;

    private String defName;

    public HsqlDbSupport(String defName) {
        super("hsqldb");
        this.defName = defName;
    }

    public JPanel createConfigPanel() {

        // The panel is built once; any later call returns null instead of the existing panel.
        if (panel != null) {
            return null;
        }

        panel = new JPanel();
        SpringLayout layout = new SpringLayout();
        panel.setLayout(layout);

        textHSQLDBPath = new JTextField(35);

        JLabel labelPath = new JLabel(MainFrame.resources.getString("caption.db.hsqldbpath"));
        panel.add(labelPath);
        panel.add(textHSQLDBPath);

        JButton btnBrowseHSQLdb = new JButton("...");
        btnBrowseHSQLdb.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                File dir = new File(textHSQLDBPath.getText());
                JFileChooser chooser = new JFileChooser();
                // The chooser starts in the typed directory only when that path has a parent, so
                // an empty or bare-name field leaves the chooser at its default directory.
                if (dir.getParentFile() != null) {
                    chooser.setCurrentDirectory(dir);
                }
                chooser.setDialogType(JFileChooser.OPEN_DIALOG);
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                if (chooser.showOpenDialog(MainFrame.mainFrame) == JFileChooser.APPROVE_OPTION) {
                    textHSQLDBPath.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });

        panel.add(btnBrowseHSQLdb);

        JLabel labelName = new JLabel(MainFrame.resources.getString("caption.db.name"));
        panel.add(labelName);

        textDbName = new JTextField(12);
        panel.add(textDbName);

        layout.putConstraint("West", labelPath, 5, "West", panel);

        layout.putConstraint("West", textHSQLDBPath, 5, "West", panel);
        layout.putConstraint("North", textHSQLDBPath, 5, "South", labelPath);
        layout.putConstraint("East", btnBrowseHSQLdb, -5, "East", panel);
        layout.putConstraint("VerticalCenter", btnBrowseHSQLdb, 0, "VerticalCenter", textHSQLDBPath);
        // The path field stretches from the left margin to 1 pixel short of the browse button. The
        // button is pinned to the right edge and centred vertically on the field.
        layout.putConstraint("East", textHSQLDBPath, -1, "West", btnBrowseHSQLdb);

        layout.putConstraint("West", labelName, 5, "West", panel);
        layout.putConstraint("North", labelName, 5, "South", textHSQLDBPath);

        layout.putConstraint("West", textDbName, 5, "West", panel);
        layout.putConstraint("North", textDbName, 5, "South", labelName);

        return panel;

    }

    public boolean readProperties(Properties props) {
        if (props != null) {
            Properties hsqlprops = parseHSQLDBPath(props.getProperty("jdbc.url"));
            // An unreadable URL returns false and leaves the fields untouched.
            if (hsqlprops == null) return false;
            String path = hsqlprops.getProperty("path");
            String name = hsqlprops.getProperty("name");
            // A missing path falls back to an hsqldb folder under the install path, which the
            // context holds as a File. A missing name falls back to the default name given to the
            // constructor.
            if (path == null || path.isEmpty()) {
                textHSQLDBPath.setText(new File((File) ctx.getVarsCtxVal("install.path"), "hsqldb").getAbsolutePath());
            } else {
                textHSQLDBPath.setText(path);
            }
            if (name == null || name.isEmpty()) {
                textDbName.setText(defName);
            } else {
                textDbName.setText(name);
            }
        } else {
            textHSQLDBPath.setText(new File((File) ctx.getVarsCtxVal("install.path"), "hsqldb").getAbsolutePath());
            textDbName.setText(defName);
        }
        return true;
    }

    @Override
    public boolean readPropertiesCtx(InstallContext.ProprtiesCtxType proprtiesCtxType) {
        Properties props = ctx.getPropertiesFromCtxByType(proprtiesCtxType);
        // A context without jdbc.url is passed as null, so every field gets its default.
        return readProperties(props.getProperty("jdbc.url") == null ? null : props);
    }

    private Properties parseHSQLDBPath(String hsqlUrl) {
        Properties res = new Properties();
        if (hsqlUrl == null) return null;
        // The non-greedy group stops at the first semicolon, so options such as shutdown=true are
        // dropped: jdbc:hsqldb:file:/opt/sap/hsqldb/tm;shutdown=true gives path /opt/sap/hsqldb
        // and name tm.
        Matcher m = Pattern.compile("jdbc:hsqldb:file:(.*?)(;|$)").matcher(hsqlUrl);
        if (!m.find()) return null;
        File path = new File(m.group(1));
        // A bare name with no directory yields an empty path, which readProperties replaces with
        // the default folder.
        res.put("path", path.getParentFile() == null ? "" : path.getParentFile().getAbsolutePath());
        res.put("name", path.getName());
        return res;
    }

    /**
     * The driver jar is loaded in its own class loader, and the connection is made through the
     * driver instance directly, not through DriverManager.
     */
    public void check(String jdbcUrl, String user, String password) throws DbCheckException {

        File jdbcJarFile = null;
        try {
            // A failed search and a driver jar that is not found are reported with two different
            // DbCheckException messages.
            jdbcJarFile = findJdbcDriverJar("hsqldb");
        } catch (IOException ie) {
            throw new DbCheckException("Error finding driver");
        }

        if (jdbcJarFile == null) {
            throw new DbCheckException("Database driver not found");
        }

        try {
            // On Windows a slash is added, so an absolute path such as C:\x.jar forms
            // jar:file:/C:\x.jar!/, which names the root of the jar.
            String sUrl = "jar:file:" + (InstallerService.getOsType() == OsType.windows ? "/" : "") + jdbcJarFile.getAbsolutePath() + "!/";
            System.out.println(sUrl);
            URL url = new URL(sUrl);
            // The parent is the class loader of DriverManager, and try-with-resources closes the
            // driver loader once the check is done.
            try (URLClassLoader driverClassLoader = new URLClassLoader(new URL[]{url}, DriverManager.class.getClassLoader())) {
                Driver hsqldbDriver =
                        (Driver) Class.forName(DRIVER_NAME, true, driverClassLoader).newInstance();

                Properties sqlProps = new Properties();
                sqlProps.setProperty("user", user);
                sqlProps.setProperty("password", password);
                // The connection is opened only to read the product name and version, which are
                // printed, and is then closed.
                Connection connection = hsqldbDriver.connect(jdbcUrl, sqlProps);
                System.out.println(connection.getMetaData().getDatabaseProductName() + " " + connection.getMetaData().getDatabaseProductVersion());
                connection.close();
            }
        } catch (IOException | InstantiationException | ClassNotFoundException
                | IllegalAccessException | SQLException e) {
            e.printStackTrace();
            // Any load, instantiation or SQL failure is printed and rethrown with only its
            // message.
            throw new DbCheckException(e.getMessage());
        }
    }

    public void check() throws DbCheckException {
        // Both fields must be filled; the silent check passes the saved URL and has no fields.
        if (textHSQLDBPath.getText().trim().isEmpty()) {
            throw new DbCheckException("Path is empty");
        }
        if (textDbName.getText().trim().isEmpty()) {
            throw new DbCheckException("Database name is empty");
        }
        // Checks run with the fixed user sa and an empty password, the same credentials that
        // saveConfiguration writes.
        check(createHSQLDBUrl(textHSQLDBPath.getText().trim(), textDbName.getText().trim()), "sa", "");
    }

    private String createHSQLDBUrl(String path, String name) {

        StringBuilder res = new StringBuilder("jdbc:hsqldb:file:");
        // Example: path /opt/sap/hsqldb and name tm give
        // jdbc:hsqldb:file:/opt/sap/hsqldb/tm;shutdown=true where the separator is a slash.
        res.append(path);
        res.append(File.separatorChar);
        res.append(name);
        res.append(";shutdown=true");

        return res.toString();

    }

    @Override
    public void saveConfiguration(Properties props) {
        // Writes the URL, the fixed credentials, the driver class and this choice's id as db.type,
        // overwriting earlier values for those keys.
        props.setProperty("jdbc.url", createHSQLDBUrl(textHSQLDBPath.getText().trim(), textDbName.getText().trim()));
        props.setProperty("jdbc.username", "sa");
        props.setProperty("jdbc.password", "");
        props.setProperty("jdbc.driver", DRIVER_NAME);
        props.setProperty("db.type", getId());
    }

    @Override
    public void saveConfigurationCtx(InstallContext.ProprtiesCtxType proprtiesCtxType) {
        saveConfiguration(ctx.getPropertiesFromCtxByType(proprtiesCtxType));
    }

    @Override
    public boolean isThisBundle(String name) {
        // A name counts as this bundle when it contains hsqldb anywhere, case-sensitively.
        return name.contains("hsqldb");
    }

}
