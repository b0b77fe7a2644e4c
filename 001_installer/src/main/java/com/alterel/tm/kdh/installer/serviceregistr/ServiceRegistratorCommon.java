/*
 * Provides shared pieces the platform-specific registrators use to run a Spring Boot jar as a
 * service. They build the argument string for the java launcher and the JVM options, which come
 * from a bundled per-product defaults file plus memory values entered on the Java path page, and
 * they produce a help text about heap flags. The defaults file is looked up either inside the
 * running jar or in a classpath directory, chosen by the protocol of this class's resource URL.
 * The install directory and product type come from the install context, which must be populated
 * before any builder is called.
 */
package com.alterel.tm.kdh.installer.serviceregistr;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;
import com.alterel.tm.kdh.installer.pages.JavaPathPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceRegistratorCommon implements ServiceRegistrator {

    private static Logger logger = LoggerFactory.getLogger(ServiceRegistratorCommon.class);

    /**
     * Supplies the install directory and context variables to the builders; it must be set before
     * they run.
     */
    protected InstallContext ctx;


    /**
     * Returns the arguments that follow the java executable: JVM options, -jar with the service
     * jar in serviceHomeDir, the private config directory as a file URL ending in a separator, and
     * a comma list of Spring config names chosen by product type. For KDH the names are
     * application,server,kdh-db,license,X509,notifications,kdh-sync,kdh-mc-hsm.
     */
    protected String builComandLineForRunApp(Path serviceHomeDir, String serviceName) throws Exception {

        StringBuilder sb = new StringBuilder();
        sb.append(buildAdditionalParamJVM());
        sb.append(" -jar ");
        sb.append(Paths.get(serviceHomeDir.toString(), serviceName + ".jar").toAbsolutePath().toString());

        sb.append(" --spring.config.location=file:///");
        sb.append(Paths.get(ctx.getInstallDirPathStr(), "private").toAbsolutePath().toString());
        sb.append(System.getProperty("file.separator"));

        sb.append(" --spring.config.name=");

        sb.append("application,server");

        // The context variable must hold an InstallSystemID; a null value fails at name().
        InstallSystemID systemID = (InstallSystemID) ctx.getVarsCtxVal("type.system.install");
        sb.append(",").append(systemID.name().toLowerCase()).append("-db");

        if (systemID == InstallSystemID.CAH) {
            sb.append(",").append(systemID.name().toLowerCase()).append("-knox");
        }

        if (systemID == InstallSystemID.KDH) {
            sb.append(",");
            sb.append("license,X509,notifications");
            sb.append(",");
            sb.append("kdh-sync,kdh-mc-hsm");

        }

        // A logging option is appended as is, with no space added before it. CAH reads
        // logging.config, while KDH reads a key suffixed with the text after the last dot of the
        // service name, so a.b.sync uses logging.configsync and a name without a dot uses the
        // whole name.
        if (systemID == InstallSystemID.CAH) {

            if (ctx.getVarsCtxVal("logging.config") != null) {
                sb.append((String) ctx.getVarsCtxVal("logging.config"));
            }
        } else if (systemID == InstallSystemID.KDH) {
            String key = String.format("%s%s", "logging.config", serviceName.substring(serviceName.lastIndexOf('.') + 1));
            if (ctx.getVarsCtxVal(key) != null) {
                sb.append((String) ctx.getVarsCtxVal(key));
            }
        }


        return sb.toString();
    }


    /**
     * Builds the JVM options: a leading space, the product's default settings joined into one
     * line, optional MaxPermSize and Xmx in megabytes, and CONFIG_LOCATION pointing at the private
     * directory with a trailing separator.
     */
    protected String buildAdditionalParamJVM() throws IOException {

        StringBuilder res = new StringBuilder();
        res.append(" ");

        // Product type in string form plus a fixed suffix; the finders lower-case it, so a type
        // printing as KDH matches a resource ending in kdh-jvm.default.settings.
        String fileName = InstallContext.getCtx().getVarsCtxVal("type.system.install") + "-jvm.default.settings";
        // The resource URL of this class's package tells whether the installer runs from a jar or
        // from a class directory; any other protocol aborts.
        String protocol = this.getClass().getResource("").getProtocol();
        if (protocol.equals("jar")) {
            res.append(findDefaultSettingsFileInJAR(fileName));
        } else if (protocol.equals("file")) {
            res.append(findDefaultSettingsFileInIDE(fileName));
        } else {
            throw new IOException("unknow run type");
        }

        //MaxPermSize
        if (JavaPathPage.getInstance().getTextMaxPermSize().matches("\\d{2,5}")) {
            res.append(" -XX:MaxPermSize=").append(JavaPathPage.getInstance().getTextMaxPermSize()).append("m");
        }

        //Xmx
        if (JavaPathPage.getInstance().getTextXmx().matches("\\d{2,5}")) {
            res.append(" -Xmx").append(JavaPathPage.getInstance().getTextXmx()).append("m");
        }

        res.append(" -DCONFIG_LOCATION=");
        res.append(Paths.get(ctx.getInstallDirPathStr(), "private").toAbsolutePath().toString());
        res.append(System.getProperty("file.separator"));


        return res.toString();
    }


    /**
     * Opens the jar this class was loaded from, keeps files under jvm.settings.product/ sorted by
     * name, and reads the first whose name ends with the lower-cased file name; sorting makes that
     * choice repeatable when several names share the suffix. Lines are joined with single spaces,
     * so -Xms256m and -Xss1m on two lines yield -Xms256m -Xss1m. A missing folder or file logs a
     * warning and returns an empty string; any other failure surfaces as an IOException without a
     * message.
     */
    protected String findDefaultSettingsFileInJAR(String fileName) throws IOException {

        try (JarFile jarFile = new JarFile(Paths.get(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).toFile())) {
            List<JarEntry> entries = jarFile.stream().sorted(Comparator.comparing(JarEntry::getName))
                    .filter(entry -> !entry.isDirectory() && entry.getName().startsWith("jvm.settings.product/"))
                    .collect(Collectors.toList());

            if (entries.isEmpty()) {
                logger.warn("default jvm setting file not found");
                return "";
            }

            JarEntry settingsEntry = entries.stream()
                    .filter(entry -> entry.getName().endsWith(fileName.toLowerCase()))
                    .findFirst()
                    .orElse(null);

            if (settingsEntry == null) {
                logger.warn("default jvm setting file for product {} not found", InstallContext.getCtx().getVarsCtxVal("type.system.install"));
                return "";
            }

            InputStream inputStream = jarFile.getInputStream(settingsEntry);
            List<String> res = new ArrayList<>();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                while (reader.ready()) {
                    res.add(reader.readLine());
                }
            } catch (Exception ex) {
                throw new IOException();
            }

            return res.isEmpty() ? "" : String.join(" ", res);

        } catch (Exception ex) {
            throw new IOException();
        }

    }

    /**
     * Does the same lookup when running from a class directory, listing the jvm.settings.product
     * resource directory. The listing is not sorted, so if several names share the suffix the pick
     * follows the file system's order.
     */
    protected String findDefaultSettingsFileInIDE(String fileName) throws IOException {

        try {
            Path settingsDir = Paths.get(getClass().getResource("/jvm.settings.product").toURI());
            List<File> filesList;
            try (Stream<Path> list = Files.list(settingsDir)) {
                filesList = list.map(Path::toFile).collect(Collectors.toList());
            }

            if (filesList.isEmpty()) {
                logger.warn("default jvm setting file not found");
                return "";
            }

            File settingsFile = filesList.stream()
                    .filter(file -> file.getName().endsWith(fileName.toLowerCase()))
                    .findFirst()
                    .orElse(null);

            if (settingsFile == null) {
                logger.warn("default jvm setting file for product {} not found", InstallContext.getCtx().getVarsCtxVal("type.system.install"));
                return "";
            }

            List<String> res = new ArrayList<>();
            try (BufferedReader br = new BufferedReader(Files.newBufferedReader(settingsFile.toPath()))) {
                while (br.ready()) {
                    res.add(br.readLine());
                }
            } catch (Exception ex) {
                throw new IOException();
            }

            return res.isEmpty() ? "" : String.join(" ", res);
        } catch (Exception ex) {
            throw new IOException();
        }
    }


    /**
     * Returns fixed help text on -Xms and -Xmx, starting and ending with a newline, with
     * commentStr put before its lines so the text can sit under a caller-chosen comment marker.
     */
    protected String buildCommentForService(String commentStr) {

        StringBuilder res = new StringBuilder();
        res.append("\n");

        res.append(commentStr).append(" -Xms: It is used for setting the initial and minimum heap size. \n");
        res.append(commentStr)
                .append("It is recommended to set the minimum heap size equivalent to the maximum heap size in order ")
                .append("\n");
        res.append(commentStr).append("to minimize the garbage collection.\n");
        res.append(commentStr).append("\n");
        res.append(commentStr).append(" -Xmx: It is used for setting the maximum heap size. \n");
        res.append(commentStr)
                .append("The performance will decrease if the max heap value is set lower than the amount of live data. ")
                .append("\n");
        res.append(commentStr).append("It will force frequent garbage collections in order to free up space.\n");
        res.append(commentStr).append("\n");
        res.append(commentStr).append("By default, there is no value set for xms, and for xmx its 256MB. ").append("\n");
        res.append(commentStr).append("You can specify it in multiple formats like kilobytes, megabytes, etc.\n");
        res.append(commentStr).append("-Xmx1024k");
        res.append(commentStr).append("\n");
        res.append(commentStr).append("-Xmx512m");
        res.append(commentStr).append("\n");
        res.append(commentStr).append("-Xmx8g");
        res.append("\n");

        return res.toString();
    }


}
